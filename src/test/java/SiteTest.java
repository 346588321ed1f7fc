import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9's site button: the rules screen's second button opens the site, then the MIDlet exits. */
public class SiteTest {
    @Test
    public void siteButtonExits() {
        Host.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        MenuTest.openMenu();
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitFor("the rules screen", () -> (Integer) Host.get("stage") == 4 && GameScreen2.rightSoftKey != null);
        Host.key(Host.DOWN);
        assertEquals(1, Host.get("menuIndex"));
        Host.key(Host.FIRE);
        Host.waitFor("the MIDlet to exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
