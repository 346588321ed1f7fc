/*
 * Advances a column-rotating puzzle on an 8×8 board by one frame through advanceState, a state
 * machine keyed on phase: 0 slides the board in, 1 waits before play, and 2 runs play. Within
 * play, the flags gameOver2, bonusRound and gameOver3 are checked in that order, and each one
 * takes over the frame when it is set. Otherwise the frame drains energy over time, applies cursor
 * and column-rotation input, and then steps the clear, settle and chain flags (clearing,
 * inputLocked, settling, chainFlag). All of these stages share the board, the timestamp fields and
 * the sound slots soundIds and soundPlayed, whose index 0 and index 1 are written separately.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game state as instance fields, and advanceState mutates them once per call.
 */
public final class GameScreen2
        extends GameScreen
        implements Runnable {

    /**
     * Declared but not read by advanceState.
     */
    int mode = 0;

    static Command cmdOption;
    static Command cmdNext;
    static Command cmdBack;
    static Command cmdRetry;
    static Command cmdContinue;
    static Command cmdNewGame;
    static Command cmdMenu2;
    static Command cmdSelect;
    static Command cmdMenu;
    static Command cmdExtra;
    static Command cmdAbout;

    /**
     * Static, so every instance sees the same value.
     */
    static SharedData sharedData = null;
    static int globalState;
    byte[] dataBuffer = new byte[3200];

    /**
     * Set to 1 on a return to the start and to 3 on a retry.
     */
    private int stage;
    /**
     * Top-level step of advanceState: 0 slide-in, 1 wait, 2 play.
     */
    private int phase;
    /**
     * Compared with inputCode to drive key repeat.
     */
    private int heldKeys;
    private int inputCode;
    /**
     * Reset to 0 before a chain check and then set from markBlocks().
     */
    private int clearedRows;
    /**
     * Reset to 0 alongside cursorCol2 when play starts, but not otherwise read here.
     */
    private int cursorCol;
    /**
     * Column cursor, always kept in 0..7 by wrapping in both directions, and used as the first
     * index of board when rotating.
     */
    private int cursorCol2;

    /**
     * Addressed as board[column][row] by the rotation code, and cells below 10 count as pieces.
     */
    private int[][] board;
    /**
     * Scratch copy used for mirroring, so the source cells are not overwritten while they are
     * still being read.
     */
    private int[][] blockBoard;

    private int level;
    /**
     * Time budget, refilled to 220 and drained by the clock; reaching 0 ends the run.
     */
    private int energy;
    /**
     * Pattern number passed to loadStage, kept so a retry can reload the same one.
     */
    private int patternIndex;
    /**
     * Element [0] is 1 when the pattern was mirrored, and element [1] is the colour shift 0..4; a
     * retry replays both.
     */
    private int[] moveInfo;
    private int animY;
    private int animStep;
    private int[] columnCount;
    private int animFrame2;
    /**
     * Slide-in offset for phase 0, rising by 30 per frame.
     */
    private int boardOffsetY;
    private int bonusTimer2;
    /**
     * Chain counter within one move, reset when a new stage or game starts.
     */
    private int bonusLevel;
    private int animFrame3;

    /**
     * Highest level reached, saved through saveScores only when idleFlag is false.
     */
    private int bestLevel;
    /**
     * Set after a retry at a level above 0, which then stops bestLevel from being raised.
     */
    private boolean idleFlag;

    /**
     * Per-column countdown from 8 used by the clear animation.
     */
    private int[] columnFade;
    private int[][] clearedBoard;
    private int animPhase;
    private int seqIndex;
    /**
     * Drain speed tier, kept within 0..5 and forced to 0 from level 100 upward.
     */
    private int speedLevel;

    private long frameTime;
    private long lastTime;
    private long lastClearTime;
    private long clearStartTime;
    private long menuOpenedMs;
    private long introStartTime;
    private long keyTime;
    private long lastMoveTime;
    private long fadeOpenedMs;
    private long fadeLastMs;
    private long bonusNowMs;
    private long pauseLastMs;
    /**
     * Shortens the first key-repeat delay by 10 ms per step.
     */
    private int repeatDelayLevel;
    /**
     * Lengthens how far lastMoveTime is backdated after each repeat, so later repeats come sooner.
     */
    private long delayMs;

    private boolean gameOver2;
    private boolean bonusRound;
    private boolean gameOver3;
    private boolean settling;
    private boolean[] columnFull;
    private boolean[] columnDone;
    private boolean clearing;
    /**
     * Set when a chain has finished with no new marks, which triggers the win/lose check on the
     * board.
     */
    private boolean chainFlag;
    private boolean gameOver;
    private boolean moving;
    private boolean muted;
    private boolean inputLocked;

    /**
     * Shared generator, always mixed with the current time before use.
     */
    private static Random random = new Random();
    private Image[] images;
    private int[] soundIds;
    private boolean[] soundPlayed;
    private boolean paused;
    private static int currentMusic = -1;
    /**
     * When true, the clock still advances but energy is not reduced.
     */
    private static boolean fastDrop;

    /**
     * Returns true at once when updateCursor() does; every other path runs one frame of the state
     * machine and returns false.
     */
    private boolean advanceState() {
        if (updateCursor()) return true;

        switch (phase) {
            case 0:
                // Seven frames of 30 reach 210, which is the first value at or above 192, so the
                // slide-in lasts seven calls.
                boardOffsetY += 30;
                if (boardOffsetY >= 192) {
                    phase = 1;
                    boardOffsetY = 0;
                    menuOpenedMs = System.currentTimeMillis();
                    introStartTime = menuOpenedMs;
                    cursorCol2 = 0;
                    cursorCol = 0;
                }
                break;

            case 1:
                menuOpenedMs = System.currentTimeMillis();
                // After one second with no input, the start code is forced so play begins on its
                // own.
                if (menuOpenedMs - introStartTime > 1000L) inputCode = 65536;

                if (inputCode == 65536) {
                    // Fresh fade counters and a full energy budget; lastTime is also reset so the
                    // drain does not count the wait.
                    columnFade = new int[8];
                    phase = 2;
                    frameTime = System.currentTimeMillis();
                    lastTime = frameTime;
                    energy = 220;
                    moving = false;
                }
                break;

            case 2:
                // Menu state entered from play by input 131072: the same code resumes play and
                // 262144 restarts from stage 1.
                if (gameOver2) {
                    if (inputCode == 131072) {
                        gameOver2 = false;
                        if (!paused) {
                            soundPlayed[0] = true;
                            setStage(currentMusic);
                        }
                        // Resetting both clocks on resume means the time spent in the menu is
                        // never charged against energy.
                        frameTime = System.currentTimeMillis();
                        lastTime = frameTime;
                        setSoftKeys(cmdContinue, null);
                    } else if (inputCode == 262144) {
                        bonusLevel = 0;
                        seqIndex = 0;
                        inputLocked = false;
                        settling = false;
                        chainFlag = false;
                        clearing = false;
                        level = 0;
                        loadStageAssets();
                        stage = 1;
                        phase = 0;
                        gameOver2 = false;
                        resetGameState();
                        if (!paused) {
                            soundIds[0] = 0;
                            if (!muted) setStage(0);
                            currentMusic = 0;
                        }
                        if (!paused) {
                            setSoftKeys(cmdNewGame, cmdNext);
                        } else {
                            setSoftKeys(cmdMenu2, cmdNext);
                        }
                    }
                } else {
                    // Stage-clear pause, which moves on to the next level once 2000 ms have passed
                    // since pauseLastMs.
                    if (bonusRound) {
                        bonusNowMs = System.currentTimeMillis();
                        animPhase++;
                        if (bonusNowMs - pauseLastMs > 2000L) {
                            bonusRound = false;
                            animFrame3 = 0;

                            level++;
                            // Columns start fully faded, and clearedBoard is refilled with 10 in
                            // every cell.
                            for (int i = 0; i < 8; i++) columnFade[i] = 8;

                            columnCount = new int[8];
                            for (int i = 0; i < 8; i++) {
                                for (int j = 0; j < 8; j++)
                                    clearedBoard[i][j] = 10;
                            }

                            bonusLevel = 0;
                            seqIndex = 0;
                            inputLocked = false;
                            settling = false;
                            chainFlag = false;
                            clearing = false;
                            // Picks the pattern range from the level: above 100 any of 0..99,
                            // 50..100 gives 90..99, and below 50 each block of ten uses 20
                            // patterns starting at 0, 10, 30, 50 or 70. For example, level 23
                            // gives level/10 = 2 and patterns 30..49. Math.abs of x % n always
                            // lands in 0..n-1.
                            if (level > 100) {
                                patternIndex = Math.abs(
                                        (random.nextInt() + (int) System
                                                .currentTimeMillis()) % 100);
                                loadStage(patternIndex);
                            } else if (level >= 50) {
                                patternIndex = Math.abs((random.nextInt() + (int) System
                                        .currentTimeMillis()) % 10)
                                        + 90;
                                loadStage(patternIndex);
                            } else {
                                switch (level / 10) {
                                    case 0:
                                        patternIndex = Math.abs(
                                                (random.nextInt() + (int) System
                                                        .currentTimeMillis())
                                                        % 20);
                                        loadStage(patternIndex);
                                        break;

                                    case 1:
                                        patternIndex = Math.abs((random.nextInt() + (int) System
                                                .currentTimeMillis()) % 20) + 10;
                                        loadStage(patternIndex);
                                        break;

                                    case 2:
                                        patternIndex = Math.abs((random.nextInt() + (int) System
                                                .currentTimeMillis()) % 20) + 30;
                                        loadStage(patternIndex);
                                        break;

                                    case 3:
                                        patternIndex = Math.abs((random.nextInt() + (int) System
                                                .currentTimeMillis()) % 20) + 50;
                                        loadStage(patternIndex);
                                        break;

                                    case 4:
                                        patternIndex = Math.abs((random.nextInt() + (int) System
                                                .currentTimeMillis()) % 20) + 70;
                                        loadStage(patternIndex);
                                        break;
                                }
                            }
                            moveInfo = new int[2];
                            int roll;
                            // Rolls 501..999 out of 0..999 mirror the board, which is just under
                            // half the time; the second roll is not read afterwards.
                            if ((roll = Math.abs((random.nextInt() + (int) System
                                    .currentTimeMillis()) % 1000)) > 500) {
                                // mirror the pattern horizontally
                                moveInfo[0] = 1;
                                roll = Math.abs((random.nextInt() + (int) System
                                        .currentTimeMillis()) % 1000);
                                // Copies column j from column 7 − j into blockBoard, then copies
                                // the result back.
                                for (int i = 0; i < 8; i++) {
                                    for (int j = 0; j < 8; j++)
                                        blockBoard[i][j] = board[i][7 - j];
                                }

                                for (int i = 0; i < 8; i++) {
                                    for (int j = 0; j < 8; j++)
                                        board[i][j] = blockBoard[i][j];
                                }
                            }
                            // shift every piece colour by a random amount
                            int colorShift;
                            // Adds the shift to every cell below 10 and wraps past 4 by
                            // subtracting 5; for example, a piece of 3 with shift 4 gives 7, which
                            // becomes 2.
                            moveInfo[1] = colorShift = Math
                                    .abs((random.nextInt() + (int) System
                                            .currentTimeMillis()) % 5);
                            for (int i = 0; i < 8; i++) {
                                for (int j = 0; j < 8; j++) {
                                    if (board[i][j] < 10) {
                                        board[i][j] += colorShift;
                                        if (board[i][j] > 4)
                                            board[i][j] -= 5;
                                    }
                                }
                            }
                            phase = 0;
                            // The tier rises by at most one per cleared stage and only when
                            // level/10 exceeds it; for example, level 20 with speedLevel 1 moves
                            // to 2, and the tier is capped at 5.
                            if (level / 10 > speedLevel && level < 100) {
                                speedLevel++;
                                if (speedLevel > 5) speedLevel = 5;
                            }
                            if (level >= 100) speedLevel = 0;
                        }
                        break;
                    }
                    // Run-over state, kept until the player restarts or retries; it always ends
                    // the frame at the break below.
                    if (gameOver3) {
                        // Input 262144 goes back to stage 1 with fresh assets, the sound setting
                        // reloaded and music slot 0 restarted.
                        if (inputCode == 262144) {
                            loadStageAssets();
                            loadSoundSetting();
                            stage = 1;
                            phase = 0;
                            inputCode = 0;
                            resetGameState();
                            if (!paused) {
                                setSoftKeys(cmdNewGame, cmdNext);
                            } else {
                                setSoftKeys(cmdMenu2, cmdNext);
                            }
                            if (!paused) {
                                soundIds[0] = 0;
                                soundPlayed[0] = true;
                                if (!muted) setStage(0);
                                currentMusic = 0;
                            }
                        }
                        fadeOpenedMs = System.currentTimeMillis();
                        // A retry needs a level below 100, input 131072, and at least 300 ms since
                        // the run ended, measured from fadeLastMs.
                        if (level < 100 && inputCode == 131072 && fadeOpenedMs - fadeLastMs > 300L) {
                            // retry the same pattern
                            phase = 0;
                            stage = 3;
                            // The level is saved and restored around loadStage and
                            // loadSoundSetting, so the retry stays on the current level.
                            int savedLevel = level;
                            loadStage(patternIndex);
                            // Rebuilds the exact layout that failed by replaying the mirror flag
                            // and colour shift stored in moveInfo.
                            if (moveInfo[0] == 1) {
                                for (int i = 0; i < 8; i++) {
                                    for (int j = 0; j < 8; j++)
                                        blockBoard[i][j] = board[i][7 - j];
                                }

                                for (int i = 0; i < 8; i++) {
                                    for (int j = 0; j < 8; j++) {
                                        board[i][j] = blockBoard[i][j];
                                    }
                                }
                            }
                            for (int i = 0; i < 8; i++) {
                                for (int j = 0; j < 8; j++) {
                                    if (board[i][j] < 10) {
                                        board[i][j] += moveInfo[1];
                                        if (board[i][j] > 4)
                                            board[i][j] -= 5;
                                    }
                                }
                            }

                            loadSoundSetting();
                            level = savedLevel;
                            // Marks the retried level so that clearing it does not raise
                            // bestLevel.
                            if (level > 0) idleFlag = true;
                            if (!paused) {
                                soundIds[0] = 6;
                                soundPlayed[0] = true;
                                setStage(3);
                            }
                            setSoftKeys(cmdContinue, null);
                            inputCode = 0;
                        }
                        if (gameOver3) {
                            // Drop-in bounce of the end banner: it falls 100 per frame to 60,
                            // steps through 70, 30, 60, 40 and 50, and then steps 6 and 7 swing
                            // animY between 37 and 47 by 1 per frame for as long as the state
                            // lasts.
                            switch (animStep) {
                                case 0:
                                    animY += 100;
                                    if (animY >= 60) {
                                        animY = 60;
                                        animStep++;
                                    }
                                    break;

                                case 1:
                                    animStep++;
                                    animY = 70;
                                    break;

                                case 2:
                                    animStep++;
                                    animY = 30;
                                    break;

                                case 3:
                                    animStep++;
                                    animY = 60;
                                    break;

                                case 4:
                                    animStep++;
                                    animY = 40;
                                    break;

                                case 5:
                                    animStep++;
                                    animY = 50;
                                    break;

                                case 6:
                                    animY--;
                                    if (animY <= 37) {
                                        animY = 37;
                                        animStep++;
                                    }
                                    break;

                                case 7:
                                    animY++;
                                    if (animY >= 47) {
                                        animY = 47;
                                        animStep--;
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    // One-shot flag raised when a chain step plays its sound; it picks soundIds[1]
                    // from bonusLevel % 20, so the same choice repeats every 20 steps.
                    if (gameOver) {
                        gameOver = false;
                        if (!paused) {
                            soundPlayed[1] = true;
                            switch (bonusLevel % 20) {
                                case 0:
                                    soundIds[1] = 24;
                                    break;

                                case 1:
                                    soundIds[1] = 25;
                                    break;

                                case 2:
                                case 7:
                                case 13:
                                    soundIds[1] = 26;
                                    break;

                                case 3:
                                case 8:
                                case 14:
                                case 19:
                                    soundIds[1] = 27;
                                    break;

                                case 4:
                                case 9:
                                case 10:
                                case 15:
                                case 16:
                                case 17:
                                    soundIds[1] = 28;
                                    break;

                                case 5:
                                    soundIds[1] = 29;
                                    break;

                                case 6:
                                    soundIds[1] = 30;
                                    break;

                                case 11:
                                    soundIds[1] = 31;
                                    break;

                                case 12:
                                    soundIds[1] = 32;
                                    break;

                                case 18:
                                    soundIds[1] = 33;
                                    break;
                            }
                        }
                    }
                    if (!moving) {
                        frameTime = System.currentTimeMillis();
                        // A gap of 700 ms or more since lastTime is treated as a stall and only
                        // moves lastTime forward, so long pauses never drain energy.
                        if (Math.abs(frameTime - lastTime) < 700L) {
                            if (level == 0) speedLevel = 0;
                            // speedStep runs 0..49 and shortens the interval by 500 ms of total
                            // budget per step.
                            int speedStep = (level / 2) % 50;
                            // milliseconds per unit of energy drain
                            long interval = ((5 + (speedLevel + 1) * 10) * 1000
                                    - (speedStep + 1) * 500L)
                                    / 220L;
                            // Evaluated left to right as ((level/100)*level)/100, so level 150
                            // divides by 2 and level 250 divides by 6; below 100 the divisor is
                            // always 1.
                            interval /= (1 + level / 100 * level / 100);
                            if (frameTime - lastTime > interval) {
                                // At very high levels the divisor can exceed the base interval,
                                // and integer division then gives 0, which empties the whole bar
                                // in one step.
                                if (interval == 0L) {
                                    energy -= 220;
                                    lastTime = frameTime;
                                } else {
                                    if (!fastDrop)
                                        energy = (int) (energy - (frameTime - lastTime)
                                        / interval);
                                    // The warning starts when about 5 s of units remain, 5000/65 =
                                    // 76 in the level-0 example, and checking soundIds[0] against
                                    // 8 keeps it from restarting every frame.
                                    long warningThreshold = 5000L / interval;
                                    if (energy <= warningThreshold && soundIds[0] != 8 && !paused) {
                                        soundIds[0] = 8;
                                        soundPlayed[0] = true;
                                        setStage(5);
                                    }
                                    long remainder = (frameTime - lastTime) % interval;
                                    lastTime = frameTime;
                                    frameTime += remainder;
                                }
                            }
                            // Energy is clamped at 0 and the run is lost; fadeLastMs marks the
                            // start of the 300 ms retry lockout.
                            if (energy <= 0) {
                                energy = 0;
                                gameOver3 = true;
                                if (!paused) {
                                    soundIds[1] = 11;
                                    soundPlayed[1] = true;
                                    soundPlayed[0] = false;
                                    try {
                                        clearScreen();
                                    } catch (Exception ignored) {
                                    }
                                }
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {
                                }

                                fadeOpenedMs = System.currentTimeMillis();
                                fadeLastMs = fadeOpenedMs;
                            }
                        } else {
                            lastTime = frameTime;
                        }
                    }
                    keyTime = System.currentTimeMillis();
                    // Input is ignored while a rotation is in progress or the run is over.
                    if (!moving && !gameOver3) {
                        switch (inputCode) {
                            case 4:
                            case 4096:
                                cursorCol2++;
                                if (cursorCol2 > 7) cursorCol2 = 0;
                                // Effects play only when not paused and no chain has ended, and
                                // either nothing is locked or settling, or bonusTimer2 is 0.
                                if (!paused
                                        && (!inputLocked && !settling || bonusTimer2 == 0)
                                        && !chainFlag) {
                                    soundPlayed[1] = true;
                                    soundIds[1] = 3;
                                    playEffect(7);
                                }
                                keyTime = System.currentTimeMillis();
                                lastMoveTime = keyTime;
                                break;

                            case 16:
                            case 8192: {
                                int found = 0;
                                for (int j = 0; j < 8; j++) {
                                    // A column whose eight cells are all 11 is not rotated.
                                    if (board[cursorCol2][j] != 11) {
                                        found = 1;
                                        break;
                                    }
                                }

                                if (found == 1) {
                                    // rotate the column by one step
                                    moving = true;
                                    // Moves every cell to the next higher index, and the cell at
                                    // index 7 wraps around to index 0.
                                    int wrapped = board[cursorCol2][7];
                                    board[cursorCol2][7] = board[cursorCol2][6];
                                    board[cursorCol2][6] = board[cursorCol2][5];
                                    board[cursorCol2][5] = board[cursorCol2][4];
                                    board[cursorCol2][4] = board[cursorCol2][3];
                                    board[cursorCol2][3] = board[cursorCol2][2];
                                    board[cursorCol2][2] = board[cursorCol2][1];
                                    board[cursorCol2][1] = board[cursorCol2][0];
                                    board[cursorCol2][0] = wrapped;
                                    // When countMatches() returns 0 the clear animation starts
                                    // from frame 0; otherwise the move goes to the locked wait,
                                    // which later starts settling.
                                    if (countMatches() == 0) {
                                        clearing = true;
                                        animFrame2 = 0;
                                    } else {
                                        clearedRows = 0;
                                        inputLocked = true;
                                    }
                                    if (!paused
                                            && (!inputLocked && !settling || bonusTimer2 == 0)
                                            && !chainFlag) {
                                        soundPlayed[1] = true;
                                        soundIds[1] = 12;
                                        playEffect(9);
                                    }
                                    keyTime = System.currentTimeMillis();
                                    lastMoveTime = keyTime;
                                }
                                break;
                            }

                            case 64:
                            case 16384: {
                                int found = 0;
                                for (int j = 0; j < 8; j++) {
                                    if (board[cursorCol2][j] != 11) {
                                        found = 1;
                                        break;
                                    }
                                }

                                if (found == 1) {
                                    // rotate the column by one step the other way
                                    moving = true;
                                    // Mirror of the rotation above: cells move to the next lower
                                    // index and the cell at index 0 wraps to index 7.
                                    int wrapped = board[cursorCol2][0];
                                    board[cursorCol2][0] = board[cursorCol2][1];
                                    board[cursorCol2][1] = board[cursorCol2][2];
                                    board[cursorCol2][2] = board[cursorCol2][3];
                                    board[cursorCol2][3] = board[cursorCol2][4];
                                    board[cursorCol2][4] = board[cursorCol2][5];
                                    board[cursorCol2][5] = board[cursorCol2][6];
                                    board[cursorCol2][6] = board[cursorCol2][7];
                                    board[cursorCol2][7] = wrapped;
                                    if (countMatches() == 0) {
                                        clearing = true;
                                        animFrame2 = 0;
                                    } else {
                                        clearedRows = 0;
                                        inputLocked = true;
                                    }
                                    if (!paused
                                            && (!inputLocked && !settling || bonusTimer2 == 0)
                                            && !chainFlag) {
                                        soundPlayed[1] = true;
                                        soundIds[1] = 12;
                                        playEffect(9);
                                    }
                                    keyTime = System.currentTimeMillis();
                                    lastMoveTime = keyTime;
                                }
                                break;
                            }

                            case 256:
                            case 32768:
                                cursorCol2--;
                                if (cursorCol2 < 0) cursorCol2 = 7;
                                if (!paused
                                        && (!inputLocked && !settling || bonusTimer2 == 0)
                                        && !chainFlag) {
                                    soundPlayed[1] = true;
                                    soundIds[1] = 3;
                                    playEffect(7);
                                }
                                keyTime = System.currentTimeMillis();
                                lastMoveTime = keyTime;
                                break;
                        }

                        // key repeat while a direction is held
                        if (inputCode != heldKeys
                                && keyTime - lastMoveTime > 200 - repeatDelayLevel * 10) {
                            switch (heldKeys) {
                                case 4:
                                case 4096:
                                    cursorCol2++;
                                    if (cursorCol2 > 7) cursorCol2 = 0;
                                    if (!paused
                                            && (!inputLocked && !settling || bonusTimer2 == 0)
                                            && !chainFlag) {
                                        soundPlayed[1] = true;
                                        soundIds[1] = 3;
                                        playEffect(7);
                                    }
                                    keyTime = System.currentTimeMillis();
                                    // Backdating lastMoveTime by 100 + delayMs·10 ms makes later
                                    // repeats faster; for example, with both settings at 0, the
                                    // first repeat waits 200 ms and each later one waits 100 ms.
                                    lastMoveTime = keyTime - 100L - delayMs * 10L;
                                    break;

                                case 256:
                                case 32768:
                                    cursorCol2--;
                                    if (cursorCol2 < 0) cursorCol2 = 7;
                                    if (!paused
                                            && (!inputLocked && !settling || bonusTimer2 == 0)
                                            && !chainFlag) {
                                        soundPlayed[1] = true;
                                        soundIds[1] = 3;
                                        playEffect(7);
                                    }
                                    keyTime = System.currentTimeMillis();
                                    lastMoveTime = keyTime - 100L - delayMs * 10L;
                                    break;
                            }
                        }
                    }
                    // After a chain ends, any cell below 10 loses the run; a board with none left,
                    // which always has a cell of 10 or more among its 64, starts the stage-clear
                    // pause.
                    if (chainFlag) {
                        int emptyFound = 0;
                        for (int i = 0; i < 8; i++) {
                            for (int j = 0; j < 8; j++) {
                                if (board[i][j] < 10) gameOver3 = true;
                                else emptyFound = 1;
                            }

                        }

                        if (emptyFound > 0 && !gameOver3) {
                            if (!idleFlag && bestLevel < level + 1) {
                                bestLevel = level + 1;
                                saveScores();
                            }
                            bonusRound = true;
                            if (!paused) {
                                soundIds[0] = 6;
                                soundPlayed[0] = true;
                                setStage(3);
                                soundIds[1] = 10;
                                soundPlayed[1] = true;
                            }
                            bonusNowMs = System.currentTimeMillis();
                            pauseLastMs = bonusNowMs;
                        }
                    }
                    // On the first frame, column i counts as done unless some cell board[j][i]
                    // that is 10 or more is followed by board[j+1][i] below 10.
                    if (clearing) {
                        if (animFrame2 == 0)
                            for (int i = 0; i < 8; i++) {
                                columnDone[i] = true;
                                for (int j = 0; j < 7; j++) {
                                    if (board[j][i] >= 10 && board[j + 1][i] < 10) {
                                        columnDone[i] = false;
                                        break;
                                    }
                                }

                            }

                        // Done columns are set to full fade each frame, so only unfinished columns
                        // count down.
                        for (int i = 0; i < 8; i++) {
                            if (columnDone[i]) columnFade[i] = 8;
                        }

                        animFrame2++;
                        // Frames 1 to 7 call shiftUpMarked and lower the fade counters, and
                        // columnFull is set when a counter reaches 0; frame 8 ends clearing and
                        // hands off to settling.
                        if (animFrame2 < 8) {
                            shiftUpMarked();
                            for (int i = 0; i < 8; i++) {
                                if (columnFade[i] > 0 && !columnDone[i]) {
                                    columnFade[i]--;
                                    if (columnFade[i] == 0) columnFull[i] = true;
                                }
                            }

                        } else {
                            lastClearTime = System.currentTimeMillis();
                            clearStartTime = lastClearTime;
                            settling = true;
                            clearing = false;
                        }
                    }
                    // While locked, energy stays full and the drain clock keeps resetting, so
                    // resolving a chain never costs time; the lock lifts 300 ms after
                    // clearStartTime.
                    if (inputLocked && !clearing && !chainFlag) {
                        energy = 220;
                        frameTime = System.currentTimeMillis();
                        lastTime = frameTime;
                        lastClearTime = System.currentTimeMillis();
                        if (lastClearTime - clearStartTime > 300L) {
                            inputLocked = false;
                            settling = true;
                        }
                    }
                    if (settling && !clearing) {
                        settling = false;
                        for (int i = 0; i < 8; i++) {
                            for (int j = 0; j < 8; j++) {
                                // Every cell other than 10 is passed to clearComboMatches, with
                                // the row index first and the column index second.
                                if (board[i][j] != 10) clearComboMatches(j, i);
                            }

                        }

                        clearedRows = 0;
                        // A nonzero mark count is one more chain step, which locks input again; a
                        // zero count ends the chain and sets chainFlag.
                        clearedRows = markBlocks();
                        if (clearedRows != 0) {
                            inputLocked = true;
                            lastClearTime = System.currentTimeMillis();
                            clearStartTime = lastClearTime;
                            bonusLevel++;
                            bonusTimer2 = bonusLevel;
                            animFrame3++;
                            if (!paused) {
                                if (bonusLevel == 1) {
                                    soundPlayed[0] = true;
                                    soundIds[0] = 7;
                                    setStage(4);
                                }
                                if (!soundPlayed[1] || soundIds[1] != 13) {
                                    gameOver = true;
                                    soundPlayed[1] = true;
                                    // The step sound rises with the chain; for example, bonusLevel
                                    // 3 gives sound 20 and effect 16, and from step 7 on it stays
                                    // at 23 and 19.
                                    if (bonusLevel > 6) {
                                        soundIds[1] = 23;
                                        playEffect(19);
                                    } else {
                                        soundIds[1] = 17 + bonusLevel;
                                        playEffect(13 + bonusLevel);
                                    }
                                }
                            }
                        } else {
                            animFrame2 = 0;
                            chainFlag = true;
                            frameTime = System.currentTimeMillis();
                            lastTime = frameTime;
                        }
                    }
                    // Input 131072 during normal play opens the menu state, which is handled at
                    // the top of phase 2 on later frames.
                    if (inputCode == 131072 && !gameOver3 && !bonusRound) {
                        gameOver2 = true;
                        if (!paused) {
                            soundPlayed[1] = true;
                            soundIds[1] = 15;
                            playEffect(11);
                            soundPlayed[0] = false;
                            try {
                                clearScreen();
                            } catch (Exception ignored) {
                            }
                        }
                        setSoftKeys(cmdRetry, cmdBack);
                    }
                    // Runs only on the frame the run ends, because later frames leave through the
                    // gameOver3 branch above; it places the banner above the screen by the height
                    // of images[61].
                    if (gameOver3) {
                        animY = -images[61].getHeight();
                        animStep = 0;
                        if (!paused) {
                            soundPlayed[1] = true;
                            soundIds[1] = 11;
                            soundPlayed[0] = false;
                            try {
                                clearScreen();
                            } catch (Exception ignored) {
                            }
                        }
                        // The retry soft key is offered only below level 100, which matches the
                        // level check on the retry path.
                        if (level < 100) {
                            setSoftKeys(cmdAbout, cmdBack);
                        } else {
                            setSoftKeys(null, cmdBack);
                        }
                        fadeOpenedMs = System.currentTimeMillis();
                        fadeLastMs = fadeOpenedMs;
                    }
                }
                break;
        }
        return false;
    }

}
