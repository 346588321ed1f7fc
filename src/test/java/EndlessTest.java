/*
 * Drives endless mode end to end through Host. Each test starts from the title, steps through the
 * mode menu into play and waits for a still board. It then works the row shift, pause, game over,
 * the level end and suspend/resume with keys, soft keys and direct field writes. All tests share
 * one running game in one JVM, so play() first sends it back to the title with Host.toTitle,
 * whatever state the last test left. Results are read back through reflective field reads, the
 * soft key labels and the "score" record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 to 8 and 12: endless mode, pause, game over, the trial-end screen, suspend/resume. */
public class EndlessTest {
    /**
     * Host.start launches the emulator only on its first call in this JVM and returns the same
     * game afterwards.
     */
    @BeforeClass
    public static void start() {
        Host.start();
    }

    /** From the title: mode menu, entry 0, and on until play has started. */
    @Before
    public void play() {
        Host.toTitle();
        // The title counts as ready only once its left soft key exists; keys sent before that
        // point are not acted on.
        Host.waitFor("the title", () -> (Integer) Host.get("stage") == 1 && (Integer) Host.get("phase") == 0
            && GameScreen2.leftSoftKey != null);
        // FIRE on the title opens the mode menu, and menuSettled then waits for its help box to
        // reach full height so the next key is taken.
        Host.key(Host.FIRE);
        Host.waitFor("the menu to settle", Host::menuSettled);
        // The second FIRE picks entry 0, endless mode, because menuIndex starts at 0.
        Host.key(Host.FIRE);
        Host.waitFor("endless mode", () -> (Integer) Host.get("stage") == 2);
        Host.waitFor("play", () -> (Integer) Host.get("phase") == 2);
        Host.frames(4); // a board that starts with groups clears them first
        // A steady wait is needed because within one frame the board passes through a still moment
        // between settling and the next clear. Requiring all five flags to be false means a later
        // shift's score is not mixed with start-up clears.
        Host.waitForSteady("a still board", () -> !(Boolean) Host.get("inputLocked") && !(Boolean) Host.get("clearing")
            && !(Boolean) Host.get("settling") && !(Boolean) Host.get("chainFlag") && !(Boolean) Host.get("chaining"));
        assertArrayEquals(new String[] {"休憩", null}, Host.softLabels());
    }

    /** A board with no two equal neighbours, but row 0 turns into four 4s when shifted. */
    static int[][] boardWithOneMove() {
        int[][] b = RulesTest.board();
        // Row 0 of board() is 0,2,4,1,3,0,2,4, and this line makes it 4,4,4,1,3,0,2,4. Only three
        // 4s touch, so nothing clears yet. A LEFT shift gives new[j] = old[(j+7)%8], which is
        // 4,4,4,4,1,3,0,2, so there is one group of four.
        b[0][0] = b[0][1] = b[0][2] = b[0][7] = 4;
        return b;
    }

