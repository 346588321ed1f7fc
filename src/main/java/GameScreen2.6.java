/*
 * Runs the per-tick state machine of a column-rotating match game on an 8x8 board. An intro phase
 * slides the board in, a wait phase starts play, and the play phase handles input, a draining
 * energy meter, clearing, dropping, refills and chains. tick() first defers to updateCursor(),
 * then dispatches on phase. Inside play, gameOver2, bonusRound and gameOver3 each take over the
 * tick and break early, while inputLocked, clearing, settling and chainFlag2 pass the board from
 * one stage of a clear to the next over successive ticks, each gated by System.currentTimeMillis
 * timestamps.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final  class GameScreen2 extends GameScreen implements Runnable{

	/**
	 * When 1, the out-of-energy screen leaves through applyStage with stage 10 instead of
	 * restarting play in place.
	 */
	int	mode								= 0;
	/**
	 * Latch so the bonus-round soft keys are set once rather than every tick.
	 */
	int	counter								= 0;

	static Command cmdResume, cmdNext, cmdBack, cmdRetry;
	static Command cmdContinue;
	static Command cmdNewGame, cmdMenu2;
	static Command cmdMenu;
	static Command cmdRetry2;
	static Command cmdOk, cmdCancel;

	static GameData		gameData	= null;
	static int			sharedState;

	/**
	 * 3200 bytes (200 * 2 * 8), allocated with each instance.
	 */
	byte[]				buffer		= new byte[200 * 2 * 8];

	private int			stage;
	private int			phase;
	private int			heldKeys;
	private int			inputCode;
	private int			clearedRows;
	private int			cursorCol;
	private int			cursorCol2;

	private int[][]		board;
	private int[][]		blockBoard;

	private int			level;
	private int			energy;

	private int			animY;
	private int			animStep;

	private int[]		columnCount;

	private int			animFrame2;
	private int			boardOffsetY;

	private int			lastChain;
	private int			bonusLevel;
	private int			animFrame3;
	private int			idleTimer;
	private int			totalScore;

	/**
	 * Per-index countdowns for the intro, drop and clear animations; 8 starts a full fade, and
	 * reaching 1 (intro) or 0 (clear) sets columnDone for that index.
	 */
	private int[]		columnFade;
	private int[][]		clearedBoard;

	private int			animPhase;
	private int			bonus;
	private int			chainState;
	private int			chainMilestones;

	private long		frameTime;
	private long		lastTime;
	private long		clearStartTime;
	private long		lastClearTime;
	private long		menuOpenedMs;
	private long		introStartTime;
	private long		flashTime;
	private long		hintLastMs;
	private long		lastMoveTime;
	private long		keyTime;
	private long		currentTime;
	private long		startTime2;
	private long		nowAlt;
	private long		pauseLastMs;

	/**
	 * Key repeat timing: the first repeat waits 200 - repeatDelayLevel * 10 ms, later ones 100 -
	 * 10 * (repeatDelayLevel + delayMs) ms, so with both 0 a held key repeats after 200 ms and
	 * then every 100 ms.
	 */
	private int			repeatDelayLevel;
	private long		delayMs;

	private boolean		gameOver2;
	private boolean		bonusRound;
	private boolean		gameOver3;
	private boolean		settling;
	private boolean		nextRefillSpecial;
	private boolean		chaining;

	private boolean[]	columnDone;
	private boolean[]	columnFull;

	private boolean		clearing;
	private boolean		chainFlag2;
	private boolean		bonusFlag;

	private boolean[][]	cellFlags;
	private boolean[]	columnFlags;

	private boolean		gameOver;
	private boolean		muted;
	private boolean		inputLocked;

	private Image[]		images;

	/**
	 * Slot 0 is set alongside setStage calls and slot 1 alongside playEffect and one-shot cues;
	 * all of this bookkeeping is skipped while paused is set.
	 */
	private int[]		soundIds;
	private boolean[]	soundPlayed;
	private boolean		paused;

	puyozurashi midlet;

	/**
	 * While true, play does not drain energy.
	 */
	private static boolean fastDrop;

	/**
	 * Raised when any intro fade reaches 1, so the effect plays once per tick rather than once per
	 * index.
	 */
	private static boolean needsRefresh;

	/**
	 * Advances one frame. Returns true only when updateCursor() took the tick; every other path
	 * runs the current phase and returns false.
	 */
	private boolean tick() {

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

						needsRefresh = true;
						columnDone[i] = true;
					}
				}

				if(needsRefresh) {
					needsRefresh = false;

					if(!paused) {
						soundPlayed[1] = true;
						soundIds[1] = 13;
						playEffect(10);
					}
				}

				if(boardOffsetY >= 6 * 32) {
					phase++;
					boardOffsetY = 0;

					cursorCol2 = 0;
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
					if(!paused) {
						soundPlayed[1] = true;
						soundIds[1] = 9;
					}

				}
				break;

			case 2:

				// While this state is open the tick stops here: 131072 resumes play and 262144
				// records the score and returns to stage 1.
				if(gameOver2) {
					if(inputCode == 131072) {

						frameTime = System.currentTimeMillis();
						lastTime = frameTime;

						gameOver2 = false;

						if(!paused) {
							soundPlayed[0] = true;
							setStage(currentMusic);
						}

						setSoftKeys(cmdContinue, null);

						// keep the bonus timer from running while paused
						long tm = currentTime - startTime2;
						// Example: with 4 s of bonus time used before the break, tm is 4000 and
						// startTime2 becomes now - 4000, so 6 s of the 10 s window remain.
						currentTime = System.currentTimeMillis();
						startTime2 = currentTime - tm;

					} else if(inputCode == 262144) {

						insertScore();

						// lastChain keeps the final chain length before the counters are cleared.
						lastChain = bonusLevel;

						bonusLevel = 0;
						bonus = 0;
						inputLocked = false;
						settling = false;
						chainFlag2 = false;
						clearing = false;

						level = 0;

						loadStageAssets();

						stage = 1;
						phase = 0;
						gameOver2 = false;
						if(!paused) {
							soundPlayed[0] = true;
							soundIds[0] = 0;
							if(!muted) {
								setStage(0);
							}
							currentMusic = 0;
						}

						loadSoundSetting();
						if(!paused) {
							setSoftKeys(cmdNewGame, cmdNext);
						} else {
							setSoftKeys(cmdMenu2, cmdNext);
						}
					}
					break;
				}

				// Holds play after a level clear: soft keys are set once through counter, 262144
				// leaves through stage 10, and when the elapsed check passes the next level starts
				// from the intro phase with fresh boards.
				if(bonusRound) {
					nowAlt = System.currentTimeMillis();
					animPhase++;
					if(inputCode == 65536) {
						nowAlt += 2000;
					}

					nowAlt = pauseLastMs;

					if(counter == 0) {
						counter = 1;
						setSoftKeys(null, cmdRetry2);
					}
					if(inputCode == 262144) {

						stage = 10;
						applyStage();
					}

					if(nowAlt - pauseLastMs > 2000) {
						bonusRound = false;
						animFrame3 = 0;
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

						bonusLevel = 0;
						bonus = 0;
						inputLocked = false;
						settling = false;
						chainFlag2 = false;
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

				if(gameOver3) {
					if(mode == 1) {
						if(inputCode == 262144) {
							stage = 10;
							applyStage();
						}
					} else {
						if(inputCode == 262144) {
							loadStageAssets();
							resetGameState();

							stage = 1;
							phase = 0;

							inputCode = 0;
							loadSoundSetting();
							if(!paused) {
								setSoftKeys(cmdNewGame, cmdNext);
							} else {
								setSoftKeys(cmdMenu2, cmdNext);
							}

							if(!paused) {
								soundPlayed[0] = true;
								soundIds[0] = 0;
								setStage(0);
							}
						}
					}

					// Skips the animation once a handler above has cleared the flag.
					if(!gameOver3)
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

				// The bonus-match mode lasts 10 seconds from startTime2; clearMatches is used
				// instead of clearComboMatches while it holds.
				if(bonusFlag) {
					currentTime = System.currentTimeMillis();
					if(currentTime - startTime2 > 10000) {
						bonusFlag = false;
					}

				}

				// gameOver is raised by the chain step further down; the cue for that chain is
				// picked here on the next tick from bonusLevel % 20, e.g. chain 12 gives 32 and
				// chain 21 wraps to case 1 and gives 25.
				if(gameOver) {
					gameOver = false;

					if(!paused) {
						soundPlayed[1] = true;

						switch(bonusLevel % 20) {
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
				if(((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {

					frameTime = System.currentTimeMillis();

					// Drain per tick is r = 2q + q / 5 with q = (15 + level + animFrame3 / 2) /
					// 10: level 0 with no clears gives q = 1, r = 2, so the full 220 lasts 110
					// ticks; level 5 with 10 clears gives q = 2, r = 4.
					if(!fastDrop)
						energy -= 2 * ((15 + level + animFrame3 / 2) / (10)) + ((15 + level + animFrame3 / 2) / (10)) / 5;

					// Warning music starts once fewer than 50 drain steps remain, e.g. energy
					// below 100 at r = 2; the soundIds[0] check stops it restarting every tick.
					if(energy / (2 * ((15 + level + animFrame3 / 2) / (10)) + ((15 + level + animFrame3 / 2) / (10)) / 5) < 50) {
						if(soundIds[0] != 8) {

							if(!paused) {
								soundPlayed[0] = true;
								soundIds[0] = 8;
								setStage(5);
							}
						}
					}

					lastTime = frameTime;

					// Out of energy: play ends, the score is inserted and retry is offered; an
					// exception from saveData is swallowed.
					if(energy <= 0) {
						energy = 0;

						gameOver3 = true;

						insertScore();

						setSoftKeys(null, cmdRetry2);

						if(!paused) {
							soundPlayed[1] = true;
							soundIds[1] = 11;
							soundPlayed[0] = false;
							try {

								saveData();

							} catch(Exception e) {

							}
						}
					}
				}

				// Refreshed every tick so the repeat check below measures the time since keyTime.
				lastMoveTime = System.currentTimeMillis();

				if(!gameOver3) {

					// 4 and 4096 step cursorCol2 up, wrapping 7 to 0; 256 and 32768 step it down,
					// wrapping 0 to 7.
					if((inputCode == 4) || (inputCode == 4096)) {
						cursorCol2++;
						if(cursorCol2 > 7) cursorCol2 = 0;
						if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
							soundPlayed[1] = true;
							soundIds[1] = 3;
							playEffect(3 + 4);

						}

						lastMoveTime = System.currentTimeMillis();
						keyTime = lastMoveTime;

					} else if((inputCode == 16) || (inputCode == 8192)) {

						// Rotates the cells of cursorCol2 by one: each value moves to the next
						// higher index and index 7 wraps to 0. A resulting match locks input and
						// starts a clear.
						int jf;
						jf = board[cursorCol2][7];
						board[cursorCol2][7] = board[cursorCol2][6];
						board[cursorCol2][6] = board[cursorCol2][5];
						board[cursorCol2][5] = board[cursorCol2][4];
						board[cursorCol2][4] = board[cursorCol2][3];
						board[cursorCol2][3] = board[cursorCol2][2];
						board[cursorCol2][2] = board[cursorCol2][1];
						board[cursorCol2][1] = board[cursorCol2][0];
						board[cursorCol2][0] = jf;

						if(countMatches() != 0) {
							clearedRows = 0;

							inputLocked = true;
						}

						// Checked after countMatches, so a rotation that locks input plays the
						// sound only when lastChain is 0.
						if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
							soundPlayed[1] = true;
							soundIds[1] = 12;
							playEffect(9);

						}

						lastMoveTime = System.currentTimeMillis();
						keyTime = lastMoveTime;

					} else if((inputCode == 64) || (inputCode == 16384)) {

						// Opposite rotation: each value moves one index lower and index 0 wraps to
						// 7.
						int fj;
						fj = board[cursorCol2][0];
						board[cursorCol2][0] = board[cursorCol2][1];
						board[cursorCol2][1] = board[cursorCol2][2];
						board[cursorCol2][2] = board[cursorCol2][3];
						board[cursorCol2][3] = board[cursorCol2][4];
						board[cursorCol2][4] = board[cursorCol2][5];
						board[cursorCol2][5] = board[cursorCol2][6];
						board[cursorCol2][6] = board[cursorCol2][7];
						board[cursorCol2][7] = fj;

						if(countMatches() != 0) {
							clearedRows = 0;

							inputLocked = true;
						}

						if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
							soundPlayed[1] = true;
							soundIds[1] = 12;
							playEffect(9);

						}

						lastMoveTime = System.currentTimeMillis();
						keyTime = lastMoveTime;

					} else if((inputCode == 256) || (inputCode == 32768)) {

						cursorCol2--;
						if(cursorCol2 < 0) cursorCol2 = 7;

						if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
							soundPlayed[1] = true;
							soundIds[1] = 3;
							playEffect(3 + 4);

						}

						lastMoveTime = System.currentTimeMillis();
						keyTime = lastMoveTime;

					}

					// key repeat while the previous key is still held
					if(inputCode != heldKeys) {

						// Repeats the action of heldKeys only when inputCode differs from it; a
						// press handled above sets keyTime to now, so nothing repeats on that
						// tick.
						if(lastMoveTime - keyTime > 200 - repeatDelayLevel * 10) {
							if((heldKeys == 4) || (heldKeys == 4096)) {
								cursorCol2++;
								if(cursorCol2 > 7) cursorCol2 = 0;
								if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
									soundPlayed[1] = true;
									soundIds[1] = 3;
									playEffect(3 + 4);

								}

								lastMoveTime = System.currentTimeMillis();
								// Backdates keyTime so the next repeat needs only the shorter
								// interval, e.g. 100 ms with both delay settings at 0.
								keyTime = lastMoveTime - 100 - delayMs * 10;

							} else if((heldKeys == 16) || (heldKeys == 8192)) {

								int jf;

								jf = board[cursorCol2][7];

								board[cursorCol2][7] = board[cursorCol2][6];
								board[cursorCol2][6] = board[cursorCol2][5];
								board[cursorCol2][5] = board[cursorCol2][4];
								board[cursorCol2][4] = board[cursorCol2][3];
								board[cursorCol2][3] = board[cursorCol2][2];
								board[cursorCol2][2] = board[cursorCol2][1];
								board[cursorCol2][1] = board[cursorCol2][0];
								board[cursorCol2][0] = jf;

								if(countMatches() != 0) {
									clearedRows = 0;

									inputLocked = true;
								}

								if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
									soundPlayed[1] = true;
									soundIds[1] = 12;
									playEffect(9);

								}

								lastMoveTime = System.currentTimeMillis();
								keyTime = lastMoveTime - 100 - delayMs * 10;

							} else if((heldKeys == 64) || (heldKeys == 16384)) {

								int fj;
								fj = board[cursorCol2][0];
								board[cursorCol2][0] = board[cursorCol2][1];
								board[cursorCol2][1] = board[cursorCol2][2];
								board[cursorCol2][2] = board[cursorCol2][3];
								board[cursorCol2][3] = board[cursorCol2][4];
								board[cursorCol2][4] = board[cursorCol2][5];
								board[cursorCol2][5] = board[cursorCol2][6];
								board[cursorCol2][6] = board[cursorCol2][7];
								board[cursorCol2][7] = fj;

								if(countMatches() != 0) {
									clearedRows = 0;

									inputLocked = true;
								}

								if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
									soundPlayed[1] = true;
									soundIds[1] = 12;
									playEffect(9);

								}

								lastMoveTime = System.currentTimeMillis();
								keyTime = lastMoveTime - 100 - delayMs * 10;

							} else if((heldKeys == 256) || (heldKeys == 32768)) {

								cursorCol2--;
								if(cursorCol2 < 0) cursorCol2 = 7;

								if(!paused && ((!inputLocked && !settling) || lastChain == 0) && !chainFlag2) {
									soundPlayed[1] = true;
									soundIds[1] = 3;
									playEffect(3 + 4);

								}

								lastMoveTime = System.currentTimeMillis();
								keyTime = lastMoveTime - 100 - delayMs * 10;

							}

						}
					}
				}

				// Drop stage after a clear: on frame 0 the indexes whose eight cells all hold 11
				// get fade 1, then dropBlocks runs once a tick for 9 ticks, then a 300 ms pause
				// before checking for a follow-on match.
				if(chainFlag2) {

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
							chainFlag2 = false;

							// A new match continues the chain; otherwise the chain ends and its
							// counters and flags reset.
							if(countMatches() != 0) {

								inputLocked = true;
							} else {
								chainState = 0;
								cellFlags = new boolean[5][2];
								lastChain = bonusLevel;

								if(!paused && animFrame3 < 5 + (level + 1) * 5 && animFrame3 < 99) {
									soundPlayed[1] = true;
									soundIds[1] = 14;
									if(0 == checkState()) {
										if(soundIds[0] != 6) {
											soundPlayed[0] = true;
											soundIds[0] = 5;
											setStage(2);
										}
									}
								}

								inputLocked = false;
								settling = false;

								lastChain = 0;
								chainFlag2 = false;

								if(lastChain>1)
								{
									energy = 220;
								}

								bonusLevel = 0;
								bonus = 0;
								// Level clear when animFrame3 reaches 5 + (level + 1) * 5 or 99:
								// 10 clears at level 0, 20 at level 2, and from level 18 the limit
								// of 99 applies.
								if(animFrame3 >= 5 + (level + 1) * 5 || animFrame3 >= 99) {
									if(!paused) {
										soundPlayed[0] = true;
										soundIds[0] = 5;
										setStage(2);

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

									nowAlt = System.currentTimeMillis();
									pauseLastMs = nowAlt;

									bonusFlag = false;
								}

								frameTime = System.currentTimeMillis();
								lastTime = frameTime;

							}

							clearStartTime = System.currentTimeMillis();

							lastClearTime = clearStartTime;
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
						clearStartTime = System.currentTimeMillis();
						lastClearTime = clearStartTime;

						clearing = false;
					}
				}

				// While a clear is pending, energy is refilled to 220 and the drain timers reset;
				// 300 ms after lastClearTime the board moves to settling.
				if(inputLocked && (!clearing) && !chainFlag2) {

					energy = 220;

					frameTime = System.currentTimeMillis();
					lastTime = frameTime;

					clearStartTime = System.currentTimeMillis();

					if(clearStartTime - lastClearTime > 300) {
						inputLocked = false;
						settling = true;
					}
				}

				if(settling && (!clearing)) {
					settling = false;
					if(level > -1 || nextRefillSpecial) {

						for(i = 0; i < 8; i++) {
							for(j = 0; j < 8; j++) {
								if(board[i][j] == 5) {
									clearGarbage(j, i);
								}
							}
						}
					}

					// Every cell other than 10 is passed with its indexes swapped as (j, i).
					for(i = 0; i < 8; i++) {
						for(j = 0; j < 8; j++) {
							if(board[i][j] != 10) {
								if(bonusFlag)
									clearMatches(j, i);
								else {
									clearComboMatches(j, i);
								}
							}
						}
					}

					if(!bonusFlag && chaining) {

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
					} else if(bonusFlag) {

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

						clearStartTime = System.currentTimeMillis();

						lastClearTime = clearStartTime;

						bonusLevel++;

						lastChain = bonusLevel;

						// idleTimer keeps the longest chain reached so far.
						if(idleTimer < bonusLevel) idleTimer = bonusLevel;

						animFrame3++;

						// chainMilestones counts every fifth chain step.
						if(bonusLevel % 5 == 0) chainMilestones++;

						if(!paused) {
							if(bonusLevel == 1) {
								soundPlayed[0] = true;
								soundIds[0] = 7;
								setStage(4);
							}
							// A pending cue 16 is left in place, and gameOver is then not raised
							// either.
							if(soundPlayed[1] && soundIds[1] == 16) {

							} else {
								gameOver = true;
								soundPlayed[1] = true;
								// Cue 17 + chain and effect 13 + chain, capped at chain 6: chain 3
								// gives 20 and 16, chain 9 gives 23 and 19.
								if(bonusLevel > 6) {
									soundIds[1] = 17 + 6;
									playEffect(19);
								} else {
									soundIds[1] = 17 + bonusLevel;
									playEffect(13 + bonusLevel);
								}
							}
						}

					} else {

						// Nothing marked: start the drop stage and refill blockBoard, taking the
						// (6, 0) refill once when nextRefillSpecial is set.
						animFrame2 = 0;

						chainFlag2 = true;

						if(nextRefillSpecial) {
							nextRefillSpecial = false;
							fillBoard2(blockBoard, 6, 0);
						} else {
							fillBoard2(blockBoard, 4 + 1, 1);
						}

						frameTime = System.currentTimeMillis();
						lastTime = frameTime;

					}

				}

				// Opens the gameOver2 state; since that state is checked first on later ticks, the
				// same code then resumes play.
				if(inputCode == 131072 && !gameOver3 && !bonusRound) {

					gameOver2 = true;

					if(!paused) {
						soundPlayed[1] = true;
						soundIds[1] = 15;
						playEffect(11);
						soundPlayed[0] = false;
						try {

							saveData();

						} catch(Exception e) {
						}
					}

					setSoftKeys(cmdRetry, cmdBack);
				}

				if(gameOver3) {

					// Runs only on the tick energy reached zero, because later gameOver3 ticks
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
	 * Last music stage used; resuming from gameOver2 replays it and a restart sets it to 0. It
	 * starts at -1.
	 */
	private static int currentMusic = -1;
}
