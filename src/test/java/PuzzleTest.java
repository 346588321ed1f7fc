/*
 * Plays one puzzle stage against the data file the game loads. It decodes the layout for the
 * game's chosen pattern from /pz_stage.bin and checks the shown board against it after the game's
 * mirror and colour shift. It then tries every row shift on its own clear-and-fall model to find
 * one that empties the board and one that does not. The losing shift must end in game over and its
 * retry must restore the same board. The winning shift must clear the stage, set bestLevel to 1
 * and advance to level 1.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10, puzzle mode. The trial ignores its menu entry (mode 1): this test begins behind that
 * gate by setting mode to 0 in the running game, then takes the entry as a player would.
 */
public class PuzzleTest {
    /**
     * E is the value this test treats as an empty cell, both on the game's board and in the model
     * below.
     */
    static final int E = 11;

    @BeforeClass
    public static void start() {
        Host.start();
    }

    static int[][] layout(int index) throws Exception {
        // Each layout takes 32 bytes, 4 bytes per row, two cells per byte with the even column in
        // the high nibble. For example, index 2, row 1, column 5 reads byte 64+4+2 = 70, low
        // nibble.
        byte[] data = new byte[3200];
        try (InputStream in = PuzzleTest.class.getResourceAsStream("/pz_stage.bin")) {
            // A single read may return fewer bytes than asked, so reading loops until the buffer
            // is full or the stream ends.
            for (int n = 0, r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r) {
            }
        }
        int[][] b = new int[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int v = data[32 * index + i * 4 + j / 2];
                b[i][j] = j % 2 == 0 ? (v >> 4) & 15 : v & 15;
            }
        }
        return b;
    }

    static int[][] copy(int[][] b) {
        int[][] c = new int[8][];
        for (int i = 0; i < 8; i++) {
            c[i] = b[i].clone();
        }
        return c;
    }

    /**
     * Flood fill: returns the size of the connected group of colour that holds (i, j). seen stops
     * a cell from being counted twice and marks the group for the caller.
     */
    static int fill(int[][] b, boolean[][] seen, int i, int j, int colour) {
        if (i < 0 || j < 0 || i > 7 || j > 7 || seen[i][j] || b[i][j] != colour) {
            return 0;
        }
        seen[i][j] = true;
        return 1 + fill(b, seen, i + 1, j, colour) + fill(b, seen, i - 1, j, colour)
            + fill(b, seen, i, j + 1, colour) + fill(b, seen, i, j - 1, colour);
    }

    /** Whether shifting row (LEFT: cells to higher indexes) leaves no piece after all clears. */
    static boolean clearsAll(int[][] start, int row, boolean left) {
        int[][] b = copy(start);
        int[] r = b[row].clone();
        for (int j = 0; j < 8; j++) {
            // LEFT moves cells to higher indexes: new[0] takes old[7], new[1] takes old[0], and so
            // on. RIGHT does the reverse.
            b[row][j] = left ? r[(j + 7) % 8] : r[(j + 1) % 8];
        }
        // Rounds repeat until one clears nothing, so chains caused by falling pieces are modelled
        // too.
        for (boolean cleared = true; cleared; ) {
            cleared = false;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // A fresh seen array per start cell means it marks exactly that cell's group.
                    // Cells of 5 or more never start a group here.
                    boolean[][] seen = new boolean[8][8];
                    if (b[i][j] < 5 && fill(b, seen, i, j, b[i][j]) >= 4) {
                        cleared = true;
                        for (int y = 0; y < 8; y++) {
                            for (int x = 0; x < 8; x++) {
                                if (seen[y][x]) {
                                    b[y][x] = E;
                                }
                            }
                        }
                    }
                }
            }
            // Each column is compacted toward row 0 and E fills what remains above, so pieces fall
            // to lower indexes.
            for (int j = 0; j < 8; j++) {
                int k = 0;
                for (int i = 0; i < 8; i++) {
                    if (b[i][j] != E) {
                        b[k++][j] = b[i][j];
                    }
                }
                while (k < 8) {
                    b[k++][j] = E;
                }
            }
        }
        for (int[] line : b) {
            for (int v : line) {
                if (v != E) {
                    return false;
                }
            }
        }
        return true;
    }

    static void move(int row, boolean left) {
        // Keys are waited on until moving is false, so a key is not sent mid-shift. The cursor is
        // then set directly instead of stepped.
        Host.waitFor("input", () -> !(Boolean) Host.get("moving"));
        Host.set("cursorRow", row);
        Host.key(left ? Host.LEFT : Host.RIGHT);
    }

    @Test
    public void layoutIsDecodedMirroredAndShiftedAWrongShiftLosesAndOneShiftClearsIt() throws Exception {
        // With mode 0 the menu's puzzle entry is no longer ignored, so the FIREs below reach stage
        // 3.
        Host.set("mode", 0); // behind the trial's gate
        Host.key(Host.FIRE);
        Host.waitFor("the menu to settle", Host::menuSettled);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitFor("puzzle mode", () -> (Integer) Host.get("stage") == 3);
        Host.waitFor("play", () -> (Integer) Host.get("phase") == 2);
        int pattern = (Integer) Host.get("patternIndex");
        int[] moveInfo = (int[]) Host.get("moveInfo");
        assertTrue(pattern >= 0 && pattern < 10);
        int[][] expected = layout(pattern);
        int[][] board = copy((int[][]) Host.get("board"));
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // When moveInfo[0] is 1 the columns are mirrored. moveInfo[1] is added to piece
                // colours mod 5; for example, a 3 with shift 4 shows as 2. Values of 10 and up are
                // unchanged.
                int v = expected[i][moveInfo[0] == 1 ? 7 - j : j];
                assertEquals(v < 10 ? (v + moveInfo[1]) % 5 : v, board[i][j]);
            }
        }

        int wrongRow = -1, goodRow = -1;
        boolean wrongLeft = false, goodLeft = false;
        // Rows with no pieces are skipped, since shifting them changes nothing. The last winning
        // shift found is kept, and the first losing one.
        for (int row = 0; row < 8; row++) {
            for (boolean left : new boolean[] {true, false}) {
                boolean pieces = false;
                for (int v : board[row]) {
                    pieces |= v != E;
                }
                if (pieces && clearsAll(board, row, left)) {
                    goodRow = row;
                    goodLeft = left;
                } else if (pieces && wrongRow < 0) {
                    wrongRow = row;
                    wrongLeft = left;
                }
            }
        }
        assertTrue(goodRow >= 0 && wrongRow >= 0);
        move(wrongRow, wrongLeft);
        Host.waitFor("game over", () -> (Boolean) Host.get("gameOver"));
        assertArrayEquals(new String[] {"再戦", "ﾀｲﾄﾙ"}, Host.softLabels());
        Host.frames(6); // after the frame that ended the run, 6 of over 50 ms: the retry's 300 ms
        Host.leftSoft();
        Host.waitFor("the retry", () -> !(Boolean) Host.get("gameOver") && (Integer) Host.get("phase") == 2);
        // The retry must bring back the board exactly as first shown, mirror and colour shift
        // included.
        assertArrayEquals(board, (int[][]) Host.get("board"));
        move(goodRow, goodLeft);
        Host.waitFor("the stage clear", () -> (Boolean) Host.get("bonusRound"));
        assertEquals(1, Host.get("bestLevel"));
        Host.waitFor("the next level", () -> (Integer) Host.get("level") == 1 && !(Boolean) Host.get("bonusRound"));
        // After level 0 the next pattern may come from the wider range 0 to 19.
        int next = (Integer) Host.get("patternIndex");
        assertTrue(next >= 0 && next < 20);
    }
}
