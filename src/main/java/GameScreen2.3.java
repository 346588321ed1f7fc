/*
 * Paints one frame of a menu-driven screen in three modes chosen by phase: a two-button menu with
 * a description box (0), a paged help window (1), and a results table with an optional dialog (2
 * to 4). Each mode has a settled layout, drawn once dropFlag is true, and an entrance/exit
 * animation drawn while it is false. In the animation, keyStates holds horizontal slide offsets
 * and keyMap holds panel heights, and both are advanced inside paintStage itself. nextPhase picks
 * sliding in (1) or out (2). The animation changes phase, dropFlag and the soft keys when it ends,
 * so paintStage must be called once per frame for it to progress.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen implements Runnable
{
	/**
	 * Commands handed to setSoftKeys when an animation finishes; which pair is used depends on the
	 * mode that just settled.
	 */
	static Command cmdBack;
	static Command cmdOk;
	static Command cmdNext;
	static Command cmdRetry;
	static Command cmdOptions;
	/**
	 * Only ever compared against 16 below, in branches that choose the same value either way.
	 */
	private int frameCount;
	/**
	 * Selects the dialog content on the results screen: 0 draws no dialog, 1 a single fixed label,
	 * 2 the labelTexts list, 3 the two numbers held in gridHeight and gridWidth.
	 */
	private int netState;
	private boolean popupVisible;
	/**
	 * Body height of the growing dialog frame drawn when popupVisible is true; the corner images
	 * follow its bottom edge.
	 */
	private int popupHeight;
	/**
	 * Printed as a number on the second line of the netState 3 dialog; gridHeight is printed on
	 * the first line.
	 */
	private int gridWidth;
	private int gridHeight;
	/**
	 * Selects the screen mode: 0 menu, 1 help pages, 2 to 4 the shared results layout; any other
	 * value draws only the background.
	 */
	private int phase;
	/**
	 * Selected menu button in mode 0 and help page in mode 1, where values 0 to 4 each fill all
	 * twelve lines of text.
	 */
	private int menuIndex;
	private int fontHeight;
	/**
	 * Five rows, one per results line. Each value shows as eight digits, clamped to 99999999 when
	 * larger.
	 */
	private int[] scores;
	/**
	 * Shown as two digits per row, so only the last two digits of values of 100 or more appear.
	 */
	private int[] chainCounts;
	/**
	 * Shown as three digits per row, like highspeed below.
	 */
	private int[] bonuses;
	private int highspeed;
	/**
	 * Horizontal slide offsets for up to four animated elements. Each element is drawn at its
	 * settled x minus the full travel (156, 198 or 240) plus this value, so 0 is off-screen to the
	 * left and full travel is in place.
	 */
	private int[] keyStates;
	/**
	 * Current heights of the animated panels. Index 3 is used in modes 0 and 2 to 4, index 0 in
	 * mode 1, and index 1 in modes 2 to 4.
	 */
	private int[] keyMap;
	/**
	 * Animation direction: 1 slides elements in and grows panels, 2 shrinks panels and then slides
	 * elements out; other values freeze the animation.
	 */
	private int nextPhase;
	private int scrollX;
	private int scrollY;
	/**
	 * True once the entrance animation has finished; while it is set, each mode draws its fixed
	 * layout and skips the animation code.
	 */
	private boolean dropFlag;
	private Image[] images;
	/**
	 * Eight entries; the netState 2 dialog draws the first six and uses the full length in its
	 * centering formula.
	 */
	private static String[] labelTexts = new String[8];
	/**
	 * Subtracted from labelTexts.length when centering the netState 2 list, so the list shifts
	 * down by half a line for each entry counted here.
	 */
	private static int emptyMessageCount;

	/**
	 * Draws the tiled background, then the current mode's layout or animation step; the animation
	 * branches also mutate keyStates, keyMap, dropFlag, phase and nextPhase.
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
			if (dropFlag) {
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
				if (frameCount > 16) {
					textX = 80 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) / 2;
				}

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

			// Animated menu: with keyStates[i] at 156 the buttons sit at x 12, the same place as
			// the settled layout.
			for (int i = 0; i < 2; i++) {
				drawImage(images[33], 12 + keyStates[i] - 156, 19 + i * 32);
				drawImage(
					images[28 - i],
					12 + images[32].getWidth() / 2 - images[28 - i].getWidth() / 2 + keyStates[i] - 156,
					19 + i * 32 + images[32].getHeight() / 2 - images[24 + i].getHeight() / 2);
			}
			// The box is only drawn once it has started moving. With keyStates[3] at 198 its left
			// edge lands at 24 and 8, and with keyMap[3] at 78 the bottom corners land at 213,
			// which matches the settled box.
			if (keyStates[3] > 0) {
				// frame
				try {
					g.setColor(255, 255, 255);
					fillRect(-174 + keyStates[3], 119, 113, 32 + keyMap[3]);
					fillRect(-190 + keyStates[3], 135, 145, keyMap[3]);
					g.setColor(40, 178, 247);
					fillRect(-174 + keyStates[3], 121, 113, 32 + keyMap[3] - 4);
					fillRect(-188 + keyStates[3], 135, 141, keyMap[3]);
				} catch (Exception e) {
				}
				// corners
				drawImage(images[34], -190 + keyStates[3], 119);
				drawImage(images[35], -61 + keyStates[3], 119);
				drawImage(images[37], -190 + keyStates[3], 135 + keyMap[3]);
				drawImage(images[36], -61 + keyStates[3], 135 + keyMap[3]);
			}

			// slide panels into place
			if (nextPhase == 1) {
				// Staggered entrance: each element moves 30 per frame and is clamped at its
				// target. For example keyStates[0] runs 30, 60, 90, and at 90 (at least 78) button
				// 1 starts to move; it reaches 156 on the sixth frame (180 clamped).
				if (keyStates[0] < 156) {
					keyStates[0] += 30;
				}
				if (keyStates[0] > 156) {
					keyStates[0] = 156;
				}
				if (keyStates[0] >= 78) {
					if (keyStates[1] < 156) {
						keyStates[1] += 30;
					}
					if (keyStates[1] > 156) {
						keyStates[1] = 156;
					}
					if (keyStates[1] >= 78) {
						if (keyStates[2] < 156) {
							keyStates[2] += 240;
						}
						if (keyStates[2] > 156) {
							keyStates[2] = 156;
						}
						if (keyStates[1] >= 78) {
							if (keyStates[3] < 198) {
								keyStates[3] += 30;
							}
							if (keyStates[3] > 198) {
								keyStates[3] = 198;
							}
							// The box grows only after it has fully arrived: 25, 50, 75, then 100
							// clamped to 78. That fourth step ends the animation, sets dropFlag
							// and the Next/Ok commands.
							if (keyStates[3] == 198) {
								if (keyMap[3] < 78) {
									keyMap[3] += 25;
								}
								if (keyMap[3] >= 78) {
									keyMap[3] = 78;
									dropFlag = true;
									setSoftKeys(cmdNext, cmdOk);
									return;
								}
							}
						}
					}
				}
			} else if (nextPhase == 2) { // slide panels away
				// Exit runs the entrance in reverse: the box shrinks first, then slides out, then
				// the buttons leave one after another as each passes 78.
				if (keyMap[3] > 0) {
					keyMap[3] -= 25;
				}
				if (keyMap[3] < 0) {
					keyMap[3] = 0;
				}
				if (keyMap[3] == 0) {
					if (keyStates[3] > 0) {
						keyStates[3] -= 30;
					}
					if (keyStates[3] < 0) {
						keyStates[3] = 0;
					}
					if (keyStates[3] <= 99 && keyStates[3] <= 78) {
						if (keyStates[1] > 0) {
							keyStates[1] -= 30;
						}
						if (keyStates[1] < 0) {
							keyStates[1] = 0;
						}
						if (keyStates[1] <= 78) {
							if (keyStates[0] > 0) {
								keyStates[0] -= 30;
							}
							if (keyStates[0] < 0) {
								keyStates[0] = 0;
							}
							if (keyStates[0] == 0) {
								if (phase == 1) {
									setSoftKeys(cmdRetry, cmdOk);
									return;
								}
								if (phase == 2) {
									setSoftKeys(cmdOptions, cmdOk);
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
			if (frameCount > 16) {}
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

			// window
			if (dropFlag) {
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
				if (frameCount > 16) {}
				// 24 + (66 - w / 2) centers the page label near x 90, the middle of the
				// 133-pixel-wide window.
				drawText(page, 24 + (66 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(page) / 2), 226);
				return;
			}

			g.setColor(255, 255, 255);
			// Animated help window: keyStates[0] at 240 puts its left edge at 24, and keyMap[0] at
			// 198 puts the bottom corners at 219, matching the settled window.
			fillRect(-216 + keyStates[0], 5, 133, 32 + keyMap[0]);
			fillRect(-232 + keyStates[0], 21, 165, 0 + keyMap[0]);
			g.setColor(40, 178, 247);
			fillRect(-216 + keyStates[0], 7, 133, 28 + keyMap[0]);
			fillRect(-230 + keyStates[0], 21, 161, 0 + keyMap[0]);
			// corners
			drawImage(images[34], -232 + keyStates[0], 5);
			drawImage(images[35], -83 + keyStates[0], 5);
			drawImage(images[37], -232 + keyStates[0], 21 + keyMap[0]);
			drawImage(images[36], -83 + keyStates[0], 21 + keyMap[0]);
			g.setColor(255, 255, 255);

			// Slides in by 40 per frame (six frames to 240) and then grows by 40 per frame in the
			// same check. The height goes 40, 80, 120, 160, then 200 clamped to 198, which settles
			// the window with the Retry/Ok commands.
			if (nextPhase == 1) {
				if (keyStates[0] < 240) {
					keyStates[0] += 40;
					if (keyStates[0] > 240) {
						keyStates[0] = 240;
					}
				}
				if (keyStates[0] == 240 && keyMap[0] < 198) {
					keyMap[0] += 40;
					if (keyMap[0] >= 198) {
						keyMap[0] = 198;
						dropFlag = true;
						setSoftKeys(cmdRetry, cmdOk);
						return;
					}
				}
			} else if (nextPhase == 2) {
				// Exit shrinks the height to 0 first and then slides left. When the offset hits 0,
				// the code returns to mode 0 with nextPhase 1, so the menu entrance animation
				// plays again.
				if (keyMap[0] > 0) {
					keyMap[0] -= 40;
				}
				if (keyMap[0] < 0) {
					keyMap[0] = 0;
				}
				if (keyMap[0] == 0) {
					if (keyStates[0] > 0) {
						keyStates[0] -= 40;
					}
					if (keyStates[0] <= 0) {
						keyStates[0] = 0;
						phase = 0;
						dropFlag = false;
						nextPhase = 1;
						return;
					}
				}
			}
			break; }

		case 2:
		case 3:
		case 4: {
			// keyStates[0] is added here in both branches. In the settled branch it has reached
			// 240 after the entrance, so this image is shifted by that amount.
			drawImage(images[19], 120 + keyStates[0], 120 - images[19].getHeight() / 2);
			if (dropFlag) {
				drawImage(
					images[24],
					120 - images[24].getWidth() / 2,
					5 + images[33].getHeight() / 2 - images[24].getHeight() / 2);

				// Settled results: header image, a large table panel, a lower image, and a small
				// panel for the highspeed value, each with blue outline, white fill and corner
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
						drawImage(images[0 + chainCounts[row] / h % 10],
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
				// highspeed is drawn as three digits at a fixed x of 104, below the small panel's
				// label image.
				int h = 100;
				for (int n = 0; n < 3; n++) {
					drawImage(images[0 + highspeed / h % 10], 104 + 11 * n, 173 + images[33].getHeight() + images[0 + n].getHeight());
					h /= 10;
				}

				// With popupVisible false, a dialog is drawn only when netState is above 0; with
				// netState 0 the results stay uncovered.
				if (!popupVisible) {
					if (netState > 0) {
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

						if (netState == 1) { // connecting
							String tempstr = "\u901a\u4fe1\u4e2d";
							if (frameCount > 16) {}
							drawText(tempstr, 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(tempstr) / 2,
								120 + fontHeight / 2);
							return;
						}
						// Both lines start at the x that centers the first string, so they are
						// left-aligned to each other and not centered on their own.
						if (netState == 3) { // ranking result
							String tempstr = "" + gridHeight + "\u4eba\u4e2d";
							if (frameCount > 16) {}
							int textX = 120 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(tempstr) / 2;
							drawText(tempstr, textX, 118);
							drawText("" + gridWidth + "\u4f4d", textX, 120 + fontHeight + 2);
							return;
						}
						if (netState == 2) {
							// With fontHeight 12 and emptyMessageCount 2 this gives 120 - 14 * 6 /
							// 2 + 24 = 102. Lines follow every 14 pixels, and only the first six
							// entries are drawn.
							int top = 120 - (fontHeight + 2) * (labelTexts.length - emptyMessageCount) / 2 + fontHeight * 2;
							for (int i = 0; i < 6; i++) {
								if (frameCount > 16) {}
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

			// Animated results: each element has its own offset out of keyStates[0..3], and at 240
			// each lines up with its settled position.
			drawImage(
				images[24],
				120 - images[24].getWidth() / 2 + keyStates[0] - 240,
				5 + images[33].getHeight() / 2 - images[24].getHeight() / 2);
			g.setColor(0, 128, 255);
			fillRect(22 + keyStates[1] - 240, 40, 196, 32 + keyMap[1]);
			fillRect(6 + keyStates[1] - 240, 56, 228, 0 + keyMap[1]);
			g.setColor(255, 255, 255);
			fillRect(22 + keyStates[1] - 240, 42, 196, 28 + keyMap[1]);
			fillRect(8 + keyStates[1] - 240, 56, 224, 0 + keyMap[1]);
			// corners
			drawImage(images[38], 6 + keyStates[1] - 240, images[33].getHeight() + 10);
			drawImage(images[39], 218 + keyStates[1] - 240, images[33].getHeight() + 10);
			drawImage(images[41], 6 + keyStates[1] - 240, 56 + keyMap[1]);
			drawImage(images[40], 218 + keyStates[1] - 240, 56 + keyMap[1]);

			drawImage(
				images[25],
				120 - images[25].getWidth() / 2 + keyStates[2] - 240,
				159 + images[33].getHeight() / 2 - images[25].getHeight() / 2);
			g.setColor(0, 128, 255);
			fillRect(86 + keyStates[3] - 240, 164 + images[33].getHeight(), 68, 32 + keyMap[3]);
			fillRect(70 + keyStates[3] - 240, 180 + images[33].getHeight(), 100, 0 + keyMap[3]);
			g.setColor(255, 255, 255);
			fillRect(86 + keyStates[3] - 240, 166 + images[33].getHeight(), 68, 28 + keyMap[3]);
			fillRect(72 + keyStates[3] - 240, 180 + images[33].getHeight(), 96, 0 + keyMap[3]);
			// corners
			drawImage(images[38], 70 + keyStates[3] - 240, 164 + images[33].getHeight());
			drawImage(images[39], 154 + keyStates[3] - 240, 164 + images[33].getHeight());
			drawImage(images[41], 70 + keyStates[3] - 240, 189 + images[33].getHeight() - 9 + keyMap[3]);
			drawImage(images[40], 154 + keyStates[3] - 240, 189 + images[33].getHeight() - 9 + keyMap[3]);

			if (nextPhase == 1) {
				// arrived becomes 1 as soon as any offset reaches 240, even if the others are
				// still moving. That starts the panels growing.
				int arrived = 0;
				for (int i = 0; i < 4; i++) {
					if (keyStates[i] < 240) {
						keyStates[i] += 40;
					}
					if (keyStates[i] >= 240) {
						keyStates[i] = 240;
						arrived = 1;
					}
				}
				if (arrived == 1) {
					// Large panel grows 20, 40, 60, 80, then 100 clamped to 82; the small panel
					// reaches its clamp of 9 in one step. Both must be full before dropFlag and
					// the Options/Ok commands are set.
					if (keyMap[1] < 82) {
						keyMap[1] += 20;
					}
					if (keyMap[3] < 9) {
						keyMap[3] += 20;
					}
					if (keyMap[1] >= 82) {
						keyMap[1] = 82;
					}
					if (keyMap[3] >= 9) {
						keyMap[3] = 9;
					}
					if (keyMap[1] == 82 && keyMap[3] == 9) {
						dropFlag = true;
						setSoftKeys(cmdOptions, cmdOk);
						return;
					}
				}
			} else if (nextPhase == 2) {
				// Exit shrinks both panels by their own steps (20 and 9), then slides the elements
				// out by 40 per frame. Any offset reaching 0 sends the screen back to mode 0 with
				// nextPhase 1.
				if (keyMap[1] > 0) {
					keyMap[1] -= 20;
				}
				if (keyMap[1] < 0) {
					keyMap[1] = 0;
				}
				if (keyMap[3] > 0) {
					keyMap[3] -= 9;
				}
				if (keyMap[3] < 0) {
					keyMap[3] = 0;
				}
				if (keyMap[1] == 0 && keyMap[3] == 0) {
					for (int i = 0; i < 4; i++) {
						if (keyStates[i] > 0) {
							keyStates[i] -= 40;
						}
						if (keyStates[i] <= 0) {
							keyStates[i] = 0;
							phase = 0;
							dropFlag = false;
							nextPhase = 1;
						}
					}
				}
			}
			break; }

		default: {
			break; }

		}
	}
}
