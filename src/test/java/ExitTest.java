import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: the title's right soft key (終了) exits the MIDlet; its own JVM, as the host ends. */
public class ExitTest {
    @Test
    public void rightSoftKeyOnTheTitleExits() {
        Host.start();
        javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof puyozurashi);
        assertEquals("終了", Host.softLabels()[1]);
        Host.rightSoft();
        Host.waitFor("the MIDlet to exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
