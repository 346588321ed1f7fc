/*
 * Runs a 240x240 block-puzzle screen centred on the device canvas. A worker thread in run ticks
 * about every 50 ms: it reads input, dispatches on stage to the title/menu, play, result or
 * trial-end handler, then draws into canvasGraphics and presents through paintFrame and
 * refreshGraphics. enterScreen and hideScreen bracket visibility. hideScreen stamps hideTime
 * and stops sound. enterScreen stamps showTime and sets resumePending, so the next tick runs a
 * one-off resume pass that compares the two stamps. Board and match state live in 8x8 int grids and
 * per-column arrays, and the ranking keeps five entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the frame loop in run can own a thread. Its fields are shared by that
 * loop and the enterScreen/hideScreen callbacks.
 *
 * Holds the whole game state as instance fields, and updatePuzzle mutates them once per call.
 *
 * Commands, key sets, the sound manager, the random source and the drawing offsets are static, so
 * every instance shares them; the board, ranking and counters are per instance.
 */
public final class GameScreen2 extends GameScreen implements Runnable {

   /**
    * run sets this to 1 on start.
    *
    * drawTrialBanner draws anything only when this is 1.
    *
    * Declared but not read by updatePuzzle.
    *
    * When 1, the out-of-energy screen leaves through enterTrialEnd with stage 10 instead of
    * restarting play in place.
    *
    * When mode is 1, confirming menu entry 1 is ignored in menu state 1.
    */
   int mode = 0;
   /**
    * Latch so the bonus-round soft keys are set once rather than every tick.
    */
   int counter = 0;
   /**
    * Loaded from "/taikenban.png" the first time the banner is drawn, then reused on later calls.
    */
   Image backImage = null;
   Image backImage2 = null;
   static Command leftSoftKey;
   static Command rightSoftKey;
   // コマンドの定義
   static Command cmdExit;
   /**
    * Commands handed to setSoftKeys when an animation finishes; which pair is used depends on the
    * mode that just settled.
    */
   static Command cmdTitle;
   static Command cmdResume;
   static Command cmdPause;
   static Command cmdSoundOn;
   static Command cmdSoundOff;
   static Command cmdOk;
   static Command cmdNext;
   static Command cmdBack;
   static Command cmdSubmit;
   static Command cmdRetry;
   /**
    * Fetcher for the running submission; static, and set to null once phase 3 sees a finished
    * state.
    */
   static HttpFetcher fetcher = null;
   // サウンド情報
   //音声管理用
   static SoundManager audio = null;
   // 今回新しく押されたキー
   static int pressedKeys;
   // 現在のキー状態
   static int currentKeys;
   // 前回のキー状態
   static int previousKeys;
   // キーリピート用カウンタ
   private int framecount;
   /**
    * framecnt2 advances by repeatStep together with framecount but drops back to 0 once it passes
    * 20, giving a short repeat cycle; both are zeroed whenever updateInput sees no repeatable key
    * held or a new one pressed.
    */
   private int framecnt2;
   /**
    * Step that updateInput adds to both repeat counters on each call while a repeatable key stays
    * held.
    */
   private int repeatStep;
   private Font menuFont = Font.getDefaultFont();
   /**
    * 3200 bytes (200 * 2 * 8), allocated with each instance.
    *
    * Holds the raw stage file for loadStage. Its 0xc80 = 3200 bytes hold 100 layouts of 32 bytes
    * each.
    */
   byte[] buffer = new byte[3200];
   private Graphics canvasGraphics;
   /**
    * Selects the dialog content on the results screen: 0 draws no dialog, 1 a single fixed label,
    * 2 the labelTexts list, 3 the two numbers held in playerCount and playerRank.
    *
    * 1 while a submission is in flight, 2 on failure, 3 on success, and 0 after the result is
    * acknowledged.
    */
   private int fetchStatus;
   private boolean popupVisible;
   /**
    * Body height of the growing dialog frame drawn when popupVisible is true; the corner images
    * follow its bottom edge.
    */
   private int popupHeight;
   private int blinkPhase;
   /**
    * Printed as a number on the second line of the fetchStatus 3 dialog; playerCount is printed on
    * the first line.
    */
   private int playerRank;
   private int playerCount;
   private long hideTime;
   private long showTime;
   /**
    * Set to 1 on a return to the start and to 3 on a retry.
    */
   private int stage;
   /**
    * Selects the screen mode: 0 menu, 1 help pages, 2 to 4 the shared results layout; any other
    * value draws only the background.
    *
    * 0 draws the intro overlay and 1 draws the menu; 2 and 3 draw only the background and the
    * centre image.
    *
    * Top-level step of updatePuzzle: 0 slide-in, 1 wait, 2 play.
    *
    * State for updateState: 0 is the two-item menu, 1 and 2 are input-driven states, 3 polls the
    * HTTP fetch, and 4 waits for any input after parseResponse has filled labelTexts.
    */
   private int phase;
   /**
    * Compared with inputCode to drive key repeat.
    *
    * Copy of the full current key set taken in updateInput.
    */
   private int heldKeys;
   /**
    * Bit set of this tick's input, tested against masks in updateState; 0 means nothing was
    * pressed.
    *
    * Copy of only the bits that became set this frame.
    */
   private int inputCode;
   /**
    * Reset to 0 before a chain check and then set from markBlocks().
    */
   private int clearedRows;
   /**
    * Selected menu button in mode 0 and help page in mode 1, where values 0 to 4 each fill all
    * twelve lines of text.
    *
    * Selects the highlighted item (0-2) and which help text is shown. While slideDirection is 2,
    * the value 2 plays the reverse slide animation instead of resetting it.
    */
   private int menuIndex;
   /**
    * Reset to 0 alongside cursorRow when play starts, but not otherwise read here.
    */
   private int cursorCol;
   /**
    * Row cursor, always kept in 0..7 by wrapping in both directions, and used as the first
    * index of board when its row is shifted.
    */
   private int cursorRow;//[0, 7]
   // 盤面本体
   // グリッド配列
   /**
    * A cell below 10 holds a live block whose value picks an image group seven entries wide;
    * value 5 uses the images[101] images instead.
    *
    * Indexed [row][column] with values 0-9. A value of 10 or more is an empty cell and is
    * skipped. A value v picks images[64 + 7*v], so each value owns a group of seven images.
    *
    * Addressed as board[column][row] by the rotation code, and cells below 10 count as pieces.
    *
    * 8x8 grid indexed [row][column]. Value 10 marks a cleared cell and 11 a falling one; values
    * below 5 are counted by kind in clearComboMatches.
    */
   private int[][] board;
   /**
    * Scratch copy used for mirroring, so the source cells are not overwritten while they are
    * still being read.
    *
    * Continuation grid past board's row 7; dropBlocks swaps board row 7 with blockBoard row 0.
    *
    * Cell codes are indexed [row][column]. Codes below 10 are colours that can form groups;
    * floodFill skips codes of 10 and above, and the colour shift in updateMenu leaves them
    * unchanged.
    */
   private int[][] blockBoard;
   // ３つ揃いを確認するための盤面
   // 繋がり判定用のマップ
   /**
    * floodFill writes 1 at each cell of the group it found; every caller replaces this with a
    * fresh 8x8 array afterwards.
    */
   private int[][] matchMask;
   /**
    * Left by floodFill and read by fillBoard2, which resets it to 0 and replaces matchMask with a
    * fresh 8x8 array after every call; a value of 3 or more marks a group to break up.
    *
    * floodFill counts only the neighbours it adds, not the starting cell, so a connected group of
    * four cells leaves 3 here.
    */
   private int matchCount;
   // 現在のレベル
   /**
    * energy is used directly as the gauge width in pixels, measured against a 220-pixel well.
    */
   private int level;
   /**
    * energy is used directly as the gauge width in pixels, measured against a 220-pixel well.
    *
    * Time budget, refilled to 220 and drained by the clock; reaching 0 ends the run.
    */
   private int energy;
   private int fontHeight;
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
   private int pendingSpawn;
   private int[] columnCount;
   private int animFrame2;
   // 盤面上の5の数
   private int bombCount;
   /**
    * Vertical shift used by drawBoard only. A value of 192 puts the tiles where drawBoardLocked
    * draws them.
    *
    * Slide-in offset for phase 0, rising by 30 per frame.
    */
   private int boardOffsetY;
   private int lastChain;
   /**
    * Chain counter within one move, reset when a new stage or game starts.
    */
   private int chainLength;
   private int clearCount;
   /**
    * Stored by insertScore as the bonus column of a new ranking entry.
    */
   private int maxChain;
   /**
    * energy is used directly as the gauge width in pixels, measured against a 220-pixel well.
    *
    * Capped at 999999999 after every clear.
    *
    * Main ranking key compared by insertScore.
    */
   private int totalScore;
   // ランキング
   /**
    * Five rows, one per results line. Each value shows as eight digits, clamped to 99999999 when
    * larger.
    */
   private int[] scores;
   /**
    * Shown as two digits per row, so only the last two digits of values of 100 or more appear.
    *
    * levels stores level + 1 and bonuses stores maxChain for each entry; with scores they
    * form three parallel five-slot arrays, best entry at index 0.
    */
   private int[] levels;
   /**
    * Shown as three digits per row, like bestLevel below.
    */
   private int[] bonuses;
   /**
    * Highest level reached, saved through saveScores only when idleFlag is false.
    *
    * Saved ahead of the ranking by saveScores and read back first by loadScores.
    */
   private int bestLevel;
   /**
    * Set after a retry at a level above 0, which then stops bestLevel from being raised.
    */
   private boolean idleFlag;
   /**
    * Per-column countdown from 8 used by the clear animation.
    *
    * Per-index countdowns for the intro, drop and clear animations; 8 starts a full fade, and
    * reaching 1 (intro) or 0 (clear) sets columnDone for that index.
    *
    * Per-column counter raised by markBlocks; dropBlocks treats 0 as a column that still has to
    * be flagged done.
    *
    * updateMenu sets all eight entries to 8 whenever a menu choice is acted on.
    */
   private int[] columnFade;
   /**
    * An entry of 10 means no clear is pending; an entry below 10 is the value of a block playing
    * its clear animation.
    *
    * A 5 here forces the plain images[101] tile whatever the board value. While chaining, a 10
    * here marks the tiles that may glitter.
    *
    * Reset to 10 in every cell by resetGameState and again when updateCursor ends chaining.
    */
   private int[][] clearedBoard;
   /**
    * Values 0 to 4 pick clear-animation frames; 5 or above also hides the timer panel.
    */
   private int animPhase;
   /**
    * energy is used directly as the gauge width in pixels, measured against a 220-pixel well.
    */
   private int bonus;
   /**
    * In phase 0 this records which input started the transition, 262144 or 65536; it is 0 while
    * idle.
    */
   private int transitionKey;
   /**
    * Drain speed tier, kept within 0..5 and forced to 0 from level 100 upward.
    */
   private int speedLevel;
   /**
    * Step 0, 1 or 2 of the by-kind check in clearComboMatches.
    */
   private int chainState;
   /**
    * Number of extra 5 tiles fillBoard2 still has to scatter when bgmIndex is 2; that loop counts
    * it down to exactly 0.
    */
   private int pendingBombs;
   /**
    * Horizontal slide offsets for up to four animated elements. Each element is drawn at its
    * settled x minus the full travel (156, 198 or 240) plus this value, so 0 is off-screen to the
    * left and full travel is in place.
    *
    * Index 0-2 belongs to the menu items, which rest at 156. Index 3 is the help box, which rests
    * at 198.
    *
    * slideOffsets[0] == 0 gates the phase 0 transition. After each transition, both animation
    * arrays are replaced with new zero-filled arrays of length 4.
    *
    * A confirmed menu choice waits until slideOffsets[0] is 0 before it takes effect.
    */
   private int[] slideOffsets;//horizontal slide offsets of the menu items and the help box
   /**
    * Current heights of the animated panels. Index 3 is used in modes 0 and 2 to 4, index 0 in
    * mode 1, and index 1 in modes 2 to 4.
    *
    * Menu confirm and cursor moves are accepted only while panelHeights[3] equals 78.
    */
   private int[] panelHeights;//heights of the menu items and the help box
   /**
    * Animation direction: 1 slides elements in and grows panels, 2 shrinks panels and then slides
    * elements out; other values freeze the animation.
    *
    * Any other value leaves both animation arrays untouched.
    */
   private int slideDirection;//1: slide menu in, 2: slide menu out
   /**
    * In phase 0, images[22] is drawn only while this is below 6, which gives a blinking prompt as
    * the value cycles.
    */
   private int animFrame;
   private int scrollX;
   private int scrollY;
   private long frameStartMs;
   private long frameNowMs;
   private long frameTime;
   private long lastTime;
   private long lastClearTime;
   private long clearStartTime;
   private long menuOpenedMs;
   private long introStartTime;
   private long flashTime;
   private long hintLastMs;
   private long keyTime;
   private long lastMoveTime;
   private long fadeOpenedMs;
   private long fadeLastMs;
   private long feverNowMs;
   private long feverStartMs;
   private long bonusStartMs;
   private long bonusLastMs;
   /**
    * Shortens the first key-repeat delay by 10 ms per step.
    *
    * Key repeat timing: the first repeat waits 200 - repeatDelayLevel * 10 ms, later ones 100 -
    * 10 * (repeatDelayLevel + delayMs) ms, so with both 0 a held key repeats after 200 ms and
    * then every 100 ms.
    */
   private int repeatDelayLevel;
   private int bgmIndex;
   /**
    * Lengthens how far lastMoveTime is backdated after each repeat, so later repeats come sooner.
    */
   private long delayMs;
   private boolean paused;
   private boolean bonusRound;
   private boolean gameOver;
   private boolean needsRedraw;
   private boolean settling;
   private boolean chainFlag2;
   /**
    * When true, glitter overlays are limited to tiles whose clearedBoard entry is 10.
    */
   private boolean chaining;
   /**
    * A true entry draws that column with the alternate tile image and skips its glitter.
    * drawBoardLocked resets the array after every draw, so it must be set again before each call.
    */
   private boolean[] columnDone;
   private boolean[] columnFull;
   private boolean clearing;
   /**
    * Set when a chain has finished with no new marks, which triggers the win/lose check on the
    * board.
    */
   private boolean chainFlag;
   private boolean fever;
   /**
    * Indexed [kind][step]: set when a kind is cleared during step 0 or step 1 of
    * clearComboMatches.
    */
   private boolean[][] cellFlags;
   private boolean[] columnFlags;
   /**
    * True once the entrance animation has finished; while it is set, each mode draws its fixed
    * layout and skips the animation code.
    *
    * Set only when the help box finishes expanding. After that the menu is drawn at rest and no
    * longer animates.
    */
   private boolean slideDone;
   private boolean chainCuePending;
   private boolean moving;
   private boolean resumePending;
   private boolean frameDirty;
   private boolean inputLocked;
   // 乱数
   //ランダム用
   /**
    * Shared generator, always mixed with the current time before use.
    */
   private static java.util.Random random = new Random();
   /**
    * Indices used here: 19-37 for the scene and menu, 42-51 for the digits 0-9, 53 for the board
    * frame, 64 upward for tile groups, 101 for the plain tile and 107 for the level label.
    */
   private Image[] images;
   private Image[] iconImages;
   /**
    * Slot 0 is set alongside playMusic calls and slot 1 alongside playEffect and one-shot cues;
    * all of this bookkeeping is skipped while soundOff is set.
    *
    * Slot 1 of soundIds and soundPlayed holds the id and played flag of the latest effect
    * request.
    */
   private int[] soundIds;
   private boolean[] soundPlayed;
   // サウンド設定
   private boolean soundOff;
   /**
    * Starts at -1 and becomes 0 when stage 0 initialises. hideScreen copies it into currentMusic
    * unless paused or resumePending is set.
    *
    * lastSelected and currentMusic both take the track last passed to playMusic; they stay -1
    * until then.
    */
   private static int lastSelected = -1;
   /**
    * Passed to playMusic whenever music is restarted, on the title screen and when resuming stages
    * 0 to 4.
    *
    * Last music stage used; resuming from the paused state replays it and a restart sets it to 0.
    * It starts at -1.
    *
    * Stays at -1 until a round starts. After that it holds 2 or 3 for the mode chosen, even when
    * the music is muted.
    */
   private static int currentMusic = -1;
   /**
    * Half of the spare width beyond the 240-pixel play area. For a 240-wide screen it is 0.
    *
    * offsetX and barOffset are added to every coordinate by the draw helpers, so changing them
    * moves the whole screen.
    */
   private static int offsetX;
   /**
    * Half of the spare height beyond 240. On a 240x320 screen it is (320-240)/2 = 40, and
    * paintFrame fills bands of that height above y=0 and below y=240.
    *
    * drawLoading paints white strips this tall above y = 0 and below y = 240, outside the 240x240
    * play area.
    */
   private static int barOffset;
   private static Image canvasImage;
   puyozurashi midlet;
   private static Font canvasFont;
   public static Command[] commands;
   /**
    * Eight entries; the fetchStatus 2 dialog draws the first six and uses the full length in its
    * centering formula.
    *
    * Message lines shown after a submission. The array is static, so every instance shares the
    * same text.
    */
   private static String[] labelTexts = new String[8];
   /**
    * Subtracted from labelTexts.length when centering the fetchStatus 2 list, so the list shifts
    * down by half a line for each entry counted here.
    *
    * Number of empty parts among the six '/'-separated message lines; set to 6 when parsing
    * throws.
    */
   private static int emptyMessageCount;
   /**
    * When true, the clock still advances but energy is not reduced.
    *
    * While true, play does not drain energy.
    */
   private static boolean hidden;
   /**
    * Raised when any intro fade reaches 1, so the effect plays once per tick rather than once per
    * index.
    *
    * Set by dropBlocks when a column is flagged done and consumed there before a sound may play;
    * static, so shared across instances.
    */
   private static boolean columnLanded;
   /**
    * Set to true while loadStageAssets or loadPuzzleAssets is running and cleared when they
    * finish.
    */
   private static boolean loading;
   /**
    * Holds 108 names, the same count as the images array allocated in the constructor.
    */
   static final String[] imageNames = new String[]{
      "sc0",
      "sc1",
      "sc2",
      "sc3",
      "sc4",
      "sc5",
      "sc6",
      "sc7",
      "sc8",
      "sc9",
      "sc_secgif",
      "scmns",
      "sc_rnk",
      "sc_scr",
      "sc_lv",
      "scpls",
      "scslh",
      "sc_ten",
      "sc_rns",
      "ttl_amt",
      "ttl_logo",
      "ttl_copy",
      "ttl_strt",
      "title_bg",
      "mn_tktn",
      "mn_task",
      "mn_opt",
      "mn_rnk",
      "mn_rule",
      "mn_snd",
      "mn_toff",
      "mn_ton",
      "mn_on",
      "mn_off",
      "waku0",
      "waku1",
      "waku2",
      "waku3",
      "rwaku0",
      "rwaku1",
      "rwaku2",
      "rwaku3",
      "r_0",
      "r_1",
      "r_2",
      "r_3",
      "r_4",
      "r_5",
      "r_6",
      "r_7",
      "r_8",
      "r_9",
      "play_bg",
      "play_bg1",
      "cursol",
      "wwak0",
      "wwak1",
      "wwak2",
      "am_in",
      "r_rns",
      "levelup",
      "over_1",
      "over_2",
      "pause",
      "puyo_b0",
      "puyo_b1",
      "puyo_b2",
      "puyo_b3",
      "puyo_b4",
      "puyo_bh",
      "puyo_bv",
      "puyo_r0",
      "puyo_r1",
      "puyo_r2",
      "puyo_r3",
      "puyo_r4",
      "puyo_rh",
      "puyo_rv",
      "puyo_g0",
      "puyo_g1",
      "puyo_g2",
      "puyo_g3",
      "puyo_g4",
      "puyo_gh",
      "puyo_gv",
      "puyo_y0",
      "puyo_y1",
      "puyo_y2",
      "puyo_y3",
      "puyo_y4",
      "puyo_yh",
      "puyo_yv",
      "puyo_p0",
      "puyo_p1",
      "puyo_p2",
      "puyo_p3",
      "puyo_p4",
      "puyo_ph",
      "puyo_pv",
      "puyo_fin",
      "puyo_fin2",
      "p_bomb_0",
      "p_bomb_1",
      "p_bomb_2",
      "p_bomb_3",
      "p_bomb_4",
      "p_bomb_5",
      "scb_lv"
   };

   /**
    * Sizes every grid as 8x8 and every rank table as 5 entries. It must run before run or
    * enterScreen, because both read canvasGraphics, canvasFont and the offsets set here.
    */
   public GameScreen2(puyozurashi owner) {
      super(owner);
      this.board = new int[8][8];
      this.blockBoard = new int[8][8];
      this.matchMask = new int[8][8];
      this.moveInfo = new int[2];
      this.columnCount = new int[8];
      this.scores = new int[5];
      this.levels = new int[5];
      this.bonuses = new int[5];
      this.columnFade = new int[8];
      this.clearedBoard = new int[8][8];
      this.slideOffsets = new int[4];
      this.panelHeights = new int[4];
      this.columnDone = new boolean[8];
      this.columnFull = new boolean[8];
      this.cellFlags = new boolean[5][2];
      this.columnFlags = new boolean[5];
      this.images = new Image[108];
      this.iconImages = new Image[3];
      this.soundIds = new int[2];
      this.soundPlayed = new boolean[2];
      // For example, a 176x208 canvas gives (176-240)/2 = -32, so the offsets go negative when the
      // screen is smaller than 240.
      offsetX = (this.getWidth() - 240) / 2;
      barOffset = (this.getHeight() - 240) / 2;
      canvasImage = Image.createImage(this.getWidth(), this.getHeight());
      this.canvasGraphics = canvasImage.getGraphics();
      this.midlet = owner;
      // refreshGraphics replaces canvasGraphics with the object acquireGraphics returns. The
      // setFont below therefore applies to that object, not to the canvasImage graphics assigned
      // just above.
      this.refreshGraphics();
      commands = new Command[2];
      canvasFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.canvasGraphics.setFont(canvasFont);
   }

   /**
    * Called when the screen is shown. resumePending = true is the signal run uses to perform its
    * resume pass on the next tick. It also undoes the hidden = true that hideScreen sets.
    */
   public final void enterScreen() {
      this.showTime = System.currentTimeMillis();
      this.resumePending = true;
      hidden = false;
      this.inputCode = 0;
      this.heldKeys = 0;
      if (this.stage == 20) {
         this.needsRedraw = true;
         this.pendingSpawn = -1;
      }

      // Rebuilds the off-screen image at the current canvas size, so a size change while hidden is
      // picked up.
      canvasImage = Image.createImage(this.getWidth(), this.getHeight());
      this.canvasGraphics = canvasImage.getGraphics();
      this.canvasGraphics.setFont(canvasFont);
      this.canvasGraphics.setColor(255, 255, 255);
      this.fillRect(0, 0, 240, 240);
      // paintFrame draws only while frameDirty is true. run clears that flag after each frame, so
      // this call draws only if a frame was left pending.
      this.paintFrame();
   }

