import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8's first choice: the trial-end screen opens the club page, then the MIDlet exits. */
public class LeaveTest {
    @Test
    public void clubPageChoiceOnTheTrialEndScreenExits() {
        Host.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        new EndlessTest().play(); // the trial-end screen as play leaves it: after a game over
        Host.set("energy", 1);
        Host.waitFor("game over", () -> (Boolean) Host.get("gameOver"));
        Host.rightSoft();
        Host.waitFor("the trial-end screen", () -> (Integer) Host.get("stage") == 10);
        Host.key(Host.DOWN);
        Host.key(Host.UP);
        org.junit.Assert.assertEquals(0, Host.get("menuIndex"));
        Host.key(Host.FIRE);
        Host.waitFor("the MIDlet to exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
