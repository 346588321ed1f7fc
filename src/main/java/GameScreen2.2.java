/*
 * Renders one frame of an 8-by-8 block puzzle screen onto the given Graphics. It draws an energy
 * gauge and a frame image, then a body chosen by phase, then a level counter, an eight-digit score
 * and an optional countdown strip. In phase 2 the board, cursor row, bond lines between equal
 * neighbours, a timer and bonus panel, and the game-over or bonus-round overlays are all read from
 * fields that other code updates between frames. Every picture, digits included, comes from the gc
 * table by index, so positions are worked out from image widths and heights. Drawing also changes
 * state: it can zero bonus, reallocates the column flag arrays, advances animFrame and loads one
 * image the first time it is needed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen implements Runnable {

	/**
	 * energy is used directly as the gauge width in pixels, measured against a 220-pixel well.
	 */
	private int energy, level, totalScore, bonus;
	private long currentTime;
	Image backImage = null;
	private boolean bonusFlag;
	private long startTime2;
	private int bonusTimer2;

	private int heldKeys;

	private int cursorCol;
	private int cursorCol2;   //[0, 7]
	/**
	 * A cell below 10 holds a live block whose value picks an image group seven entries wide;
	 * value 5 uses the gc[101] images instead.
	 */
	private int[][] board;
	/**
	 * An entry of 10 means no clear is pending; an entry below 10 is the value of a block playing
	 * its clear animation.
	 */
	private int[][] clearedBoard;
	/**
	 * Values 0 to 4 pick clear-animation frames; 5 or above also hides the timer panel.
	 */
	private int animPhase;
	private int animStep;
	private int blinkPhase;
	private boolean[] columnDone;
	private boolean[] columnFull;
	private boolean chaining;
	private int phase;
	private int animY;
	private int animFrame;
	private boolean bonusRound;
	private int animFrame3;
	private boolean gameOver2;
	private boolean gameOver3;

	static Command cmdBack;
	Image backImage2 = null;
	private Image[] gc;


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

		drawImage(gc[52], 0, 0);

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
			fillRect(24, (240 - cursorCol2 * gc[64].getHeight()) - gc[64].getHeight() - 27 + 4, 192, gc[54].getHeight() - 8);

			if (gameOver2) {
				drawImage(gc[63], 120 - gc[63].getWidth() / 2, 120 - gc[63].getHeight() / 2);
			}else {
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						if (board[i][j] < 10) {
							// Finished columns draw from gc[68 + v*7] instead of gc[64 + v*7].
							if(columnDone[j]) {
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									// x works out to 120 + 3w - j*w, so column 0 is rightmost;
									// with w = 20, column 0 is at 180 and column 7 at 40. y is 213
									// - (i+1)*h.
									drawImage(gc[68 + board[i][j] * 7], (120 + gc[68].getWidth() * 4) - j * gc[68].getWidth() - gc[68].getWidth(), 240 - i * gc[68].getHeight() - gc[68].getHeight() - 27);
								}else {
									drawImage(gc[101], (120 + gc[68].getWidth() * 4) - j * gc[68].getWidth() - gc[68].getWidth(), 240 - i * gc[68].getHeight() - gc[68].getHeight() - 27);
								}
							}else if(!chaining || (chaining && clearedBoard[i][j] == 10)) {
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(gc[64 + board[i][j] * 7], (120 + gc[64].getWidth() * 4) - j * gc[64].getWidth() - gc[64].getWidth(), 240 - i * gc[64].getHeight() - gc[64].getHeight() - 27);
								}else {
									drawImage(gc[101], (120 + gc[64].getWidth() * 4) - j * gc[64].getWidth() - gc[64].getWidth(), 240 - i * gc[64].getHeight() - gc[64].getHeight() - 27);
								}
							}
						} else if (clearedBoard[i][j] < 10) {
							// Frames 0 to 2 come from the block's own image group, and 3 and 4 use
							// the shared gc[99] and gc[100]; value 5 steps through gc[101] to
							// gc[105].
							switch (animPhase) {
							case 0:
							case 1:
							case 2:
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(gc[65 + clearedBoard[i][j] * 7 + animPhase], (120 + gc[65].getWidth() * 4) - j * gc[65].getWidth() - gc[65].getWidth(), 240 - i * gc[65].getHeight() - gc[65].getHeight() - 27);
								}else {
									drawImage(gc[101 + animPhase], (120 + gc[101].getWidth() * 4) - j * gc[101].getWidth() - gc[101].getWidth(), 240 - i * gc[101].getHeight() - gc[101].getHeight() - 27);
								}
								break;

							case 3:
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(gc[99], (120 + gc[99].getWidth() * 4) - j * gc[99].getWidth() - gc[99].getWidth(), 240 - i * gc[99].getHeight() - gc[99].getHeight() - 27);
								}else {
									drawImage(gc[101 + animPhase], (120 + gc[101].getWidth() * 4) - j * gc[101].getWidth() - gc[101].getWidth(), 240 - i * gc[101].getHeight() - gc[101].getHeight() - 27);
								}

								break;

							case 4:
								if(board[i][j] != 5 && clearedBoard[i][j] != 5) {
									drawImage(gc[100], (120 + gc[100].getWidth() * 4) - j * gc[100].getWidth() - gc[100].getWidth(), 240 - i * gc[100].getHeight() - gc[100].getHeight() - 27);
								}else {
									drawImage(gc[101 + animPhase], (120 + gc[101].getWidth() * 4) - j * gc[101].getWidth() - gc[101].getWidth(), 240 - i * gc[101].getHeight() - gc[101].getHeight() - 27);
								}
								break;
							}
						}

						
						// Draw the cursor
						if(j == cursorCol && i == cursorCol2) {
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
							if (gameOver3) {
								dx = 0;
							}


							drawImage(gc[54], 120 - (gc[54].getWidth() / 2) + dx, (240 - i * gc[64].getHeight()) - gc[64].getHeight() - 27);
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
											drawImage(gc[69 + board[i][j] * 7], (142 + gc[64].getWidth() * 4) - j * gc[64].getWidth() - gc[64].getWidth() * 2,  247 - i * gc[64].getHeight() - gc[64].getHeight() - 27);
										}
										
										// 四角の縦の連結画像
										if (i < 7 && board[i][j] == board[i + 1][j] && board[i][j] != 5 && clearedBoard[i][j] != 5) {       //vertical i < 7 
											drawImage(gc[70 + board[i][j] * 7], (125 + gc[64].getWidth() * 4) - j * gc[64].getWidth() - gc[64].getWidth() ,  (261 - i * gc[64].getHeight()) - 27 - gc[64].getHeight() * 2);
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
						String str = "" + bonusTimer2;
						// Centres the timer digits and the gc[59] suffix on x 120.
						int x = (120 - (gc[59].getWidth() + str.length() * gc[42].getWidth()) / 2);
						String strMax = "1";
						for (int j = 0; j < str.length() - 1; j++) {
							strMax += "0";
						}
						for (int n = 0; n < str.length(); n++) {
							int max = Integer.parseInt(strMax);
							drawImage(gc[42 + (bonusTimer2 / max) % 10], x, 97);
							if (max > 0) {
								strMax = "" + (max / 10);
							}
							x += gc[42].getWidth();
						}
						drawImage(gc[59], x, 97);
						x += gc[59].getWidth();

						str = "" + bonus;
						strMax = "1";
						for (int j = 0; j < str.length() - 1; j++) {
							strMax += "0";
						}

						// Bonus amount and the panel behind it
						int maxWidth = ((gc[0].getWidth() * str.length()) + gc[15].getWidth());
						int maxWidth2 = maxWidth + gc[55].getWidth() * 2;
						int startWidth = x - (maxWidth2);
						int startWidth2 = x - (maxWidth + gc[55].getWidth());
						// Whole middle tiles are drawn, plus one extra tile near the right cap
						// when the width is not a multiple of the tile width.
						int tiles = (maxWidth / gc[56].getWidth());
						int remainder = maxWidth % gc[56].getWidth();
						for (int m2 = 0; m2 < tiles; m2++) {
							drawImage(gc[56], startWidth + gc[55].getWidth() + (gc[56].getWidth() * m2), 128);
						}
						if (remainder > 0) {
							drawImage(gc[56], startWidth + maxWidth2 - gc[57].getWidth() - gc[55].getWidth(), 128);
						}
						// Left side of backboard
						drawImage(gc[55], startWidth, 128);
						// Right side of backboard
						drawImage(gc[57], startWidth + maxWidth2 - gc[57].getWidth(), 128);
						drawImage(gc[15], startWidth2 , 128 + gc[57].getHeight() / 2 - gc[15].getHeight() / 2);
						x = startWidth2 + gc[15].getWidth();

						for (int n = 0; n < str.length(); n++) {
							int max = Integer.parseInt(strMax);
							drawImage(gc[0 + (bonus / max) % 10], x, 128 + gc[57].getHeight() / 2 - gc[15].getHeight() / 2);
							if (max > 0) {
								strMax = "" + (max / 10);
							}
							x += gc[0].getWidth();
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

			// gc[61] follows animY, and gc[62] joins it once animStep exceeds 4.
			if (gameOver3) {
				drawImage(gc[61], 120 - gc[61].getWidth() / 2, animY);
				if (animStep > 4) {
					drawImage(gc[62], 120 - gc[62].getWidth() / 2, 144);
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
				drawImage(gc[58], 120 - gc[58].getWidth() / 2, 94);

				
				try {

					// The shown bonus is (level+1)*10000; level 2 gives 30000, which is five
					// digits.
					String bonusNum = "" + ((level + 1) * 10000);
					int scoreWidth = gc[15].getWidth() + bonusNum.length() * gc[0].getWidth();
					int scoreWidth2 = 120 - scoreWidth / 2;


					int tiles = (scoreWidth / gc[56].getWidth());
					int remainder = scoreWidth % gc[56].getWidth();

					int startBWidth2 = scoreWidth2;

					for (int m2 = 0; m2 < tiles; m2++) {
						drawImage(gc[56], scoreWidth2 , 191);
						scoreWidth2 += gc[56].getWidth();
					}
							
					if (remainder > 0) {
						// The partial tile is moved left so that its right edge lands at
						// startBWidth2 + scoreWidth, against the right cap.
						drawImage(gc[56], scoreWidth2 - gc[56].getWidth() + remainder , 191);
					}

					// Left side of backboard
					drawImage(gc[55], startBWidth2 - gc[55].getWidth(), 191);
					// Right side of backboard
					drawImage(gc[57], startBWidth2 + scoreWidth, 191);
					String strMax = "1";
					for (int j = 0; j < bonusNum.length() - 1; j++) {
						strMax += "0";
					}
					drawImage(gc[15], startBWidth2 , 191 + gc[57].getHeight() / 2 - gc[15].getHeight() / 2);
					scoreWidth2 = startBWidth2 + gc[15].getWidth();
					
					for (int n = 0; n < bonusNum.length(); n++) {
						int max = Integer.parseInt(strMax);

						drawImage(gc[0 + ((level + 1) * 10000) / max % 10], scoreWidth2, 191 + gc[57].getHeight() / 2 - gc[15].getHeight() / 2);
						if (max > 0) {
							strMax = "" + (max / 10);
						}
						scoreWidth2 += gc[0].getWidth();
					}
				}catch(Exception x) {}

			}

			break;
		}

		// Draw score and level
		if(5 + (level + 1) * 5 < 99) {
			// Centres the digits, separator and gc[18] around x 51.
			int x = 51 - (gc[18].getWidth() + 8 + 44 + 3) / 2;
			// Only the last two digits of animFrame3 appear.
			drawImage(gc[(animFrame3 / 10) % 10], x, 3);
			x += 11;

			drawImage(gc[animFrame3 % 10], x, 3);
			x += 11;

			drawImage(gc[16], x, 3);
			x += 8;

			drawImage(gc[(5 + (level + 1) * 5) / 10 % 10], x, 3);
			x += 11;

			drawImage(gc[(5 + (level + 1) * 5) % 10], x, 3);
			x += 14;

			drawImage(gc[18], x, 3);
		}else {  //99
			int x = 51 - (gc[18].getWidth() + 8 + 44 + 3) / 2;
			drawImage(gc[(animFrame3 / 10) % 10], x, 3);
			x += 11;

			drawImage(gc[animFrame3 % 10], x, 3);
			x += 11;

			drawImage(gc[16], x, 3);
			x += 11;

			drawImage(gc[9], x, 3);
			x += 11;

			drawImage(gc[9], x, 3);
			x += 11;

			drawImage(gc[18], x, 3);

		}

		// Scores past eight digits are shown as 99999999.
		if(totalScore > 99999999) {
			for(int n = 0; n < 8; n++) {
				drawImage(gc[9], 116 + n * 11, 3);
			}
			drawImage(gc[17], 116 + 8 * 11, 3);
		}else{
			// The top digit needs no % 10 because totalScore is at most 99999999 here.
			drawImage(gc[totalScore / 10000000], 116, 3);
			drawImage(gc[totalScore / 1000000 % 10], 116 + 11, 3);
			drawImage(gc[totalScore / 100000 % 10], 116 + 11 * 2, 3);
			drawImage(gc[totalScore / 10000 % 10], 116 + 11 * 3, 3);

			drawImage(gc[totalScore / 1000 % 10], 116 + 11 * 4, 3);
			drawImage(gc[totalScore / 100 % 10], 116 + 11 * 5, 3);
			drawImage(gc[totalScore / 10 % 10], 116 + 11 * 6, 3);
			drawImage(gc[totalScore % 10], 116 + 11 * 7, 3);

			drawImage(gc[17], 116 + 11 * 8, 3);
		}

		if (bonusFlag) {
			g.setColor(255, 255, 255);
			fillRect(10, 0, 200, 20);
			g.setColor(0, 0, 0);
			// Seconds left is 10 minus the whole seconds between startTime2 and currentTime; 3500
			// ms elapsed shows 7. currentTime is not sampled here and nothing clamps the result.
			drawText("フィーバー状態! 残り" + (10L - ((currentTime - startTime2) / 1000L)), 10, 20);  
		}

	// Leaves white as the current colour for whatever draws next.
	g.setColor(255, 255, 255);
	}
}
