/*
 * Checks the mode menu that FIRE opens from the title. It covers cursor wrap over its three
 * entries, the right soft key back to the title, the rules screen behind the third entry, and the
 * puzzle entry the trial keeps shut. The tests share one game with no per-test reset, so each
 * starts at the title and ends by returning there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 9: the mode menu, and the rules and site screen behind its third entry. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    static void openMenu() {
        // FIRE sets phase 1 at once. The wait then covers the help box growing to full height and
        // the right soft key appearing, since keys are not taken before that.
        Host.key(Host.FIRE);
        assertEquals(1, Host.get("phase"));
        Host.waitFor("the menu to settle", () -> Host.menuSettled() && GameScreen2.rightSoftKey != null);
    }

    @Test
    public void modeMenuCursorWrapsAndRightSoftKeyReturnsToTitle() {
        openMenu();
        assertEquals(0, Host.get("menuIndex"));
        // UP from entry 0 wraps to entry 2, and DOWN from 2 wraps back to 0.
        Host.key(Host.UP);
        assertEquals(2, Host.get("menuIndex"));
        Host.key(Host.DOWN);
        assertEquals(0, Host.get("menuIndex"));
        Host.key(Host.DOWN);
        assertEquals(1, Host.get("menuIndex"));
        Host.rightSoft();
        Host.waitFor("the title", () -> (Integer) Host.get("phase") == 0 && GameScreen2.leftSoftKey != null);
        assertEquals(1, Host.get("stage"));
        assertArrayEquals(new String[] {"♪○", "終了"}, Host.softLabels());
    }

    @Test
    public void rulesPagesStepWithTheSoftKeysAndReturnToTheButtons() {
        openMenu();
        // UP wraps to entry 2, whose FIRE opens stage 4 with its buttons at phase 0.
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitFor("the rules screen", () -> (Integer) Host.get("stage") == 4 && GameScreen2.rightSoftKey != null);
        assertEquals(0, Host.get("phase"));
        // FIRE on the buttons opens the help pages (phase 1). Soft keys act only once slideDone is
        // true, hence the waits.
        Host.key(Host.FIRE);
        Host.waitFor("the help pages", () -> (Integer) Host.get("phase") == 1 && (Boolean) Host.get("slideDone"));
        // The left soft key steps forward (menuIndex 1) and the right steps back (0).
        Host.leftSoft();
        assertEquals(1, Host.get("menuIndex"));
        Host.rightSoft();
        assertEquals(0, Host.get("menuIndex"));
        // From page 0, five forward steps run past the last page and back to the buttons.
        for (int page = 0; page < 5; page++) {
            Host.waitFor("a page", () -> (Boolean) Host.get("slideDone"));
            Host.leftSoft();
        }
        Host.waitFor("the buttons again", () -> (Integer) Host.get("phase") == 0 && GameScreen2.rightSoftKey != null);
        Host.rightSoft();
        Host.waitFor("the mode menu", () -> (Integer) Host.get("stage") == 1 && (Integer) Host.get("phase") == 1);
        Host.waitFor("its soft key", () -> Host.menuSettled() && GameScreen2.rightSoftKey != null);
        Host.rightSoft();
        Host.waitFor("the title", () -> (Integer) Host.get("phase") == 0);
    }

    @Test
    public void puzzleEntryIsShutInTheTrial() {
        openMenu();
        Host.key(Host.DOWN);
        assertEquals(1, Host.get("menuIndex"));
        Host.key(Host.FIRE);
        // Ten frames give any transition time to start. Stage staying 1 and transitionKey staying
        // 0 show that none began.
        Host.frames(10);
        assertEquals(1, Host.get("stage"));
        assertEquals(0, Host.get("transitionKey"));
        Host.key(Host.UP);
        Host.rightSoft();
        Host.waitFor("the title", () -> (Integer) Host.get("phase") == 0);
    }
}
