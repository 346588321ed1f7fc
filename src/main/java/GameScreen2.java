/*
 * Runs a 240x240 block-puzzle screen centred on the device canvas. A worker thread in run ticks
 * about every 50 ms: it reads input, dispatches on stage to the title/menu, play, result or
 * trial-end handler, then draws into canvasGraphics and presents through paintFrame and
 * refreshGraphics. enterScreen and hideScreen bracket visibility. hideScreen stamps lastFrameTime
 * and stops sound. enterScreen stamps startTime2 and sets muted, so the next tick runs a one-off
 * resume pass that compares the two stamps. Board and match state live in 8x8 int grids and
 * per-column arrays, and the ranking keeps five entries.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the frame loop in run can own a thread. Its fields are shared by that
 * loop and the enterScreen/hideScreen callbacks.
 */
public final class GameScreen2 extends GameScreen implements Runnable {
   /**
    * run sets this to 1 on start; it is read nowhere else in this class.
    */
   int mode = 0;
   int counter = 0;
   Image backImage = null;
   Image backImage2 = null;
   static Command cmdMenu;
   static Command cmdResume;
   static Command cmdNext;
   static Command cmdBack;
   static Command cmdRetry;
   static Command cmdContinue;
   static Command cmdNewGame;
   static Command cmdMenu2;
   static Command cmdOk;
   static Command cmdNext2;
   static Command cmdRetry2;
   static Command cmdOptions;
   static Command cmdAbout;
   static HttpFetcher dataStore = null;
   static SoundManager audio = null;
   static int pressedKeys;
   static int bestScore;
   static int comboCount;
   private int gravityTimer;
   private int clearTimer;
   private int chainCount;
   private Font menuFont;
   byte[] scratch = new byte[3200];
   private Graphics canvasGraphics;
   private int frame;
   private int reservedCount;
   private boolean compact;
   private int offsetX;
   private int blinkPhase;
   private int gridWidth;
   private int gridHeight;
   private long lastFrameTime;
   private long startTime2;
   private int stage;
   private int phase;
   private int heldKeys;
   private int inputCode;
   private int clearedRows;
   private int menuIndex;
   private int cursorCol;
   private int cursorCol2;
   private int[][] board;
   private int[][] blockBoard;
   private int[][] matchMask;
   private int matchCount;
   private int level;
   private int energy;
   private int fontHeight;
   private int pieceType;
   private int[] moveInfo;
   private int animY;
   private int animStep;
   private int pendingSpawn;
   private int[] columnCount;
   private int animFrame2;
   private int bonusTimer;
   private int boardOffsetY;
   private int bonusTimer2;
   private int bonusLevel;
   private int animFrame3;
   private int idleTimer;
   private int totalScore;
   private int[] scores;
   private int[] chainCounts;
   private int[] bonuses;
   private int bestLevel;
   private boolean idleFlag;
   private int[] columnFade;
   private int[][] clearedBoard;
   private int animPhase;
   private int bonus;
   private int chainLevel;
   private int seqIndex;
   private int chainState;
   private int dropTimer;
   private int[] keyStates;
   private int[] keyMap;
   private int nextPhase;
   private int animFrame;
   private int scrollX;
   private int scrollY;
   private long frameStartMs;
   private long frameNowMs;
   private long nowAlt;
   private long lastTime;
   private long lastClearTime;
   private long clearStartTime;
   private long playStartMs;
   private long playLastMs;
   private long flashTime;
   private long hintLastMs;
   private long keyTime;
   private long lastMoveTime;
   private long fadeOpenedMs;
   private long fadeLastMs;
   private long pauseOpenedMs;
   private long pauseLastMs;
   private long bonusStartMs;
   private long bonusLastMs;
   private int repeatDelayLevel;
   private int bgmIndex;
   private long delayMs;
   private boolean gameOver2;
   private boolean bonusRound;
   private boolean gameOver3;
   private boolean needsRedraw;
   private boolean settling;
   private boolean chainFlag2;
   private boolean chaining;
   private boolean[] columnDone;
   private boolean[] columnFull;
   private boolean clearing;
   private boolean chainFlag;
   private boolean bonusFlag;
   private boolean[][] cellFlags;
   private boolean[] columnFlags;
   private boolean dropFlag;
   private boolean gameOver;
   private boolean moving;
   private boolean muted;
   private boolean frameDirty;
   private boolean inputLocked;
   private static java.util.Random random = new Random();
   private Image[] images;
   private Image[] iconImages;
   private int[] soundIds;
   private boolean[] soundPlayed;
   private boolean paused;
   /**
    * Starts at -1 and becomes 0 when stage 0 initialises. hideScreen copies it into currentMusic
    * unless gameOver2 or muted is set.
    */
   private static int lastSelected = -1;
   /**
    * Passed to setStage whenever music is restarted, on the title screen and when resuming stages
    * 0 to 4.
    */
   private static int currentMusic = -1;
   /**
    * Half of the spare width beyond the 240-pixel play area. For a 240-wide screen it is 0.
    */
   private static int offsetX2;
   /**
    * Half of the spare height beyond 240. On a 240x320 screen it is (320-240)/2 = 40, and
    * paintFrame fills bands of that height above y=0 and below y=240.
    */
   private static int barOffset;
   private static Image canvasImage;
   puyozurashi midlet;
   private static Font canvasFont;
   public static Command[] commands;
   private static String[] labelTexts = new String[8];
   private static int emptyMessageCount;
   private static boolean fastDrop;
   private static boolean needsRefresh;
   private static boolean finished;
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
      Calendar.getInstance();
      this.board = new int[8][8];
      this.blockBoard = new int[8][8];
      this.matchMask = new int[8][8];
      this.moveInfo = new int[2];
      this.columnCount = new int[8];
      this.scores = new int[5];
      this.chainCounts = new int[5];
      this.bonuses = new int[5];
      this.columnFade = new int[8];
      this.clearedBoard = new int[8][8];
      this.keyStates = new int[4];
      this.keyMap = new int[4];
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
      offsetX2 = (this.getWidth() - 240) / 2;
      barOffset = (this.getHeight() - 240) / 2;
      this.getWidth();
      this.getHeight();
      canvasImage = Image.createImage(this.getWidth(), this.getHeight());
      this.canvasGraphics = canvasImage.getGraphics();
      this.midlet = owner;
      // refreshGraphics replaces canvasGraphics with the object acquireGraphics returns. The
      // setFont below therefore applies to that object, not to the canvasImage graphics assigned
      // just above.
      this.refreshGraphics();
      commands = new Command[2];
      canvasFont = Font.getFont(0, 0, 8);
      this.canvasGraphics.setFont(canvasFont);
   }

   /**
    * Called when the screen is shown. muted = true is the signal run uses to perform its resume
    * pass on the next tick. It also undoes the fastDrop = true that hideScreen sets.
    */
   public final void enterScreen() {
      this.startTime2 = System.currentTimeMillis();
      this.muted = true;
      fastDrop = false;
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
    * the caller. lastFrameTime must be set first, because run compares it with startTime2 on the
    * next resume.
    */
   public final void hideScreen() {
      try {
         this.lastFrameTime = System.currentTimeMillis();

         this.canvasGraphics.setColor(255, 255, 255);
         this.fillRect(0, 0, 240, 240);
         this.paintFrame();
         // Keeps the current track for resume only when the game is not in the gameOver2 state and
         // no resume is pending.
         if (!this.gameOver2 && !this.muted) {
            currentMusic = lastSelected;
         }

         clearScreen();
         stopAllSound();
         fastDrop = true;
         // Removes the two play-time commands only during active play: stage 2 or 3, phase past 0
         // and 1, and neither gameOver3 nor bonusRound set.
         if (this.phase != 0
            && this.phase != 1
            && (this.stage == 2 || this.stage == 3)
            && !this.gameOver3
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

      RecordStore stageResources;
      try {
         // openRecordStore with createIfNecessary false throws when "score" is absent. Only in
         // that case does the catch seed the ranking with defaults and save it along with the
         // sound setting.
         stageResources = RecordStore.openRecordStore("score", false);
         stageResources.closeRecordStore();
      } catch (Exception e1) {
         // Seeds the default ranking as 24000, 2400, 240, 24, 2, each rank tenfold the next, with
         // chain count and bonus 1 for every rank.
         this.scores[0] = 24000;
         this.scores[1] = 2400;
         this.scores[2] = 240;
         this.scores[3] = 24;
         this.scores[4] = 2;

         for (int rank = 0; rank < 5; rank++) {
            this.chainCounts[rank] = 1;
            this.bonuses[rank] = 1;
         }

         this.bestLevel = 0;
         saveScores();
         saveSoundSetting();
      }

      this.frameStartMs = System.currentTimeMillis();
      int i = 0;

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
         // Runs once after each enterScreen. muted is cleared first, so the sound checks below see
         // the value left by loadSoundSetting.
         if (this.muted) {
            this.muted = false;
            // True when the last hide happened after the last show, with play in progress. For
            // example, show at 1000 and hide at 1500 gives 1000-1500 < 0. Play is then abandoned:
            // the title assets and state are reloaded, every timing field is zeroed, and continue
            // skips painting for this tick.
            if (this.startTime2 - this.lastFrameTime < 0L && (this.stage == 2 || this.stage == 3)) {
               this.stage = 1;
               this.setSoftKeys(null, null);
               this.loadStageAssets();
               this.resetGameState();
               this.loadSoundSetting();
               if (!this.paused) {
                  this.soundIds[0] = 0;
                  if (!this.muted) {
                     setStage(0);
                  }

                  currentMusic = 0;
               }

               this.phase = 0;
               this.lastTime = 0L;
               this.nowAlt = 0L;
               this.clearStartTime = 0L;
               this.lastClearTime = 0L;
               this.playLastMs = 0L;
               this.playStartMs = 0L;
               this.hintLastMs = 0L;
               this.flashTime = 0L;
               this.lastMoveTime = 0L;
               this.keyTime = 0L;
               this.fadeLastMs = 0L;
               this.fadeOpenedMs = 0L;
               this.pauseLastMs = 0L;
               this.pauseOpenedMs = 0L;
               this.bonusLastMs = 0L;
               this.bonusStartMs = 0L;
               continue;
            }

            // A resume in phase 2 of play, outside a bonus round and not in the gameOver3 state,
            // turns into gameOver2 with Retry/Back soft keys. In the other two cases only
            // soundPlayed[0] is adjusted.
            if ((this.stage == 2 || this.stage == 3) && this.phase == 2) {
               if (this.bonusRound || this.gameOver3) {
                  if (this.gameOver3) {
                     this.soundPlayed[0] = false;
                  } else {
                     this.soundPlayed[0] = true;
                  }
               } else {
                  this.gameOver2 = true;
                  this.setSoftKeys(cmdRetry, cmdBack);
                  this.soundPlayed[0] = false;
               }
            }

            if (this.gameOver2) {
               this.soundPlayed[0] = false;
               this.soundPlayed[1] = false;
               // The paused flag gates every sound call. Both branches restart playStartMs and
               // bonusStartMs at the resume time, so the timers measure from now rather than from
               // before the hide.
               if (!this.paused) {
                  try {
                     clearScreen();
                     stopAllSound();
                  } catch (Exception e1) {
                  }
               }
            } else if (!this.paused) {
               switch (this.stage) {
                  case 0:
                  case 1:
                  case 4:
                     setStage(currentMusic);
                     this.soundPlayed[0] = true;
                     break;
                  case 2:
                  case 3:
                     if (!this.gameOver3) {
                        this.playStartMs = System.currentTimeMillis();
                        this.playLastMs = this.playStartMs;
                        setStage(currentMusic);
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
                     if (!this.gameOver3) {
                        this.playStartMs = System.currentTimeMillis();
                        this.playLastMs = this.playStartMs;
                     }

                     if (this.bonusRound) {
                        this.bonusStartMs = System.currentTimeMillis();
                        this.bonusLastMs = this.bonusStartMs;
                     }
               }
            }
         }

         // Per-stage update. A handler that returns true (tick, advanceState) skips painting and
         // yieldThread for this pass and goes straight to the next timing check.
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
               if (!this.paused) {
                  this.setSoftKeys(cmdNewGame, cmdNext);
               } else {
                  this.setSoftKeys(cmdMenu2, cmdNext);
               }

               if (!this.paused) {
                  this.soundIds[0] = 0;
                  this.soundPlayed[0] = true;
                  if (!this.muted) {
                     setStage(0);
                  }
               }
               break;
            case 1:
               this.updateMenu();
               break;
            case 2:
               if (this.tick()) {
                  continue;
               }
               break;
            case 3:
               if (this.advanceState()) {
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
                     this.bonusLevel = 0;
                     this.bonus = 0;
                     this.inputLocked = false;
                     this.settling = false;
                     this.chainFlag = false;
                     this.clearing = false;
                     this.level = 0;
                     this.loadStageAssets();
                     this.stage = 1;
                     this.phase = 0;
                     this.gameOver2 = false;
                     this.loadSoundSetting();
                     if (!this.paused) {
                        this.soundIds[0] = 0;
                        if (!this.muted) {
                           setStage(0);
                        }

                        currentMusic = 0;
                     }

                     if (!this.paused) {
                        this.setSoftKeys(cmdNewGame, cmdNext);
                     } else {
                        this.setSoftKeys(cmdMenu2, cmdNext);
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
    * Draws the current stage into canvasGraphics, then hands off to refreshGraphics. Stages 0 and
    * 3 draw nothing here apart from the letterbox bands.
    */
   private void paintFrame() {
      if (this.frameDirty) {
         if (this.frame > 16) {
         }

         this.canvasGraphics.setFont(Font.getFont(0, 0, 8));
         // fontHeight is recomputed every frame from the same small font that drawScoreBar's
         // callers and the stage-10 text layout rely on.
         this.fontHeight = Font.getFont(0, 0, 8).getHeight();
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

               if (this.frame > 16) {
               }

               this.fontHeight = Font.getFont(0, 0, 8).getHeight();

               int i;
               for (i = 0; i < lines.length; i++) {
                  String line = lines[i];
                  if (this.frame > 16) {
                  }

                  this.drawText(line, 120 - Font.getFont(0, 0, 8).stringWidth(line) / 2, 60 + this.fontHeight * i);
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
               if (this.frame > 16) {
               }

               this.drawText(selected, 120 - Font.getFont(0, 0, 8).stringWidth(selected) / 2, 60 + this.fontHeight * i);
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

}
