/*
 * Runs the title and mode-select menus and sets up puzzle rounds on an 8x8 grid of cell codes,
 * with loading screens shown between them. updateMenu reads the keyState bits on each call and
 * scrolls the background. When a menu choice is confirmed and the fade has finished, it calls
 * loadPuzzleAssets, fills the board with fillBoard or loadStage, and then calls resetGameState.
 * fillBoard and floodFill share matchMask and matchCount, which callers must clear between
 * searches. The loaders redraw a progress bar through drawLoading after every step and keep the
 * static finished flag set while they run. updateCursor moves a wrapping column cursor, with key
 * repeat, while chaining is set.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen implements Runnable
{
    /**
     * When mode is 1, confirming menu entry 1 is ignored in menu state 1.
     */
    int mode = 0;
    int counter = 0;
    static Command cmdNext;
    static Command cmdBack;
    static Command cmdRetry;
    static Command cmdContinue;
    static Command cmdNewGame;
    static Command cmdMenu2;

    //音声管理用
    static SoundManager audio = null;

    static int combo;
    static int chainCount;

    /**
     * Holds the raw stage file for loadStage. Its 0xc80 = 3200 bytes hold 100 layouts of 32 bytes
     * each.
     */
    byte[] buffer = new byte[0xc80];

    private Graphics g;
    private int stage;
    private int menuState;
    private int keyState2;
    private int keyState;
    private int columnFade;
    private int menu_cursor;
    private int cursorCol;
    private int cursorCol2;
    // グリッド配列
    private int[][] g_cGrid;
    /**
     * Cell codes are indexed [row][column]. Codes below 10 are colours that can form groups;
     * floodFill skips codes of 10 and above, and the colour shift in updateMenu leaves them
     * unchanged.
     */
    private int[][] grid;
    // 繋がり判定用のマップ
    private int[][] matchMask;
    /**
     * floodFill counts only the neighbours it adds, not the starting cell, so a connected group of
     * four cells leaves 3 here.
     */
    private int matchCount;
    private int level;
    private int energy;
    private int ful_font_size;
    private int BLOCK_01;
    private int[] g_aButtonBackup;
    private int animFrame2;
    private int bonusTimer;
    private int boardOffsetY;
    private int bonusTimer2;
    private int bonusLevel;
    private int animFrame3;
    private int idleTimer;
    private int totalScore;
    private boolean idleFlag;
    /**
     * updateMenu sets all eight entries to 8 whenever a menu choice is acted on.
     */
    private int[] columnHeights;
    /**
     * Reset to 10 in every cell by resetGameState and again when updateCursor ends chaining.
     */
    private int[][] g_atBlockBuffer;
    private int animPhase;
    private int bonus;
    private int lastKey;
    private int dropTimer;
    /**
     * A confirmed menu choice waits until fadeState[0] is 0 before it takes effect.
     */
    private int[] fadeState;
    /**
     * Menu confirm and cursor moves are accepted only while menuStatus[3] equals 78.
     */
    private int[] menuStatus;
    private int selectState;
    private int frame;
    private int bgScrollX;
    private int bgScrollDistance;
    private long keyTime;
    private long lastMoveTime;
    private long currentTime;
    private long startTime2;
    private int repeatDelayLevel;
    private long delayMs;
    private boolean bonusRound;
    private boolean gameOver3;
    private boolean settling;
    private boolean chainFlag2;
    private boolean chaining;
    private boolean clearing;
    private boolean chainFlag;
    private boolean bonusFlag;
    private boolean[][] cellFlags;
    private boolean[] columnFlags;
    private boolean menuRedrawn;
    private boolean gameOver;
    private boolean moving;
    private boolean muted;
    private boolean frameDirty;
    private boolean inputLocked;
    //ランダム用
    private static Random random = new Random();
    private Image[] images;
    private Image[] iconImages;
    private int[] sound_id;
    private boolean[] sound_stop;
    private boolean paused;
    /**
     * Stays at -1 until a round starts. After that it holds 2 or 3 for the mode chosen, even when
     * the music is muted.
     */
    private static int currentMusic = -1;
    /**
     * drawLoading paints white strips this tall above y = 0 and below y = 240, outside the 240x240
     * play area.
     */
    private static int barOffset;
    puyozurashi midlet;
    public static Command[] commands;
    /**
     * Set to true while loadStageAssets or loadPuzzleAssets is running and cleared when they
     * finish.
     */
    private static boolean finished;

    /**
     * Handles one menu tick. Menu state 0 is the title screen: it starts selection, toggles sound
     * or exits. Menu state 1 moves a cursor over three entries and starts the chosen one once the
     * fade is done.
     */
    private void updateMenu()
    {
        //scroll
        bgScrollX = bgScrollX - 3;
        bgScrollDistance = bgScrollDistance + 3;
        if (bgScrollDistance > images[23].getWidth()) {
            bgScrollX = 0;
            bgScrollDistance = 0;
        }

        switch (menuState) {
            case 0:
                frame++;
                // frame cycles through 0..10 while the title is shown.
                if (frame > 10) frame = 0;

                // Either key bit opens selection with the cursor on entry 0. Sound requests are
                // skipped while paused is set.
                if(((keyState & 32) != 0) || ((keyState & 65536) != 0)){
                    menu_cursor = 0;
                    menuState = 1;
                    setSoftKeys(null,null);

                    if (!paused) {
                        sound_id[0] =  1;
                        sound_stop[0] = true;
                        setStage(1);
                        sound_stop[1] = true;
                        sound_id[1] =  2;
                        playEffect(6); //効果音
                    }
                    selectState = 1;
                    menuRedrawn = false;
                }

                // Toggles sound. Turning it on enables SoundManager and requests sound 0. Turning
                // it off disables audio, clears the screen and stops all sounds before paused is
                // set. The new setting is saved, and the soft keys are chosen to match it.
                if((keyState & 131072) != 0){

                    if (paused)
                    {
                        paused = false;
                        SoundManager.enable();
                        if(!paused){
                            sound_id[0] =  0;
                            sound_stop[0] = true;
                            showMessage(0);
                        }
                    }
                    else
                    {
                        if (!paused) {
                            audio.disable();
                            clearScreen();
                            stopAllSound();
                        }
                        paused = true;
                    }
                    saveSoundSetting();

                    if (!paused) {
                        setSoftKeys(cmdNewGame, cmdNext);
                    } else {
                        setSoftKeys(cmdMenu2, cmdNext);
                    }
                }

                // Returns at once after exiting, so nothing else runs in this call.
                if((keyState & 262144) != 0){
                    midlet.exitApp();
                    return;
                }
                break;

            case 1:
                // Only a keyState equal to exactly this bit, with no other bits and no pending
                // key, starts the back path. It records 262144 (0x40000) in lastKey, and that
                // value is matched further down.
                if ((keyState == 262144) && lastKey == 0) {
                    if(menuStatus[3] == 78) {
                        selectState = 2;
                        menuRedrawn = false;
                        lastKey = 262144;
                        loadSoundSetting();
                        setSoftKeys(null, null);
                    }
                } else {
                    if(((keyState & 32) != 0) ||
                            ((keyState & 65536) != 0) ||
                            ((keyState & 131072) != 0)) {

                        // A confirm is accepted only while the menu is ready, and not on entry 1
                        // when mode is 1.
                        if(menuStatus[3] == 78 && !(mode == 1 && menu_cursor == 1)) {
                            selectState = 2;
                            menuRedrawn = false;
                            if (!paused) {
                                sound_id[1] =  2;
                                sound_stop[1] = true;
                                playEffect(6); //効果音
                            }
                            // lastKey 0x10000 marks a confirm that is waiting for the fade. The
                            // choice below is then acted on in a later call, once fadeState[0]
                            // reaches 0.
                            lastKey = 0x10000;
                            setSoftKeys(null, null);
                        }
                    }
                }

                if((selectState == 2)){

                    if(lastKey == 0x10000){

                        // Level, score and column heights are reset before any of the three
                        // entries is started.
                        if((fadeState[0] == 0)){
                            level = 0;
                            totalScore = 0;
                            for(int i = 0;i < 8;i++){
                                columnHeights[i] = 8;
                            }

                            switch(menu_cursor){
                                // Entry 0 is a random board, stage 2. g_cGrid is filled first.
                                // fillBoard counts code 5 cells in g_cGrid, so when filling grid
                                // it sees the bonus cells just placed in g_cGrid. If there are
                                // already four or more, grid gets none.
                                case 0:
                                    menuState = 0;
                                    stage = 2;

                                    loadPuzzleAssets();

                                    fillBoard(g_cGrid, 5, 0);
                                    fillBoard(grid, 5, 0);
                                    resetGameState();

                                    setSoftKeys(cmdContinue, null);
                                    if (!paused) {
                                        sound_id[0] =  5;
                                        sound_stop[0] = true;
                                        // The music is requested only when not muted, but
                                        // currentMusic records the mode in either case.
                                        if (!muted) {
                                            setStage(2);
                                        }
                                        currentMusic = 2;
                                    }
                                    counter = 0;
                                    break;

                                // Entry 1 is a preset board, stage 3. One of ten layouts (0..9) is
                                // loaded, then mirrored and colour-shifted. g_aButtonBackup
                                // records the mirror flag in [0] and the shift in [1].
                                case 1:
                                    menuState = 0;
                                    stage = 3;

                                    loadPuzzleAssets();

                                    BLOCK_01 = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%10);
                                    loadStage(BLOCK_01);
                                    g_aButtonBackup = new int[2];

                                    int random_num = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%1000);

                                    // 盤面を左右反転する
                                    if(random_num > 500){
                                        g_aButtonBackup[0] = 1;

                                        for(int i = 0;i < 8;i++){

                                            for(int j = 0;j < 8;j++){

                                                // grid serves as scratch space: row i, column j
                                                // takes column 7-j. The result is then copied back
                                                // into g_cGrid, so grid's old contents are lost.
                                                grid[i][j] = g_cGrid[i][7 - j];
                                            }
                                        }

                                        for(int i = 0;i < 8;i++){

                                            for(int j = 0;j < 8;j++){
                                                g_cGrid[i][j] = grid[i][j];
                                            }
                                        }
                                    }

                                    // 色をずらす
                                    int randomColor = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%5);
                                    g_aButtonBackup[1] = randomColor;
                                    for(int i = 0;i < 8;i++){
                                        for(int j = 0;j < 8;j++){
                                            // Only codes below 10 are shifted. A sum above 4 has 5
                                            // subtracted, so code 3 with a shift of 4 gives 7 and
                                            // then 2.
                                            if(g_cGrid[i][j] < 10){
                                                g_cGrid[i][j] = g_cGrid[i][j] + randomColor;
                                                if(g_cGrid[i][j] > 4){
                                                    g_cGrid[i][j] = g_cGrid[i][j] - 5;
                                                }
                                            }
                                        }
                                    }

                                    resetGameState();

                                    setSoftKeys(cmdContinue, null);
                                    if (!paused) {
                                        sound_id[0] =  6;
                                        sound_stop[0] = true;
                                        if (!muted) {
                                            setStage(3);
                                        }
                                        currentMusic = 3;
                                    }

                                    break;

                                // Entry 2 sets stage 4 and swaps in a new images[27]. The old
                                // image is released and collected before loading, and if loading
                                // fails the slot stays null. The menu then stays in selection with
                                // the cursor on entry 0.
                                case 2:
                                    menuState = 0;
                                    stage = 4;

                                    images[27] = null;
                                    System.gc();
                                    try{
                                        images[27] = Image.createImage("/mnt_web.png");
                                    }catch(Exception e){

                                    }

                                    menu_cursor = 0;
                                    selectState = 1;
                                    menuRedrawn = false;
                                    setSoftKeys(null, null);
                                    break;

                                default:
                                    break;
                            }

                            // Clearing lastKey ends the pending confirm so that it runs only once.
                            lastKey = 0;
                        }
                    } else if(lastKey == 0x40000) {

                        if((fadeState[0] == 0)){
                            lastKey = 0;
                            menuState = 0;
                            loadSoundSetting();

                            if (!paused) {
                                sound_id[0] =  0;
                                sound_stop[0] = true;
                                setStage(0);
                            }
                            loadSoundSetting();
                            if (!paused) {
                                setSoftKeys(cmdNewGame, cmdNext);
                            } else {
                                setSoftKeys(cmdMenu2, cmdNext);
                            }
                        }
                    }
                }

                // Mask 4100 (0x1004) moves the cursor to a lower index and wraps from 0 to 2.
                // updateCursor uses the same mask to move its column right.
                if(((keyState & 4100) != 0) && ((menuStatus[3] == 78))){
                    menu_cursor--;
                    if(menu_cursor < 0){
                        menu_cursor = 2;
                    }
                    sound_id[1] =  3;
                    sound_stop[1] = true;
                    playEffect(7); //効果音
                }

                // Mask 33024 (0x8100) moves the cursor to a higher index and wraps from 2 to 0.
                if(((keyState & 33024) != 0) && (menuStatus[3] == 78)){
                    menu_cursor++;
                    if(menu_cursor > 2){
                        menu_cursor = 0;
                    }
                    sound_id[1] =  3;
                    sound_stop[1] = true;
                    playEffect(7); //効果音
                }

                break;

            default:
                break;
        }
    }

    /**
     * Frees every image, allocates 108 empty slots and loads them while redrawing the progress
     * bar. Five setup steps plus 42 and 20 loop steps bring the bar to 67 of 78, and the final
     * draw then fills it completely.
     */
    private void loadStageAssets()  //表示画像のロード
    {
        setSoftKeys(null, null);
        finished = true;
        int scount = 0;	//loadingのに表示する段数
        int max = 78;	//最大段数

        drawLoading(1, scount, max, true);
        refreshGraphics();

        // Screen and sound are stopped only when sound is on. Any exception they throw is ignored
        // so that loading goes on.
        if (!paused) {
            try{
                clearScreen();
                stopAllSound();
            } catch (Exception e) {
            }
        }
        scount++;
        drawLoading(1, scount, max, true);	//1
        refreshGraphics();
        // Each slot is nulled, then the array itself is dropped and System.gc is called. This lets
        // the old images be reclaimed before the new set is loaded.
        for(int bi=0;bi<images.length;bi++){
            images[bi] = null;
        }
        scount++;
        drawLoading(1, scount, max, true);	//2

        refreshGraphics();

        images = null;
        System.gc();

        scount++;
        drawLoading(1, scount, max, true);	//3

        refreshGraphics();

        drawLoading(1, scount, max, true);	//3
        refreshGraphics();

        System.gc();
        scount++;
        drawLoading(1, scount, max, true);	//4

        refreshGraphics();

        images     = new Image[108];

        System.gc();
        scount++;
        drawLoading(1, scount, max, true);	//5

        refreshGraphics();

        // Slots 0..41 are loaded from bank kind 0, with one progress step for each slot.
        for(int i=0;i< 42;i+=1) {
            loadImageSlot(i, i, 0);
            scount++;
            drawLoading(1, scount, max, true);
            refreshGraphics();
        }

        // Passes bank kind 1 for slots 0..19. Each pass still advances the bar by one step.
        for(int i=0;i< 20;i+=1) {
            loadImageSlot(i, i, 1);
            scount++;
            drawLoading(1, scount, max, true);
            refreshGraphics();
        }

        drawLoading(1, max, max, true);
        refreshGraphics();

        // busyWait(200) runs before finished is cleared, so the flag stays set until the end.
        busyWait(200);

        finished = false;
    }

    /**
     * Prepares for a round. It frees and reallocates the images the same way as loadStageAssets,
     * but loads slots 0..18 and 42..107 and leaves slots 19..41 null. Its 5 + 19 + 66 + 20 steps
     * reach 110 of 122 before the bar is filled.
     */
    private void loadPuzzleAssets()
    {
        int scount = 0;	//loadingのに表示する段数
        int max = 122;	//最大段数
        // counter is reset at the start of every puzzle load.
        counter = 0;
        finished = true;

        drawLoading(1, scount, max, true);
        refreshGraphics();

        if (!paused)
        {
            try
            {
                clearScreen();
                stopAllSound();
            }
            catch (Exception e)
            {
            }
        }
        scount++;
        drawLoading(1, scount, max, true);	//1
        refreshGraphics();
        for (int bi = 0; bi < images.length; bi++) {
            images[bi] = null;
        }
        scount++;
        drawLoading(1, scount, max, true);	//2

        refreshGraphics();

        images = null;
        System.gc();

        scount++;
        drawLoading(1, scount, max, true);	//3

        refreshGraphics();

        drawLoading(1, scount, max, true);	//3
        refreshGraphics();

        System.gc();
        scount++;
        drawLoading(1, scount, max, true);	//4

        refreshGraphics();

        images = new Image[108];

        System.gc();
        scount++;
        drawLoading(1, scount, max, true);	//5

        refreshGraphics();

        for (int i = 0; i < 19; i += 1) {
            loadImageSlot(i, i, 0);
            scount++;
            drawLoading(1, scount, max, true);
            refreshGraphics();
        }

        for(int i=42;i< 108;i+=1) {
            loadImageSlot(i, i, 0);
            scount++;
            drawLoading(1, scount, max, true);
            refreshGraphics();
        }

        for(int i=0;i< 20;i+=1) {
            loadImageSlot(i, i, 1);
            scount++;
            drawLoading(1, scount, max, true);
            refreshGraphics();
        }

        drawLoading(1, max, max, true);
        refreshGraphics();

        busyWait(200);

        finished = false;
    }

    /**
     * Clears all per-round counters and flags and fills g_atBlockBuffer with 10. Energy starts at
     * 220. animPhase starts at 6, above the limit of 5 that updateCursor checks.
     */
    private void resetGameState()
    {
        idleFlag = false;
        idleTimer = 0;
        columnFade = 0;

        cursorCol = 0;
        cursorCol2 = 0;
        matchCount = 0;
        level = 0;
        energy = 220;
        animFrame2 = 0;
        bonusTimer = 0;
        boardOffsetY = 0;
        bonusTimer2 = 0;
        bonusLevel = 0;
        animFrame3 = 0;
        totalScore = 0;
        animPhase = 6;
        bonus = 0;
        lastKey = 0;
        frame = 0;
        bonusRound = false;
        gameOver3 = false;
        settling = false;
        chainFlag2 = false;
        chaining = false;
        clearing = false;
        chainFlag = false;
        gameOver = false;
        inputLocked = false;

        // Fresh flag arrays are allocated, so no flags from an earlier round carry over.
        cellFlags = new boolean[5][2];
        columnFlags = new boolean[5];
        bonusFlag = false;
        dropTimer = 0;

        // currentTime is set 10000 ms after startTime2.
        currentTime = startTime2 + 10000L;

        // クリア盤面配列
        for(int i = 0; i < 8; i++){
            for(int j = 0; j < 8; j++){
                g_atBlockBuffer[i][j] = 10;
            }
        }
    }

    /**
     * 盤面をランダムな色で埋める
     */
    private void fillBoard(int[][] grid, int colors, int style)
    {
        int hanteiCounter = 0;
        // bonusTimer is reused as the count of code 5 cells in g_cGrid, not in the grid argument.
        bonusTimer = 0;

        for(int x = 0; x < 8; x++){

            for(int y = 0; y < 8; y++){

                if(g_cGrid[x][y] == 5){
                    bonusTimer++;
                }
            }
        }

        if(bonusTimer < 4){

            for(int x = 0; x < 8; x++){

                for(int y = 0; y < 8; y++){

                    // random_num runs from 0 to 999, so each cell has a 30 in 1000 chance to
                    // become a bonus cell until the count reaches 4.
                    int random_num = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%1000);
                    // When colors is 6, codes are drawn from 0..4 only and no bonus cells are
                    // placed.
                    if(colors == 6){
                        grid[x][y] = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%5);
                    } else if((random_num < 30) && (bonusTimer < 4)){
                        grid[x][y] = colors;
                        bonusTimer++;
                    } else {
                        grid[x][y] = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%colors);
                    }
                }
            }
        } else {

            for(int x = 0; x < 8; x++){

                for(int y = 0; y < 8; y++){

                    if(colors == 6){
                        grid[x][y] = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%5);
                    } else {
                        grid[x][y] = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%colors);
                    }
                }
            }
        }

        // 3つ以上繋がっている所がなくなるまで塗り直す
        if (style == 1) {

            int colorCount = 0;

            while(true){

                for(int x = 0; x < 8; x++){
                    for(int y = 0; y < 8; y++){
                        // floodFill indexes grid[y][x], so passing y and x swapped makes the
                        // search start at grid[x][y].
                        floodFill(grid, y, x, grid[x][y]);

                        if(matchCount < 3){
                            matchMask = new int[8][8];
                            matchCount = 0;
                        } else {

                            for(int cx = 0; cx < 8; cx++){

                                for(int cy = 0; cy < 8; cy++){

                                    if(matchMask[cx][cy] == 1){

                                        // Each cell of an oversized group gets the next value of
                                        // colorCount mod colors, so cells in the same group get
                                        // different codes. With colors 5, a four-cell group gets
                                        // 0, 1, 2, 3. colorCount carries over between groups and
                                        // passes.
                                        grid[cx][cy] = colorCount%(colors);
                                        colorCount++;
                                    }
                                }
                            }
                        }
                        matchMask = new int[8][8];
                        matchCount = 0;
                    }
                }

                int deleteCounter = 0;

                for(int x = 0; x < 8; x++){

                    for(int y = 0; y < 8; y++){

                        // The second scan counts every cell that belongs to a group of four or
                        // more, not the number of groups. It is zero only when no such group is
                        // left.
                        floodFill(grid, y, x, grid[x][y]);

                        if(matchCount >= 3){
                            deleteCounter++;
                        }

                        matchMask = new int[8][8];
                        matchCount = 0;
                    }
                }

                matchMask = new int[8][8];
                matchCount = 0;

                if(deleteCounter == 0){
                    return;
                }

                hanteiCounter++;

                // After 16 passes that still find a group, the whole grid is redrawn at random and
                // both counters restart. The loop has no exit other than a pass that finds no
                // group.
                if(hanteiCounter > 15){

                    hanteiCounter = 0;
                    colorCount = 0;

                    for(int x = 0; x < 8; x++){
                        for(int y = 0; y < 8; y++){
                            grid[x][y] = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%(colors));
                        }
                    }
                }
            }

        }
    }

    /**
     * Reads the stage file again on every call and decodes 32 bytes into g_cGrid, four bytes per
     * row. Each byte fills two cells: the high 4 bits go to the even column and the low 4 bits to
     * the column after it.
     */
    private void loadStage(int stageNumber)
    {
        readResource("pz_stage.bin", buffer);

        //編成番号を指定して読み込むデータのアドレスを求める
        //1ブロックの編成データは32バイト
        int offset = 32 * stageNumber;
        int value = 0;
        for(int i = 0; i < 8; i++) {
            for(int j = 0; j < 8/2; j++) {
                // Bytes are signed, but the shift and the 0x0f masks keep both cell values in
                // 0..15. A byte of 0xA3 (-93) gives 10 and 3.
                value = buffer[offset];
                offset++;

                g_cGrid[i][2*j]   = (value >> 4) & 0x0f;
                g_cGrid[i][2*j+1] = value & 0x0f;
            }
        }
    }

    /**
     * Recursive four-neighbour search that checks up, right, down and left in that order. It marks
     * every cell connected to (x, y) with the same colour in matchMask and adds one to matchCount
     * for each marked neighbour. matchMask must be zeroed and matchCount set to 0 first. For codes
     * of 10 or above, only the starting cell is marked.
     */
    private void floodFill(int[][] grid, int x, int y, int color)
    {
        matchMask[y][x] = 1;

        for(int i = 0; i < 4; i++){

            switch(i){

                case 0:

                    if(y > 0){

                        if(color < 10){

                            if(grid[y-1][x] == color){

                                // Checking the mark before recursing, together with marking on
                                // entry, ensures no cell is counted twice. Recursion depth is at
                                // most 64.
                                if(matchMask[y-1][x] == 0){
                                    matchCount++;
                                    floodFill(grid, x, y-1, color);
                                }
                            }
                        }
                    }
                    break;
                case 1:

                    if(x < 7){

                        if(color < 10){

                            if(grid[y][x+1] == color){

                                if(matchMask[y][x+1] == 0){
                                    matchCount++;
                                    floodFill(grid, x+1, y, color);
                                }
                            }
                        }
                    }
                    break;

                case 2:

                    if(y < 7){

                        if(color < 10){

                            if(grid[y+1][x] == color){

                                if(matchMask[y+1][x] == 0){
                                    matchCount++;
                                    floodFill(grid, x, y+1, color);
                                }
                            }
                        }
                    }
                    break;

                case 3:

                    if(x > 0){

                        if(color < 10){

                            if(grid[y][x-1] == color){

                                if(matchMask[y][x-1] == 0){
                                    matchCount++;
                                    floodFill(grid, x-1, y, color);
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /*!
    ロゴ画像をロードする
    */
    private void loadLogoImages()
    {
        // Both images load only while iconImages[0] is null, so the logo and bar are loaded once.
        // If loading throws, the slots stay null and the next call tries again.
        if(iconImages[0] == null)
        {
            try
            {
                iconImages[0] = Image.createImage("/logo_sg.png");
                iconImages[2] = Image.createImage("/load_bar.png");
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Draws a frame of the loading screen. Type 1 shows the logo centred at (120, 80) and a red
     * bar inside the bar image, scaled to numerater / denominater. Type -1 shows a black screen
     * with centred text.
     */
    private void drawLoading(int type, int numerater, int denominater, boolean flag_true) {
        g.setColor(0xffffff);
        fillRect (0, -barOffset, 240, barOffset);
        fillRect (0, 240, 240, barOffset);
        g.setColor(0xff0000);

        int denominater2 = denominater;
        int numerater2 = numerater;
        // 段数が多い場合は分子分母を半分にする
        if(denominater > 160){
            denominater2 = denominater / 2;
            numerater2 = numerater / 2;
        }

        Object fontsetImage = null;
        if(type == 1){
            loadLogoImages();

            g.setColor(0xffffff);
            fillRect (0, 0, 240, 240);
            drawImage(iconImages[0], 120-iconImages[0].getWidth()/2, 80-iconImages[0].getHeight()/2);

            int barSelect = 2;
            if(!flag_true){
                barSelect = 1;
            }

            g.setColor(0xff000a);
            if(numerater2 < denominater2){
                // The fill is 168 * numerater / denominater pixels wide and 18 pixels high. At 67
                // of 78 it is 144 pixels. Once the count reaches the total, the full 168 pixels
                // are drawn.
                fillRect(120-iconImages[barSelect].getWidth()/2+12, 240-iconImages[barSelect].getHeight()-10+20, 168* numerater2 / (denominater2), 18);
            } else {
                fillRect(120-iconImages[barSelect].getWidth()/2+12, 240-iconImages[barSelect].getHeight()-10+20, 168, 18);
            }

            drawImage(iconImages[barSelect], 120-iconImages[barSelect].getWidth()/2, 240-iconImages[barSelect].getHeight()-10);
        }
        if(type == -1){
            g.setColor(0x000000);
            fillRect (0, 0, 240, 240);
            g.setColor(0xffffff);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            ful_font_size = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

            String text = "ＮＯ　ＤＡＴＡ";
            drawText(text, 120-Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text)/2, 120+ful_font_size/2);
        }

        // A finished bar with flag_true false resets stage to 0. Every shown call passes true.
        if(numerater2 == denominater2){
            if(!flag_true){
                stage = 0;
            }
        }
    }

    /**
     * Runs only while chaining is set. Each call moves the column cursor at most one step,
     * wrapping from 0 to 7, then uses up the key state, advances animPhase and repaints. Returns
     * true when it ran and false otherwise.
     */
    private boolean updateCursor() {

        if (chaining) {

            keyTime = System.currentTimeMillis();
            if (!moving) {
                // 押した瞬間と押しっぱなしの場合とで返すキーコードが異なるため、条件を変える
                if ((keyState & 0x1004) != 0) {
                    cursorCol2++;
                    if (cursorCol2 > 7) {
                        cursorCol2 = 0;
                    }
                    keyTime = System.currentTimeMillis();
                    lastMoveTime = keyTime;
                }
                else if ((keyState & 0x8100) != 0) {
                    cursorCol2--;
                    if (cursorCol2 < 0) {
                        cursorCol2 = 7;
                    }
                    keyTime = System.currentTimeMillis();
                    lastMoveTime = keyTime;
                }
                else if (((keyTime - lastMoveTime) > (200-repeatDelayLevel*10))) {//水平移動：　キーを押している場合
                    if ((keyState2 & 0x1004) != 0) {
                        cursorCol2++;
                        if (cursorCol2 > 7) {
                            cursorCol2 = 0;
                        }
                        keyTime = System.currentTimeMillis();
                        // After a repeated move, lastMoveTime is set back by 100 + delayMs * 10
                        // ms, which shortens the next repeat. With both levels at 0, the first
                        // repeat comes after 200 ms and later repeats about every 100 ms.
                        lastMoveTime = keyTime - 100L - delayMs * 10L;
                    } else if ((keyState2 & 0x8100) != 0) {
                        cursorCol2--;
                        if (cursorCol2 < 0) {
                            cursorCol2 = 7;
                        }
                        keyTime = System.currentTimeMillis();
                        lastMoveTime = keyTime - 100L - delayMs * 10L;
                    }
                }
            }
            //キー情報の消費
            keyState = 0;
            keyState2 = 0;

            //遅延管理フレームの進行
            animPhase++;
            if(animPhase > 5){
                chaining = false;
                for(int i = 0; i < 8; i++){
                    for(int j = 0; j < 8; j++){
                        g_atBlockBuffer[i][j] = 10;
                    }
                }
            }
            frameDirty = true;
            paintFrame();
            return true;

        }
        return false;
    }

    /**
     * Fills a slot only for bank kind 0 and only while the slot is empty, so slots already loaded
     * are kept. When stage is 20, nothing is loaded.
     */
    private void loadImageSlot(int index, int resourceId, int bankKind) {
        if(stage == 20)return;

        if (bankKind == 0 && images[index] == null) {
            images[index] = loadImage(resourceId);
        }
    }
}
