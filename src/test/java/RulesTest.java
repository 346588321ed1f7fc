/*
 * Calls the game's board, scoring, ranking and sound-bank methods directly through Host.call on
 * the running game. Its per-stage handlers are parked at stage 99 so no frame touches the fields
 * under test. board() builds the test board that EndlessTest also uses. reset() zeroes level,
 * chain, score and bgmIndex before each test, so score checks start from 0.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game with its stage handlers parked. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Host.start();
        Host.park();
    }

    /** No two equal neighbours anywhere. */
    static int[][] board() {
        int[][] b = new int[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Neighbours in a row differ by 2 and neighbours in a column by 1, mod 5, so no
                // two adjacent cells are equal.
                b[i][j] = (i + 2 * j) % 5;
            }
        }
        return b;
    }

    @Before
    public void reset() {
        Host.set("level", 0);
        Host.set("chainLength", 0);
        Host.set("totalScore", 0);
        Host.set("bgmIndex", 0);
    }

    @Test
    public void matchNeedsFourConnectedCellsAndClearingScoresByLevelAndChain() {
        int[][] b = board();
        b[3][2] = b[3][3] = b[4][3] = 4; // three connected 4s, none else around
        Host.set("board", b);
        // Three connected 4s make no match. The fourth at (3,4) makes one group of four.
        assertEquals(0, Host.call("countMatches"));
        b[3][4] = 4;
        assertEquals(16, Host.call("countMatches")); // 4 cells counted from each of the 4
        // Clearing sets each group cell to 10 on the board and keeps its colour in clearedBoard.
        // Four cells at level 0 with no chain score 40.
        Host.call("clearComboMatches", 2, 3);
        int[][] cleared = (int[][]) Host.get("clearedBoard");
        for (int[] cell : new int[][] {{3, 2}, {3, 3}, {4, 3}, {3, 4}}) {
            assertEquals(10, b[cell[0]][cell[1]]);
            assertEquals(4, cleared[cell[0]][cell[1]]);
        }
        assertEquals(40, Host.get("totalScore"));
        b[0][0] = b[0][1] = b[1][0] = b[1][1] = 3;
        b[2][0] = b[2][1] = 0;
        b[0][2] = 0;
        Host.set("level", 1);
        Host.set("chainLength", 2); // third step of a chain
        Host.call("clearComboMatches", 0, 0);
        // Four cells at level 1, chain step 2 add 4*2*10*3 = 240. Both results fit cells *
        // (level+1) * 10 * (chainLength+1).
        assertEquals(40 + 4 * 2 * 10 * 3, Host.get("totalScore"));
    }

    @Test
    public void clearedCellsRiseSoPiecesFallAndTheNextBoardFeedsTheTop() {
        int[][] b = board();
        int[][] next = board();
        b[0][5] = 10;
        b[1][5] = 10;
        Host.set("board", b);
        Host.set("blockBoard", next);
        Host.set("columnFade", new int[8]);
        // Cells 0 and 1 of column 5 are cleared (10). markBlocks returns 1 and turns row 0's cell
        // into 11.
        assertEquals(1, Host.call("markBlocks"));
        assertEquals(11, b[0][5]);
        // Each call moves marks one step toward row 7. After two calls, row 0 holds old row 2's
        // (2+10)%5 = 2 and the marks sit in rows 6 and 7.
        Host.call("shiftUpMarked"); // one step a call: the lower mark rises to the top
        assertEquals(11, b[0][5]);
        assertEquals(11, b[7][5]);
        Host.call("shiftUpMarked");
        assertEquals((2 + 10) % 5, b[0][5]); // old row 2 fell to row 0
        assertEquals(11, b[6][5]);
        // Each dropBlocks call feeds one cell into row 7 from the next board's bottom cell,
        // marking that source cell 11. The earlier cell is pushed to row 6.
        Host.call("dropBlocks");
        assertEquals((0 + 10) % 5, b[7][5]); // the next board's bottom cell came in
        assertEquals(11, next[7][5]);
        Host.call("dropBlocks");
        assertEquals((0 + 10) % 5, b[6][5]);
        assertEquals((1 + 10) % 5, b[7][5]);
        for (int i = 0; i < 8; i++) {
            assertTrue(b[i][5] < 10);
        }
    }

    @Test
    public void fourConnectedBombsClearTheWholeBoardButThreeDoNot() {
        int[][] b = board();
        b[0][0] = b[0][1] = b[1][0] = 5;
        Host.set("board", b);
        Host.set("chainFlag2", false);
        // Three connected bombs (5) do nothing and score nothing.
        Host.call("explodeBomb", 0, 0);
        assertEquals(5, b[0][0]);
        assertEquals(0, Host.get("totalScore"));
        b[1][1] = 5;
        // Four connected bombs clear all 64 cells to 10. At level 0 that is 64*10 = 640, and
        // chainFlag2 is set.
        Host.call("explodeBomb", 0, 0);
        for (int[] row : b) {
            for (int v : row) {
                assertEquals(10, v);
            }
        }
        assertEquals(640, Host.get("totalScore"));
        assertEquals(true, Host.get("chainFlag2"));
    }

    @Test
    public void rankingInsertsByScoreThenLevelAndDropsTheLast() {
        // Entries are ordered by score, then level, then longest chain in bonuses. An insert
        // shifts lower entries down and drops the fifth.
        Host.set("scores", new int[] {900, 500, 500, 200, 100});
        Host.set("levels", new int[] {3, 4, 2, 1, 1});
        Host.set("bonuses", new int[] {1, 1, 1, 1, 1});
        Host.set("totalScore", 500);
        Host.set("level", 2);
        Host.set("maxChain", 1);
        Host.call("insertScore"); // equal score: after the higher level, before the lower
        assertArrayEquals(new int[] {900, 500, 500, 500, 200}, (int[]) Host.get("scores"));
        assertArrayEquals(new int[] {3, 4, 3, 2, 1}, (int[]) Host.get("levels"));
        Host.set("level", 0);
        Host.set("maxChain", 6);
        Host.call("insertScore"); // equal score and lower level: a longer chain still goes after
        assertArrayEquals(new int[] {3, 4, 3, 2, 1}, (int[]) Host.get("levels"));
        assertArrayEquals(new int[] {1, 1, 1, 1, 6}, (int[]) Host.get("bonuses"));
        Host.set("level", 2);
        Host.call("insertScore"); // equal score and level: the longer chain goes first
        assertArrayEquals(new int[] {500, 500, 500, 500}, java.util.Arrays.copyOfRange((int[]) Host.get("scores"), 1, 5));
        assertArrayEquals(new int[] {3, 4, 3, 3, 2}, (int[]) Host.get("levels"));
        assertArrayEquals(new int[] {1, 1, 6, 1, 1}, (int[]) Host.get("bonuses"));
        Host.set("totalScore", 50);
        // A score of 50 is below every entry, so the table keeps its last 500.
        Host.call("insertScore");
        assertEquals(500, ((int[]) Host.get("scores"))[4]);
    }

    @Test
    public void soundBankReadsTheSameEntriesPreloadedOrStreamed() {
        // The sound bank is read once fully loaded and once streamed. Each of its 20 entries is
        // the same either way and starts with the standard MIDI file header "MThd".
        DataBlockReader memory = new DataBlockReader("snd.fj0", true);
        DataBlockReader stream = new DataBlockReader("snd.fj0", false);
        for (int i = 0; i < 20; i++) {
            byte[] a = memory.getEntry(i), b = stream.getEntry(i);
            assertArrayEquals(a, b);
            assertEquals("MThd", new String(a, 0, 4));
        }
        assertEquals(20, memory.entryCount);
        DataBlockReader other = new DataBlockReader("pz_stage.bin", true); // no 0xF0 header
        assertNull(other.data);
    }
}
