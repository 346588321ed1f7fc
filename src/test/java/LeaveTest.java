import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8's first choice: the trial-end screen opens the club page, then the MIDlet exits. */
public class LeaveTest {
    @Test
    public void clubPageChoiceOnTheTrialEndScreenExits() {
        Host.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Host.park();
        Host.call("loadPuzzleAssets"); // the play images, which the screen draws, as after play
        Host.set("stage", 10);
        Host.key(Host.DOWN);
        Host.key(Host.UP);
        org.junit.Assert.assertEquals(0, Host.get("menuIndex"));
        Host.key(Host.FIRE);
        Host.waitFor("the MIDlet to exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