   /**
    * Runs after every painted frame. It re-fetches the drawing target, restores menuFont and
    * presents, so later drawing goes to whatever acquireGraphics returns.
    */
   private void refreshGraphics() {
      Graphics graphics = this.acquireGraphics();
      graphics.setFont(this.menuFont);
      this.canvasGraphics = graphics;
      this.present();
   }

   /**
    * Every step sits inside one catch-all, so a failure in sound or command removal never reaches
    * the caller. hideTime must be set first, because run compares it with showTime on the
    * next resume.
    */
   public final void hideScreen() {
      try {
         this.hideTime = System.currentTimeMillis();

         this.canvasGraphics.setColor(255, 255, 255);
         this.fillRect(0, 0, 240, 240);
         this.paintFrame();
         // Keeps the current track for resume only when the game is not in the paused state and
         // no resume is pending.
         if (!this.paused && !this.resumePending) {
            currentMusic = lastSelected;
         }

         stopMusic();
         stopEffect();
         hidden = true;
         // Removes the two play-time commands only during active play: stage 2 or 3, phase past 0
         // and 1, and neither gameOver nor bonusRound set.
         if (this.phase != 0
            && this.phase != 1
            && (this.stage == 2 || this.stage == 3)
            && !this.gameOver
            && !this.bonusRound) {
            this.removeCommand(commands[0]);
            this.removeCommand(commands[1]);
         }
      } catch (Exception e1) {
      }
   }

   /**
    * Thread body. It first makes sure a ranking record exists, then loops forever. Each pass
    * checks the resume flag, advances the current stage and paints one frame. Only the trial-end
    * handler leaves, by calling midlet.quit.
    */
   public final void run() {
      createCommands();
      this.mode = 1;
      this.stage = 0;

      RecordStore scoreStore;
      try {
         // openRecordStore with createIfNecessary false throws when "score" is absent. Only in
         // that case does the catch seed the ranking with defaults and save it along with the
         // sound setting.
         scoreStore = RecordStore.openRecordStore("score", false);
         scoreStore.closeRecordStore();
      } catch (Exception e1) {
         // Seeds the default ranking as 24000, 2400, 240, 24, 2, each rank tenfold the next, with
         // level and bonus 1 for every rank.
         this.scores[0] = 24000;
         this.scores[1] = 2400;
         this.scores[2] = 240;
         this.scores[3] = 24;
         this.scores[4] = 2;

         for (int rank = 0; rank < 5; rank++) {
            this.levels[rank] = 1;
            this.bonuses[rank] = 1;
         }

         this.bestLevel = 0;
         saveScores();
         saveSoundSetting();
      }

      this.frameStartMs = System.currentTimeMillis();

      while (true) {
         this.frameNowMs = System.currentTimeMillis();
         // If the clock moves backwards, the base is reset so the elapsed-time test below does not
         // stall on a negative difference.
         if (this.frameNowMs < this.frameStartMs) {
            this.frameStartMs = this.frameNowMs;
         }

         // one frame every 50 ms; otherwise wait briefly
         if (this.frameNowMs - this.frameStartMs <= 50L) {
            try {
               Thread.sleep(5L);
            } catch (Exception e1) {
            }
            continue;
         }

         this.frameStartMs = this.frameNowMs;
         this.updateInput();
         // Runs once after each enterScreen. resumePending is cleared first, so the sound checks
         // below see the value left by loadSoundSetting.
         if (this.resumePending) {
            this.resumePending = false;
            // True when the last hide happened after the last show, with play in progress. For
            // example, show at 1000 and hide at 1500 gives 1000-1500 < 0. Play is then abandoned:
            // the title assets and state are reloaded, every timing field is zeroed, and continue
            // skips painting for this tick.
            if (this.showTime - this.hideTime < 0L && (this.stage == 2 || this.stage == 3)) {
               this.stage = 1;
               this.setSoftKeys(null, null);
               this.loadStageAssets();
               this.resetGameState();
               this.loadSoundSetting();
               if (!this.soundOff) {
                  this.soundIds[0] = 0;
                  if (!this.resumePending) {
                     playMusic(0);
                  }

                  currentMusic = 0;
               }

               this.phase = 0;
               this.lastTime = 0L;
               this.frameTime = 0L;
               this.clearStartTime = 0L;
               this.lastClearTime = 0L;
               this.introStartTime = 0L;
               this.menuOpenedMs = 0L;
               this.hintLastMs = 0L;
               this.flashTime = 0L;
               this.lastMoveTime = 0L;
               this.keyTime = 0L;
               this.fadeLastMs = 0L;
               this.fadeOpenedMs = 0L;
               this.feverStartMs = 0L;
               this.feverNowMs = 0L;
               this.bonusLastMs = 0L;
               this.bonusStartMs = 0L;
               continue;
            }

            // A resume in phase 2 of play, outside a bonus round and not in the gameOver state,
            // turns into the paused state with Resume/Title soft keys. In the other two cases only
            // soundPlayed[0] is adjusted.
            if ((this.stage == 2 || this.stage == 3) && this.phase == 2) {
               if (this.bonusRound || this.gameOver) {
                  if (this.gameOver) {
                     this.soundPlayed[0] = false;
                  } else {
                     this.soundPlayed[0] = true;
                  }
               } else {
                  this.paused = true;
                  this.setSoftKeys(cmdResume, cmdTitle);
                  this.soundPlayed[0] = false;
               }
            }

            if (this.paused) {
               this.soundPlayed[0] = false;
               this.soundPlayed[1] = false;
               // The soundOff flag gates every sound call. Both branches restart menuOpenedMs and
               // bonusStartMs at the resume time, so the timers measure from now rather than from
               // before the hide.
               if (!this.soundOff) {
                  try {
                     stopMusic();
                     stopEffect();
                  } catch (Exception e1) {
                  }
               }
            } else if (!this.soundOff) {
               switch (this.stage) {
                  case 0:
                  case 1:
                  case 4:
                     playMusic(currentMusic);
                     this.soundPlayed[0] = true;
                     break;
                  case 2:
                  case 3:
                     if (!this.gameOver) {
                        this.menuOpenedMs = System.currentTimeMillis();
                        this.introStartTime = this.menuOpenedMs;
                        playMusic(currentMusic);
                        this.soundPlayed[0] = true;
                     }

                     if (this.bonusRound) {
                        this.bonusStartMs = System.currentTimeMillis();
                        this.bonusLastMs = this.bonusStartMs;
                     }
               }
            } else {
               switch (this.stage) {
                  case 2:
                  case 3:
                     if (!this.gameOver) {
                        this.menuOpenedMs = System.currentTimeMillis();
                        this.introStartTime = this.menuOpenedMs;
                     }

                     if (this.bonusRound) {
                        this.bonusStartMs = System.currentTimeMillis();
                        this.bonusLastMs = this.bonusStartMs;
                     }
               }
            }
         }

         // Per-stage update. A handler that returns true (updateEndless, updatePuzzle) skips
         // painting and yieldThread for this pass and goes straight to the next timing check.
         switch (this.stage) {
            // One-off start-up: it loads title assets, scores, the sound setting and sounds, then
            // moves to stage 1 so this runs only once per entry to stage 0.
            case 0:
               currentMusic = 0;
               lastSelected = 0;
               this.loadStageAssets();
               this.stage = 1;
               this.loadScores();
               this.loadSoundSetting();
               this.loadSounds();
               if (!this.soundOff) {
                  this.setSoftKeys(cmdSoundOn, cmdExit);
               } else {
                  this.setSoftKeys(cmdSoundOff, cmdExit);
               }

               if (!this.soundOff) {
                  this.soundIds[0] = 0;
                  this.soundPlayed[0] = true;
                  if (!this.resumePending) {
                     playMusic(0);
                  }
               }
               break;
            case 1:
               this.updateMenu();
               break;
            case 2:
               if (this.updateEndless()) {
                  continue;
               }
               break;
            case 3:
               if (this.updatePuzzle()) {
                  continue;
               }
               break;
            case 4:
               this.updateState();
               break;
            case 10:
               // Each mask tests a group of key bits in inputCode. The first group selects choice
               // 0, the second selects choice 1, and the third confirms the choice.
               if ((this.inputCode & 4100) != 0) {
                  this.menuIndex = 0;
               }

               if ((this.inputCode & 33024) != 0) {
                  this.menuIndex = 1;
               }

               if ((this.inputCode & 65568) != 0) {
                  // Choice 1 clears level and bonus state and returns to the title, stage 1 phase
                  // 0, the same way the start-up path does.
                  if (this.menuIndex == 1) {
                     this.chainLength = 0;
                     this.bonus = 0;
                     this.inputLocked = false;
                     this.settling = false;
                     this.chainFlag = false;
                     this.clearing = false;
                     this.level = 0;
                     this.loadStageAssets();
                     this.stage = 1;
                     this.phase = 0;
                     this.paused = false;
                     this.loadSoundSetting();
                     if (!this.soundOff) {
                        this.soundIds[0] = 0;
                        if (!this.resumePending) {
                           playMusic(0);
                        }

                        currentMusic = 0;
                     }

                     if (!this.soundOff) {
                        this.setSoftKeys(cmdSoundOn, cmdExit);
                     } else {
                        this.setSoftKeys(cmdSoundOff, cmdExit);
                     }
                  } else {
                     // Choice 0 clears the soft keys, asks the platform to open an external
                     // request, ignoring any failure, then quits the midlet.
                     this.clearSoftKeys();

                     try {
                        puyozurashi.midlet.platformRequest("http://games.example/-/trial/");
                     } catch (Exception e1) {
                     }

                     this.midlet.quit();
                  }
               }
         }

         // Forces the paint: paintFrame does nothing unless frameDirty is true, and it clears the
         // flag when done.
         this.frameDirty = true;
         this.paintFrame();
         yieldThread();
      }
   }

   /**
    * Draws the current stage into canvasGraphics, then hands off to refreshGraphics. Stage 0 draws
    * nothing here apart from the letterbox bands, and stage 3 is drawn like stage 2.
    */
   private void paintFrame() {
      if (this.frameDirty) {
         this.canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         // fontHeight is recomputed every frame from the same small font that drawScoreBar's
         // callers and the stage-10 text layout rely on.
         this.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
         // needsRedraw requests a one-time black wipe of the play area; enterScreen sets it when
         // stage is 20.
         if (this.needsRedraw) {
            this.needsRedraw = false;
            this.canvasGraphics.setColor(0, 0, 0);
            this.fillRect(0, 0, 240, 240);
            this.canvasGraphics.setColor(255, 255, 255);
         }

         switch (this.stage) {
            case 1:
               this.drawScene(this.canvasGraphics);
               break;
            case 2:
            case 3:
               try {
                  this.drawScreen(this.canvasGraphics);
               } catch (Exception e1) {
               }
               break;
            case 4:
               try {
                  this.paintStage(this.canvasGraphics);
               } catch (Exception e1) {
               }
               break;
            case 10:
               // Entering the trial-end screen forces phase to -1, so the phase-based checks
               // elsewhere (such as hideScreen's command removal) no longer match.
               this.phase = -1;
               this.drawScoreBar(this.canvasGraphics);
               this.canvasGraphics.setColor(255, 255, 255);
               String[] lines = new String[]{
                  "体験版はここまでになります。",
                  "もっとズラして楽しみたい人は",
                  "「ぷよぷよ」シリーズから",
                  "RPGまで楽しめる",
                  "★ゲームクラブに",
                  "入会しよう！",
                  "",
                  "★ゲームクラブへ",
                  "タイトルへ"
               };

               this.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

               int i;
               for (i = 0; i < lines.length; i++) {
                  String line = lines[i];
                  this.drawText(line, 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(line) / 2, 60 + this.fontHeight * i);
               }

               // redraw the selected choice in a random colour
               if (this.menuIndex == 0) {
                  // menuIndex 0 highlights the text line at index 7 and menuIndex 1 the line at
                  // index 8; index 6 is the blank spacer between the message and the choices.
                  i = 7;
               } else {
                  i = 8;
               }

               // Each frame draws the chosen line again on top, in a colour built from three
               // randomIndex(256) components.
               this.canvasGraphics.setColor(randomIndex(256), randomIndex(256), randomIndex(256));
               String selected = lines[i];
               this.drawText(selected, 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(selected) / 2, 60 + this.fontHeight * i);
         }

         // Past stage 0, it paints the bands outside the 240x240 area white, each barOffset tall.
         // It then leaves red as the current colour.
         if (this.stage > 0) {
            this.canvasGraphics.setColor(255, 255, 255);
            this.fillRect(0, -barOffset, 240, barOffset);
            this.fillRect(0, 240, 240, barOffset);
            this.canvasGraphics.setColor(255, 0, 0);
         }

         this.frameDirty = false;
         this.refreshGraphics();
      }
   }

   /**
    * Draws the energy bar, the playfield background and the level readout. The bar is a 220x30
    * black track at (10,210) with a green fill energy pixels wide, so energy needs to stay between
    * 0 and 220 to fit inside the track.
    */
   private void drawScoreBar(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      this.fillRect(10, 210, 220, 30);
      graphics.setColor(0, 204, 51);
      this.fillRect(10, 210, this.energy, 30);
      graphics.setColor(255, 255, 255);
      // images[52] is drawn at the origin after the bar, so any opaque part of it covers the bar.
      this.drawImage(this.images[52], 0, 0);
      // Centres the label plus three 11-pixel digits, with a 3-pixel gap, about x=171. For a label
      // 30 wide, x = 171-(30+36)/2 = 138, and the digits start at 171.
      int x = 171 - (this.images[14].getWidth() + 33 + 3) / 2;
      this.drawImage(this.images[14], x, 3);
      int digitX = x + (this.images[14].getWidth() + 3);
      // Shows level+1 as three zero-padded digits taken by decimal place, so level 8 reads 009.
      // Values above 999 show only their last three digits.
      this.drawImage(this.images[(this.level + 1) / 100 % 10], digitX, 3);
      digitX += 11;
      this.drawImage(this.images[(this.level + 1) / 10 % 10], digitX, 3);
      digitX += 11;
      this.drawImage(this.images[(this.level + 1) % 10], digitX, 3);
      graphics.setColor(255, 255, 255);
   }

