/*
 * Runs a screen's per-tick state machine and an 8x8 block board. updateState moves the phase field
 * through a two-item menu, a counter-driven state, a score submission, an HTTP poll and a result
 * screen. parseResponse turns the comma-separated reply into a status, eleven integer or text
 * fields and up to six message lines in the shared labelTexts array. The board methods call
 * floodFill and then reset the matchMask and matchCount it fills. Cleared cells are copied to
 * clearedBoard and set to 10, markBlocks turns 10 into 11, and shiftUpMarked and dropBlocks swap
 * those cells toward row 7 and on into blockBoard. Each clear adds points to totalScore and bonus,
 * and sound effects go through soundIds, soundPlayed and playEffect unless paused is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen implements Runnable {
    /**
     * State for updateState: 0 is the two-item menu, 1 and 2 are input-driven states, 3 polls the
     * HTTP fetch, and 4 waits for any input after parseResponse has filled labelTexts.
     */
    private int phase;
    /**
     * Message lines shown after a submission. The array is static, so every instance shares the
     * same text.
     */
    private static String[] labelTexts = new String[8];
    /**
     * Number of empty parts among the six '/'-separated message lines; set to 6 when parsing
     * throws.
     */
    private static int emptyMessageCount;
    /**
     * Set by dropBlocks when a column is flagged done and consumed there before a sound may play;
     * static, so shared across instances.
     */
    private static boolean needsRefresh;
    /**
     * 8x8 grid indexed [row][column]. Value 10 marks a cleared cell and 11 a falling one; values
     * below 5 are counted by kind in clearComboMatches.
     */
    private int[][] board;
    /**
     * floodFill writes 1 at each cell of the group it found; every caller replaces this with a
     * fresh 8x8 array afterwards.
     */
    private int[][] matchMask;
    private int matchCount;
    /**
     * Per-column counter raised by markBlocks; dropBlocks treats 0 as a column that still has to
     * be flagged done.
     */
    private int[] columnFade;
    private int[][] clearedBoard;
    private int animPhase;
    private int[] columnCount;
    private int animFrame2;
    private boolean clearing;
    private boolean chainFlag2;
    private boolean clearing2;
    puyozurashi midlet;
    private int bonus;
    /**
     * Capped at 999999999 after every clear.
     */
    private int totalScore;
    /**
     * Bit set of this tick's input, tested against masks in updateState; 0 means nothing was
     * pressed.
     */
    private int inputCode;
    private int[] scores;
    private int[] bonuses;
    private int bonusLevel;
    private int[] chainCounts;
    private int level;
    private int nextPhase;
    private int bestLevel;
    /**
     * In phase 0 this records which input started the transition, 262144 or 65536; it is 0 while
     * idle.
     */
    private int chainLevel;
    /**
     * 1 while a submission is in flight, 2 on failure, 3 on success, and 0 after the result is
     * acknowledged.
     */
    private int fetchStatus;
    private int menuIndex;
    /**
     * Fetcher for the running submission; static, and set to null once phase 3 sees a finished
     * state.
     */
    static HttpFetcher dataStore = null;
    private int bgmIndex;
    static Command cmdBack;
    static Command cmdOptions;
    static Command cmdOk;
    static Command cmdRetry2;
    static Command cmdAbout;
    static Command cmdNext2;
    private boolean dropFlag;
    /**
     * keyStates[0] == 0 gates the phase 0 transition. After each transition, both key arrays are
     * replaced with new zero-filled arrays of length 4.
     */
    private int[] keyStates;
    private int scrollX;
    private int scrollY;
    private int[] keyMap;
    private boolean chaining;
    /**
     * Step 0, 1 or 2 of the by-kind check in clearComboMatches.
     */
    private int chainState;
    static SoundManager audio = null;
    private Image[] images;
    /**
     * Indexed [kind][step]: set when a kind is cleared during step 0 or step 1 of
     * clearComboMatches.
     */
    private boolean[][] cellFlags;
    private boolean[] columnFlags;
    private int stage;
    private int gridHeight;
    private int gridWidth;
    private boolean fetchFlag;
    private boolean[] columnDone;
    private long currentTime;
    private long startTime2;
    /**
     * Slot 1 of soundIds and soundPlayed holds the id and played flag of the latest effect
     * request.
     */
    private int[] soundIds;
    private boolean[] soundPlayed;
    private boolean paused;
    /**
     * Continuation grid past board's row 7; dropBlocks swaps board row 7 with blockBoard row 0.
     */
    private int[][] blockBoard;

    private void updateState() {
        // The offsets move diagonally by 3 per tick. Once scrollY drops below 0, both restart from
        // the width of images[23], so a 40-pixel image puts scrollX at -40 and scrollY at 40.
        scrollX += 3;
        scrollY -= 3;

        if (scrollY < 0) {
            scrollX = -(images[23].getWidth());
            scrollY = images[23].getWidth();
        }

        switch (phase) {
            case 0:
                // Phase 0 has two entry paths, and both require keyMap[3] to be 78. The first is
                // an input exactly equal to 262144 while chainLevel is 0; the second is any bit of
                // mask 196640. Each path records its source in chainLevel and removes the soft
                // keys.
                if (inputCode == 262144 && chainLevel == 0) {
                    if (keyMap[3] == 78) {
                        nextPhase = 2;
                        dropFlag = false;
                        chainLevel = 262144;
                        setSoftKeys((Command) null, (Command) null);
                    }
                } else if ((inputCode & 196640) != 0 &&
                        keyMap[3] == 78) {
                    nextPhase = 2;
                    dropFlag = false;
                    chainLevel = 65536;
                    setSoftKeys((Command) null, (Command) null);
                    // Only the 196640 path requests a sound: slot 1 gets id 2 and is marked played
                    // before playEffect(6).
                    if (!paused) {
                        soundIds[1] = 2;
                        soundPlayed[1] = true;
                        playEffect(6);
                    }
                }

                // The transition completes only on a tick where keyStates[0] is 0; until then
                // nextPhase stays 2 and this block does nothing.
                if (nextPhase == 2) {
                    if (chainLevel == 65536) {
                        if (keyStates[0] == 0) {
                            // menuIndex 0 moves to phase 1. menuIndex 1 issues a platform request
                            // to a fixed address, ignores any exception, and then quits.
                            switch (menuIndex) {
                                case 0:
                                    phase = 1;
                                    nextPhase = 1;
                                    dropFlag = false;
                                    menuIndex = 0;
                                    break;
                                case 1:
                                    clearSoftKeys();
                                    try {
                                        puyozurashi.midlet.platformRequest(
                                                "http://portal.example/-/puyozurashi_from_HB3/");
                                    } catch (Exception e) {
                                    }
                                    midlet.quit();
                                    break;

                            }

                            // chainLevel returns to 0 so the next entry can be recognised, and the
                            // key arrays start again from zeros.
                            chainLevel = 0;
                            keyStates = null;
                            keyMap = null;
                            System.gc();
                            keyStates = new int[4];
                            keyMap = new int[4];
                        }
                    } else if (chainLevel == 262144) {
                        // The 262144 path ignores the menu choice and always goes to phase 1 with
                        // stage set to 1.
                        if (keyStates[0] == 0) {
                            chainLevel = 0;
                            phase = 1;
                            stage = 1;
                            nextPhase = 1;
                            dropFlag = false;
                            menuIndex = 0;
                            keyStates = null;
                            keyMap = null;
                            System.gc();
                            keyStates = new int[4];
                            keyMap = new int[4];
                        }
                    }
                }

                // A bit of mask 37124 toggles menuIndex between 0 and 1 whatever else happened
                // this tick, e.g. (1 + 1) % 2 = 0. It also plays a sound unless paused.
                if (keyMap[3] == 78) {
                    if ((inputCode & 37124) != 0) {
                        menuIndex = ((menuIndex + 1) % 2);
                        if (!paused) {
                            soundIds[1] = 3;
                            soundPlayed[1] = true;
                            playEffect(7);
                        }
                    }
                }
                break;//end of phase = 0
            case 1:
                // Phase 1 steps menuIndex up on mask 196640 or down on bit 262144 while dropFlag
                // is set. Reaching 5 or going below 0 ends the state with nextPhase 2 and
                // menuIndex 0, while phase itself stays 1.
                if (dropFlag) {
                    if ((inputCode & 196640) != 0) {
                        ++menuIndex;
                        if (menuIndex == 5) {
                            nextPhase = 2;
                            dropFlag = false;
                            menuIndex = 0;
                            setSoftKeys((Command) null, (Command) null);
                        }
                    } else if ((inputCode & 262144) != 0) {
                        --menuIndex;
                        if (menuIndex < 0) {
                            nextPhase = 2;
                            dropFlag = false;
                            menuIndex = 0;
                            setSoftKeys((Command) null, (Command) null);
                        }
                    }
                }
                break;//end of phase = 1
            case 2:
                if (dropFlag) {
                    // Both checks run in turn, so an input carrying both bits first ends the
                    // dropFlag state and then still starts a submission.
                    if ((inputCode & 262144) != 0) {
                        dropFlag = false;
                        nextPhase = 2;
                        setSoftKeys((Command) null, (Command) null);
                    }
                    // Bit 131072 starts a score submission and moves to phase 3 with fetchStatus
                    // 1.
                    if ((inputCode & 131072) != 0) {
                        phase = 3;
                        fetchStatus = 1;
                        setSoftKeys((Command) null, (Command) null);

                        try {
                            // The query carries scores[0], bonuses[0], chainCounts[0] and
                            // bestLevel, the same four values parseResponse compares with fields 6
                            // to 9 of the reply.
                            String s_url =
                                    "http://ranking.example/puyopuyo_zurashi.ul?sc=" +
                                    scores[0] + "&ren=" + bonuses[0] +
                                    "&lv1=" + chainCounts[0] + "&lv2=" +
                                    bestLevel + "&ver=100";
                            dataStore = new HttpFetcher();
                            dataStore.fetch(s_url);
                        } catch (Exception e) {
                            // If creating or starting the fetcher throws, the failure path of
                            // parseResponse fills the message lines at once. phase is already 3,
                            // so HttpFetcher's state is still polled on the next tick.
                            fetchStatus = 2;
                            parseResponse((byte[]) null);
                        }
                    }
                }
                break;
            case 3:
                // HttpFetcher's static state is polled once per tick: 1 keeps waiting, 2 passes
                // the response to parseResponse, and any other value is treated as a failure. Both
                // finished branches move to phase 4.
                int l = HttpFetcher.getState();
                if (l == 1) {
                    // still waiting
                    return;
                } else if (l == 2) {
                    phase = 4;
                    fetchStatus = 3;
                    parseResponse(HttpFetcher.getResponse());
                    dataStore = null;
                } else {
                    fetchStatus = 2;
                    phase = 4;
                    parseResponse((byte[]) null);
                }
                dataStore = null;
                break;
            case 4:
                // Any nonzero input leaves the result screen: fetchStatus returns to 0 and the two
                // soft keys come back in phase 2.
                if (inputCode != 0) {
                    fetchStatus = 0;
                    setSoftKeys(cmdOptions, cmdOk);
                    phase = 2;
                }
                break;
        }
    }

    /**
     * Parses a reply of the form status,field1,...,field10. A null argument is replaced by a fixed
     * failure text whose status is 1, so the non-zero branch shows it as message lines. Writes
     * labelTexts, emptyMessageCount and fetchStatus, and for status 0 checks the four echoed
     * values.
     */
    private void parseResponse(byte[] data) {
        System.gc();
        String s4;
        int i = 0;
        s4 = null;
        try {
            String s5;

            if (data == null) {
                s5 = "1,通信できません　　　/設定が「許可しない」/になっていないか　　/電波状況などを　　　/確認してください　　,,,,,,,,,";
            } else {
                s5 = new String(data);
            }

            // An APDATA marker at the very start is removed before anything else is read.
            if (s5.indexOf("APDATA") == 0) {
                s5 = s5.substring(6);
            }

            String s1 = s5.trim();
            // Ten commas are appended so each of the eleven fields can end at a comma. For example
            // '0,a' becomes '0,a,,,,,,,,,,', which leaves fields 2 to 10 empty. A reply with no
            // comma has only ten, so field 10 throws and the outer catch reports failure.
            String s2 = (new StringBuffer()).append(s1).append(",,,,,,,,,,").toString();
            int j = 0;
            String s3 = "";
            int l = 0;
            // the status code is everything before the first comma
            do {
                // The status is read from the untrimmed text, while the fields below come from the
                // trimmed copy.
                if (l >= s5.length()) {
                    break;
                }
                char c = s5.charAt(l);
                if (c == ',') {
                    break;
                }
                s3 = (new StringBuffer()).append(s3).append(c).toString();
                l++;
            }
            while (true);
            int ai[] = new int[11];
            String as[] = new String[11];
            int i2;
            int i3;
            // A field that parses as an int goes into ai; otherwise its text goes into as at the
            // same index, leaving the other array's slot at 0 or null.
            for (i = 0; i <= 10;) {
                i2 = j;
                j = s2.indexOf(",", j);
                try {
                    ai[i] = Integer.parseInt(s2.substring(i2, j));
                } catch (Exception exception) {
                    as[i] = s2.substring(i2, j);
                }
                i++;
                j++;
            }

            // Status 0 clears all eight label lines, then requires fields 6 to 9 to equal the four
            // submitted values.
            if (s3.equals("0")) {
                for (int k3 = 0; k3 < labelTexts.length; k3++) {
                    labelTexts[k3] = "";
                }

                if (scores[0] != ai[6] ||
                    bonuses[0] != ai[7] ||
                    chainCounts[0] != ai[8] ||
                    bestLevel != ai[9]) {
                    // On a mismatch the submission counts as failed. Scores 1 to 4 become 2400,
                    // 240, 24 and 2, and chain and bonus entries 0 to 4 become 1. Index 0 and
                    // bestLevel take the server's values, saveScores stores them, and a two-line
                    // error message is set.
                    fetchStatus = 2;
                    scores[1] = 2400;
                    scores[2] = 240;
                    scores[3] = 24;
                    scores[4] = 2;
                    for (i3 = 0; i3 < 5; i3++) {
                        chainCounts[i3] = 1;
                        bonuses[i3] = 1;
                    }
                    scores[0] = ai[6];
                    bonuses[0] = ai[7];
                    chainCounts[0] = ai[8];
                    bestLevel = ai[9];
                    saveScores();
                    for (i3 = 0; i3 < 6; i3++) {
                        labelTexts[i3] = "";
                    }
                    labelTexts[0] = "スコアエラーが発生";
                    labelTexts[1] = "しました。　　　　";
                } else {
                    // On a match, fields 4 and 5 are kept in gridWidth and gridHeight.
                    gridWidth = ai[4];
                    gridHeight = ai[5];
                }
            } else {
                // Any other status is a failure; its text field 1 is split into up to six lines. A
                // '/' is appended so the last part also ends in a separator: 'A/B' gives lines A
                // and B, and the search for a third separator throws and stops the loop.
                fetchStatus = 2;
                i2 = 0;
                emptyMessageCount = 0;
                for (s4 = (new StringBuffer()).append(as[1]).append("/").toString(); i2 < 6; i2++) {
                    labelTexts[i2] = "";
                }

                // the message lines are separated by '/'
                i = 0;
                for (i2 = 0; i2 < 6; i2++) {
                    try {
                        j = s4.indexOf("/", i);
                        labelTexts[i2] = s4.substring(i, j);
                        i = j + 1;
                        // Only an empty part found between two separators counts toward
                        // emptyMessageCount.
                        if (labelTexts[i2].equals("")) {
                            emptyMessageCount++;
                        }
                    } catch (Exception exception) {
                        break;
                    }
                }
            }
            // Success is 3 unless a branch above has already set failure 2.
            if (fetchStatus != 2) {
                fetchStatus = 3;
            }
            return;
        } catch (Exception e) {
        }
        // Reached only when parsing threw: a fixed two-line message is shown, emptyMessageCount
        // becomes 6 and the soft keys are removed.
        fetchStatus = 2;
        labelTexts[0] = "ネットワーク接続に失敗";
        labelTexts[1] = "しました。";
        emptyMessageCount = 6;
        setSoftKeys((Command) null, (Command) null);
    }

    // spins until the given number of milliseconds has passed
    private static void busyWait(long l) {
        // The loop only reads the clock and never sleeps, so the calling thread stays busy. It
        // returns once the clock is more than l milliseconds past the entry reading.
        long l1;
        for (l1 = System.currentTimeMillis(); l1 + l >=
             System.currentTimeMillis(); ) {
        }
    }

    /**
     * Turns every cleared cell (10) into a falling cell (11), raising both column counters for
     * each one and restarting the clear animation. Returns 1 if any cell changed, otherwise 0.
     */
    private int markBlocks() {
        boolean flag = false;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (board[i][j] == 10) {
                    board[i][j] = 11;
                    flag = true;
                    columnFade[j]++;
                    columnCount[j]++;
                    clearing = true;
                    animFrame2 = 0;
                }
            }

        }

        return flag ? 1 : 0;
    }

    /**
     * Flood-fills from every cell, passing (column, row) and the value at board[row][column].
     * Whenever the group reaches three cells, every marked mask cell is added, so the total is
     * summed per start cell rather than per distinct group.
     */
    private int countMatches() {
        int i = 0;
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) {
                floodFill(board, k, j, board[j][k]);
                if (matchCount >= 3) {
                    for (int l = 0; l < 8; l++) {
                        for (int i1 = 0; i1 < 8; i1++) {
                            if (matchMask[l][i1] == 1) {
                                i++;
                            }
                        }
                    }

                }
                // The next floodFill must start from an empty mask and a zero count.
                matchMask = new int[8][8];
                matchCount = 0;
            }
        }

        return i;
    }

    /**
     * Makes one top-down pass per column, swapping any cell of 11 or more with the cell below it.
     * The swaps cascade: a column 11,a,b,... ends with a, b and the rest one row nearer row 0 and
     * the 11 at row 7.
     */
    private void shiftUpMarked() {
        int i = 0;
        while (i < 8) {
            int j;
            if (board[0][i] >= 11) {
                j = board[0][i];
                board[0][i] = board[1][i];
                board[1][i] = j;
            }
            if (board[1][i] >= 11) {
                j = board[1][i];
                board[1][i] = board[2][i];
                board[2][i] = j;
            }
            if (board[2][i] >= 11) {
                j = board[2][i];
                board[2][i] = board[3][i];
                board[3][i] = j;
            }
            if (board[3][i] >= 11) {
                j = board[3][i];
                board[3][i] = board[4][i];
                board[4][i] = j;
            }
            if (board[4][i] >= 11) {
                j = board[4][i];
                board[4][i] = board[5][i];
                board[5][i] = j;
            }
            if (board[5][i] >= 11) {
                j = board[5][i];
                board[5][i] = board[6][i];
                board[6][i] = j;
            }
            if (board[6][i] >= 11) {
                j = board[6][i];
                board[6][i] = board[7][i];
                board[7][i] = j;
            }
            i++;
        }
    }

    /**
     * Runs the same cascading pass for cells equal to exactly 11, then carries it from board row 7
     * into blockBoard row 0 and down to blockBoard row 7.
     */
    private void dropBlocks() {
        int i = 0;
        do {
            if (i >= 8) {
                break;
            }
            int j;
            if (board[0][i] == 11) {
                j = board[0][i];
                board[0][i] = board[1][i];
                board[1][i] = j;
            }
            if (board[1][i] == 11) {
                j = board[1][i];
                board[1][i] = board[2][i];
                board[2][i] = j;
            }
            if (board[2][i] == 11) {
                j = board[2][i];
                board[2][i] = board[3][i];
                board[3][i] = j;
            }
            if (board[3][i] == 11) {
                j = board[3][i];
                board[3][i] = board[4][i];
                board[4][i] = j;
            }
            if (board[4][i] == 11) {
                j = board[4][i];
                board[4][i] = board[5][i];
                board[5][i] = j;
            }
            if (board[5][i] == 11) {
                j = board[5][i];
                board[5][i] = board[6][i];
                board[6][i] = j;
            }
            if (board[6][i] == 11) {
                j = board[6][i];
                board[6][i] = board[7][i];
                board[7][i] = j;
            }
            if (board[7][i] == 11) {
                j = board[7][i];
                board[7][i] = blockBoard[0][i];
                blockBoard[0][i] = j;
            } else if (columnFade[i] == 0) {
                columnDone[i] = true;
                columnFade[i] = 1;
                needsRefresh = true;
            }
            if (blockBoard[0][i] == 11) {
                j = blockBoard[0][i];
                blockBoard[0][i] = blockBoard[1][i];
                blockBoard[1][i] = j;
            }
            if (blockBoard[1][i] == 11) {
                j = blockBoard[1][i];
                blockBoard[1][i] = blockBoard[2][i];
                blockBoard[2][i] = j;
            }
            if (blockBoard[2][i] == 11) {
                j = blockBoard[2][i];
                blockBoard[2][i] = blockBoard[3][i];
                blockBoard[3][i] = j;
            }
            if (blockBoard[3][i] == 11) {
                j = blockBoard[3][i];
                blockBoard[3][i] = blockBoard[4][i];
                blockBoard[4][i] = j;
            }
            if (blockBoard[4][i] == 11) {
                j = blockBoard[4][i];
                blockBoard[4][i] = blockBoard[5][i];
                blockBoard[5][i] = j;
            }
            if (blockBoard[5][i] == 11) {
                j = blockBoard[5][i];
                blockBoard[5][i] = blockBoard[6][i];
                blockBoard[6][i] = j;
            }
            if (blockBoard[6][i] == 11) {
                j = blockBoard[6][i];
                blockBoard[6][i] = blockBoard[7][i];
                blockBoard[7][i] = j;
            }
            i++;
        }
        while (true);

        // While paused, needsRefresh stays set. Otherwise it is consumed, and effect 10 plays only
        // when slot 1 still holds id 16 with its played flag clear; the id then becomes 13.
        if (needsRefresh && !paused) {
            needsRefresh = false;
            if (soundIds[1] == 16 && !soundPlayed[1]) {
                soundPlayed[1] = true;
                soundIds[1] = 13;
                playEffect(10);
            }
        }
    }

    /**
     * Clears the group at column i, row j when it has at least two cells, a lower threshold than
     * the three used by the other clear methods. Each cleared value is copied to clearedBoard
     * before the cell becomes 10.
     */
    private void clearMatches(int i, int j) {
        floodFill(board, i, j, board[j][i]);
        int cnt = 0;
        if (matchCount >= 2) {
            for (int k = 0; k < 8; k++) {
                for (int i1 = 0; i1 < 8; i1++) {
                    if (matchMask[k][i1] == 1) {
                        clearedBoard[k][i1] = board[k][i1];
                        board[k][i1] = 10;
                        cnt++;
                        animPhase = 0;
                        chaining = true;
                    }
                }
            }
        }
        // Points are cnt*(level+1)*10*(bonusLevel+1): 4 cells at level 2 with bonusLevel 1 give
        // 4*3*10*2 = 240.
        totalScore += cnt * (level + 1) * 10 * (bonusLevel + 1);
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }

        // The same product is recomputed; a group below the threshold gives cnt 0 and adds nothing
        // to bonus.
        if (cnt * (level + 1) * 10 * (bonusLevel + 1) > 0) {
            bonus += cnt * (level + 1) * 10 * (bonusLevel + 1);
        }
        matchMask = new int[8][8];
        matchCount = 0;
    }

    /**
     * Clears a group of at least three and counts the cleared cells by kind 0 to 4 in bnc. With
     * bgmIndex 1, it then advances a check that spans successive calls through chainState. This
     * method never raises chainState; it only sets it back to 0 in step 2.
     */
    private void clearComboMatches(int i, int j) {
        floodFill(board, i, j, board[j][i]);
        int cnt = 0;
        int bnc[] = new int[5];
        if (matchCount >= 3) {
            for (int k = 0; k < 8; k++) {
                for (int i1 = 0; i1 < 8; i1++) {
                    if (matchMask[k][i1] == 1) {
                        clearedBoard[k][i1] = board[k][i1];
                        if (board[k][i1] < 5) {
                            bnc[board[k][i1]]++;
                        }

                        board[k][i1] = 10;
                        cnt++;
                        animPhase = 0;
                        chaining = true;
                    }
                }
            }
        }
        if (bgmIndex == 1) {
            switch (chainState) {
                // Step 0 flags every kind present in this clear.
                case 0: {
                    for (int l = 0; l < 5; l++) {
                        if (bnc[l] != 0) {
                            cellFlags[l][0] = true;
                        }
                    }
                }
                break;
                // Step 1 flags the kinds that step 0 flagged and that appear again. If none match,
                // every kind present is flagged in columnFlags instead.
                case 1: {
                    int i1 = 0;
                    for (int l = 0; l < 5; l++) {
                        if ((bnc[l] == 0) || !cellFlags[l][0]) {
                            continue;
                        }
                        i1++;
                        cellFlags[l][1] = true;
                    }

                    if (i1 == 0) {
                        for (int j1 = 0; j1 < 5; j1++) {
                            if (bnc[j1] != 0) {
                                columnFlags[j1] = true;
                            }
                        }
                    }
                }
                break;
                // Step 2 succeeds on the first kind flagged in both earlier steps and present now.
                // chainState returns to 0, fetchFlag is set, and currentTime and startTime2 take
                // the same clock reading. If no kind qualifies, the kinds present are flagged in
                // columnFlags.
                case 2: {
                    int j1 = 0;
                    int i2;
                    for (i2 = 0; i2 < 5; i2++) {
                        if ((bnc[i2] == 0) || !cellFlags[i2][
                            1] || !cellFlags[i2][0]) {
                            continue;
                        }
                        chainState = 0;
                        fetchFlag = true;
                        currentTime = System.currentTimeMillis();
                        startTime2 = this.currentTime;
                        j1++;
                        break;
                    }

                    if (j1 == 0) {
                        for (i2 = 0; i2 < 5; i2++) {
                            if (bnc[i2] != 0) {
                                columnFlags[i2] = true;
                            }
                        }
                    }
                }
                break;
            }
        }

        totalScore += cnt * (level + 1) * 10 * (bonusLevel + 1);
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }

        if (cnt * (level + 1) * 10 * (bonusLevel + 1) > 0) {
            bonus += cnt * (level + 1) * 10 * (bonusLevel + 1);
        }
        matchMask = new int[8][8];
        matchCount = 0;
    }

    /**
     * Once the group at column i3, row j3 has three or more cells, clears every board cell below
     * 10, not just the group. It also sets chainFlag2 and, unless paused, requests id 16 on slot 1
     * with effect 12.
     */
    private void clearGarbage(int i3, int j3) {
        floodFill(board, i3, j3, board[j3][i3]);
        int i4 = 0;
        if (matchCount >= 3) {
            for (int k3 = 0; k3 < 8; k3++) {
                for (int j4 = 0; j4 < 8; j4++) {
                    if (board[k3][j4] < 10) {
                        clearedBoard[k3][j4] = board[k3][j4];
                        board[k3][j4] = 10;
                        i4++;
                        animPhase = 0;
                        chaining = true;
                        chainFlag2 = true;
                    }
                }
            }

            if (!paused) {
                soundPlayed[1] = true;
                soundIds[1] = 16;
                playEffect(12);
            }
        }

        // Scored over all cleared cells, so a full board of 64 cells at level 0 and bonusLevel 0
        // gives 64*1*10*1 = 640.
        totalScore += i4 * (level + 1) * 10 * (bonusLevel + 1);
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }

        if (i4 * (level + 1) * 10 * (bonusLevel + 1) > 0) {
            bonus += i4 * (level + 1) * 10 * (bonusLevel + 1);
        }
        matchMask = new int[8][8];
        matchCount = 0;
    }

}
