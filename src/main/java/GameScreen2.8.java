/*
 * Game canvas logic for an 8x8 tile board. It refills the board with random tiles, keeps a
 * five-entry ranking and a sound on/off flag in record stores, wraps a shared SoundManager, shifts
 * all drawing by a common offset, and turns raw key bits into held and newly pressed sets.
 * fillBoard2 reads the board field and writes a new grid into the caller's array, using the
 * matchMask and matchCount that floodFill leaves behind to break up groups of three or more.
 * insertScore always ends by saving. loadSoundSetting must run before loadSounds for the saved
 * sound choice to apply, and the sound helpers do nothing until loadSounds has created audio.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Commands, key sets, the sound manager, the random source and the drawing offsets are static, so
 * every instance shares them; the board, ranking and counters are per instance.
 */
public final class GameScreen2 extends BaseCanvas implements Runnable {
    // コマンドの定義
    static Command cmdNext;
    static Command cmdBack;
    static Command cmdRetry;
    static Command cmdContinue;
    static Command cmdNewGame;
    static Command cmdMenu2;
    static Command cmdReturn;
    static Command cmdOk;
    static Command cmdNext2;
    static Command cmdOptions;
    static Command cmdAbout;
    static HttpFetcher dataStore = null;
    // サウンド情報
    static SoundManager audio = null;
    // 今回新しく押されたキー
    static int pressedKeys;
    // 現在のキー状態
    static int bestScore;
    // 前回のキー状態
    static int comboCount;
    // キーリピート用カウンタ
    private int framecount;
    /**
     * framecnt2 advances by chain3 together with framecount but drops back to 0 once it passes 20,
     * giving a short repeat cycle; both are zeroed whenever updateInput sees no repeatable key
     * held or a new one pressed.
     */
    private int framecnt2;
    /**
     * Step that updateInput adds to both repeat counters on each call while a repeatable key stays
     * held.
     */
    private int chain3;
    byte[] buffer = new byte[3200];
    private Graphics canvasGraphics;
    /**
     * Copy of the full current key set taken in updateInput.
     */
    private int heldKeys;
    /**
     * Copy of only the bits that became set this frame.
     */
    private int inputCode;
    // 盤面本体
    private int[][] board;
    // ３つ揃いを確認するための盤面
    private int[][] matchMask;
    /**
     * Left by floodFill and read by fillBoard2, which resets it to 0 and replaces matchMask with a
     * fresh 8x8 array after every call; a value of 3 or more marks a group to break up.
     */
    private int matchCount;
    // 現在のレベル
    private int level;
    // 盤面上の5の数
    private int bonusTileCount;
    /**
     * Stored by insertScore as the bonus column of a new ranking entry.
     */
    private int bonusTimer;
    /**
     * Main ranking key compared by insertScore.
     */
    private int totalScore;
    // ランキング
    private int[] scores;
    /**
     * chainCounts stores level + 1 and bonuses stores bonusTimer for each entry; with scores they
     * form three parallel five-slot arrays, best entry at index 0.
     */
    private int[] chainCounts;
    private int[] bonuses;
    /**
     * Saved ahead of the ranking by saveScores and read back first by loadScores.
     */
    private int bestLevel;
    /**
     * Number of extra 5 tiles fillBoard2 still has to scatter when bgmIndex is 2; that loop counts
     * it down to exactly 0.
     */
    private int dropTimer;
    private int bgmIndex;
    private boolean begin;
    // 乱数
    private static Random random = new Random();
    // サウンド設定
    private boolean paused;
    /**
     * lastSelected and currentMusic both take the track last passed to setStage; they stay -1
     * until then.
     */
    private static int lastSelected = -1;
    private static int currentMusic = -1;
    /**
     * offsetX2 and barOffset are added to every coordinate by the draw helpers, so changing them
     * moves the whole screen.
     */
    private static int offsetX2;
    private static int barOffset;
    puyozurashi midlet;
    public static Command[] commands;