    @Test
    public void rowShiftClearsAGroupScoresAndRefillsFromTheNextBoard() {
        // UP raises cursorRow and DOWN lowers it with wrap: from 1, two DOWN presses pass 0 and
        // land on 7.
        Host.key(Host.UP);
        assertEquals(1, Host.get("cursorRow"));
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals(7, Host.get("cursorRow"));
        // The key is held for 12 frames so the repeat has time to fire. How far it moves depends
        // on repeat timing, so only a range is checked.
        Host.game.keyPressed(Host.UP); // held: key repeat moves on
        Host.frames(12);
        Host.game.keyReleased(Host.UP);
        assertTrue((Integer) Host.get("cursorRow") >= 1 && (Integer) Host.get("cursorRow") != 7);
        Host.set("cursorRow", 0);
        Host.set("board", boardWithOneMove());
        Host.key(Host.LEFT);
        // At level 0 with no chain, a four-cell clear scores 40, as RulesTest works out.
        Host.waitFor("the clear", () -> (Integer) Host.get("totalScore") >= 40);
        Host.waitForSteady("the board to settle", () -> !(Boolean) Host.get("clearing") && !(Boolean) Host.get("settling")
            && !(Boolean) Host.get("inputLocked") && !(Boolean) Host.get("chainFlag"));
        int[][] b = (int[][]) Host.get("board");
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // Values of 10 and up mark cleared or empty cells, so every cell below 10 means
                // the refill is complete.
                assertTrue("cell " + i + "," + j, b[i][j] < 10);
            }
        }
        // Cell 0 of row 0 was cleared, so column 0 dropped by one: row 0 now holds row 1's old
        // value, (1+0)%5 = 1.
        assertEquals(1, b[0][0]); // column 0 fell by one row: its old row 1
        // Cells 4 to 7 were not in the group, so cell 4 keeps old cell 3's 1 from the shift.
        assertEquals(1, b[0][4]); // old row 0 cell 3 moved to 4 and stayed
        assertTrue((Integer) Host.get("clearCount") >= 1);
    }

    @Test
    public void pauseStopsPlayAndResumesOrRecordsTheScoreAtTheTitle() throws Exception {
        // Energy falls in live play; the pause check below relies on it staying fixed.
        int full = (Integer) Host.get("energy");
        Host.frames(20);
        assertTrue("energy drains in play", (Integer) Host.get("energy") < full);
        Host.leftSoft();
        assertEquals(true, Host.get("paused"));
        assertArrayEquals(new String[] {"再開", "ﾀｲﾄﾙ"}, Host.softLabels());
        int energy = (Integer) Host.get("energy");
        Host.frames(20);
        assertEquals(energy, Host.get("energy"));
        Host.leftSoft();
        assertEquals(false, Host.get("paused"));
        assertArrayEquals(new String[] {"休憩", null}, Host.softLabels());
        Host.set("totalScore", 30000);
        // Pause, then ﾀｲﾄﾙ on the right soft key: leaving to the title ranks 30000 first in scores
        // and writes it to the record store.
        Host.leftSoft();
        Host.rightSoft();
        Host.waitFor("the title", () -> (Integer) Host.get("stage") == 1 && GameScreen2.leftSoftKey != null);
        assertEquals(30000, ((int[]) Host.get("scores"))[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.record("score")));
        // The record's first int is skipped; the second holds the top score.
        in.readInt();
        assertEquals(30000, in.readInt());
    }

    @Test
    public void gameOverRanksTheScoreThenTheTrialEndScreenLeadsBackToTheTitle() {
        Host.set("totalScore", 300);
        // With energy 1 the run ends on the next frame. The 300 lands between 2400 and 240,
        // pushing the lowest entry out.
        Host.set("energy", 1);
        Host.waitFor("game over", () -> (Boolean) Host.get("gameOver"));
        assertArrayEquals(new int[] {24000, 2400, 300, 240, 24}, (int[]) Host.get("scores"));
        assertArrayEquals(new String[] {null, "戻る"}, Host.softLabels());
        // 戻る leads to stage 10, the trial-end screen, with entry 0 selected and no soft keys. Its
        // entry 1 returns to the title.
        Host.rightSoft();
        assertEquals(10, Host.get("stage"));
        assertEquals(0, Host.get("menuIndex"));
        assertArrayEquals(new String[] {null, null}, Host.softLabels());
        Host.key(Host.DOWN);
        assertEquals(1, Host.get("menuIndex"));
        Host.key(Host.FIRE);
        Host.waitFor("the title", () -> (Integer) Host.get("stage") == 1 && GameScreen2.leftSoftKey != null);
        assertEquals(0, Host.get("phase"));
    }

    @Test
    public void levelTargetEndsTheLevelWithABonusAndTheTrialEndsThere() {
        // The clear target is 5 + (level+1)*5, which is 10 at level 0. Setting one short means the
        // single shift below reaches it.
        int target = 5 + ((Integer) Host.get("level") + 1) * 5;
        Host.set("clearCount", target - 1);
        Host.set("cursorRow", 0);
        Host.set("board", boardWithOneMove());
        Host.key(Host.LEFT);
        Host.waitFor("the level end", () -> (Boolean) Host.get("bonusRound"));
        Host.waitFor("its soft key", () -> "戻る".equals(Host.softLabels()[1]));
        Host.rightSoft();
        assertEquals(10, Host.get("stage"));
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitFor("the title", () -> (Integer) Host.get("stage") == 1);
    }

    @Test
    public void suspendStopsSoundAndResumingDuringPlayOpensThePause() throws Exception {
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess();
        // This suspends the MIDlet through the emulator's MIDlet access, as the platform would. A
        // requestedTrack of -1 afterwards shows the sound was stopped.
        host.pauseApp();
        assertEquals(-1, SoundManager.requestedTrack);
        assertEquals(true, Host.get("hidden"));
        Host.frames(2);
        // Resuming during play brings up the pause soft keys rather than live play.
        host.startApp();
        Host.waitFor("the pause state", () -> (Boolean) Host.get("paused"));
        assertArrayEquals(new String[] {"再開", "ﾀｲﾄﾙ"}, Host.softLabels());
        Host.rightSoft();
        Host.waitFor("the title", () -> (Integer) Host.get("stage") == 1);
    }
}