   /*
    * Renders one frame of an 8-by-8 block puzzle screen onto the given Graphics. It draws an energy
    * gauge and a frame image, then a body chosen by phase, then a level counter, an eight-digit score
    * and an optional countdown strip. In phase 2 the board, cursor row, bond lines between equal
    * neighbours, a timer and bonus panel, and the game-over or bonus-round overlays are all read from
    * fields that other code updates between frames. Every picture, digits included, comes from the images
    * table by index, so positions are worked out from image widths and heights. Drawing also changes
    * state: it can zero bonus, reallocates the column flag arrays, advances animFrame and loads one
    * image the first time it is needed.
    */
	private void drawScreen(Graphics g) {
		// エネルギーゲージ
		// 窪み
		g.setColor(0, 0 , 0);

		fillRect(10, 210, 220, 30);
		// エネルギゲージ
		g.setColor(0, 204, 51);

		fillRect(10, 210, energy, 30);

		g.setColor(255, 255, 255);

		// フレーム

		drawImage(images[52], 0, 0);

		// Phases 0 and 1 hand the body to other drawing methods; only phase 2 is drawn here.
		switch (phase) {
		case 0:
			drawBoard();
			break;

		case 1:
			drawBoardLocked();
			break;

		case 2:
  			g.setColor(179, 82, 91);
			// The bar marks the cursor row; rows count upward, so row 0 is lowest.
			fillRect(24, (240 - cursorRow * images[64].getHeight()) - images[64].getHeight() - 27 + 4, 192, images[54].getHeight() - 8);

			if (paused) {
				drawImage(images[63], 120 - images[63].getWidth() / 2, 120 - images[63].getHeight() / 2);
			}else {
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						if (board[i][j] < 10) {
							// Finished columns draw from images[68 + v*7] instead of images[64 + v*7].
							if(columnDone[j]) {
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									// x works out to 120 + 3w - j*w, so column 0 is rightmost;
									// with w = 20, column 0 is at 180 and column 7 at 40. y is 213
									// - (i+1)*h.
									drawImage(images[68 + board[i][j] * 7], (120 + images[68].getWidth() * 4) - j * images[68].getWidth() - images[68].getWidth(), 240 - i * images[68].getHeight() - images[68].getHeight() - 27);
								}else {
									drawImage(images[101], (120 + images[68].getWidth() * 4) - j * images[68].getWidth() - images[68].getWidth(), 240 - i * images[68].getHeight() - images[68].getHeight() - 27);
								}
							}else if(!chaining || (chaining && clearedBoard[i][j] == 10)) {
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(images[64 + board[i][j] * 7], (120 + images[64].getWidth() * 4) - j * images[64].getWidth() - images[64].getWidth(), 240 - i * images[64].getHeight() - images[64].getHeight() - 27);
								}else {
									drawImage(images[101], (120 + images[64].getWidth() * 4) - j * images[64].getWidth() - images[64].getWidth(), 240 - i * images[64].getHeight() - images[64].getHeight() - 27);
								}
							}
						} else if (clearedBoard[i][j] < 10) {
							// Frames 0 to 2 come from the block's own image group, and 3 and 4 use
							// the shared images[99] and images[100]; value 5 steps through images[101] to
							// images[105].
							switch (animPhase) {
							case 0:
							case 1:
							case 2:
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(images[65 + clearedBoard[i][j] * 7 + animPhase], (120 + images[65].getWidth() * 4) - j * images[65].getWidth() - images[65].getWidth(), 240 - i * images[65].getHeight() - images[65].getHeight() - 27);
								}else {
									drawImage(images[101 + animPhase], (120 + images[101].getWidth() * 4) - j * images[101].getWidth() - images[101].getWidth(), 240 - i * images[101].getHeight() - images[101].getHeight() - 27);
								}
								break;

							case 3:
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(images[99], (120 + images[99].getWidth() * 4) - j * images[99].getWidth() - images[99].getWidth(), 240 - i * images[99].getHeight() - images[99].getHeight() - 27);
								}else {
									drawImage(images[101 + animPhase], (120 + images[101].getWidth() * 4) - j * images[101].getWidth() - images[101].getWidth(), 240 - i * images[101].getHeight() - images[101].getHeight() - 27);
								}

								break;

							case 4:
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(images[100], (120 + images[100].getWidth() * 4) - j * images[100].getWidth() - images[100].getWidth(), 240 - i * images[100].getHeight() - images[100].getHeight() - 27);
								}else {
									drawImage(images[101 + animPhase], (120 + images[101].getWidth() * 4) - j * images[101].getWidth() - images[101].getWidth(), 240 - i * images[101].getHeight() - images[101].getHeight() - 27);
								}
								break;
							}
						}

						
						// Draw the cursor
						if(j == cursorCol && i == cursorRow) {
							int dx = 0;
							// Only these exact heldKeys values shift the cursor 3 pixels; any
							// other value leaves it centred.
							switch (heldKeys) {
							case 16: case 8192:
								dx = -3;    // to the left
								break;
							case 64: case 16384:
								dx = 3;   // to the right
								break;
							}
							if (gameOver) {
								dx = 0;
							}


							drawImage(images[54], 120 - (images[54].getWidth() / 2) + dx, (240 - i * images[64].getHeight()) - images[64].getHeight() - 27);
						}


					}
				}
				
				// Draw the bond lines for duplicate adjacent blocks
				if (blinkPhase == 0) {
						for (int i = 0; i < 8; i++) {
							for (int j = 0; j < 8; j++) {
								if(board[i][j] < 10 && !columnDone[j]) { // Draw connections for active blocks
									if(!chaining || (chaining && clearedBoard[i][j] == 10)) {
										// 四角の横の連結画像
										if (j < 7 && board[i][j] == board[i][j + 1] && board[i][j] != 5 && clearedBoard[i][j] != 5) { //horizontal j < 7
											drawImage(images[69 + board[i][j] * 7], (142 + images[64].getWidth() * 4) - j * images[64].getWidth() - images[64].getWidth() * 2,  247 - i * images[64].getHeight() - images[64].getHeight() - 27);
										}
										
										// 四角の縦の連結画像
										if (i < 7 && board[i][j] == board[i + 1][j] && board[i][j] != 5 && clearedBoard[i][j] != 5) {       //vertical i < 7 
											drawImage(images[70 + board[i][j] * 7], (125 + images[64].getWidth() * 4) - j * images[64].getWidth() - images[64].getWidth() ,  (261 - i * images[64].getHeight()) - 27 - images[64].getHeight() * 2);
										}
									}
								}
							}
						}
				}
				// Draw the timer digits and the bonus panel below them
				if (animPhase < 5 && !bonusRound) {
					try {
						// strMax becomes "1" plus len-1 zeros, the highest power of ten. For 357
						// it is "100", giving digits 3, 5, 7; after the last digit it becomes "0",
						// which is never parsed.
						String str = "" + lastChain;
						// Centres the timer digits and the images[59] suffix on x 120.
						int x = (120 - (images[59].getWidth() + str.length() * images[42].getWidth()) / 2);
						String strMax = "1";
						for (int j = 0; j < str.length() - 1; j++) {
							strMax += "0";
						}
						for (int n = 0; n < str.length(); n++) {
							int max = Integer.parseInt(strMax);
							drawImage(images[42 + (lastChain / max) % 10], x, 97);
							if (max > 0) {
								strMax = "" + (max / 10);
							}
							x += images[42].getWidth();
						}
						drawImage(images[59], x, 97);
						x += images[59].getWidth();

						str = "" + bonus;
						strMax = "1";
						for (int j = 0; j < str.length() - 1; j++) {
							strMax += "0";
						}

						// Bonus amount and the panel behind it
						int maxWidth = ((images[0].getWidth() * str.length()) + images[15].getWidth());
						int maxWidth2 = maxWidth + images[55].getWidth() * 2;
						int startWidth = x - (maxWidth2);
						int startWidth2 = x - (maxWidth + images[55].getWidth());
						// Whole middle tiles are drawn, plus one extra tile near the right cap
						// when the width is not a multiple of the tile width.
						int tiles = (maxWidth / images[56].getWidth());
						int remainder = maxWidth % images[56].getWidth();
						for (int m2 = 0; m2 < tiles; m2++) {
							drawImage(images[56], startWidth + images[55].getWidth() + (images[56].getWidth() * m2), 128);
						}
						if (remainder > 0) {
							drawImage(images[56], startWidth + maxWidth2 - images[57].getWidth() - images[55].getWidth(), 128);
						}
						// Left side of backboard
						drawImage(images[55], startWidth, 128);
						// Right side of backboard
						drawImage(images[57], startWidth + maxWidth2 - images[57].getWidth(), 128);
						drawImage(images[15], startWidth2 , 128 + images[57].getHeight() / 2 - images[15].getHeight() / 2);
						x = startWidth2 + images[15].getWidth();

						for (int n = 0; n < str.length(); n++) {
							int max = Integer.parseInt(strMax);
							drawImage(images[0 + (bonus / max) % 10], x, 128 + images[57].getHeight() / 2 - images[15].getHeight() / 2);
							if (max > 0) {
								strMax = "" + (max / 10);
							}
							x += images[0].getWidth();
						}

					}catch(Exception ex) {
					}
				} else {
					// bonus is zeroed on every frame where the panel is hidden.
					bonus = 0;
				}
				// The arrays are replaced with all-false ones after each drawn board, so column
				// flags must be set again before the next frame.
				columnDone = new boolean[8];
				columnFull = new boolean[8];

			}   //else

			// images[61] follows animY, and images[62] joins it once animStep exceeds 4.
			if (gameOver) {
				drawImage(images[61], 120 - images[61].getWidth() / 2, animY);
				if (animStep > 4) {
					drawImage(images[62], 120 - images[62].getWidth() / 2, 144);
				}
			}

			if(bonusRound) {
				// Loaded on the first bonus-round frame and reused afterwards.
				if(backImage2 == null) {
					try {
						backImage2 = Image.createImage("/taiken0.png");
					}catch(Exception ex) {
					}
				}

				drawImage(backImage2, 120 - backImage2.getWidth() / 2, 35);
				// Counts the bonus-round frames drawn.
				animFrame++;
				drawImage(images[58], 120 - images[58].getWidth() / 2, 94);

				
				try {

					// The shown bonus is (level+1)*10000; level 2 gives 30000, which is five
					// digits.
					String bonusNum = "" + ((level + 1) * 10000);
					int scoreWidth = images[15].getWidth() + bonusNum.length() * images[0].getWidth();
					int scoreWidth2 = 120 - scoreWidth / 2;


					int tiles = (scoreWidth / images[56].getWidth());
					int remainder = scoreWidth % images[56].getWidth();

					int startBWidth2 = scoreWidth2;

					for (int m2 = 0; m2 < tiles; m2++) {
						drawImage(images[56], scoreWidth2 , 191);
						scoreWidth2 += images[56].getWidth();
					}
							
					if (remainder > 0) {
						// The partial tile is moved left so that its right edge lands at
						// startBWidth2 + scoreWidth, against the right cap.
						drawImage(images[56], scoreWidth2 - images[56].getWidth() + remainder , 191);
					}

					// Left side of backboard
					drawImage(images[55], startBWidth2 - images[55].getWidth(), 191);
					// Right side of backboard
					drawImage(images[57], startBWidth2 + scoreWidth, 191);
					String strMax = "1";
					for (int j = 0; j < bonusNum.length() - 1; j++) {
						strMax += "0";
					}
					drawImage(images[15], startBWidth2 , 191 + images[57].getHeight() / 2 - images[15].getHeight() / 2);
					scoreWidth2 = startBWidth2 + images[15].getWidth();
					
					for (int n = 0; n < bonusNum.length(); n++) {
						int max = Integer.parseInt(strMax);

						drawImage(images[0 + ((level + 1) * 10000) / max % 10], scoreWidth2, 191 + images[57].getHeight() / 2 - images[15].getHeight() / 2);
						if (max > 0) {
							strMax = "" + (max / 10);
						}
						scoreWidth2 += images[0].getWidth();
					}
				}catch(Exception x) {}

			}

			break;
		}

		// Draw score and level
		if(5 + (level + 1) * 5 < 99) {
			// Centres the digits, separator and images[18] around x 51.
			int x = 51 - (images[18].getWidth() + 8 + 44 + 3) / 2;
			// Only the last two digits of clearCount appear.
			drawImage(images[(clearCount / 10) % 10], x, 3);
			x += 11;

			drawImage(images[clearCount % 10], x, 3);
			x += 11;

			drawImage(images[16], x, 3);
			x += 8;

			drawImage(images[(5 + (level + 1) * 5) / 10 % 10], x, 3);
			x += 11;

			drawImage(images[(5 + (level + 1) * 5) % 10], x, 3);
			x += 14;

			drawImage(images[18], x, 3);
		}else {  //99
			int x = 51 - (images[18].getWidth() + 8 + 44 + 3) / 2;
			drawImage(images[(clearCount / 10) % 10], x, 3);
			x += 11;

			drawImage(images[clearCount % 10], x, 3);
			x += 11;

			drawImage(images[16], x, 3);
			x += 11;

			drawImage(images[9], x, 3);
			x += 11;

			drawImage(images[9], x, 3);
			x += 11;

			drawImage(images[18], x, 3);

		}

		// Scores past eight digits are shown as 99999999.
		if(totalScore > 99999999) {
			for(int n = 0; n < 8; n++) {
				drawImage(images[9], 116 + n * 11, 3);
			}
			drawImage(images[17], 116 + 8 * 11, 3);
		}else{
			// The top digit needs no % 10 because totalScore is at most 99999999 here.
			drawImage(images[totalScore / 10000000], 116, 3);
			drawImage(images[totalScore / 1000000 % 10], 116 + 11, 3);
			drawImage(images[totalScore / 100000 % 10], 116 + 11 * 2, 3);
			drawImage(images[totalScore / 10000 % 10], 116 + 11 * 3, 3);

			drawImage(images[totalScore / 1000 % 10], 116 + 11 * 4, 3);
			drawImage(images[totalScore / 100 % 10], 116 + 11 * 5, 3);
			drawImage(images[totalScore / 10 % 10], 116 + 11 * 6, 3);
			drawImage(images[totalScore % 10], 116 + 11 * 7, 3);

			drawImage(images[17], 116 + 11 * 8, 3);
		}

		if (fever) {
			g.setColor(255, 255, 255);
			fillRect(10, 0, 200, 20);
			g.setColor(0, 0, 0);
			// Seconds left is 10 minus the whole seconds between feverStartMs and feverNowMs; 3500
			// ms elapsed shows 7. feverNowMs is not sampled here and nothing clamps the result.
			drawText("フィーバー状態! 残り" + (10L - ((feverNowMs - feverStartMs) / 1000L)), 10, 20);  
		}

	// Leaves white as the current colour for whatever draws next.
	g.setColor(255, 255, 255);
	}

   /*
    * Paints one frame of a menu-driven screen in three modes chosen by phase: a two-button menu
    * with a description box (0), a paged help window (1), and a results table with an optional
    * dialog (2 to 4). Each mode has a settled layout, drawn once slideDone is true, and an
    * entrance/exit animation drawn while it is false. In the animation, slideOffsets holds
    * horizontal slide offsets and panelHeights holds panel heights, and both are advanced inside
    * paintStage itself. slideDirection picks sliding in (1) or out (2). The animation changes
    * phase, slideDone and the soft keys when it ends, so paintStage must be called once per frame
    * for it to progress.
    */
	/**
	 * Draws the tiled background, then the current mode's layout or animation step; the animation
	 * branches also mutate slideOffsets, panelHeights, slideDone, phase and slideDirection.
	 */
	private void paintStage (Graphics g) {
		// draw stage
		for (int x = 0; x < 4; x++) {
			// A 4x4 grid of images[23] that starts one tile above the top and is shifted by
			// scrollX and scrollY.
			for (int y = 0; y < 4; y++) {
				drawImage(
					images[23],
					0 + images[23].getWidth() * x + scrollX,
					-images[23].getHeight() + images[23].getHeight() * y + scrollY);
			}
		}

		switch (phase) {
		case 0: {
			drawImage(images[19], 120, 120 - images[19].getHeight() / 2);
			// Settled menu: two buttons, then a bordered text box whose content depends on the
			// selected button.
			if (slideDone) {
				// menu buttons
				for (int i = 0; i < 2; i++) {
					// images[32] marks the selected button and images[33] the others. The label
					// images[28 - i] is centered on the button using images[32]'s size.
					if (menuIndex == i) {
						drawImage(images[32], 12, 19 + i * 32);
					} else {
						drawImage(images[33], 12, 19 + i * 32);
					}
					drawImage(
						images[28 - i],
						12 + images[32].getWidth() / 2 - images[28 - i].getWidth() / 2,
						19 + i * 32 + images[32].getHeight() / 2 - images[28 - i].getHeight() / 2);
				}
				// The bordered box is two overlapping rectangles, a white outline with a blue fill
				// inset by 2 pixels, plus four corner images that round it off.
				g.setColor(255, 255, 255);
				fillRect(24, 119, 113, 110);
				fillRect(8, 135, 145, 78);
				g.setColor(40, 178, 247);
				fillRect(24, 121, 113, 106);
				fillRect(10, 135, 141, 78);
				// corners
				drawImage(images[34], 8, 119);
				drawImage(images[35], 137, 119);
				drawImage(images[37], 8, 213);
				drawImage(images[36], 137, 213);
				g.setColor(255, 255, 255);
				String text = "                ";
				int textX = 80 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2;

				// Description lines for the selected button start at y 160 with 20 pixels between
				// lines; either case ends the frame with no further drawing.
				switch (menuIndex) {
					case 0:
						drawText("\u3077\u3088\u3077\u3088\u30ba\u30e9\u30b7\u306e", textX, 160);
						drawText("\u904a\u3073\u65b9\u306e\u8aac\u660e", textX, 180);
						drawText("\u3092\u3059\u308b\u3088\u3002", textX, 200);
						return;
					case 1:
						drawText("\u2605\u30b5\u30f3\u30d7\u30eb\u30b5\u30a4\u30c8", textX, 160);
						drawText("\u306b\u79fb\u52d5\u3057\u307e\u3059\u3002", textX, 180);
						break;
					default:
						break;
				}
				return;
			}

			// Animated menu: with slideOffsets[i] at 156 the buttons sit at x 12, the same place as
			// the settled layout.
			for (int i = 0; i < 2; i++) {
				drawImage(images[33], 12 + slideOffsets[i] - 156, 19 + i * 32);
				drawImage(
					images[28 - i],
					12 + images[32].getWidth() / 2 - images[28 - i].getWidth() / 2 + slideOffsets[i] - 156,
					19 + i * 32 + images[32].getHeight() / 2 - images[28 - i].getHeight() / 2);
			}
			// The box is only drawn once it has started moving. With slideOffsets[3] at 198 its left
			// edge lands at 24 and 8, and with panelHeights[3] at 78 the bottom corners land at 213,
			// which matches the settled box.
			if (slideOffsets[3] > 0) {
				// frame
				try {
					g.setColor(255, 255, 255);
					fillRect(-174 + slideOffsets[3], 119, 113, 32 + panelHeights[3]);
					fillRect(-190 + slideOffsets[3], 135, 145, panelHeights[3]);
					g.setColor(40, 178, 247);
					fillRect(-174 + slideOffsets[3], 121, 113, 32 + panelHeights[3] - 4);
					fillRect(-188 + slideOffsets[3], 135, 141, panelHeights[3]);
				} catch (Exception e) {
				}
				// corners
				drawImage(images[34], -190 + slideOffsets[3], 119);
				drawImage(images[35], -61 + slideOffsets[3], 119);
				drawImage(images[37], -190 + slideOffsets[3], 135 + panelHeights[3]);
				drawImage(images[36], -61 + slideOffsets[3], 135 + panelHeights[3]);
			}

			// slide panels into place
			if (slideDirection == 1) {
				// Staggered entrance: each element moves 30 per frame and is clamped at its
				// target. For example slideOffsets[0] runs 30, 60, 90, and at 90 (at least 78) button
				// 1 starts to move; it reaches 156 on the sixth frame (180 clamped).
				if (slideOffsets[0] < 156) {
					slideOffsets[0] += 30;
				}
				if (slideOffsets[0] > 156) {
					slideOffsets[0] = 156;
				}
				if (slideOffsets[0] >= 78) {
					if (slideOffsets[1] < 156) {
						slideOffsets[1] += 30;
					}
					if (slideOffsets[1] > 156) {
						slideOffsets[1] = 156;
					}
					if (slideOffsets[1] >= 78) {
						if (slideOffsets[2] < 156) {
							slideOffsets[2] += 240;
						}
						if (slideOffsets[2] > 156) {
							slideOffsets[2] = 156;
						}
						if (slideOffsets[1] >= 78) {
							if (slideOffsets[3] < 198) {
								slideOffsets[3] += 30;
							}
							if (slideOffsets[3] > 198) {
								slideOffsets[3] = 198;
							}
							// The box grows only after it has fully arrived: 25, 50, 75, then 100
							// clamped to 78. That fourth step ends the animation, sets slideDone
							// and the Exit/Ok commands.
							if (slideOffsets[3] == 198) {
								if (panelHeights[3] < 78) {
									panelHeights[3] += 25;
								}
								if (panelHeights[3] >= 78) {
									panelHeights[3] = 78;
									slideDone = true;
									setSoftKeys(cmdExit, cmdOk);
									return;
								}
							}
						}
					}
				}
			} else if (slideDirection == 2) { // slide panels away
				// Exit runs the entrance in reverse: the box shrinks first, then slides out, then
				// the buttons leave one after another as each passes 78.
				if (panelHeights[3] > 0) {
					panelHeights[3] -= 25;
				}
				if (panelHeights[3] < 0) {
					panelHeights[3] = 0;
				}
				if (panelHeights[3] == 0) {
					if (slideOffsets[3] > 0) {
						slideOffsets[3] -= 30;
					}
					if (slideOffsets[3] < 0) {
						slideOffsets[3] = 0;
					}
					if (slideOffsets[3] <= 99 && slideOffsets[3] <= 78) {
						if (slideOffsets[1] > 0) {
							slideOffsets[1] -= 30;
						}
						if (slideOffsets[1] < 0) {
							slideOffsets[1] = 0;
						}
						if (slideOffsets[1] <= 78) {
							if (slideOffsets[0] > 0) {
								slideOffsets[0] -= 30;
							}
							if (slideOffsets[0] < 0) {
								slideOffsets[0] = 0;
							}
							if (slideOffsets[0] == 0) {
								if (phase == 1) {
									setSoftKeys(cmdResume, cmdOk);
									return;
								}
								if (phase == 2) {
									setSoftKeys(cmdSubmit, cmdOk);
									return;
								}
							}
						}
					}
				}
			}
			break; }
		case 1: {
			drawImage(images[19], 130, 120 - images[19].getHeight() / 2);
			// g gets the small system font here, and fontHeight is refreshed each frame because
			// the text layout below depends on it.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

			// window
			if (slideDone) {
				g.setColor(255, 255, 255);
				// Help window spans x 24 to 157 and y 5 to 233, built with the same white outline
				// and blue fill technique as the menu box.
				fillRect(24, 5, 133, 230);
				fillRect(8, 21, 165, 198);
				g.setColor(40, 178, 247);
				fillRect(24, 7, 133, 226);
				fillRect(10, 21, 161, 198);
				// corners
				drawImage(images[34], 8, 5);
				drawImage(images[35], 157, 5);
				drawImage(images[37], 8, 219);
				drawImage(images[36], 157, 219);
				g.setColor(255, 255, 255);

				// Twelve lines per page, filled for menuIndex 0 to 4.
				final String[] info = new String[12];
				if (menuIndex == 0) {
					info[0] = "\u3077\u3088\u3077\u3088\u30ba\u30e9\u30b7\u306f\u3001";
					info[1] = "\uff62\u3077\u3088\uff63\u306e\u3042\u305f\u3089\u3057\u3044";
					info[2] = "\u30b2\u30fc\u30e0\u3060\u3088\u3002";
					info[3] = "\u3053\u3053\u3067\u306f\u3001\u30b2\u30fc\u30e0\u306e";
					info[4] = "\u30eb\u30fc\u30eb\u3068\u904a\u3073\u304b\u305f\u3092";
					info[5] = "\u8aac\u660e\u3057\u307e\u3059\u3002";
					info[6] = "\u3068\u3053\u3068\u3093\u30e2\u30fc\u30c9\u306f";
					info[7] = "\u753b\u9762\u3044\u3063\u3071\u3044\u306b";
					info[8] = "\u3042\u308b\uff62\u3077\u3088\uff63\u3092";
					info[9] = "\u5de6\u53f3\u30ad\u30fc\u3067\u305a\u3089\u3057\u3066";
					info[10] = "\uff14\u3064\u306a\u3089\u3079\u3066\u6d88\u3057\u3066";
					info[11] = "\u3044\u304d\u307e\u3059\u3002";
				} else if (menuIndex == 1) {
					info[0] = "\uff62\u3077\u3088\uff63\u3092\u6d88\u3059\u3068\u3001";
					info[1] = "\u6d88\u3057\u305f\u3076\u3093\u4e0a\u304b\u3089";
					info[2] = "\u307e\u305f\uff62\u3077\u3088\uff63\u304c\u964d\u3063\u3066";
					info[3] = "\u304d\u307e\u3059\u3002\u9023\u9396\u4e2d\u3067\u3082";
					info[4] = "\u64cd\u4f5c\u3067\u304d\u308b\u304b\u3089\u3069\u3093";
					info[5] = "\u3069\u3093\u6d88\u3057\u3066\u3044\u3053\u3046!";
					info[6] = "\uff11\u3064\u3067\u3082\u3077\u3088\u3092\u6d88\u3059";
					info[7] = "\u3068\u30bf\u30a4\u30e0\u304c\u5fa9\u6d3b!";
					info[8] = "\u6d88\u3055\u306a\u3044\u9593\u306f\u30bf\u30a4\u30e0";
					info[9] = "\u306f\u6e1b\u308a\u3001\u306a\u304f\u306a\u308b\u3068";
					info[10] = "\u30b2\u30fc\u30e0\u30aa\u30fc\u30d0\u30fc\u3068";
					info[11] = "\u306a\u308a\u307e\u3059\u3002";
				} else if (menuIndex == 2) {
					info[0] = "\u9023\u9396\u3092\u304f\u308a\u304b\u3048\u3057\u3066";
					info[1] = "\u30b9\u30c6\u30fc\u30b8\u3054\u3068\u306b\u6c7a\u3081";
					info[2] = "\u3089\u308c\u305f\u7dcf\u9023\u9396\u6570\u3092";
					info[3] = "\u8d85\u3048\u308b\u3068\u3001\u30b9\u30c6\u30fc\u30b8";
					info[4] = "\u30af\u30ea\u30a2! \u6b21\u306e\u9762\u306b";
					info[5] = "\u9032\u307f\u307e\u3059\u3002";
					info[6] = "\u307e\u305f\u3001\u753b\u9762\u4e0a\u306b\u3042\u308b";
					info[7] = "\u7206\u5f3e\u3077\u3088\u3092\uff14\u3064\u4e26\u3079";
					info[8] = "\u308b\u3068\u3001\u5927\u7206\u767a\u304c\u8d77\u3053";
					info[9] = "\u308a\u3001\u753b\u9762\u4e0a\u306e\uff62\u3077\u3088\uff63";
					info[10] = "\u304c\u3059\u3079\u3066\u6d88\u3048\u307e\u3059\u3002";
					info[11] = "\u9ad8\u5f97\u70b9\u3092\u306d\u3089\u304a\u3046\u3002";
				} else if (menuIndex == 3) {
					info[0] = "\u30bf\u30b9\u30af\u30e2\u30fc\u30c9\u306f\u3001";
					info[1] = "\u958b\u59cb\u3059\u308b\u3068\u753b\u9762\u306b";
					info[2] = "\u3044\u304f\u3064\u304b\u306e\uff62\u3077\u3088\uff63\u304c";
					info[3] = "\u3059\u3067\u306b\u7a4d\u3093\u3067\u3042\u308a";
					info[4] = "\u307e\u3059\u3002";
					info[5] = "\u30bf\u30a4\u30e0\u306b\u6c17\u3092\u3064\u3051\u306a";
					info[6] = "\u304c\u3089\u3001\u3069\u306e\uff62\u3077\u3088\uff63\u306e";
					info[7] = "\u5217\u3092\u3046\u3054\u304b\u3057\u305f\u3089";
					info[8] = "\u3059\u3079\u3066\u306e\uff62\u3077\u3088\uff63\u304c";
					info[9] = "\u6d88\u3048\u308b\u306e\u304b\u3001\u8003\u3048\u3066";
					info[10] = "\u307f\u3088\u3046\u3002";
					info[11] = " ";
				} else if (menuIndex == 4) {
					info[0] = "\uff11\u56de\u3060\u3051\u5de6\u53f3\u3069\u3061\u3089";
					info[1] = "\u304b\u306b\u52d5\u304b\u3057\u3066\u3001\u3059\u3079";
					info[2] = "\u3066\u306e\uff62\u3077\u3088\uff63\u3092\u6d88\u3057";
					info[3] = "\u3061\u3083\u304a\u3046!";
					info[4] = "\u3059\u3079\u3066\u306e\uff62\u3077\u3088\uff63\u3092";
					info[5] = "\u6d88\u3057\u305f\u3089\u30b9\u30c6\u30fc\u30b8";
					info[6] = "\u30af\u30ea\u30a2! \u6b21\u306e\u9762\u306b";
					info[7] = "\u9032\u307f\u307e\u3059\u3002";
					info[8] = "\uff11\u500b\u3067\u3082\u306e\u3053\u3063\u305f\u3089";
					info[9] = "\u30b2\u30fc\u30e0\u30aa\u30fc\u30d0\u30fc\u3060\u3088";
					info[10] = " ";
					info[11] = " ";
				}

				// Simplifies to 105 - 5 * fontHeight. For fontHeight 12 the lines start at 45 and
				// step by 12 down to 177.
				int h = 120 - fontHeight * 6 + fontHeight - 15;
				for (int i = 0; i < 12; i++) {
					drawText(info[i], 20, h + fontHeight * i);
				}

				// page number
				String page = "\u3010 " + (menuIndex + 1) + " \u3011";
				// 24 + (66 - w / 2) centers the page label near x 90, the middle of the
				// 133-pixel-wide window.
				drawText(page, 24 + (66 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(page) / 2), 226);
				return;
			}

			g.setColor(255, 255, 255);
			// Animated help window: slideOffsets[0] at 240 puts its left edge at 24, and panelHeights[0] at
			// 198 puts the bottom corners at 219, matching the settled window.
			fillRect(-216 + slideOffsets[0], 5, 133, 32 + panelHeights[0]);
			fillRect(-232 + slideOffsets[0], 21, 165, 0 + panelHeights[0]);
			g.setColor(40, 178, 247);
			fillRect(-216 + slideOffsets[0], 7, 133, 28 + panelHeights[0]);
			fillRect(-230 + slideOffsets[0], 21, 161, 0 + panelHeights[0]);
			// corners
			drawImage(images[34], -232 + slideOffsets[0], 5);
			drawImage(images[35], -83 + slideOffsets[0], 5);
			drawImage(images[37], -232 + slideOffsets[0], 21 + panelHeights[0]);
			drawImage(images[36], -83 + slideOffsets[0], 21 + panelHeights[0]);
			g.setColor(255, 255, 255);

			// Slides in by 40 per frame (six frames to 240) and then grows by 40 per frame in the
			// same check. The height goes 40, 80, 120, 160, then 200 clamped to 198, which settles
			// the window with the Resume/Ok commands.
			if (slideDirection == 1) {
				if (slideOffsets[0] < 240) {
					slideOffsets[0] += 40;
					if (slideOffsets[0] > 240) {
						slideOffsets[0] = 240;
					}
				}
				if (slideOffsets[0] == 240 && panelHeights[0] < 198) {
					panelHeights[0] += 40;
					if (panelHeights[0] >= 198) {
						panelHeights[0] = 198;
						slideDone = true;
						setSoftKeys(cmdResume, cmdOk);
						return;
					}
				}
			} else if (slideDirection == 2) {
				// Exit shrinks the height to 0 first and then slides left. When the offset hits 0,
				// the code returns to mode 0 with slideDirection 1, so the menu entrance animation
				// plays again.
				if (panelHeights[0] > 0) {
					panelHeights[0] -= 40;
				}
				if (panelHeights[0] < 0) {
					panelHeights[0] = 0;
				}
				if (panelHeights[0] == 0) {
					if (slideOffsets[0] > 0) {
						slideOffsets[0] -= 40;
					}
					if (slideOffsets[0] <= 0) {
						slideOffsets[0] = 0;
						phase = 0;
						slideDone = false;
						slideDirection = 1;
						return;
					}
				}
			}
			break; }

		case 2:
		case 3:
		case 4: {
			// slideOffsets[0] is added here in both branches. In the settled branch it has reached
			// 240 after the entrance, so this image is shifted by that amount.
			drawImage(images[19], 120 + slideOffsets[0], 120 - images[19].getHeight() / 2);
			if (slideDone) {
				drawImage(
					images[24],
					120 - images[24].getWidth() / 2,
					5 + images[33].getHeight() / 2 - images[24].getHeight() / 2);

				// Settled results: header image, a large table panel, a lower image, and a small
				// panel for the bestLevel value, each with blue outline, white fill and corner
				// images.
				g.setColor(0, 128, 255);
				fillRect(22, 40, 196, 114);
				fillRect(6, 56, 228, 82);
				g.setColor(255, 255, 255);
				fillRect(22, 42, 196, 110);
				fillRect(8, 56, 224, 82);
				// corners
				drawImage(images[38], 6, images[33].getHeight() + 10);
				drawImage(images[39], 218, images[33].getHeight() + 10);
				drawImage(images[41], 6, 138);
				drawImage(images[40], 218, 138);

				drawImage(
					images[25],
					120 - images[25].getWidth() / 2,
					159 + images[33].getHeight() / 2 - images[25].getHeight() / 2);

				g.setColor(0, 128, 255);
				fillRect(86, 164 + images[33].getHeight(), 68, 41);
				fillRect(70, 180 + images[33].getHeight(), 100, 9);
				g.setColor(255, 255, 255);
				fillRect(86, 166 + images[33].getHeight(), 68, 37);
				fillRect(72, 180 + images[33].getHeight(), 96, 9);
				// corners
				drawImage(images[38], 70, 164 + images[33].getHeight());
				drawImage(images[39], 154, 164 + images[33].getHeight());
				drawImage(images[41], 70, 189 + images[33].getHeight());
				drawImage(images[40], 154, 189 + images[33].getHeight());

				// scores
				drawImage(images[12], 16, 45);
				// The rank column draws images[1] to images[5], the same images the digit code
				// below uses for 1 to 5, so the ranks appear as those digits.
				int rankX = 16 + images[12].getWidth() / 2 - images[1].getWidth() / 2;
				for (int i = 0; i < 5; i++) {
					drawImage(images[1 + i], rankX, 45 + (images[1 + i].getHeight() + 4) * (1 + i));
				}

				int bx = 21 + images[12].getWidth();
				drawImage(images[13], bx, 45);
				for (int row = 0; row < 5; row++) {
					// Digits are taken from the most significant down by dividing by 10000000,
					// 1000000, and so on. For example 1234 is drawn as 0,0,0,0,1,2,3,4, with
					// leading zeros kept.
					int hex = 10000000;
					int v;
					if ((v = scores[row]) > 99999999) {
						v = 99999999;
					}
					for (int n = 0; n < 8; n++) {
						// Row y is 45 + (digit height + 4) * (row + 1), so row 0 sits one line
						// below the column header drawn at y 45.
						drawImage(images[0 + v / hex % 10], bx + n * 11, 45 + (images[0 + row].getHeight() + 4) * (1 + row));
						hex /= 10;
					}
				}

				int cx = 114 + images[12].getWidth();
				drawImage(images[14], cx, 45);
				for (int row = 0; row < 5; row++) {
					// Two digits, tens then ones: 7 is drawn as 0 then 7, and 123 as 2 then 3.
					int h = 10;
					for (int n = 0; n < 2; n++) {
						drawImage(images[0 + levels[row] / h % 10],
							cx + images[14].getWidth() / 2 - 11 + n * 11,
							45 + (images[0 + row].getHeight() + 4) * (1 + row));
						h /= 10;
					}
				}

				int nx = 119 + images[12].getWidth() + images[14].getWidth();
				drawImage(images[18], nx, 45);
				for (int row = 0; row < 5; row++) {
					int h = 100;
					for (int n = 0; n < 3; n++) {
						drawImage(images[0 + bonuses[row] / h % 10],
							nx + images[18].getWidth() / 2 - 16 + n * 11,
							45 + (images[0 + row].getHeight() + 4) * (1 + row));
						h /= 10;
					}
				}

				// level
				drawImage(images[14], 120 - images[14].getWidth() / 2, 119 + images[33].getHeight() + 5 + 40 + 5);
				// bestLevel is drawn as three digits at a fixed x of 104, below the small panel's
				// label image.
				int h = 100;
				for (int n = 0; n < 3; n++) {
					drawImage(images[0 + bestLevel / h % 10], 104 + 11 * n, 173 + images[33].getHeight() + images[0 + n].getHeight());
					h /= 10;
				}

				// With popupVisible false, a dialog is drawn only when fetchStatus is above 0; with
				// fetchStatus 0 the results stay uncovered.
				if (!popupVisible) {
					if (fetchStatus > 0) {
						g.setColor(0, 128, 255);
						fillRect(26, 60, 188, 120);
						fillRect(10, 76, 220, 88);
						g.setColor(255, 255, 255);
						fillRect(26, 62, 188, 116);
						fillRect(12, 76, 216, 88);
						drawImage(images[38], 10, 60);
						drawImage(images[39], 214, 60);
						drawImage(images[41], 10, 164);
						drawImage(images[40], 214, 164);
						g.setColor(0, 0, 0);

						if (fetchStatus == 1) { // connecting
							String tempstr = "\u901a\u4fe1\u4e2d";
							drawText(tempstr, 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(tempstr) / 2,
								120 + fontHeight / 2);
							return;
						}
						// Both lines start at the x that centers the first string, so they are
						// left-aligned to each other and not centered on their own.
						if (fetchStatus == 3) { // ranking result
							String tempstr = "" + playerCount + "\u4eba\u4e2d";
							int textX = 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(tempstr) / 2;
							drawText(tempstr, textX, 118);
							drawText("" + playerRank + "\u4f4d", textX, 120 + fontHeight + 2);
							return;
						}
						if (fetchStatus == 2) {
							// With fontHeight 12 and emptyMessageCount 2 this gives 120 - 14 * 6 /
							// 2 + 24 = 102. Lines follow every 14 pixels, and only the first six
							// entries are drawn.
							int top = 120 - (fontHeight + 2) * (labelTexts.length - emptyMessageCount) / 2 + fontHeight * 2;
							for (int i = 0; i < 6; i++) {
								int textX = 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(labelTexts[i]) / 2;
								drawText(labelTexts[i], textX, top + (fontHeight + 2) * i);
							}
						}
					}
					break;
				}

				// popup window opening to popupHeight
				g.setColor(0, 128, 255);
				// The dialog frame's body is popupHeight tall, and its bottom corners move with
				// it, so the frame can be drawn at any in-between height.
				fillRect(26, 60, 188, 32 + popupHeight);
				fillRect(10, 76, 220, popupHeight);
				g.setColor(255, 255, 255);
				fillRect(26, 62, 188, 32 + popupHeight - 4);
				fillRect(12, 76, 216, popupHeight);
				drawImage(images[38], 10, 60);
				drawImage(images[39], 214, 60);
				drawImage(images[41], 10, 76 + popupHeight);
				drawImage(images[40], 214, 76 + popupHeight);
				return;
			}

			// Animated results: each element has its own offset out of slideOffsets[0..3], and at 240
			// each lines up with its settled position.
			drawImage(
				images[24],
				120 - images[24].getWidth() / 2 + slideOffsets[0] - 240,
				5 + images[33].getHeight() / 2 - images[24].getHeight() / 2);
			g.setColor(0, 128, 255);
			fillRect(22 + slideOffsets[1] - 240, 40, 196, 32 + panelHeights[1]);
			fillRect(6 + slideOffsets[1] - 240, 56, 228, 0 + panelHeights[1]);
			g.setColor(255, 255, 255);
			fillRect(22 + slideOffsets[1] - 240, 42, 196, 28 + panelHeights[1]);
			fillRect(8 + slideOffsets[1] - 240, 56, 224, 0 + panelHeights[1]);
			// corners
			drawImage(images[38], 6 + slideOffsets[1] - 240, images[33].getHeight() + 10);
			drawImage(images[39], 218 + slideOffsets[1] - 240, images[33].getHeight() + 10);
			drawImage(images[41], 6 + slideOffsets[1] - 240, 56 + panelHeights[1]);
			drawImage(images[40], 218 + slideOffsets[1] - 240, 56 + panelHeights[1]);

			drawImage(
				images[25],
				120 - images[25].getWidth() / 2 + slideOffsets[2] - 240,
				159 + images[33].getHeight() / 2 - images[25].getHeight() / 2);
			g.setColor(0, 128, 255);
			fillRect(86 + slideOffsets[3] - 240, 164 + images[33].getHeight(), 68, 32 + panelHeights[3]);
			fillRect(70 + slideOffsets[3] - 240, 180 + images[33].getHeight(), 100, 0 + panelHeights[3]);
			g.setColor(255, 255, 255);
			fillRect(86 + slideOffsets[3] - 240, 166 + images[33].getHeight(), 68, 28 + panelHeights[3]);
			fillRect(72 + slideOffsets[3] - 240, 180 + images[33].getHeight(), 96, 0 + panelHeights[3]);
			// corners
			drawImage(images[38], 70 + slideOffsets[3] - 240, 164 + images[33].getHeight());
			drawImage(images[39], 154 + slideOffsets[3] - 240, 164 + images[33].getHeight());
			drawImage(images[41], 70 + slideOffsets[3] - 240, 189 + images[33].getHeight() - 9 + panelHeights[3]);
			drawImage(images[40], 154 + slideOffsets[3] - 240, 189 + images[33].getHeight() - 9 + panelHeights[3]);

			if (slideDirection == 1) {
				// arrived becomes 1 as soon as any offset reaches 240, even if the others are
				// still moving. That starts the panels growing.
				int arrived = 0;
				for (int i = 0; i < 4; i++) {
					if (slideOffsets[i] < 240) {
						slideOffsets[i] += 40;
					}
					if (slideOffsets[i] >= 240) {
						slideOffsets[i] = 240;
						arrived = 1;
					}
				}
				if (arrived == 1) {
					// Large panel grows 20, 40, 60, 80, then 100 clamped to 82; the small panel
					// reaches its clamp of 9 in one step. Both must be full before slideDone and
					// the Submit/Ok commands are set.
					if (panelHeights[1] < 82) {
						panelHeights[1] += 20;
					}
					if (panelHeights[3] < 9) {
						panelHeights[3] += 20;
					}
					if (panelHeights[1] >= 82) {
						panelHeights[1] = 82;
					}
					if (panelHeights[3] >= 9) {
						panelHeights[3] = 9;
					}
					if (panelHeights[1] == 82 && panelHeights[3] == 9) {
						slideDone = true;
						setSoftKeys(cmdSubmit, cmdOk);
						return;
					}
				}
			} else if (slideDirection == 2) {
				// Exit shrinks both panels by their own steps (20 and 9), then slides the elements
				// out by 40 per frame. Any offset reaching 0 sends the screen back to mode 0 with
				// slideDirection 1.
				if (panelHeights[1] > 0) {
					panelHeights[1] -= 20;
				}
				if (panelHeights[1] < 0) {
					panelHeights[1] = 0;
				}
				if (panelHeights[3] > 0) {
					panelHeights[3] -= 9;
				}
				if (panelHeights[3] < 0) {
					panelHeights[3] = 0;
				}
				if (panelHeights[1] == 0 && panelHeights[3] == 0) {
					for (int i = 0; i < 4; i++) {
						if (slideOffsets[i] > 0) {
							slideOffsets[i] -= 40;
						}
						if (slideOffsets[i] <= 0) {
							slideOffsets[i] = 0;
							phase = 0;
							slideDone = false;
							slideDirection = 1;
						}
					}
				}
			}
			break; }

		default: {
			break; }

		}
	}

   /*
    * Draws the screens of a tile game centered on x 120: a title scene, a three-item menu with a
    * help box that slides and grows into place, and an 8x8 tile board with a level counter.
    * drawScene picks what to draw from phase. In the menu phase, while slideDone is false, each
    * call both draws the menu and advances the slide animation stored in slideOffsets and
    * panelHeights, so the animation only moves forward when the screen is repainted. drawBoard and
    * drawBoardLocked read the same board and clearedBoard grids. drawBoardLocked also uses
    * columnDone, chaining and blinkPhase to add pair highlights, then clears columnDone and
    * columnFull.
    */
    /**
     * The banner is anchored at its top left. If the load fails, backImage stays null and the
     * exception from drawing it is swallowed, so the banner is skipped and the frame continues.
     */
    private void drawTrialBanner() {
        if (mode == 1) {
            if (backImage == null) {
                try {
                    backImage = Image.createImage("/taikenban.png");
                } catch (Exception unused) {
                }
            }
            try {
                drawImage(backImage, 2, 152, Graphics.TOP | Graphics.LEFT);
                return;
            } catch (Exception unused2) {
                return;
            }
        }
    }


    /**
     * Draws the scrolling background and the centre image, then the overlay for the current phase.
     * In phase 1, the part of this method that slides the menu also changes the animation state.
     */
    private void drawScene(Graphics g) {
        int x = 0, y = 0;
        // Row m holds the help lines for menu item m. Row 1 has only two lines, and case 1 below
        // draws only those two.
        String menuText[][] = new String[3][3];

        /* init menu text */
        String ONE = "                ";

        menuText[0][0] = "ずらしてずらして";
        menuText[0][1] = "大連鎖を";
        menuText[0][2] = "続けちゃおう";

        menuText[1][0] = "製品版で";
        menuText[1][1] = "お楽しみください";
        menuText[1][2] = "";

        menuText[2][0] = "ルールの説明と";
        menuText[2][1] = "サイトへのリンク";
        menuText[2][2] = "があるよ！";

        // Lays out a 4x4 grid of images[23] shifted by scrollX and scrollY. The grid starts one
        // tile height above the top so that a downward scroll of up to one tile leaves no gap.
        for (x = 0; x < 4; x++) {
            for (y = 0; y < 4; y++)//tiled background
            {
                drawImage(images[23], (images[23].getWidth() * x) + scrollX, (-images[23].getHeight()) + (images[23].getHeight() * y) + scrollY);
            }
        }

        drawImage(images[19], 120, 120 - images[19].getHeight() / 2);


        switch (phase) {
            case 0://GAME INTRO
                // Centered horizontally with its bottom edge 2 pixels above y 240.
                drawImage(images[21], 120 - (images[21].getWidth() / 2), 240 - images[21].getHeight() - 2);
                drawImage(images[20], 0, 120 - images[20].getHeight() / 2);

                drawTrialBanner();
                break;


            case 1://MENU
                if (slideDone) {
                    /* draw menu */
                    for (int m = 0; m < 3; m++) {
                        // The selected row uses images[32] and the others images[33]. Rows sit 32
                        // pixels apart from y 19, so item 2 is drawn at y 83.
                        if (menuIndex == m) {
                            drawImage(images[32], 12, (33 - 14) + (m * 32));
                        } else {
                            drawImage(images[33], 12, (33 - 14) + (m * 32));
                        }

                        // The label is centered using the size of images[32] on every row,
                        // whichever background that row uses.
                        drawImage(images[24 + m], 12 + (images[32].getWidth() / 2) - (images[24 + m].getWidth() / 2),
                                ((33 - 14) + (m * 32)) + ((images[32].getHeight() / 2) - (images[24 + m].getHeight() / 2)));
                    }

                    /* draw_box_for_help */
                    g.setColor(255, 255, 255);
                    // White rects are drawn first, then blue ones inset by 2 pixels, leaving a
                    // 2-pixel white border. The boxes span y 119 to 229 and x 8 to 153, with
                    // corner images at (8,119), (137,119), (8,213) and (137,213).
                    fillRect(24, (215 - 96), 113, (192 + 14) - 96);
                    fillRect(8, 135, 145, (66 + 12));
                    g.setColor(40, 178, 247);
                    fillRect(24, (217 - 96), 113, (192 + 14) - 96 - 4);
                    fillRect(10, 135, 141, (66 + 12));


                    /* draw shapes */
                    drawImage(images[34], 8, (215 - 96));
                    drawImage(images[35], (137 + 8) - 8, (215 - 96));
                    drawImage(images[37], 8, (309 - 96));
                    drawImage(images[36], (137 + 8) - 8, (309 - 96));

                    /* draw text */
                    g.setColor(255, 255, 255);

                    y = 160;
                    // Lines in the small system font start where the blank string ONE would begin
                    // if centered on x 80, and are 20 pixels apart from y 160.
                    x = (80 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(ONE) / 2);


                    // A menuIndex outside 0-2 draws no help text.
                    switch (menuIndex) {
                        case 0:
                            drawText(menuText[0][0], x, y);
                            y += 20;

                            drawText(menuText[0][1], x, y);
                            y += 20;

                            drawText(menuText[0][2], x, y);
                            break;

                        case 1:
                            drawText(menuText[1][0], x, y);
                            y += 20;

                            drawText(menuText[1][1], x, y);
                            break;

                        case 2:
                            drawText(menuText[2][0], x, y);
                            y += 20;

                            drawText(menuText[2][1], x, y);
                            y += 20;

                            drawText(menuText[2][2], x, y);
                            break;
                    }
                }
                else//menu sliding in or out
                {
                    for (int m = 0; m < 3; m++) {
                        // Item m is drawn at x 12 + slideOffsets[m] - 156. An offset of 0 puts it
                        // at x -144, off screen, and 156 puts it at rest at x 12. Halfway, at 78,
                        // it is at x -66.
                        drawImage(images[33], (12 + slideOffsets[m] - 156), (33 - 14) + (m * 32));

                        drawImage(images[24 + m], (12 + ((images[32].getWidth() / 2) - (images[24 + m].getWidth() / 2))) + (slideOffsets[m] - 156),
                                ((33 - 14) + (m * 32)) + ((images[32].getHeight() / 2) - (images[24 + m].getHeight() / 2)));
                    }

                    // The box is drawn only once its offset is positive, with panelHeights[3] as
                    // its height. At offset 198 and height 78, the rects work out to x 24 and x 8
                    // with heights 110 and 78, matching the resting box drawn above.
                    if (slideOffsets[3] > 0) {
                        try {
                            /* draw_box-for_help */
                            g.setColor(255, 255, 255);
                            fillRect((-174 + slideOffsets[3]), (215 - 96), 113, (14 + panelHeights[3] + 18));
                            fillRect((-190 + slideOffsets[3]), 135, 145, (66 + panelHeights[3] - 66));
                            g.setColor(40, 178, 247);
                            fillRect((-174 + slideOffsets[3]), (217 - 96), 113, (14 + panelHeights[3] + 18 - 4));
                            fillRect((-174 + slideOffsets[3]) - 14, 135, 141, (66 + panelHeights[3] - 66));
                        } catch (Exception e) {
                        }
                        // The corners follow the box: at offset 198 they land at x 8 and x 137,
                        // and the bottom pair at y 135 + 78 = 213, as in the resting layout.
                        drawImage(images[34], (-174 + slideOffsets[3]) - 16, (215 - 96));
                        drawImage(images[35], (-61 + slideOffsets[3]), (215 - 96));
                        drawImage(images[37], (-174 + slideOffsets[3]) - 16, 135 + panelHeights[3]);
                        drawImage(images[36], (-61 + slideOffsets[3]), 135 + panelHeights[3]);
                    }


                    // The items enter in a staggered way. Each moves 30 pixels per call up to 156.
                    // The next one starts once the previous has reached 78, which takes three calls
                    // (30, 60, 90). An item at rest grows its panelHeights entry by 10, up to 12.
                    if (slideDirection == 1)//help
                    {

                        if (slideOffsets[0] < 156)
                            slideOffsets[0] += 30;
                        // Clamps overshoot; for example 150 + 30 = 180 becomes 156.
                        if (slideOffsets[0] > 156)
                            slideOffsets[0] = 156;

                        if (slideOffsets[0] >= 78)//next part
                        {
                            if (slideOffsets[0] == 156) {
                                if (panelHeights[0] < 12)
                                    panelHeights[0] += 10;
                                if (panelHeights[0] > 12)
                                    panelHeights[0] = 12;
                            }

                            if (slideOffsets[1] < 156)
                                slideOffsets[1] += 30;
                            if (slideOffsets[1] > 156)
                                slideOffsets[1] = 156;

                            if (slideOffsets[1] >= 78)//next part
                            {
                                if (slideOffsets[1] == 156) {
                                    if (panelHeights[1] < 12)
                                        panelHeights[1] += 10;
                                    if (panelHeights[1] > 12)
                                        panelHeights[1] = 12;
                                }

                                if (slideOffsets[2] < 156)
                                    slideOffsets[2] += 30;
                                if (slideOffsets[2] > 156)
                                    slideOffsets[2] = 156;

                                if (slideOffsets[2] >= 78)//next part
                                {
                                    if (slideOffsets[2] == 156) {
                                        if (panelHeights[2] < 12)
                                            panelHeights[2] += 10;
                                        if (panelHeights[2] > 12)
                                            panelHeights[2] = 12;
                                    }

                                    // The help box starts only after item 2 reaches 78. It slides
                                    // 30 per call, and its seventh step, 210, is clamped to 198.
                                    if (slideOffsets[3] < 189 + 9)
                                        slideOffsets[3] += 30;
                                    if (slideOffsets[3] > 189 + 9)
                                        slideOffsets[3] = 189 + 9;

                                    if (slideOffsets[3] == 189 + 9)//next part
                                    {
                                        //expand help bar
                                        if (panelHeights[3] < 66 + 12)
                                            panelHeights[3] += 25;
                                        // The height grows 0, 25, 50, 75, 100. The fourth step is
                                        // clamped to 78, and only this clamp finishes the
                                        // animation and installs the soft keys.
                                        if (panelHeights[3] > 66 + 12) {
                                            panelHeights[3] = 66 + 12;
                                            slideDone = true;
                                            setSoftKeys(cmdNext, cmdOk);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (slideDirection == 2)//help exit
                    {
                        // Reverses the entry animation. The box height shrinks 25 per call to 0,
                        // then the box slides back 30 per call (198, 168, 138, 108, 78). At 78 it
                        // has passed the 99 threshold, and the items then shrink and slide out in
                        // the order 2, 1, 0.
                        if (menuIndex == 2)//Link
                        {
                            if (panelHeights[3] > 0)
                                panelHeights[3] -= 25;
                            if (panelHeights[3] < 0)
                                panelHeights[3] = 0;

                            if (panelHeights[3] == 0) {
                                if (slideOffsets[3] > 0)
                                    slideOffsets[3] -= 30;
                                if (slideOffsets[3] < 0)
                                    slideOffsets[3] = 0;

                                if (slideOffsets[3] <= 99)//next part
                                {
                                    if (panelHeights[2] > 0)
                                        panelHeights[2] -= 10;
                                    if (panelHeights[2] < 0)
                                        panelHeights[2] = 0;

                                    if (panelHeights[2] == 0) {
                                        if (slideOffsets[2] > 0)
                                            slideOffsets[2] -= 30;
                                        if (slideOffsets[2] < 0)
                                            slideOffsets[2] = 0;

                                        // An item leaving from 156 goes 126, 96, 66, so it passes
                                        // 78 on its third step and releases the next item.
                                        if (slideOffsets[2] <= 78)//next part
                                        {
                                            if (panelHeights[1] > 0)
                                                panelHeights[1] -= 10;
                                            if (panelHeights[1] < 0)
                                                panelHeights[1] = 0;

                                            if (panelHeights[1] == 0) {
                                                if (slideOffsets[1] > 0)
                                                    slideOffsets[1] -= 30;
                                                if (slideOffsets[1] < 0)
                                                    slideOffsets[1] = 0;

                                                if (slideOffsets[1] <= 78)//next part
                                                {
                                                    if (panelHeights[0] > 0)
                                                        panelHeights[0] -= 10;
                                                    if (panelHeights[0] < 0)
                                                        panelHeights[0] = 0;

                                                    if (panelHeights[0] == 0) {
                                                        if (slideOffsets[0] > 0)
                                                            slideOffsets[0] -= 30;
                                                        if (slideOffsets[0] < 0)
                                                            slideOffsets[0] = 0;

                                                        if (slideOffsets[0] == 0) {

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }//link
                        else {
                            // For other menu items, both arrays are replaced with zero-filled
                            // ones, so the menu jumps back to its off-screen start in a single
                            // call. slideDone is not changed here.
                            slideOffsets = null;
                            panelHeights = null;
                            System.gc();
                            slideOffsets = new int[4];
                            panelHeights = new int[4];
                        }
                    }
                }
                break;
            // Phases 2 and 3 add nothing beyond the background and the centre image.
            case 2:


                break;

            case 3:


                break;
        }

        // The blue color set here is left on the Graphics object for whatever is drawn next.
        if (phase == 0) {
            if (animFrame < 6) {
                drawImage(images[22], 120 - images[22].getWidth() / 2, 195);
            }
            g.setColor(0, 0, 255);
        }
    }


    /**
     * Draws the board shifted by boardOffsetY, then the frame and the level. Column c is drawn at
     * x 120 + 3w - c*w, where w is the tile width, so column 0 is rightmost and the eight columns
     * are centered on 120. Row r is drawn at y 21 - (r+1)*h + boardOffsetY, so row 0 is lowest.
     */
    private void drawBoard() {
        int x = 0, y = 0;


        for (x = 0; x < 8; x++)//rows
        {
            for (y = 0; y < 8; y++)//cols
            {
                if (board[x][y] < 10) {
                    // A value of 5, or a cleared mark of 5, uses images[101]. Otherwise value v
                    // uses images[64 + 7*v]; for example, 2 uses images[78].
                    if (board[x][y] != 5 && clearedBoard[x][y] != 5)
                        drawImage(images[64 + board[x][y] * 7], 120 + 4 * images[64].getWidth() - y * images[64].getWidth() - images[64].getWidth(), ((240 - x * images[64].getHeight()) - images[64].getHeight()) - 27 - 192 + boardOffsetY);
                    else
                        drawImage(images[101], 120 + 4 * images[101].getWidth() - y * images[101].getWidth() - images[101].getWidth(), ((240 - x * images[101].getHeight()) - images[101].getHeight()) - 27 - 192 + boardOffsetY);
                }
            }

        }

        // The frame is drawn after the tiles, covering them wherever it is opaque. The label and
        // the digit row are then centered as a pair around y 120.
        drawImage(images[53], 0, 0);
        drawImage(images[107], 120 - images[107].getWidth() / 2, 120 - (images[107].getHeight() + images[42].getHeight()) / 2);
        // Shows level + 1 using digit images 42 + d. For example, level 122 shows 123 as
        // images[43], [44], [45]. If the digits are the same width w, they sit at 120 - 1.5w, 120
        // - 0.5w and 120 + 0.5w. At 1000 or more, only the last three digits appear.
        if ((level + 1) / 100 > 0) {
            drawImage(images[42 + ((level + 1) / 100) % 10], (120 - images[42 + ((level + 1) / 100) % 10].getWidth()) - images[42 + ((level + 1) / 100) % 10].getWidth() / 2, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            drawImage(images[42 + ((level + 1) / 10) % 10], ((120 - images[42 + ((level + 1) / 10) % 10].getWidth()) - images[42 + ((level + 1) / 10) % 10].getWidth() / 2) + images[42 + ((level + 1) / 10) % 10].getWidth(), (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            drawImage(images[42 + ((level + 1)) % 10], ((120 - images[42 + ((level + 1)) % 10].getWidth()) - images[42 + ((level + 1)) % 10].getWidth() / 2) + images[42 + ((level + 1) / 10) % 10].getWidth() * 2, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
        } else {
            // Two digits meet at x 120: the tens digit ends there and the units digit starts
            // there. For example, level 11 shows 12.
            if ((level + 1) / 10 > 0) {
                drawImage(images[42 + ((level + 1) / 10) % 10], 120 - images[42 + ((level + 1) / 10) % 10].getWidth(), (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
                drawImage(images[42 + ((level + 1)) % 10], 120, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            } else {
                // One digit centered on 120. Level -1 shows images[42], the 0 digit.
                drawImage(images[42 + (level + 1)], 120 - images[42 + (level + 1)].getWidth() / 2, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            }
        }
    }


    /**
     * Draws the board at its resting height, which equals drawBoard with boardOffsetY 192. Then,
     * on blink frames, it overlays highlights between equal neighbors. Finally it clears the
     * per-column flags and draws the frame and level as drawBoard does.
     */
    private void drawBoardLocked() {
        int x = 0, y = 0;
        for (x = 0; x < 8; x++)//rows
        {
            for (y = 0; y < 8; y++)//cols
            {
                if (board[x][y] < 10)//not empty
                {
                    if (columnDone[y] == false)
                    {
                        if (board[x][y] != 5 && clearedBoard[x][y] != 5)
                            drawImage(images[64 + board[x][y] * 7], 120 + 4 * images[64].getWidth() - y * images[64].getWidth() - images[64].getWidth(), (240 - x * images[64].getHeight()) - images[64].getHeight() - 27);
                        else
                            drawImage(images[101], 120 + 4 * images[101].getWidth() - y * images[101].getWidth() - images[101].getWidth(), (240 - x * images[101].getHeight()) - images[101].getHeight() - 27);
                    } else {
                        // Columns marked done use images[68 + 7*v], the fifth image of each
                        // value's group. A value of 5 still uses images[101].
                        if (board[x][y] != 5 && clearedBoard[x][y] != 5)
                            drawImage(images[68 + board[x][y] * 7], 120 + 4 * images[68].getWidth() - y * images[68].getWidth() - images[68].getWidth(), (240 - x * images[68].getHeight()) - images[68].getHeight() - 27);
                        else
                            drawImage(images[101], 120 + 4 * images[68].getWidth() - y * images[68].getWidth() - images[68].getWidth(), (240 - x * images[68].getHeight()) - images[68].getHeight() - 27);

                    }

                }

            }//next column of a row

        }//next row

        if (blinkPhase == 0)//neighbor tiles should glitter
        {
            for (x = 0; x < 8; x++)//rows
            {
                for (y = 0; y < 8; y++)//cols
                {
                    if (board[x][y] < 10)//not empty
                    {
                        // Highlights skip done columns. While chaining, they apply only to tiles
                        // marked 10 in clearedBoard.
                        if (columnDone[y] == false && (!chaining || (chaining && clearedBoard[x][y] == 10))) {
                            // Column y + 1 is drawn one tile to the left. The overlay images[69 +
                            // 7*v] is placed 22 pixels right and 7 pixels down from that
                            // neighbor's cell corner. The y < 7 guard keeps the neighbor index
                            // inside the array, and only the current tile's cleared mark is
                            // checked.
                            if ((y < 7) && board[x][y] == board[x][y + 1] && (board[x][y] != 5 && clearedBoard[x][y] != 5))//horizontal pair
                            {
                                drawImage(images[64 + 5 + (board[x][y] * 7)], 142 + 4 * images[64].getWidth() - y * images[64].getWidth() - 2 * images[64].getWidth(), (247 - x * images[64].getHeight()) - images[64].getHeight() - 27);

                            }
                            // Row x + 1 is drawn one tile higher. The overlay images[70 + 7*v]
                            // sits 5 pixels right and 21 pixels down from that upper cell's
                            // corner, with x < 7 keeping the index in range.
                            if ((x < 7) && board[x][y] == board[x + 1][y] && (board[x][y] != 5 && clearedBoard[x][y] != 5))//vertical pair
                            {
                                drawImage(images[64 + 6 + (board[x][y] * 7)], 125 + 4 * images[64].getWidth() - y * images[64].getWidth() - images[64].getWidth(), (261 - x * images[64].getHeight() - 27) - images[64].getHeight() * 2);
                            }
                        }

                    }
                }//next column of a row

            }//next row
        }//end if blink ON
        // Replacing the array after every draw means any column flags apply to one frame only.
        // Callers must set them again before the next call.
        columnDone = new boolean[8];//initialize all to false;
        columnFull = new boolean[8];
        // The frame and the level digits are drawn exactly as in drawBoard.
        drawImage(images[53], 0, 0);
        drawImage(images[107], 120 - images[107].getWidth() / 2, 120 - (images[107].getHeight() + images[42].getHeight()) / 2);
        if ((level + 1) / 100 > 0) {
            drawImage(images[42 + ((level + 1) / 100) % 10], (120 - images[42 + ((level + 1) / 100) % 10].getWidth()) - images[42 + ((level + 1) / 100) % 10].getWidth() / 2, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            drawImage(images[42 + ((level + 1) / 10) % 10], ((120 - images[42 + ((level + 1) / 10) % 10].getWidth()) - images[42 + ((level + 1) / 10) % 10].getWidth() / 2) + images[42 + ((level + 1) / 10) % 10].getWidth(), (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            drawImage(images[42 + ((level + 1)) % 10], ((120 - images[42 + ((level + 1)) % 10].getWidth()) - images[42 + ((level + 1)) % 10].getWidth() / 2) + images[42 + ((level + 1) / 10) % 10].getWidth() * 2, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
        } else {
            if ((level + 1) / 10 > 0) {
                drawImage(images[42 + ((level + 1) / 10) % 10], 120 - images[42 + ((level + 1) / 10) % 10].getWidth(), (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
                drawImage(images[42 + ((level + 1)) % 10], 120, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            } else {
                drawImage(images[42 + (level + 1)], 120 - images[42 + (level + 1)].getWidth() / 2, (120 - (images[107].getHeight() + images[42].getHeight()) / 2) + images[107].getHeight());
            }
        }
    }

   /*
    * Advances a column-rotating puzzle on an 8×8 board by one frame through updatePuzzle, a state
    * machine keyed on phase: 0 slides the board in, 1 waits before play, and 2 runs play. Within
    * play, the flags paused, bonusRound and gameOver are checked in that order, and each one
    * takes over the frame when it is set. Otherwise the frame drains energy over time, applies cursor
    * and column-rotation input, and then steps the clear, settle and chain flags (clearing,
    * inputLocked, settling, chainFlag). All of these stages share the board, the timestamp fields and
    * the sound slots soundIds and soundPlayed, whose index 0 and index 1 are written separately.
    */
    /**
     * Returns true at once when updateCursor() does; every other path runs one frame of the state
     * machine and returns false.
     */
    private boolean updatePuzzle() {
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
                    cursorRow = 0;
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
                if (paused) {
                    if (inputCode == 131072) {
                        paused = false;
                        if (!soundOff) {
                            soundPlayed[0] = true;
                            playMusic(currentMusic);
                        }
                        // Resetting both clocks on resume means the time spent in the menu is
                        // never charged against energy.
                        frameTime = System.currentTimeMillis();
                        lastTime = frameTime;
                        setSoftKeys(cmdPause, null);
                    } else if (inputCode == 262144) {
                        chainLength = 0;
                        bonus = 0;
                        inputLocked = false;
                        settling = false;
                        chainFlag = false;
                        clearing = false;
                        level = 0;
                        loadStageAssets();
                        stage = 1;
                        phase = 0;
                        paused = false;
                        resetGameState();
                        if (!soundOff) {
                            soundIds[0] = 0;
                            if (!resumePending) playMusic(0);
                            currentMusic = 0;
                        }
                        if (!soundOff) {
                            setSoftKeys(cmdSoundOn, cmdExit);
                        } else {
                            setSoftKeys(cmdSoundOff, cmdExit);
                        }
                    }
                } else {
                    // Stage-clear pause, which moves on to the next level once 2000 ms have passed
                    // since bonusLastMs.
                    if (bonusRound) {
                        bonusStartMs = System.currentTimeMillis();
                        animPhase++;
                        if (bonusStartMs - bonusLastMs > 2000L) {
                            bonusRound = false;
                            clearCount = 0;

                            level++;
                            // Columns start fully faded, and clearedBoard is refilled with 10 in
                            // every cell.
                            for (int i = 0; i < 8; i++) columnFade[i] = 8;

                            columnCount = new int[8];
                            for (int i = 0; i < 8; i++) {
                                for (int j = 0; j < 8; j++)
                                    clearedBoard[i][j] = 10;
                            }

                            chainLength = 0;
                            bonus = 0;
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
                    if (gameOver) {
                        // Input 262144 goes back to stage 1 with fresh assets, the sound setting
                        // reloaded and music slot 0 restarted.
                        if (inputCode == 262144) {
                            loadStageAssets();
                            loadSoundSetting();
                            stage = 1;
                            phase = 0;
                            inputCode = 0;
                            resetGameState();
                            if (!soundOff) {
                                setSoftKeys(cmdSoundOn, cmdExit);
                            } else {
                                setSoftKeys(cmdSoundOff, cmdExit);
                            }
                            if (!soundOff) {
                                soundIds[0] = 0;
                                soundPlayed[0] = true;
                                if (!resumePending) playMusic(0);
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
                            gameOver = false;
                            chainFlag = false;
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
                            if (!soundOff) {
                                soundIds[0] = 6;
                                soundPlayed[0] = true;
                                playMusic(3);
                            }
                            setSoftKeys(cmdPause, null);
                            inputCode = 0;
                        }
                        if (gameOver) {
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
                    // from chainLength % 20, so the same choice repeats every 20 steps.
                    if (chainCuePending) {
                        chainCuePending = false;
                        if (!soundOff) {
                            soundPlayed[1] = true;
                            switch (chainLength % 20) {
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
                                // or the steps can use up its budget, and an interval of 0 or
                                // less empties the whole bar in one step.
                                if (interval <= 0L) {
                                    energy -= 220;
                                    lastTime = frameTime;
                                } else {
                                    if (!hidden)
                                        energy = (int) (energy - (frameTime - lastTime)
                                        / interval);
                                    // The warning starts when about 5 s of units remain, 5000/65 =
                                    // 76 in the level-0 example, and checking soundIds[0] against
                                    // 8 keeps it from restarting every frame.
                                    long warningThreshold = 5000L / interval;
                                    if (energy <= warningThreshold && soundIds[0] != 8 && !soundOff) {
                                        soundIds[0] = 8;
                                        soundPlayed[0] = true;
                                        playMusic(5);
                                    }
                                    long remainder = (frameTime - lastTime) % interval;
                                    lastTime = frameTime;
                                    lastTime -= remainder;
                                }
                            }
                            // Energy is clamped at 0 and the run is lost; fadeLastMs marks the
                            // start of the 300 ms retry lockout.
                            if (energy <= 0) {
                                energy = 0;
                                gameOver = true;
                                if (!soundOff) {
                                    soundIds[1] = 11;
                                    soundPlayed[1] = true;
                                    soundPlayed[0] = false;
                                    try {
                                        stopMusic();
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
                    if (!moving && !gameOver) {
                        switch (inputCode) {
                            case 4:
                            case 4096:
                                cursorRow++;
                                if (cursorRow > 7) cursorRow = 0;
                                // Effects play only when soundOff is clear and no chain has ended,
                                // and either nothing is locked or settling, or lastChain is 0.
                                if (!soundOff
                                        && (!inputLocked && !settling || lastChain == 0)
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
                                    if (board[cursorRow][j] != 11) {
                                        found = 1;
                                        break;
                                    }
                                }

                                if (found == 1) {
                                    // rotate the column by one step
                                    moving = true;
                                    // Moves every cell to the next higher index, and the cell at
                                    // index 7 wraps around to index 0.
                                    int wrapped = board[cursorRow][7];
                                    board[cursorRow][7] = board[cursorRow][6];
                                    board[cursorRow][6] = board[cursorRow][5];
                                    board[cursorRow][5] = board[cursorRow][4];
                                    board[cursorRow][4] = board[cursorRow][3];
                                    board[cursorRow][3] = board[cursorRow][2];
                                    board[cursorRow][2] = board[cursorRow][1];
                                    board[cursorRow][1] = board[cursorRow][0];
                                    board[cursorRow][0] = wrapped;
                                    // When countMatches() returns 0 the clear animation starts
                                    // from frame 0; otherwise the move goes to the locked wait,
                                    // which later starts settling.
                                    if (countMatches() == 0) {
                                        clearing = true;
                                        animFrame2 = 0;
                                    } else {
                                        clearedRows = 0;
                                        inputLocked = true;
                                        clearStartTime = System.currentTimeMillis();
                                    }
                                    if (!soundOff
                                            && (!inputLocked && !settling || lastChain == 0)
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
                                    if (board[cursorRow][j] != 11) {
                                        found = 1;
                                        break;
                                    }
                                }

                                if (found == 1) {
                                    // rotate the column by one step the other way
                                    moving = true;
                                    // Mirror of the rotation above: cells move to the next lower
                                    // index and the cell at index 0 wraps to index 7.
                                    int wrapped = board[cursorRow][0];
                                    board[cursorRow][0] = board[cursorRow][1];
                                    board[cursorRow][1] = board[cursorRow][2];
                                    board[cursorRow][2] = board[cursorRow][3];
                                    board[cursorRow][3] = board[cursorRow][4];
                                    board[cursorRow][4] = board[cursorRow][5];
                                    board[cursorRow][5] = board[cursorRow][6];
                                    board[cursorRow][6] = board[cursorRow][7];
                                    board[cursorRow][7] = wrapped;
                                    if (countMatches() == 0) {
                                        clearing = true;
                                        animFrame2 = 0;
                                    } else {
                                        clearedRows = 0;
                                        inputLocked = true;
                                        clearStartTime = System.currentTimeMillis();
                                    }
                                    if (!soundOff
                                            && (!inputLocked && !settling || lastChain == 0)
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
                                cursorRow--;
                                if (cursorRow < 0) cursorRow = 7;
                                if (!soundOff
                                        && (!inputLocked && !settling || lastChain == 0)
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
                                    cursorRow++;
                                    if (cursorRow > 7) cursorRow = 0;
                                    if (!soundOff
                                            && (!inputLocked && !settling || lastChain == 0)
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
                                    cursorRow--;
                                    if (cursorRow < 0) cursorRow = 7;
                                    if (!soundOff
                                            && (!inputLocked && !settling || lastChain == 0)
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
                                if (board[i][j] < 10) gameOver = true;
                                else emptyFound = 1;
                            }

                        }

                        if (emptyFound > 0 && !gameOver) {
                            if (!idleFlag && bestLevel < level + 1) {
                                bestLevel = level + 1;
                                saveScores();
                            }
                            bonusRound = true;
                            if (!soundOff) {
                                soundIds[0] = 6;
                                soundPlayed[0] = true;
                                playMusic(3);
                                soundIds[1] = 10;
                                soundPlayed[1] = true;
                            }
                            bonusStartMs = System.currentTimeMillis();
                            bonusLastMs = bonusStartMs;
                        }
                    }
                    // On the first frame, column i counts as done unless some cell board[j][i]
                    // that is 10 or more is followed by board[j+1][i] below 10.
                    if (clearing) {
                        if (animFrame2 == 0)
                            for (int i = 0; i < 8; i++) {
                                columnFull[i] = true;
                                for (int j = 0; j < 7; j++) {
                                    if (board[j][i] >= 10 && board[j + 1][i] < 10) {
                                        columnFull[i] = false;
                                        break;
                                    }
                                }

                            }

                        // Done columns are set to full fade each frame, so only unfinished columns
                        // count down.
                        for (int i = 0; i < 8; i++) {
                            if (columnFull[i]) columnFade[i] = 8;
                        }

                        animFrame2++;
                        // Frames 1 to 7 call shiftUpMarked and lower the fade counters, and
                        // columnDone is set when a counter reaches 0; frame 8 ends clearing and
                        // hands off to settling.
                        if (animFrame2 < 8) {
                            shiftUpMarked();
                            for (int i = 0; i < 8; i++) {
                                if (columnFade[i] > 0 && !columnFull[i]) {
                                    columnFade[i]--;
                                    if (columnFade[i] == 0) columnDone[i] = true;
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
                            chainLength++;
                            lastChain = chainLength;
                            clearCount++;
                            if (!soundOff) {
                                if (chainLength == 1) {
                                    soundPlayed[0] = true;
                                    soundIds[0] = 7;
                                    playMusic(4);
                                }
                                if (!soundPlayed[1] || soundIds[1] != 13) {
                                    chainCuePending = true;
                                    soundPlayed[1] = true;
                                    // The step sound rises with the chain; for example, chainLength
                                    // 3 gives sound 20 and effect 16, and from step 7 on it stays
                                    // at 23 and 19.
                                    if (chainLength > 6) {
                                        soundIds[1] = 23;
                                        playEffect(19);
                                    } else {
                                        soundIds[1] = 17 + chainLength;
                                        playEffect(13 + chainLength);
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
                    if (inputCode == 131072 && !gameOver && !bonusRound) {
                        paused = true;
                        if (!soundOff) {
                            soundPlayed[1] = true;
                            soundIds[1] = 15;
                            playEffect(11);
                            soundPlayed[0] = false;
                            try {
                                stopMusic();
                            } catch (Exception ignored) {
                            }
                        }
                        setSoftKeys(cmdResume, cmdTitle);
                    }
                    // Runs only on the frame the run ends, because later frames leave through the
                    // gameOver branch above; it places the banner above the screen by the height
                    // of images[61].
                    if (gameOver) {
                        animY = -images[61].getHeight();
                        animStep = 0;
                        if (!soundOff) {
                            soundPlayed[1] = true;
                            soundIds[1] = 11;
                            soundPlayed[0] = false;
                            try {
                                stopMusic();
                            } catch (Exception ignored) {
                            }
                        }
                        // The retry soft key is offered only below level 100, which matches the
                        // level check on the retry path.
                        if (level < 100) {
                            setSoftKeys(cmdRetry, cmdTitle);
                        } else {
                            setSoftKeys(null, cmdTitle);
                        }
                        fadeOpenedMs = System.currentTimeMillis();
                        fadeLastMs = fadeOpenedMs;
                    }
                }
                break;
        }
        return false;
    }

   /*
    * Runs the per-tick state machine of a column-rotating match game on an 8x8 board. An intro
    * phase slides the board in, a wait phase starts play, and the play phase handles input, a
    * draining energy meter, clearing, dropping, refills and chains. updateEndless() first defers to
    * updateCursor(), then dispatches on phase. Inside play, paused, bonusRound and gameOver each
    * take over the tick and break early, while inputLocked, clearing, settling and chainFlag pass
    * the board from one stage of a clear to the next over successive ticks, each gated by
    * System.currentTimeMillis timestamps.
    */
	/**
	 * Advances one frame. Returns true only when updateCursor() took the tick; every other path
	 * runs the current phase and returns false.
	 */
	private boolean updateEndless() {

		if(updateCursor()) {
			return true;
		}

		int i;
		int j;
		switch(phase) {
			case 0:

				// 30 per tick, so reaching 192 (6 * 32) takes seven ticks (210 on the seventh).
				boardOffsetY += 30;
				for(i = 0; i < 8; i++) {
					columnFade[i]--;

					if(columnFade[i] == 1) {

						columnLanded = true;
						columnDone[i] = true;
					}
				}

				if(columnLanded) {
					columnLanded = false;

					if(!soundOff) {
						soundPlayed[1] = true;
						soundIds[1] = 13;
						playEffect(10);
					}
				}

				if(boardOffsetY >= 6 * 32) {
					phase++;
					boardOffsetY = 0;

					cursorRow = 0;
					cursorCol = 0;
					// Both timestamps start equal so phase 1 measures its one-second wait from
					// here.
					menuOpenedMs = System.currentTimeMillis();

					introStartTime = menuOpenedMs;
				}
				break;
			case 1:

				menuOpenedMs = System.currentTimeMillis();
				// after one second the intro continues as if confirmed
				if(menuOpenedMs - introStartTime > 1000) {
					// Treats the wait as a confirm press, so the start-of-play path below runs
					// either way.
					inputCode = 65536;
				}

				if(inputCode == 65536) {
					columnFade = new int[8];
					phase++;
					frameTime = System.currentTimeMillis();
					lastTime = frameTime;
					energy = 220;
					// A board that starts with matches locks input so the clear sequence runs
					// before the first move.
					if(countMatches() != 0) {
						clearedRows = 0;
						inputLocked = true;
					}
					if(!soundOff) {
						soundPlayed[1] = true;
						soundIds[1] = 9;
					}

				}
				break;

			case 2:

				// While this state is open the tick stops here: 131072 resumes play and 262144
				// records the score and returns to stage 1.
				if(paused) {
					if(inputCode == 131072) {

						frameTime = System.currentTimeMillis();
						lastTime = frameTime;

						paused = false;

						if(!soundOff) {
							soundPlayed[0] = true;
							playMusic(currentMusic);
						}

						setSoftKeys(cmdPause, null);

						// keep the fever timer from running while paused
						long tm = feverNowMs - feverStartMs;
						// Example: with 4 s of fever time used before the break, tm is 4000 and
						// feverStartMs becomes now - 4000, so 6 s of the 10 s window remain.
						feverNowMs = System.currentTimeMillis();
						feverStartMs = feverNowMs - tm;

					} else if(inputCode == 262144) {

						insertScore();

						// lastChain keeps the final chain length before the counters are cleared.
						lastChain = chainLength;

						chainLength = 0;
						bonus = 0;
						inputLocked = false;
						settling = false;
						chainFlag = false;
						clearing = false;

						level = 0;

						loadStageAssets();

						stage = 1;
						phase = 0;
						paused = false;
						if(!soundOff) {
							soundPlayed[0] = true;
							soundIds[0] = 0;
							if(!resumePending) {
								playMusic(0);
							}
							currentMusic = 0;
						}

						loadSoundSetting();
						if(!soundOff) {
							setSoftKeys(cmdSoundOn, cmdExit);
						} else {
							setSoftKeys(cmdSoundOff, cmdExit);
						}
					}
					break;
				}

				// Holds play after a level clear: soft keys are set once through counter, 262144
				// leaves through stage 10, and when the elapsed check passes the next level starts
				// from the intro phase with fresh boards. Setting bonusStartMs back to bonusLastMs
				// keeps that check from passing, so the trial's level clear (the taiken0 image)
				// ends only through stage 10.
				if(bonusRound) {
					bonusStartMs = System.currentTimeMillis();
					animPhase++;
					if(inputCode == 65536) {
						bonusStartMs += 2000;
					}

					bonusStartMs = bonusLastMs;

					if(counter == 0) {
						counter = 1;
						setSoftKeys(null, cmdBack);
					}
					if(inputCode == 262144) {

						stage = 10;
						enterTrialEnd();
					}

					if(bonusStartMs - bonusLastMs > 2000) {
						bonusRound = false;
						clearCount = 0;
						// A higher level raises both the energy drain rate and the clear target 5
						// + (level + 1) * 5 used below.
						level++;

						for(i = 0; i < 8; i++) {
							columnFade[i] = 8;
						}

						columnCount = new int[8];

						for(i = 0; i < 8; i++) {
							for(int k = 0; k < 8; k++) {
								clearedBoard[i][k] = 10;
							}
						}

						chainLength = 0;
						bonus = 0;
						inputLocked = false;
						settling = false;
						chainFlag = false;
						clearing = false;

						fillBoard(board, 5, 0);
						fillBoard(blockBoard, 5, 0);

						frameTime = System.currentTimeMillis();
						lastTime = frameTime;
						energy = 220;

						phase = 0;
					}
					break;
				}

				if(gameOver) {
					if(mode == 1) {
						if(inputCode == 262144) {
							stage = 10;
							enterTrialEnd();
						}
					} else {
						if(inputCode == 262144) {
							loadStageAssets();
							resetGameState();

							stage = 1;
							phase = 0;

							inputCode = 0;
							loadSoundSetting();
							if(!soundOff) {
								setSoftKeys(cmdSoundOn, cmdExit);
							} else {
								setSoftKeys(cmdSoundOff, cmdExit);
							}

							if(!soundOff) {
								soundPlayed[0] = true;
								soundIds[0] = 0;
								playMusic(0);
							}
						}
					}

					// Skips the animation once a handler above has cleared the flag.
					if(!gameOver)
						break;

					// Bounce-in for images[61]: animY starts at minus the image height, falls 100
					// per tick to 60, jumps through 70, 30, 60, 40 and 50, then cases 6 and 7
					// swing it between 37 and 47 for as long as the state lasts.
					switch(animStep) {

						case 0:
							animY += 100;
							if(animY >= 60) {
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
							if(animY <= 37) {
								animY = 37;
								animStep++;
							}
							break;
						case 7:
							animY++;
							if(animY >= 47) {
								animY = 47;
								animStep--;
							}
							break;
						default:
					}
					break;
				}

				// The bonus-match mode lasts 10 seconds from feverStartMs; clearMatches is used
				// instead of clearComboMatches while it holds.
				if(fever) {
					feverNowMs = System.currentTimeMillis();
					if(feverNowMs - feverStartMs > 10000) {
						fever = false;
					}

				}

				// chainCuePending is raised by the chain step further down; the cue for that chain is
				// picked here on the next tick from chainLength % 20, e.g. chain 12 gives 32 and
				// chain 21 wraps to case 1 and gives 25.
				if(chainCuePending) {
					chainCuePending = false;

					if(!soundOff) {
						soundPlayed[1] = true;

						switch(chainLength % 20) {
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

				// Energy drains only while no clear is pending (or lastChain is 0) and no drop
				// animation runs.
				if(((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {

					frameTime = System.currentTimeMillis();

					// Drain per tick is r = 2q + q / 5 with q = (15 + level + clearCount / 2) /
					// 10: level 0 with no clears gives q = 1, r = 2, so the full 220 lasts 110
					// ticks; level 5 with 10 clears gives q = 2, r = 4.
					if(!hidden)
						energy -= 2 * ((15 + level + clearCount / 2) / (10)) + ((15 + level + clearCount / 2) / (10)) / 5;

					// Warning music starts once fewer than 50 drain steps remain, e.g. energy
					// below 100 at r = 2; the soundIds[0] check stops it restarting every tick.
					if(energy / (2 * ((15 + level + clearCount / 2) / (10)) + ((15 + level + clearCount / 2) / (10)) / 5) < 50) {
						if(soundIds[0] != 8) {

							if(!soundOff) {
								soundPlayed[0] = true;
								soundIds[0] = 8;
								playMusic(5);
							}
						}
					}

					lastTime = frameTime;

					// Out of energy: play ends, the score is inserted and retry is offered; an
					// exception from stopMusic is swallowed.
					if(energy <= 0) {
						energy = 0;

						gameOver = true;

						insertScore();

						setSoftKeys(null, cmdBack);

						if(!soundOff) {
							soundPlayed[1] = true;
							soundIds[1] = 11;
							soundPlayed[0] = false;
							try {

								stopMusic();

							} catch(Exception e) {

							}
						}
					}
				}

				// Refreshed every tick so the repeat check below measures the time since lastMoveTime.
				keyTime = System.currentTimeMillis();

				if(!gameOver) {

					// 4 and 4096 step cursorRow up, wrapping 7 to 0; 256 and 32768 step it down,
					// wrapping 0 to 7.
					if((inputCode == 4) || (inputCode == 4096)) {
						cursorRow++;
						if(cursorRow > 7) cursorRow = 0;
						if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
							soundPlayed[1] = true;
							soundIds[1] = 3;
							playEffect(3 + 4);

						}

						keyTime = System.currentTimeMillis();
						lastMoveTime = keyTime;

					} else if((inputCode == 16) || (inputCode == 8192)) {

						// Rotates the cells of cursorRow by one: each value moves to the next
						// higher index and index 7 wraps to 0. A resulting match locks input and
						// starts a clear.
						int jf;
						jf = board[cursorRow][7];
						board[cursorRow][7] = board[cursorRow][6];
						board[cursorRow][6] = board[cursorRow][5];
						board[cursorRow][5] = board[cursorRow][4];
						board[cursorRow][4] = board[cursorRow][3];
						board[cursorRow][3] = board[cursorRow][2];
						board[cursorRow][2] = board[cursorRow][1];
						board[cursorRow][1] = board[cursorRow][0];
						board[cursorRow][0] = jf;

						if(countMatches() != 0) {
							clearedRows = 0;

							inputLocked = true;
							clearStartTime = System.currentTimeMillis();
						}

						// Checked after countMatches, so a rotation that locks input plays the
						// sound only when lastChain is 0.
						if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
							soundPlayed[1] = true;
							soundIds[1] = 12;
							playEffect(9);

						}

						keyTime = System.currentTimeMillis();
						lastMoveTime = keyTime;

					} else if((inputCode == 64) || (inputCode == 16384)) {

						// Opposite rotation: each value moves one index lower and index 0 wraps to
						// 7.
						int fj;
						fj = board[cursorRow][0];
						board[cursorRow][0] = board[cursorRow][1];
						board[cursorRow][1] = board[cursorRow][2];
						board[cursorRow][2] = board[cursorRow][3];
						board[cursorRow][3] = board[cursorRow][4];
						board[cursorRow][4] = board[cursorRow][5];
						board[cursorRow][5] = board[cursorRow][6];
						board[cursorRow][6] = board[cursorRow][7];
						board[cursorRow][7] = fj;

						if(countMatches() != 0) {
							clearedRows = 0;

							inputLocked = true;
							clearStartTime = System.currentTimeMillis();
						}

						if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
							soundPlayed[1] = true;
							soundIds[1] = 12;
							playEffect(9);

						}

						keyTime = System.currentTimeMillis();
						lastMoveTime = keyTime;

					} else if((inputCode == 256) || (inputCode == 32768)) {

						cursorRow--;
						if(cursorRow < 0) cursorRow = 7;

						if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
							soundPlayed[1] = true;
							soundIds[1] = 3;
							playEffect(3 + 4);

						}

						keyTime = System.currentTimeMillis();
						lastMoveTime = keyTime;

					}

					// key repeat while the previous key is still held
					if(inputCode != heldKeys) {

						// Repeats the action of heldKeys only when inputCode differs from it; a
						// press handled above sets lastMoveTime to now, so nothing repeats on that
						// tick.
						if(keyTime - lastMoveTime > 200 - repeatDelayLevel * 10) {
							if((heldKeys == 4) || (heldKeys == 4096)) {
								cursorRow++;
								if(cursorRow > 7) cursorRow = 0;
								if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
									soundPlayed[1] = true;
									soundIds[1] = 3;
									playEffect(3 + 4);

								}

								keyTime = System.currentTimeMillis();
								// Backdates lastMoveTime so the next repeat needs only the shorter
								// interval, e.g. 100 ms with both delay settings at 0.
								lastMoveTime = keyTime - 100 - delayMs * 10;

							} else if((heldKeys == 16) || (heldKeys == 8192)) {

								int jf;

								jf = board[cursorRow][7];

								board[cursorRow][7] = board[cursorRow][6];
								board[cursorRow][6] = board[cursorRow][5];
								board[cursorRow][5] = board[cursorRow][4];
								board[cursorRow][4] = board[cursorRow][3];
								board[cursorRow][3] = board[cursorRow][2];
								board[cursorRow][2] = board[cursorRow][1];
								board[cursorRow][1] = board[cursorRow][0];
								board[cursorRow][0] = jf;

								if(countMatches() != 0) {
									clearedRows = 0;

									inputLocked = true;
								}

								if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
									soundPlayed[1] = true;
									soundIds[1] = 12;
									playEffect(9);

								}

								keyTime = System.currentTimeMillis();
								lastMoveTime = keyTime - 100 - delayMs * 10;

							} else if((heldKeys == 64) || (heldKeys == 16384)) {

								int fj;
								fj = board[cursorRow][0];
								board[cursorRow][0] = board[cursorRow][1];
								board[cursorRow][1] = board[cursorRow][2];
								board[cursorRow][2] = board[cursorRow][3];
								board[cursorRow][3] = board[cursorRow][4];
								board[cursorRow][4] = board[cursorRow][5];
								board[cursorRow][5] = board[cursorRow][6];
								board[cursorRow][6] = board[cursorRow][7];
								board[cursorRow][7] = fj;

								if(countMatches() != 0) {
									clearedRows = 0;

									inputLocked = true;
								}

								if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
									soundPlayed[1] = true;
									soundIds[1] = 12;
									playEffect(9);

								}

								keyTime = System.currentTimeMillis();
								lastMoveTime = keyTime - 100 - delayMs * 10;

							} else if((heldKeys == 256) || (heldKeys == 32768)) {

								cursorRow--;
								if(cursorRow < 0) cursorRow = 7;

								if(!soundOff && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag) {
									soundPlayed[1] = true;
									soundIds[1] = 3;
									playEffect(3 + 4);

								}

								keyTime = System.currentTimeMillis();
								lastMoveTime = keyTime - 100 - delayMs * 10;

							}

						}
					}
				}

				// Drop stage after a clear: on frame 0 the indexes whose eight cells all hold 11
				// get fade 1, then dropBlocks runs once a tick for 9 ticks, then a 300 ms pause
				// before checking for a follow-on match.
				if(chainFlag) {

					if(animFrame2 < 9) {
						if(animFrame2 == 0) {
							columnFade = new int[8];
							for(i = 0; i < 8; i++) {
								for(j = 0; j < 8; j++) {
									// Scans board[j][i] with j varying, so i is the second index
									// here.
									if(board[j][i] != 11) break;
								}

								if(j == 8) columnFade[i] = 1;
							}

						}

						animFrame2++;
						dropBlocks();

						if(animFrame2 >= 9) {
							flashTime = System.currentTimeMillis();
							hintLastMs = flashTime;
						}

					} else {
						flashTime = System.currentTimeMillis();
						if(flashTime - hintLastMs > 300) {
							columnFade = new int[8];
							chainFlag = false;

							// A new match continues the chain; otherwise the chain ends and its
							// counters and flags reset.
							if(countMatches() != 0) {

								inputLocked = true;
							} else {
								chainState = 0;
								cellFlags = new boolean[5][2];
								lastChain = chainLength;

								if(!soundOff && clearCount < 5 + (level + 1) * 5 && clearCount < 99) {
									soundPlayed[1] = true;
									soundIds[1] = 14;
									if(0 == getDefaultValue()) {
										if(soundIds[0] != 6) {
											soundPlayed[0] = true;
											soundIds[0] = 5;
											playMusic(2);
										}
									}
								}

								inputLocked = false;
								settling = false;

								lastChain = 0;
								chainFlag = false;

								if(lastChain>1)
								{
									energy = 220;
								}

								chainLength = 0;
								bonus = 0;
								// Level clear when clearCount reaches 5 + (level + 1) * 5 or 99:
								// 10 clears at level 0, 20 at level 2, and from level 18 the limit
								// of 99 applies.
								if(clearCount >= 5 + (level + 1) * 5 || clearCount >= 99) {
									if(!soundOff) {
										soundPlayed[0] = true;
										soundIds[0] = 5;
										playMusic(2);

										soundPlayed[1] = true;
										soundIds[1] = 10;
									}

									// Example: clearing level 2 adds 30000; the total is held at
									// 999999999.
									totalScore += (level + 1) * 10000;
									if(totalScore > 999999999) totalScore = 999999999;
									bonus = (level + 1) * 10000;

									bonusRound = true;

									// Keeps a copy of the board in clearedBoard before filling the
									// board with 11.
									for(i = 0; i < 8; i++) {
										for(int k = 0; k < 8; k++) {
											clearedBoard[i][k] = board[i][k];
											board[i][k] = 11;
										}
									}

									animPhase = 0;

									bonusStartMs = System.currentTimeMillis();
									bonusLastMs = bonusStartMs;

									fever = false;
								}

								frameTime = System.currentTimeMillis();
								lastTime = frameTime;

							}

							lastClearTime = System.currentTimeMillis();

							clearStartTime = lastClearTime;
						}
					}
				}

				if(clearing) {

					// Frame 0 decides once per clear which indexes fade out fully; the result is
					// reused on every later frame.
					if(animFrame2 == 0) {
						for(i = 0; i < 8; i++) {
							columnFull[i] = true;
							for(j = 0; j < 7; j++) {
								// An index stays full unless a value of 10 or more is directly
								// followed, along the first index, by one below 10.
								if(board[j][i] >= 10 && board[j + 1][i] < 10) {
									columnFull[i] = false;
									break;
								}
							}
						}
					}

					for(i = 0; i < 8; i++) {
						if(columnFull[i]) columnFade[i] = 8;
					}

					animFrame2++;

					// animFrame2 is shared with the drop stage; here frames 1 to 7 shift marked
					// cells and fade the other indexes, and frame 8 ends the clear.
					if(animFrame2 < 8) {
						shiftUpMarked();

						for(i = 0; i < 8; i++) {
							if(columnFade[i] > 0 && !columnFull[i]) {
								columnFade[i]--;
								if(columnFade[i] == 0) {

									columnDone[i] = true;
								}
							}
						}

					} else {
						lastClearTime = System.currentTimeMillis();
						clearStartTime = lastClearTime;

						clearing = false;
					}
				}

				// While a clear is pending, energy is refilled to 220 and the drain timers reset;
				// 300 ms after clearStartTime the board moves to settling.
				if(inputLocked && (!clearing) && !chainFlag) {

					energy = 220;

					frameTime = System.currentTimeMillis();
					lastTime = frameTime;

					lastClearTime = System.currentTimeMillis();

					if(lastClearTime - clearStartTime > 300) {
						inputLocked = false;
						settling = true;
					}
				}

				if(settling && (!clearing)) {
					settling = false;
					if(level > -1 || chainFlag2) {

						for(i = 0; i < 8; i++) {
							for(j = 0; j < 8; j++) {
								if(board[i][j] == 5) {
									explodeBomb(j, i);
								}
							}
						}
					}

					// Every cell other than 10 is passed with its indexes swapped as (j, i).
					for(i = 0; i < 8; i++) {
						for(j = 0; j < 8; j++) {
							if(board[i][j] != 10) {
								if(fever)
									clearMatches(j, i);
								else {
									clearComboMatches(j, i);
								}
							}
						}
					}

					if(!fever && chaining) {

						// State 0 moves to 1 on the first pass; in 1 it becomes 2 once any of the
						// five entries has both flags set, otherwise slot 0 is reloaded from
						// columnFlags, which is then cleared; 2 always reloads and returns to 1.
						switch(chainState) {
							case 0:

								chainState = 1;

								break;
							case 1:

								for(i = 0; i < 5; i++) {
									if(cellFlags[i][0] && cellFlags[i][1]) {
										chainState = 2;
									}
								}
								if(chainState < 2) {
									cellFlags = new boolean[5][2];
									chainState = 1;
									for(i = 0; i < 5; i++) {
										cellFlags[i][0] = columnFlags[i];
										columnFlags[i] = false;
									}

								}
								break;
							case 2:
								cellFlags = new boolean[5][2];
								chainState = 1;
								for(i = 0; i < 5; i++) {
									cellFlags[i][0] = columnFlags[i];
									columnFlags[i] = false;
								}
								break;
						}
					} else if(fever) {

						if(chainState != 0) {
							chainState = 0;
							cellFlags = new boolean[5][2];
						}

					}

					clearedRows = 0;

					clearedRows = markBlocks();

					// Each marked clear is one more chain step and restarts the 300 ms clear wait.
					if(clearedRows != 0) {

						inputLocked = true;

						lastClearTime = System.currentTimeMillis();

						clearStartTime = lastClearTime;

						chainLength++;

						lastChain = chainLength;

						// maxChain keeps the longest chain reached so far.
						if(maxChain < chainLength) maxChain = chainLength;

						clearCount++;

						// pendingBombs counts every fifth chain step.
						if(chainLength % 5 == 0) pendingBombs++;

						if(!soundOff) {
							if(chainLength == 1) {
								soundPlayed[0] = true;
								soundIds[0] = 7;
								playMusic(4);
							}
							// A pending cue 16 is left in place, and chainCuePending is then not raised
							// either.
							if(soundPlayed[1] && soundIds[1] == 16) {

							} else {
								chainCuePending = true;
								soundPlayed[1] = true;
								// Cue 17 + chain and effect 13 + chain, capped at chain 6: chain 3
								// gives 20 and 16, chain 9 gives 23 and 19.
								if(chainLength > 6) {
									soundIds[1] = 17 + 6;
									playEffect(19);
								} else {
									soundIds[1] = 17 + chainLength;
									playEffect(13 + chainLength);
								}
							}
						}

					} else {

						// Nothing marked: start the drop stage and refill blockBoard, taking the
						// (6, 0) refill once when chainFlag2 is set.
						animFrame2 = 0;

						chainFlag = true;

						if(chainFlag2) {
							chainFlag2 = false;
							fillBoard2(blockBoard, 6, 0);
						} else {
							fillBoard2(blockBoard, 4 + 1, 1);
						}

						frameTime = System.currentTimeMillis();
						lastTime = frameTime;

					}

				}

				// Opens the paused state; since that state is checked first on later ticks, the
				// same code then resumes play.
				if(inputCode == 131072 && !gameOver && !bonusRound) {

					paused = true;

					if(!soundOff) {
						soundPlayed[1] = true;
						soundIds[1] = 15;
						playEffect(11);
						soundPlayed[0] = false;
						try {

							stopMusic();

						} catch(Exception e) {
						}
					}

					setSoftKeys(cmdResume, cmdTitle);
				}

				if(gameOver) {

					// Runs only on the tick energy reached zero, because later gameOver ticks
					// break earlier; animY starts at minus the image's height.
					animY = 0 - images[61].getHeight();
					animStep = 0;
				}

				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Enters the trial-end screen that updateEndless has just set as stage 10: its first choice is
	 * selected, and the play soft keys go, since run reads only the keys there.
	 */
	private void enterTrialEnd() {
		menuIndex = 0;
		clearSoftKeys();
	}

   /*
    * Runs a screen's per-tick state machine and an 8x8 block board. updateState moves the phase field
    * through a two-item menu, a counter-driven state, a score submission, an HTTP poll and a result
    * screen. parseResponse turns the comma-separated reply into a status, eleven integer or text
    * fields and up to six message lines in the shared labelTexts array. The board methods call
    * floodFill and then reset the matchMask and matchCount it fills. Cleared cells are copied to
    * clearedBoard and set to 10, markBlocks turns 10 into 11, and shiftUpMarked and dropBlocks swap
    * those cells toward row 7 and on into blockBoard. Each clear adds points to totalScore and bonus,
    * and sound effects go through soundIds, soundPlayed and playEffect unless soundOff is set.
    */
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
                // Phase 0 has two entry paths, and both require panelHeights[3] to be 78. The first
                // is an input exactly equal to 262144 while transitionKey is 0; the second is any
                // bit of mask 196640. Each path records its source in transitionKey and removes the
                // soft keys.
                if (inputCode == 262144 && transitionKey == 0) {
                    if (panelHeights[3] == 78) {
                        slideDirection = 2;
                        slideDone = false;
                        transitionKey = 262144;
                        setSoftKeys(null, null);
                    }
                } else if ((inputCode & 196640) != 0 &&
                        panelHeights[3] == 78) {
                    slideDirection = 2;
                    slideDone = false;
                    transitionKey = 65536;
                    setSoftKeys(null, null);
                    // Only the 196640 path requests a sound: slot 1 gets id 2 and is marked played
                    // before playEffect(6).
                    if (!soundOff) {
                        soundIds[1] = 2;
                        soundPlayed[1] = true;
                        playEffect(6);
                    }
                }

                // The transition completes only on a tick where slideOffsets[0] is 0; until then
                // slideDirection stays 2 and this block does nothing.
                if (slideDirection == 2) {
                    if (transitionKey == 65536) {
                        if (slideOffsets[0] == 0) {
                            // menuIndex 0 moves to phase 1. menuIndex 1 issues a platform request
                            // to a fixed address, ignores any exception, and then quits.
                            switch (menuIndex) {
                                case 0:
                                    phase = 1;
                                    slideDirection = 1;
                                    slideDone = false;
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

                            // transitionKey returns to 0 so the next entry can be recognised, and
                            // the key arrays start again from zeros.
                            transitionKey = 0;
                            slideOffsets = null;
                            panelHeights = null;
                            System.gc();
                            slideOffsets = new int[4];
                            panelHeights = new int[4];
                        }
                    } else if (transitionKey == 262144) {
                        // The 262144 path ignores the menu choice and always goes to phase 1 with
                        // stage set to 1.
                        if (slideOffsets[0] == 0) {
                            transitionKey = 0;
                            phase = 1;
                            stage = 1;
                            slideDirection = 1;
                            slideDone = false;
                            menuIndex = 0;
                            slideOffsets = null;
                            panelHeights = null;
                            System.gc();
                            slideOffsets = new int[4];
                            panelHeights = new int[4];
                        }
                    }
                }

                // A bit of mask 37124 toggles menuIndex between 0 and 1 whatever else happened
                // this tick, e.g. (1 + 1) % 2 = 0. It also plays a sound unless soundOff is set.
                if (panelHeights[3] == 78) {
                    if ((inputCode & 37124) != 0) {
                        menuIndex = ((menuIndex + 1) % 2);
                        if (!soundOff) {
                            soundIds[1] = 3;
                            soundPlayed[1] = true;
                            playEffect(7);
                        }
                    }
                }
                break;//end of phase = 0
            case 1:
                // Phase 1 steps menuIndex up on mask 196640 or down on bit 262144 while slideDone
                // is set. Reaching 5 or going below 0 ends the state with slideDirection 2 and
                // menuIndex 0, while phase itself stays 1.
                if (slideDone) {
                    if ((inputCode & 196640) != 0) {
                        ++menuIndex;
                        if (menuIndex == 5) {
                            slideDirection = 2;
                            slideDone = false;
                            menuIndex = 0;
                            setSoftKeys(null, null);
                        }
                    } else if ((inputCode & 262144) != 0) {
                        --menuIndex;
                        if (menuIndex < 0) {
                            slideDirection = 2;
                            slideDone = false;
                            menuIndex = 0;
                            setSoftKeys(null, null);
                        }
                    }
                }
                break;//end of phase = 1
            case 2:
                if (slideDone) {
                    // Both checks run in turn, so an input carrying both bits first ends the
                    // slideDone state and then still starts a submission.
                    if ((inputCode & 262144) != 0) {
                        slideDone = false;
                        slideDirection = 2;
                        setSoftKeys(null, null);
                    }
                    // Bit 131072 starts a score submission and moves to phase 3 with fetchStatus
                    // 1.
                    if ((inputCode & 131072) != 0) {
                        phase = 3;
                        fetchStatus = 1;
                        setSoftKeys(null, null);

                        try {
                            // The query carries scores[0], bonuses[0], levels[0] and
                            // bestLevel, the same four values parseResponse compares with fields 6
                            // to 9 of the reply.
                            String s_url =
                                    "http://ranking.example/puyopuyo_zurashi.ul?sc=" +
                                    scores[0] + "&ren=" + bonuses[0] +
                                    "&lv1=" + levels[0] + "&lv2=" +
                                    bestLevel + "&ver=100";
                            fetcher = new HttpFetcher();
                            fetcher.fetch(s_url);
                        } catch (Exception e) {
                            // If creating or starting the fetcher throws, the failure path of
                            // parseResponse fills the message lines at once. phase is already 3,
                            // so HttpFetcher's state is still polled on the next tick.
                            fetchStatus = 2;
                            parseResponse(null);
                        }
                    }
                }
                break;
            case 3:
                // HttpFetcher's static state is polled once per tick: 1 keeps waiting, 2 passes
                // the response to parseResponse, and any other value is treated as a failure. Both
                // finished branches move to phase 4.
                int state = HttpFetcher.getState();
                if (state == 1) {
                    // still waiting
                    return;
                } else if (state == 2) {
                    phase = 4;
                    fetchStatus = 3;
                    parseResponse(HttpFetcher.getResponse());
                    fetcher = null;
                } else {
                    fetchStatus = 2;
                    phase = 4;
                    parseResponse(null);
                }
                fetcher = null;
                break;
            case 4:
                // Any nonzero input leaves the result screen: fetchStatus returns to 0 and the two
                // soft keys come back in phase 2.
                if (inputCode != 0) {
                    fetchStatus = 0;
                    setSoftKeys(cmdSubmit, cmdOk);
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
        String message = null;
        int i = 0;
        try {
            String reply;

            if (data == null) {
                reply = "1,通信できません　　　/設定が「許可しない」/になっていないか　　/電波状況などを　　　/確認してください　　,,,,,,,,,";
            } else {
                reply = new String(data);
            }

            // An APDATA marker at the very start is removed before anything else is read.
            if (reply.indexOf("APDATA") == 0) {
                reply = reply.substring(6);
            }

            String trimmed = reply.trim();
            // Ten commas are appended so each of the eleven fields can end at a comma. For example
            // '0,a' becomes '0,a,,,,,,,,,,', which leaves fields 2 to 10 empty. A reply with no
            // comma has only ten, so field 10 throws and the outer catch reports failure.
            String padded = trimmed + ",,,,,,,,,,";
            int j = 0;
            String status = "";
            int pos = 0;
            // the status code is everything before the first comma
            do {
                // The status is read from the untrimmed text, while the fields below come from the
                // trimmed copy.
                if (pos >= reply.length()) {
                    break;
                }
                char c = reply.charAt(pos);
                if (c == ',') {
                    break;
                }
                status += c;
                pos++;
            }
            while (true);
            int numbers[] = new int[11];
            String texts[] = new String[11];
            int i2;
            int i3;
            // A field that parses as an int goes into numbers; otherwise its text goes into texts
            // at the same index, leaving the other array's slot at 0 or null.
            for (i = 0; i <= 10;) {
                i2 = j;
                j = padded.indexOf(",", j);
                try {
                    numbers[i] = Integer.parseInt(padded.substring(i2, j));
                } catch (Exception exception) {
                    texts[i] = padded.substring(i2, j);
                }
                i++;
                j++;
            }

            // Status 0 clears all eight label lines, then requires fields 6 to 9 to equal the four
            // submitted values.
            if (status.equals("0")) {
                for (int k3 = 0; k3 < labelTexts.length; k3++) {
                    labelTexts[k3] = "";
                }

                if (scores[0] != numbers[6] ||
                    bonuses[0] != numbers[7] ||
                    levels[0] != numbers[8] ||
                    bestLevel != numbers[9]) {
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
                        levels[i3] = 1;
                        bonuses[i3] = 1;
                    }
                    scores[0] = numbers[6];
                    bonuses[0] = numbers[7];
                    levels[0] = numbers[8];
                    bestLevel = numbers[9];
                    saveScores();
                    for (i3 = 0; i3 < 6; i3++) {
                        labelTexts[i3] = "";
                    }
                    labelTexts[0] = "スコアエラーが発生";
                    labelTexts[1] = "しました。　　　　";
                } else {
                    // On a match, fields 4 and 5 are kept in playerRank and playerCount.
                    playerRank = numbers[4];
                    playerCount = numbers[5];
                }
            } else {
                // Any other status is a failure; its text field 1 is split into up to six lines. A
                // '/' is appended so the last part also ends in a separator: 'A/B' gives lines A
                // and B, and the search for a third separator throws and stops the loop.
                fetchStatus = 2;
                i2 = 0;
                emptyMessageCount = 0;
                for (message = texts[1] + "/"; i2 < 6; i2++) {
                    labelTexts[i2] = "";
                }

                // the message lines are separated by '/'
                i = 0;
                for (i2 = 0; i2 < 6; i2++) {
                    try {
                        j = message.indexOf("/", i);
                        labelTexts[i2] = message.substring(i, j);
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
        setSoftKeys(null, null);
    }

    // spins until the given number of milliseconds has passed
    private static void busyWait(long ms) {
        // The loop only reads the clock and never sleeps, so the calling thread stays busy. It
        // returns once the clock is more than ms milliseconds past the entry reading.
        long start;
        for (start = System.currentTimeMillis(); start + ms >=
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
                columnLanded = true;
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

        // While soundOff is set, columnLanded stays set. Otherwise it is consumed, and effect 10
        // plays only when slot 1 still holds id 16 with its played flag clear; the id then
        // becomes 13.
        if (columnLanded && !soundOff) {
            columnLanded = false;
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
        // Points are cnt*(level+1)*10*(chainLength+1): 4 cells at level 2 with chainLength 1 give
        // 4*3*10*2 = 240.
        totalScore += cnt * (level + 1) * 10 * (chainLength + 1);
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }

        // The same product is recomputed; a group below the threshold gives cnt 0 and adds nothing
        // to bonus.
        if (cnt * (level + 1) * 10 * (chainLength + 1) > 0) {
            bonus += cnt * (level + 1) * 10 * (chainLength + 1);
        }
        matchMask = new int[8][8];
        matchCount = 0;
    }

    /**
     * Clears a group of at least three and counts the cleared cells by kind 0 to 4 in kindCount. With
     * bgmIndex 1, it then advances a check that spans successive calls through chainState. This
     * method never raises chainState; it only sets it back to 0 in step 2.
     */
    private void clearComboMatches(int i, int j) {
        floodFill(board, i, j, board[j][i]);
        int cnt = 0;
        int kindCount[] = new int[5];
        if (matchCount >= 3) {
            for (int k = 0; k < 8; k++) {
                for (int i1 = 0; i1 < 8; i1++) {
                    if (matchMask[k][i1] == 1) {
                        clearedBoard[k][i1] = board[k][i1];
                        if (board[k][i1] < 5) {
                            kindCount[board[k][i1]]++;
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
                        if (kindCount[l] != 0) {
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
                        if ((kindCount[l] == 0) || !cellFlags[l][0]) {
                            continue;
                        }
                        i1++;
                        cellFlags[l][1] = true;
                    }

                    if (i1 == 0) {
                        for (int j1 = 0; j1 < 5; j1++) {
                            if (kindCount[j1] != 0) {
                                columnFlags[j1] = true;
                            }
                        }
                    }
                }
                break;
                // Step 2 succeeds on the first kind flagged in both earlier steps and present now.
                // chainState returns to 0, fever is set, and feverNowMs and feverStartMs take
                // the same clock reading. If no kind qualifies, the kinds present are flagged in
                // columnFlags.
                case 2: {
                    int j1 = 0;
                    int i2;
                    for (i2 = 0; i2 < 5; i2++) {
                        if ((kindCount[i2] == 0) || !cellFlags[i2][
                            1] || !cellFlags[i2][0]) {
                            continue;
                        }
                        chainState = 0;
                        fever = true;
                        feverNowMs = System.currentTimeMillis();
                        feverStartMs = this.feverNowMs;
                        j1++;
                        break;
                    }

                    if (j1 == 0) {
                        for (i2 = 0; i2 < 5; i2++) {
                            if (kindCount[i2] != 0) {
                                columnFlags[i2] = true;
                            }
                        }
                    }
                }
                break;
            }
        }

        totalScore += cnt * (level + 1) * 10 * (chainLength + 1);
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }

        if (cnt * (level + 1) * 10 * (chainLength + 1) > 0) {
            bonus += cnt * (level + 1) * 10 * (chainLength + 1);
        }
        matchMask = new int[8][8];
        matchCount = 0;
    }

    /**
     * Once the group at column i, row j has three or more cells, clears every board cell below
     * 10, not just the group. It also sets chainFlag2 and, unless soundOff is set, requests id 16
     * on slot 1 with effect 12.
     */
    private void explodeBomb(int i, int j) {
        floodFill(board, i, j, board[j][i]);
        int cnt = 0;
        if (matchCount >= 3) {
            for (int k = 0; k < 8; k++) {
                for (int i1 = 0; i1 < 8; i1++) {
                    if (board[k][i1] < 10) {
                        clearedBoard[k][i1] = board[k][i1];
                        board[k][i1] = 10;
                        cnt++;
                        animPhase = 0;
                        chaining = true;
                        chainFlag2 = true;
                    }
                }
            }

            if (!soundOff) {
                soundPlayed[1] = true;
                soundIds[1] = 16;
                playEffect(12);
            }
        }

        // Scored over all cleared cells, so a full board of 64 cells at level 0 and chainLength 0
        // gives 64*1*10*1 = 640.
        totalScore += cnt * (level + 1) * 10 * (chainLength + 1);
        if (totalScore > 999999999) {
            totalScore = 999999999;
        }

        if (cnt * (level + 1) * 10 * (chainLength + 1) > 0) {
            bonus += cnt * (level + 1) * 10 * (chainLength + 1);
        }
        matchMask = new int[8][8];
        matchCount = 0;
    }

   /*
    * Game canvas logic for an 8x8 tile board. It refills the board with random tiles, keeps a
    * five-entry ranking and a sound on/off flag in record stores, wraps a shared SoundManager, shifts
    * all drawing by a common offset, and turns raw key bits into held and newly pressed sets.
    * fillBoard2 reads the board field and writes a new grid into the caller's array, using the
    * matchMask and matchCount that floodFill leaves behind to break up groups of three or more.
    * insertScore always ends by saving. loadSoundSetting must run before loadSounds for the saved
    * sound choice to apply, and the sound helpers do nothing until loadSounds has created audio.
    */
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
        bombCount = 0;

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (board[y][x] == 5) {
                    bombCount++;
                }
            }
        }

        if (bombCount < 4) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // Selects rows lc[x] to 7 of each column; with lc[x] = 3, rows 3 to 7 get new
                    // tiles.
                    if (lc[x] <= y) {
                        // Taking % before Math.abs keeps z in 0 to 999, so z < 30 gives about a 3
                        // percent chance per cell of a 5 while fewer than four are present.
                        int z = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 1000);

                        if (maxTile != 6) {
                            if (z < 30 && bombCount < 4) {
                                p[y][x] = 5;
                                bombCount++;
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
        if (bgmIndex == 2 && pendingBombs > 0) {

            // u in 0 to 63 maps to row u / 8 and column u % 8, so u = 19 is p[2][3]; only cells
            // below 10 that are not already 5 count, and the loop runs until pendingBombs
            // reaches 0.
            do {
                int u = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 64);
                if (p[u / 8][u % 8] < 10 && p[u / 8][u % 8] != 5) {
                    p[u / 8][u % 8] = 5;
                    pendingBombs--;
                }
            } while (pendingBombs > 0);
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
        // A new entry is totalScore as score, maxChain as bonus and level + 1 as level.
        int newBonus = maxChain;
        int newScore = totalScore;

        int i = 0;
        int newLevel = this.level + 1;
        while (i < 5) {
            // Inserts where the stored score is lower, or equal with a lower stored level.
            // Example: scores {900,500,500,200,100}, levels {3,4,2,1,1}, new 500 at level 3 with a
            // bonus no higher than slot 1's goes into slot 2, and the old slot 4 is dropped.
            if (scores[i] < newScore || (scores[i] == newScore && levels[i] < newLevel)) {
                int movedScore = scores[i];
                int movedBonus = bonuses[i];
                int movedLevel = levels[i];
                scores[i] = newScore;
                bonuses[i] = newBonus;
                levels[i] = newLevel;
                // Carries each displaced entry one slot down, picking up the entry it overwrites;
                // whatever was in slot 4 is lost.
                for (int i2 = i + 1; i2 < 5; i2++) {
                    int nextScore = scores[i2];
                    int nextBonus = bonuses[i2];
                    int nextLevel = levels[i2];
                    scores[i2] = movedScore;
                    bonuses[i2] = movedBonus;
                    levels[i2] = movedLevel;
                    movedScore = nextScore;
                    movedBonus = nextBonus;
                    movedLevel = nextLevel;
                }
                break;
            } else if (scores[i] == newScore && levels[i] == newLevel && bonuses[i] < newBonus) {
                int movedScore = scores[i];
                int movedBonus = bonuses[i];
                int movedLevel = levels[i];
                scores[i] = newScore;
                bonuses[i] = newBonus;
                levels[i] = newLevel;
                for (int i2 = i + 1; i2 < 5; i2++) {
                    int nextScore = scores[i2];
                    int nextBonus = bonuses[i2];
                    int nextLevel = levels[i2];
                    scores[i2] = movedScore;
                    bonuses[i2] = movedBonus;
                    levels[i2] = movedLevel;
                    movedScore = nextScore;
                    movedBonus = nextBonus;
                    movedLevel = nextLevel;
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
        byte[] record;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Layout is bestLevel, then score, level and bonus for each of the five slots: 4 + 5 *
            // 12 = 64 bytes, read back in the same order by loadScores.
            dos.writeInt(bestLevel);
            for (int m = 0; m < 5; m++) {
                dos.writeInt(scores[m]);
                dos.writeInt(levels[m]);
                dos.writeInt(bonuses[m]);
            }
            dos.close();
            record = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            return false;
        }
        try {
            // Replaces record 1 when the store already exists.
            st = RecordStore.openRecordStore("score", false);
            st.setRecord(1, record, 0, record.length);
            st.closeRecordStore();
            return true;
        } catch (Exception e) {
            // The store opened above is closed before the fallback opens it again.
            try {
                st.closeRecordStore();
            } catch (Exception e2) {
            }
            try {
                // Any failure above falls back to creating the store and adding the data; in a new
                // store the first record gets id 1, which loadScores reads.
                st = RecordStore.openRecordStore("score", true);
                st.addRecord(record, 0, record.length);
                st.closeRecordStore();
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    private boolean loadScores() {
        RecordStore st = null;
        byte[] record;
        try {
            // Returns false without touching any field if the store or record 1 cannot be read.
            st = RecordStore.openRecordStore("score", false);
            record = st.getRecord(1);
            st.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            // Fields are set as they are read, so data that ends early leaves earlier fields
            // updated and later ones unchanged before returning false.
            bestLevel = dis.readInt();
            for (int m = 0; m < 5; m++) {
                scores[m] = dis.readInt();
                levels[m] = dis.readInt();
                bonuses[m] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean saveSoundSetting() {
        RecordStore st = null;
        byte[] record;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int soundFlag = 0;
            // The flag is stored as the int 1 for true and 0 for false in record 1 of the sound
            // store.
            if (soundOff) {
                soundFlag = 1;
            }
            dos.writeInt(soundFlag);
            dos.close();
            record = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            return false;
        }
        try {
            st = RecordStore.openRecordStore("sound", false);
            st.setRecord(1, record, 0, record.length);
            st.closeRecordStore();
            return true;
        } catch (Exception e) {
            // The store opened above is closed before the fallback opens it again.
            try {
                st.closeRecordStore();
            } catch (Exception e2) {
            }
            try {
                st = RecordStore.openRecordStore("sound", true);
                st.addRecord(record, 0, record.length);
                st.closeRecordStore();
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    private boolean loadSoundSetting() {
        RecordStore st = null;
        byte[] record;
        try {
            st = RecordStore.openRecordStore("sound", false);
            record = st.getRecord(1);
            st.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            int soundFlag = dis.readInt();
            // Any stored value other than 1 clears the flag; loadSounds treats true as sound off.
            if (soundFlag == 1) {
                soundOff = true;
            } else {
                soundOff = false;
            }
            dis.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    // 停止してから再生
    private static void restartMusic(int no) {
        if (audio == null) {
            return;
        }
        // Stops whatever plays on -1 before starting no on channel 0.
        audio.stopTrack(-1);
        audio.play(0, no);
    }

    private static void playMusic(int i) {
        if (audio == null) {
            return;
        }
        // Records the track before playing it so lastSelected and currentMusic follow the latest
        // call.
        lastSelected = i;
        currentMusic = lastSelected;
        audio.play(0, i);
    }

    private static void stopMusic() {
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
        // Effects go to channel 1, separate from the channel 0 used by restartMusic and playMusic.
        audio.playTrack(1, no, false);
    }

    private static void stopEffect() {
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
        canvasGraphics.drawImage(img, x + offsetX, y + barOffset, 0);
    }

    private void drawImage(Image img, int x, int y, int anchor) {
        canvasGraphics.drawImage(img, x + offsetX, y + barOffset, anchor);
    }

    private void drawText(String str, int x, int y) {
        // Anchored BOTTOM|LEFT, so y is the bottom edge of the text, not its top.
        canvasGraphics.drawString(str, x + offsetX, y + barOffset, (Graphics.BOTTOM | Graphics.LEFT));
    }

    private void fillRect(int x, int y, int width, int height) {
        canvasGraphics.fillRect(x + offsetX, y + barOffset, width, height);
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
        // The previous state moves to previousKeys, the new one (keyState | keysThisFrame) to
        // currentKeys, and pressedKeys keeps bits set now but not before: previous 0100 and current
        // 0110 give 0010.
        updateKeys();
        previousKeys = currentKeys;
        currentKeys = (keyState | keysThisFrame);
        pressedKeys = currentKeys & ~previousKeys;
        inputCode = pressedKeys;

        heldKeys = currentKeys;

        // キーリピート用カウンタ
        if ((pressedKeys & (keyMask(4096) | keyMask(32768) | keyMask(16384) | keyMask(8192) | keyMask(4) | keyMask(16) | keyMask(64) | keyMask(256))) > 0
                || (currentKeys & (keyMask(4096) | keyMask(32768) | keyMask(16384) | keyMask(8192) | keyMask(4) | keyMask(16) | keyMask(64) | keyMask(256))) <= 0) {
            // Counters reset when a repeatable key is newly pressed or none of them is held, so
            // repeat timing restarts on each new press.
            framecount = 0;
            framecnt2 = 0;
        } else {
            // Both counters grow only while a repeatable key stays held without a new press.
            framecount += repeatStep;
            framecnt2 += repeatStep;
            // Kept just under the limit: with repeatStep = 5 it reaches 405, drops to 385 and
            // cycles 385 to 400.
            if (framecount > 400) {
                framecount -= 20;
            }
            // With repeatStep = 5 this runs 5, 10, 15, 20, then 25 falls to 0.
            if (framecnt2 > 20) {
                framecnt2 = 0;
            }
        }
        return currentKeys;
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
        cmdExit = new Command("終了", Command.SCREEN, 1);
        cmdTitle = new Command("ﾀｲﾄﾙ", Command.SCREEN, 1);
        cmdResume = new Command("再開", Command.SCREEN, 1);
        cmdPause = new Command("休憩", Command.SCREEN, 1);
        cmdSoundOn = new Command("♪○", Command.SCREEN, 1);
        cmdSoundOff = new Command("♪×", Command.SCREEN, 1);
        cmdBack = new Command("戻る", Command.SCREEN, 1);
        cmdOk = new Command("OK", Command.SCREEN, 1);
        cmdNext = new Command("次へ", Command.SCREEN, 1);
        cmdSubmit = new Command("登録", Command.SCREEN, 1);
        cmdRetry = new Command("再戦", Command.SCREEN, 1);
    }

    private void loadSounds() {
        // A new manager replaces any earlier one; soundOff from loadSoundSetting decides whether
        // sound starts enabled.
        audio = new SoundManager();
        audio.reset();
        SoundManager.setVolume(100);
        if (!soundOff) {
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

   /*
    * Runs the title and mode-select menus and sets up puzzle rounds on an 8x8 grid of cell codes,
    * with loading screens shown between them. updateMenu reads the inputCode bits on each call and
    * scrolls the background. When a menu choice is confirmed and the fade has finished, it calls
    * loadPuzzleAssets, fills the board with fillBoard or loadStage, and then calls resetGameState.
    * fillBoard and floodFill share matchMask and matchCount, which callers must clear between
    * searches. The loaders redraw a progress bar through drawLoading after every step and keep the
    * static loading flag set while they run. updateCursor moves a wrapping row cursor, with key
    * repeat, while chaining is set.
    */
    /**
     * Handles one menu tick. Menu state 0 is the title screen: it starts selection, toggles sound
     * or exits. Menu state 1 moves a cursor over three entries and starts the chosen one once the
     * fade is done.
     */
    private void updateMenu()
    {
        //scroll
        scrollX = scrollX - 3;
        scrollY = scrollY + 3;
        if (scrollY > images[23].getWidth()) {
            scrollX = 0;
            scrollY = 0;
        }

        switch (phase) {
            case 0:
                animFrame++;
                // animFrame cycles through 0..10 while the title is shown.
                if (animFrame > 10) animFrame = 0;

                // Either key bit opens selection with the cursor on entry 0. Sound requests are
                // skipped while soundOff is set.
                if(((inputCode & 32) != 0) || ((inputCode & 65536) != 0)){
                    menuIndex = 0;
                    phase = 1;
                    setSoftKeys(null,null);

                    if (!soundOff) {
                        soundIds[0] =  1;
                        soundPlayed[0] = true;
                        playMusic(1);
                        soundPlayed[1] = true;
                        soundIds[1] =  2;
                        playEffect(6); //効果音
                    }
                    slideDirection = 1;
                    slideDone = false;
                }

                // Toggles sound. Turning it on enables SoundManager and requests sound 0. Turning
                // it off disables audio, stops the music and the effect before soundOff is
                // set. The new setting is saved, and the soft keys are chosen to match it.
                if((inputCode & 131072) != 0){

                    if (soundOff)
                    {
                        soundOff = false;
                        SoundManager.enable();
                        if(!soundOff){
                            soundIds[0] =  0;
                            soundPlayed[0] = true;
                            restartMusic(0);
                        }
                    }
                    else
                    {
                        if (!soundOff) {
                            audio.disable();
                            stopMusic();
                            stopEffect();
                        }
                        soundOff = true;
                    }
                    saveSoundSetting();

                    if (!soundOff) {
                        setSoftKeys(cmdSoundOn, cmdExit);
                    } else {
                        setSoftKeys(cmdSoundOff, cmdExit);
                    }
                }

                // Returns at once after exiting, so nothing else runs in this call.
                if((inputCode & 262144) != 0){
                    midlet.exitApp();
                    return;
                }
                break;

            case 1:
                // Only a inputCode equal to exactly this bit, with no other bits and no pending
                // key, starts the back path. It records 262144 (0x40000) in transitionKey, and that
                // value is matched further down.
                if ((inputCode == 262144) && transitionKey == 0) {
                    if(panelHeights[3] == 78) {
                        slideDirection = 2;
                        slideDone = false;
                        transitionKey = 262144;
                        loadSoundSetting();
                        setSoftKeys(null, null);
                    }
                } else {
                    if(((inputCode & 32) != 0) ||
                            ((inputCode & 65536) != 0) ||
                            ((inputCode & 131072) != 0)) {

                        // A confirm is accepted only while the menu is ready, and not on entry 1
                        // when mode is 1.
                        if(panelHeights[3] == 78 && !(mode == 1 && menuIndex == 1)) {
                            slideDirection = 2;
                            slideDone = false;
                            if (!soundOff) {
                                soundIds[1] =  2;
                                soundPlayed[1] = true;
                                playEffect(6); //効果音
                            }
                            // transitionKey 0x10000 marks a confirm that is waiting for the fade.
                            // The choice below is then acted on in a later call, once
                            // slideOffsets[0] reaches 0.
                            transitionKey = 0x10000;
                            setSoftKeys(null, null);
                        }
                    }
                }

                if((slideDirection == 2)){

                    if(transitionKey == 0x10000){

                        // Level, score and column heights are reset before any of the three
                        // entries is started.
                        if((slideOffsets[0] == 0)){
                            level = 0;
                            totalScore = 0;
                            for(int i = 0;i < 8;i++){
                                columnFade[i] = 8;
                            }

                            switch(menuIndex){
                                // Entry 0 is a random board, stage 2. board is filled first.
                                // fillBoard counts code 5 cells in board, so when filling blockBoard
                                // it sees the bonus cells just placed in board. If there are
                                // already four or more, blockBoard gets none.
                                case 0:
                                    phase = 0;
                                    stage = 2;

                                    loadPuzzleAssets();

                                    fillBoard(board, 5, 0);
                                    fillBoard(blockBoard, 5, 0);
                                    resetGameState();

                                    setSoftKeys(cmdPause, null);
                                    if (!soundOff) {
                                        soundIds[0] =  5;
                                        soundPlayed[0] = true;
                                        // The music is requested only when resumePending is not
                                        // set, but currentMusic records the mode in either case.
                                        if (!resumePending) {
                                            playMusic(2);
                                        }
                                        currentMusic = 2;
                                    }
                                    counter = 0;
                                    break;

                                // Entry 1 is a preset board, stage 3. One of ten layouts (0..9) is
                                // loaded, then mirrored and colour-shifted. moveInfo
                                // records the mirror flag in [0] and the shift in [1].
                                case 1:
                                    phase = 0;
                                    stage = 3;

                                    loadPuzzleAssets();

                                    patternIndex = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%10);
                                    loadStage(patternIndex);
                                    moveInfo = new int[2];

                                    int random_num = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%1000);

                                    // 盤面を左右反転する
                                    if(random_num > 500){
                                        moveInfo[0] = 1;

                                        for(int i = 0;i < 8;i++){

                                            for(int j = 0;j < 8;j++){

                                                // blockBoard serves as scratch space: row i, column j
                                                // takes column 7-j. The result is then copied back
                                                // into board, so blockBoard's old contents are lost.
                                                blockBoard[i][j] = board[i][7 - j];
                                            }
                                        }

                                        for(int i = 0;i < 8;i++){

                                            for(int j = 0;j < 8;j++){
                                                board[i][j] = blockBoard[i][j];
                                            }
                                        }
                                    }

                                    // 色をずらす
                                    int randomColor = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%5);
                                    moveInfo[1] = randomColor;
                                    for(int i = 0;i < 8;i++){
                                        for(int j = 0;j < 8;j++){
                                            // Only codes below 10 are shifted. A sum above 4 has 5
                                            // subtracted, so code 3 with a shift of 4 gives 7 and
                                            // then 2.
                                            if(board[i][j] < 10){
                                                board[i][j] = board[i][j] + randomColor;
                                                if(board[i][j] > 4){
                                                    board[i][j] = board[i][j] - 5;
                                                }
                                            }
                                        }
                                    }

                                    resetGameState();

                                    setSoftKeys(cmdPause, null);
                                    if (!soundOff) {
                                        soundIds[0] =  6;
                                        soundPlayed[0] = true;
                                        if (!resumePending) {
                                            playMusic(3);
                                        }
                                        currentMusic = 3;
                                    }

                                    break;

                                // Entry 2 sets stage 4 and swaps in a new images[27]. The old
                                // image is released and collected before loading, and if loading
                                // fails the slot stays null. The menu then stays in selection with
                                // the cursor on entry 0.
                                case 2:
                                    phase = 0;
                                    stage = 4;

                                    images[27] = null;
                                    System.gc();
                                    try{
                                        images[27] = Image.createImage("/mnt_web.png");
                                    }catch(Exception e){

                                    }

                                    menuIndex = 0;
                                    slideDirection = 1;
                                    slideDone = false;
                                    setSoftKeys(null, null);
                                    break;

                                default:
                                    break;
                            }

                            // Clearing transitionKey ends the pending confirm so that it runs
                            // only once.
                            transitionKey = 0;
                        }
                    } else if(transitionKey == 0x40000) {

                        if((slideOffsets[0] == 0)){
                            transitionKey = 0;
                            phase = 0;
                            loadSoundSetting();

                            if (!soundOff) {
                                soundIds[0] =  0;
                                soundPlayed[0] = true;
                                playMusic(0);
                            }
                            loadSoundSetting();
                            if (!soundOff) {
                                setSoftKeys(cmdSoundOn, cmdExit);
                            } else {
                                setSoftKeys(cmdSoundOff, cmdExit);
                            }
                        }
                    }
                }

                // Mask 4100 (0x1004) moves the cursor to a lower index and wraps from 0 to 2.
                // updateCursor uses the same mask to move its column right.
                if(((inputCode & 4100) != 0) && ((panelHeights[3] == 78))){
                    menuIndex--;
                    if(menuIndex < 0){
                        menuIndex = 2;
                    }
                    soundIds[1] =  3;
                    soundPlayed[1] = true;
                    playEffect(7); //効果音
                }

                // Mask 33024 (0x8100) moves the cursor to a higher index and wraps from 2 to 0.
                if(((inputCode & 33024) != 0) && (panelHeights[3] == 78)){
                    menuIndex++;
                    if(menuIndex > 2){
                        menuIndex = 0;
                    }
                    soundIds[1] =  3;
                    soundPlayed[1] = true;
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
        loading = true;
        int scount = 0;	//loadingのに表示する段数
        int max = 78;	//最大段数

        drawLoading(1, scount, max, true);
        refreshGraphics();

        // Screen and sound are stopped only when sound is on. Any exception they throw is ignored
        // so that loading goes on.
        if (!soundOff) {
            try{
                stopMusic();
                stopEffect();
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

        // busyWait(200) runs before loading is cleared, so the flag stays set until the end.
        busyWait(200);

        loading = false;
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
        loading = true;

        drawLoading(1, scount, max, true);
        refreshGraphics();

        if (!soundOff)
        {
            try
            {
                stopMusic();
                stopEffect();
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

        loading = false;
    }

    /**
     * Clears all per-round counters and flags and fills clearedBoard with 10. Energy starts at
     * 220. animPhase starts at 6, above the limit of 5 that updateCursor checks.
     */
    private void resetGameState()
    {
        idleFlag = false;
        maxChain = 0;
        clearedRows = 0;

        cursorCol = 0;
        cursorRow = 0;
        matchCount = 0;
        level = 0;
        energy = 220;
        animFrame2 = 0;
        bombCount = 0;
        boardOffsetY = 0;
        lastChain = 0;
        chainLength = 0;
        clearCount = 0;
        totalScore = 0;
        animPhase = 6;
        bonus = 0;
        transitionKey = 0;
        animFrame = 0;
        bonusRound = false;
        gameOver = false;
        settling = false;
        chainFlag2 = false;
        chaining = false;
        clearing = false;
        chainFlag = false;
        chainCuePending = false;
        inputLocked = false;

        // Fresh flag arrays are allocated, so no flags from an earlier round carry over.
        cellFlags = new boolean[5][2];
        columnFlags = new boolean[5];
        fever = false;
        pendingBombs = 0;

        // feverNowMs is set 10000 ms after feverStartMs.
        feverNowMs = feverStartMs + 10000L;

        // クリア盤面配列
        for(int i = 0; i < 8; i++){
            for(int j = 0; j < 8; j++){
                clearedBoard[i][j] = 10;
            }
        }
    }

    /**
     * 盤面をランダムな色で埋める
     */
    private void fillBoard(int[][] grid, int colors, int style)
    {
        int hanteiCounter = 0;
        // bombCount counts the code 5 cells in board, not in the grid argument.
        bombCount = 0;

        for(int x = 0; x < 8; x++){

            for(int y = 0; y < 8; y++){

                if(board[x][y] == 5){
                    bombCount++;
                }
            }
        }

        if(bombCount < 4){

            for(int x = 0; x < 8; x++){

                for(int y = 0; y < 8; y++){

                    // random_num runs from 0 to 999, so each cell has a 30 in 1000 chance to
                    // become a bonus cell until the count reaches 4.
                    int random_num = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%1000);
                    // When colors is 6, codes are drawn from 0..4 only and no bonus cells are
                    // placed.
                    if(colors == 6){
                        grid[x][y] = Math.abs((random.nextInt() + (int)System.currentTimeMillis())%5);
                    } else if((random_num < 30) && (bombCount < 4)){
                        grid[x][y] = colors;
                        bombCount++;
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
     * Reads the stage file again on every call and decodes 32 bytes into board, four bytes per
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

                board[i][2*j]   = (value >> 4) & 0x0f;
                board[i][2*j+1] = value & 0x0f;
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
     * bar inside the bar image, scaled to numerator / denominator. Type -1 shows a black screen
     * with centred text.
     */
    private void drawLoading(int type, int numerator, int denominator, boolean flag_true) {
        canvasGraphics.setColor(0xffffff);
        fillRect (0, -barOffset, 240, barOffset);
        fillRect (0, 240, 240, barOffset);
        canvasGraphics.setColor(0xff0000);

        int denominator2 = denominator;
        int numerator2 = numerator;
        // 段数が多い場合は分子分母を半分にする
        if(denominator > 160){
            denominator2 = denominator / 2;
            numerator2 = numerator / 2;
        }

        if(type == 1){
            loadLogoImages();

            canvasGraphics.setColor(0xffffff);
            fillRect (0, 0, 240, 240);
            drawImage(iconImages[0], 120-iconImages[0].getWidth()/2, 80-iconImages[0].getHeight()/2);

            int barSelect = 2;
            if(!flag_true){
                barSelect = 1;
            }

            canvasGraphics.setColor(0xff000a);
            if(numerator2 < denominator2){
                // The fill is 168 * numerator / denominator pixels wide and 18 pixels high. At 67
                // of 78 it is 144 pixels. Once the count reaches the total, the full 168 pixels
                // are drawn.
                fillRect(120-iconImages[barSelect].getWidth()/2+12, 240-iconImages[barSelect].getHeight()-10+20, 168* numerator2 / (denominator2), 18);
            } else {
                fillRect(120-iconImages[barSelect].getWidth()/2+12, 240-iconImages[barSelect].getHeight()-10+20, 168, 18);
            }

            drawImage(iconImages[barSelect], 120-iconImages[barSelect].getWidth()/2, 240-iconImages[barSelect].getHeight()-10);
        }
        if(type == -1){
            canvasGraphics.setColor(0x000000);
            fillRect (0, 0, 240, 240);
            canvasGraphics.setColor(0xffffff);

            canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

            String text = "ＮＯ　ＤＡＴＡ";
            drawText(text, 120-Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text)/2, 120+fontHeight/2);
        }

        // A finished bar with flag_true false resets stage to 0. Every shown call passes true.
        if(numerator2 == denominator2){
            if(!flag_true){
                stage = 0;
            }
        }
    }

    /**
     * Runs only while chaining is set. Each call moves the row cursor at most one step,
     * wrapping from 0 to 7, then uses up the key state, advances animPhase and repaints. Returns
     * true when it ran and false otherwise.
     */
    private boolean updateCursor() {

        if (chaining) {

            keyTime = System.currentTimeMillis();
            if (!moving) {
                // 押した瞬間と押しっぱなしの場合とで返すキーコードが異なるため、条件を変える
                if ((inputCode & 0x1004) != 0) {
                    cursorRow++;
                    if (cursorRow > 7) {
                        cursorRow = 0;
                    }
                    keyTime = System.currentTimeMillis();
                    lastMoveTime = keyTime;
                }
                else if ((inputCode & 0x8100) != 0) {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 7;
                    }
                    keyTime = System.currentTimeMillis();
                    lastMoveTime = keyTime;
                }
                else if (((keyTime - lastMoveTime) > (200-repeatDelayLevel*10))) {//水平移動：　キーを押している場合
                    if ((heldKeys & 0x1004) != 0) {
                        cursorRow++;
                        if (cursorRow > 7) {
                            cursorRow = 0;
                        }
                        keyTime = System.currentTimeMillis();
                        // After a repeated move, lastMoveTime is set back by 100 + delayMs * 10
                        // ms, which shortens the next repeat. With both levels at 0, the first
                        // repeat comes after 200 ms and later repeats about every 100 ms.
                        lastMoveTime = keyTime - 100L - delayMs * 10L;
                    } else if ((heldKeys & 0x8100) != 0) {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 7;
                        }
                        keyTime = System.currentTimeMillis();
                        lastMoveTime = keyTime - 100L - delayMs * 10L;
                    }
                }
            }
            //キー情報の消費
            inputCode = 0;
            heldKeys = 0;

            //遅延管理フレームの進行
            animPhase++;
            if(animPhase > 5){
                chaining = false;
                for(int i = 0; i < 8; i++){
                    for(int j = 0; j < 8; j++){
                        clearedBoard[i][j] = 10;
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