    /**
     * Builds the next grid in p from board. The rows of each column from lc[x] down get new random
     * values, the rows above are marked 11, and one pass then sinks one 11 per column into a spare
     * grid. With gravity 1 the new cells are rewritten until no group of three or more remains.
     */
    private void fillBoard2(int[][] p, int maxTile, int gravity) {
        int[] lc = new int[8];

        // 列ごとの埋まっているマスの数
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Read as board[y][x], so lc[x] counts the cells of column x holding values below
                // 10; cells at 10 or above, such as 11, are not counted.
                if (board[y][x] < 10) {
                    lc[x]++;
                }
            }
        }

        // ｐにコピーしなおす
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // The whole board is copied first, so cells outside the refilled rows keep their
                // values until the 11 marking below; p must be at least 8x8.
                p[x][y] = board[x][y];
            }
        }

        // やり直し回数
        int checker = 0;
        // Recounted from board on every call; the tile-drawing branches below add to it as they
        // place 5s.
        bonusTileCount = 0;

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (board[y][x] == 5) {
                    bonusTileCount++;
                }
            }
        }

        if (bonusTileCount < 4) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // Selects rows lc[x] to 7 of each column; with lc[x] = 3, rows 3 to 7 get new
                    // tiles.
                    if (lc[x] <= y) {
                        // Taking % before Math.abs keeps z in 0 to 999, so z < 30 gives about a 3
                        // percent chance per cell of a 5 while fewer than four are present.
                        int z = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 1000);

                        if (maxTile != 6) {
                            if (z < 30 && bonusTileCount < 4) {
                                p[y][x] = 5;
                                bonusTileCount++;
                            } else {
                                p[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % maxTile);
                            }
                        } else {
                            // With maxTile 6 only kinds 0 to 4 are drawn here and no 5 is placed.
                            p[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                        }
                    }
                }
            }
        } else { // 消す系が４になってたら出さない
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    if (lc[x] <= y) {
                        // These draws give 0 to 3 when maxTile is 4 and 0 to 4 otherwise, so no
                        // new 5 appears once four are present.
                        if (maxTile != 4) {
                            p[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                        } else {
                            p[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 4);
                        }
                    }
                }
            }
        }

        // gravity = 1なら揃いがなくなるまで作り直す
        if (gravity == 1) {
            // Running counter whose remainder picks each replacement tile, so cells of one group
            // get values that step through the kinds.
            int flag = 0;
            do {
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        floodFill(p, x, y, p[y][x]);
                        // Groups under three are dropped and the shared state cleared, so the next
                        // floodFill call starts from an empty mask.
                        if (matchCount < 3) {
                            matchMask = new int[8][8];
                            matchCount = 0;
                            continue;
                        }
                        for (int i2 = 0; i2 < 8; i2++) {
                            for (int i1 = 0; i1 < 8; i1++) {
                                if (matchMask[i2][i1] == 1) {
                                    if (lc[i1] <= i2) {
                                        if (maxTile != 6) {
                                            // Only refilled cells (lc[i1] <= i2) change; with
                                            // maxTile 4 and flag starting at 0, a three-cell group
                                            // becomes 0, 1, 2.
                                            p[i2][i1] = flag % maxTile;
                                            flag++;
                                        } else {
                                            p[i2][i1] = flag % 5;
                                            flag++;
                                        }
                                    }
                                }
                            }
                        }
                        matchMask = new int[8][8];
                        matchCount = 0;
                    }
                }
                // Second pass counts the groups of three or more left after the rewrite.
                int cnt = 0;

                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        floodFill(p, x, y, p[y][x]);
                        if (matchCount >= 3) {
                            cnt++;
                        }
                        matchMask = new int[8][8];
                        matchCount = 0;
                    }
                }
                matchMask = new int[8][8];
                matchCount = 0;

                // No group left, so the grid is accepted.
                if (cnt == 0) {
                    break;
                }

                // 何度やり直しても揃いが残る場合ランダムに生成しなおす
                if (++checker > 15) {
                    checker = 0;
                    flag = 0;
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (lc[x] <= y) {
                                if (maxTile != 6) {
                                    p[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % maxTile);
                                } else {
                                    p[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                                }
                            }
                        }
                    }
                }
            } while (true);
        }

        // テンポラリ生成
        int temp[][] = new int[8][8];

        // Spare grid that sits below the board in the sinking pass; row 7 of p pulls its values
        // from here, and it is dropped when the method returns.
        if (maxTile < 6) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    temp[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % maxTile);
                }
            }
        } else { // ６種類以上なら５種類
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    temp[y][x] = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 5);
                }
            }
        }

        // 空きマスを11にする
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Rows above lc[x] are marked 11, replacing the values copied from board.
                if (lc[x] > y) {
                    p[y][x] = 11;
                }
            }
        }

        // 残り個数ぶん、ランダムなマスを5にする
        if (bgmIndex == 2 && dropTimer > 0) {

            // u in 0 to 63 maps to row u / 8 and column u % 8, so u = 19 is p[2][3]; only cells
            // below 10 that are not already 5 count, and the loop runs until dropTimer reaches 0.
            do {
                int u = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 64);
                if (p[u / 8][u % 8] < 10 && p[u / 8][u % 8] != 5) {
                    p[u / 8][u % 8] = 5;
                    dropTimer--;
                }
            } while (dropTimer > 0);
        }

        // 11のマスを後ろの段へ順に送る
        for (int x = 0; x < 8; x++) {
            // One top-down pass per column carries a single 11 all the way down: column
            // [11,11,11,a,b,c,d,e] with temp column [t0..t7] ends as [11,11,a,b,c,d,e,t0] and temp
            // [t1..t7,11].
            if (p[0][x] == 11) {
                int temp2 = p[0][x];
                p[0][x] = p[1][x];
                p[1][x] = temp2;
            }
            if (p[1][x] == 11) {
                int temp2 = p[1][x];
                p[1][x] = p[2][x];
                p[2][x] = temp2;
            }
            if (p[2][x] == 11) {
                int temp2 = p[2][x];
                p[2][x] = p[3][x];
                p[3][x] = temp2;
            }
            if (p[3][x] == 11) {
                int temp2 = p[3][x];
                p[3][x] = p[4][x];
                p[4][x] = temp2;
            }
            if (p[4][x] == 11) {
                int temp2 = p[4][x];
                p[4][x] = p[5][x];
                p[5][x] = temp2;
            }
            if (p[5][x] == 11) {
                int temp2 = p[5][x];
                p[5][x] = p[6][x];
                p[6][x] = temp2;
            }
            if (p[6][x] == 11) {
                int temp2 = p[6][x];
                p[6][x] = p[7][x];
                p[7][x] = temp2;
            }
            if (p[7][x] == 11) {
                int temp2 = p[7][x];
                // The 11 leaves p here and temp[0] moves up into row 7.
                p[7][x] = temp[0][x];
                temp[0][x] = temp2;
            }

            // The same swaps continue through temp, moving its values up one row and leaving the
            // 11 at temp[7].
            if (temp[0][x] == 11) {
                int temp2 = temp[0][x];
                temp[0][x] = temp[1][x];
                temp[1][x] = temp2;
            }
            if (temp[1][x] == 11) {
                int temp2 = temp[1][x];
                temp[1][x] = temp[2][x];
                temp[2][x] = temp2;
            }
            if (temp[2][x] == 11) {
                int temp2 = temp[2][x];
                temp[2][x] = temp[3][x];
                temp[3][x] = temp2;
            }
            if (temp[3][x] == 11) {
                int temp2 = temp[3][x];
                temp[3][x] = temp[4][x];
                temp[4][x] = temp2;
            }
            if (temp[4][x] == 11) {
                int temp2 = temp[4][x];
                temp[4][x] = temp[5][x];
                temp[5][x] = temp2;
            }
            if (temp[5][x] == 11) {
                int temp2 = temp[5][x];
                temp[5][x] = temp[6][x];
                temp[6][x] = temp2;
            }
            if (temp[6][x] == 11) {
                int temp2 = temp[6][x];
                temp[6][x] = temp[7][x];
                temp[7][x] = temp2;
            }
        }
    }

    // ランキングに挿入する(スコア、レベル、ボーナスの順で比較)
    private void insertScore() {
        // A new entry is totalScore as score, bonusTimer as bonus and level + 1 as level.
        int score = bonusTimer;
        int level2 = totalScore;

        int i = 0;
        int level = this.level + 1;
        while (i < 5) {
            // Inserts where the stored score is lower, or equal with a lower stored level.
            // Example: scores {900,500,500,200,100}, levels {3,4,2,1,1}, new 500 at level 3 with a
            // bonus no higher than slot 1's goes into slot 2, and the old slot 4 is dropped.
            if (scores[i] < level2 || (scores[i] == level2 && chainCounts[i] < level)) {
                int lt = scores[i];
                int st = bonuses[i];
                int sl = chainCounts[i];
                scores[i] = level2;
                bonuses[i] = score;
                chainCounts[i] = level;
                // Carries each displaced entry one slot down, picking up the entry it overwrites;
                // whatever was in slot 4 is lost.
                for (int i2 = i + 1; i2 < 5; i2++) {
                    int nlt = scores[i2];
                    int nst = bonuses[i2];
                    int nsl = chainCounts[i2];
                    scores[i2] = lt;
                    bonuses[i2] = st;
                    chainCounts[i2] = sl;
                    lt = nlt;
                    st = nst;
                    sl = nsl;
                }
                break;
            } else if (scores[i] == level2 && bonuses[i] < score) {
                int lt = scores[i];
                int st = bonuses[i];
                int sl = chainCounts[i];
                scores[i] = level2;
                bonuses[i] = score;
                chainCounts[i] = level;
                for (int i2 = i + 1; i2 < 5; i2++) {
                    int nlt = scores[i2];
                    int nst = bonuses[i2];
                    int nsl = chainCounts[i2];
                    scores[i2] = lt;
                    bonuses[i2] = st;
                    chainCounts[i2] = sl;
                    lt = nlt;
                    st = nst;
                    sl = nsl;
                }
                break;
            }
            i++;
        }
        // Saved even when the new entry ranked below all five.
        saveScores();
    }

    private boolean saveScores() {
        RecordStore st = null;
        byte[] temp;
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dis = new DataOutputStream(bais);
            // Layout is bestLevel, then score, level and bonus for each of the five slots: 4 + 5 *
            // 12 = 64 bytes, read back in the same order by loadScores.
            dis.writeInt(bestLevel);
            for (int m = 0; m < 5; m++) {
                dis.writeInt(scores[m]);
                dis.writeInt(chainCounts[m]);
                dis.writeInt(bonuses[m]);
            }
            dis.close();
            temp = bais.toByteArray();
            bais.close();
        } catch (Exception st2) {
            return false;
        }
        try {
            // Replaces record 1 when the store already exists.
            st = RecordStore.openRecordStore("score", false);
            st.setRecord(1, temp, 0, temp.length);
            st.closeRecordStore();
            return true;
        } catch (Exception st2) {
            try {
                // Any failure above falls back to creating the store and adding the data; in a new
                // store the first record gets id 1, which loadScores reads.
                st = RecordStore.openRecordStore("score", true);
                st.addRecord(temp, 0, temp.length);
                st.closeRecordStore();
                return true;
            } catch (Exception st3) {
                return false;
            }
        }
    }

    private boolean loadScores() {
        RecordStore st = null;
        byte[] temp;
        try {
            // Returns false without touching any field if the store or record 1 cannot be read.
            st = RecordStore.openRecordStore("score", false);
            temp = st.getRecord(1);
            st.closeRecordStore();
        } catch (Exception st2) {
            return false;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(temp));
            // Fields are set as they are read, so data that ends early leaves earlier fields
            // updated and later ones unchanged before returning false.
            bestLevel = dis.readInt();
            for (int m = 0; m < 5; m++) {
                scores[m] = dis.readInt();
                chainCounts[m] = dis.readInt();
                bonuses[m] = dis.readInt();
            }
            dis.close();
        } catch (Exception st2) {
            return false;
        }
        return true;
    }

    private boolean saveSoundSetting() {
        RecordStore st = null;
        byte[] temp;
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dis = new DataOutputStream(bais);
            int tempnize = 0;
            // The flag is stored as the int 1 for true and 0 for false in record 1 of the sound
            // store.
            if (paused) {
                tempnize = 1;
            }
            dis.writeInt(tempnize);
            dis.close();
            temp = bais.toByteArray();
            bais.close();
        } catch (Exception st2) {
            return false;
        }
        try {
            st = RecordStore.openRecordStore("sound", false);
            st.setRecord(1, temp, 0, temp.length);
            st.closeRecordStore();
            return true;
        } catch (Exception st2) {
            try {
                st = RecordStore.openRecordStore("sound", true);
                st.addRecord(temp, 0, temp.length);
                st.closeRecordStore();
                return true;
            } catch (Exception st3) {
                return false;
            }
        }
    }

    private boolean loadSoundSetting() {
        RecordStore st = null;
        byte[] temp;
        try {
            st = RecordStore.openRecordStore("sound", false);
            temp = st.getRecord(1);
            st.closeRecordStore();
        } catch (Exception st2) {
            return false;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(temp));
            int tempnize = dis.readInt();
            // Any stored value other than 1 clears the flag; loadSounds treats true as sound off.
            if (tempnize == 1) {
                paused = true;
            } else {
                paused = false;
            }
            dis.close();
        } catch (Exception st2) {
            return false;
        }

        return true;
    }

    // 停止してから再生
    private static void showMessage(int no) {
        if (audio == null) {
            return;
        }
        // Stops whatever plays on -1 before starting no on channel 0.
        audio.stopTrack(-1);
        audio.play(0, no);
    }

    private static void setStage(int i) {
        if (audio == null) {
            return;
        }
        // Records the track before playing it so lastSelected and currentMusic follow the latest
        // call.
        lastSelected = i;
        currentMusic = lastSelected;
        audio.play(0, i);
    }

    private static void clearScreen() {
        if (audio == null) {
            return;
        }
        audio.clearBgm();
    }

    private static int getDefaultValue() {
        if (audio == null) {
            return 0;
        }
        // Returns 0 whether or not audio exists.
        return 0;
    }

    private static void playEffect(int no) {
        if (audio == null) {
            return;
        }
        // Effects go to channel 1, separate from the channel 0 used by showMessage and setStage.
        audio.playTrack(1, no, false);
    }

    private static void stopAllSound() {
        if (audio == null) {
            return;
        }
        audio.stopEffect();
    }

    private static Image loadImage(int no) {
        System.gc();
        try {
            // Loads the PNG named by imageNames[no] from the resource root after a garbage
            // collection; any failure returns null, so callers must check.
            return Image.createImage("/" + imageNames[no] + ".png");
        } catch (Exception ex) {
        }

        return null;
    }

    private void drawImage(Image img, int x, int y) {
        // MIDP treats an anchor of 0 as TOP|LEFT, so x and y give the top-left corner after the
        // offset.
        canvasGraphics.drawImage(img, x + offsetX2, y + barOffset, 0);
    }

    private void drawImageWithFlip(Image img, int x, int y, int t) {
        // t is passed through as the anchor value.
        canvasGraphics.drawImage(img, x + offsetX2, y + barOffset, t);
    }

    private void drawText(String str, int x, int y) {
        // Anchored BOTTOM|LEFT, so y is the bottom edge of the text, not its top.
        canvasGraphics.drawString(str, x + offsetX2, y + barOffset, (Graphics.BOTTOM | Graphics.LEFT));
    }

    private void fillRect(int x, int y, int width, int height) {
        canvasGraphics.fillRect(x + offsetX2, y + barOffset, width, height);
    }

    private int readResource(String filename, byte[] buffer) {
        InputStream in;
        int size = 0;
        try {
            in = getClass().getResourceAsStream("/" + filename);
            // Reads until the buffer is full or the stream ends; a result equal to buffer.length
            // may mean the resource was longer and was cut off.
            int len = buffer.length - size;
            int tmp;
            while (len > 0 && (tmp = in.read(buffer, size, len)) != -1) {
                size += tmp;
                len = buffer.length - size;
            }
            in.close();
        } catch (Exception ex) {
        }
        // A missing resource makes getResourceAsStream return null, the read throws, and the count
        // read so far (0 here) is returned.
        System.gc();
        return size;
    }

    // 35と42以外はそのままのビット値、未知の値は0
    private static int keyMask(int i) {
        // Listed values map to a single bit, mostly unchanged; 35 maps to 2048, 42 to 1024, and
        // anything unlisted gives 0.
        int result = 0;
        switch (i) {
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 4:
                result = 4;
                break;
            case 8:
                result = 8;
                break;
            case 16:
                result = 16;
                break;
            case 32:
                result = 32;
                break;
            case 35:
                result = 2048;
                break;
            case 42:
                result = 1024;
                break;
            case 64:
                result = 64;
                break;
            case 128:
                result = 128;
                break;
            case 256:
                result = 256;
                break;
            case 512:
                result = 512;
                break;
            case 4096:
                result = 4096;
                break;
            case 8192:
                result = 8192;
                break;
            case 16384:
                result = 16384;
                break;
            case 32768:
                result = 32768;
                break;
            case 33024:
                result = 33024;
                break;
            case 65536:
                result = 65536;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    private int updateInput() {
        // The previous state moves to comboCount, the new one (keyState | keysThisFrame) to
        // bestScore, and pressedKeys keeps bits set now but not before: previous 0100 and current
        // 0110 give 0010.
        updateKeys();
        comboCount = bestScore;
        bestScore = (keyState | keysThisFrame);
        pressedKeys = bestScore & ~comboCount;
        inputCode = pressedKeys;

        heldKeys = bestScore;

        // キーリピート用カウンタ
        if ((pressedKeys & (keyMask(4096) | keyMask(32768) | keyMask(16384) | keyMask(8192) | keyMask(4) | keyMask(16) | keyMask(64) | keyMask(256))) > 0
                || (bestScore & (keyMask(4096) | keyMask(32768) | keyMask(16384) | keyMask(8192) | keyMask(4) | keyMask(16) | keyMask(64) | keyMask(256))) <= 0) {
            // Counters reset when a repeatable key is newly pressed or none of them is held, so
            // repeat timing restarts on each new press.
            framecount = 0;
            framecnt2 = 0;
        } else {
            // Both counters grow only while a repeatable key stays held without a new press.
            framecount += chain3;
            framecnt2 += chain3;
            // Kept just under the limit: with chain3 = 5 it reaches 405, drops to 385 and cycles
            // 385 to 400.
            if (framecount > 400) {
                framecount -= 20;
            }
            // With chain3 = 5 this runs 5, 10, 15, 20, then 25 falls to 0.
            if (framecnt2 > 20) {
                framecnt2 = 0;
            }
        }
        return bestScore;
    }

    private static void yieldThread() {
        try {
            // Gives other threads a turn and lets the sound manager advance when one exists;
            // exceptions are ignored.
            Thread.yield();
            if (audio != null) {
                audio.update();
            }
        } catch (Exception ex) {
        }
    }

    private static void createCommands() {
        // Must run before the cmd fields are used, since they stay null until here.
        cmdNext = new Command("終了", Command.SCREEN, 1);
        cmdBack = new Command("ﾀｲﾄﾙ", Command.SCREEN, 1);
        new Command("ﾘﾄﾗｲ", Command.SCREEN, 1);
        cmdRetry = new Command("再開", Command.SCREEN, 1);
        cmdContinue = new Command("休憩", Command.SCREEN, 1);
        cmdNewGame = new Command("♪○", Command.SCREEN, 1);
        cmdMenu2 = new Command("♪×", Command.SCREEN, 1);
        new Command("ｽｺｱ", Command.SCREEN, 1);
        cmdReturn = new Command("戻る", Command.SCREEN, 1);
        cmdOk = new Command("OK", Command.SCREEN, 1);
        cmdNext2 = new Command("次へ", Command.SCREEN, 1);
        new Command("ｽﾀｰﾄ", Command.SCREEN, 1);
        new Command("", Command.SCREEN, 1);
        cmdOptions = new Command("登録", Command.SCREEN, 1);
        new Command("web", Command.SCREEN, 1);
        new Command("はい", Command.SCREEN, 1);
        new Command("いいえ", Command.SCREEN, 1);
        cmdAbout = new Command("再戦", Command.SCREEN, 1);
    }

    private void loadSounds() {
        // A new manager replaces any earlier one; paused from loadSoundSetting decides whether
        // sound starts enabled.
        audio = new SoundManager();
        audio.reset();
        SoundManager.setVolume(100);
        if (!paused) {
            SoundManager.enable();
        } else {
            audio.disable();
        }
        DataBlockReader reader = new DataBlockReader("snd.fj0", true);
        byte[] snd;
        // Loads entries 0 to 19 of snd.fj0 into slots of the same number; an entry that fails is
        // skipped and its slot left empty.
        for (int i = 0; i < 20; i++) {
            try {
                snd = reader.getEntry(i);
                audio.loadSound(i, snd, 0, snd.length);
            } catch (Exception ex) {
            }
            // Called after every entry, loaded or not.
            refreshGraphics();
        }
        reader.release();
    }

    private static int randomIndex(int max) {
        int value = random.nextInt();
        // Clearing the sign bit keeps the value non-negative, so the result is 0 to max - 1:
        // nextInt -5 becomes 2147483643, and % 6 gives 3; max must be above 0.
        return (value & 0x7fffffff) % max;
    }
}
