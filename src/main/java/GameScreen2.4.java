/*
 * Draws the screens of a tile game centered on x 120: a title scene, a three-item menu with a help
 * box that slides and grows into place, and an 8x8 tile board with a level counter. drawScene
 * picks what to draw from phase. In the menu phase, while dropFlag is false, each call both draws
 * the menu and advances the slide animation stored in keyStates and keyMap, so the animation only
 * moves forward when the screen is repainted. drawBoard and drawBoardLocked read the same board
 * and clearedBoard grids. drawBoardLocked also uses columnDone, chaining and blinkPhase to add
 * pair highlights, then clears columnDone and columnFull.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen implements Runnable {
    /**
     * drawTrialBanner draws anything only when this is 1.
     */
    int mode = 0;
    int counter = 0;
    /**
     * Loaded from "/taikenban.png" the first time the banner is drawn, then reused on later calls.
     */
    Image backImage = null;
    Image extraImage = null;

    static Command cmdBack;
    static Command cmdOk;
    static Command cmdNext2;

    private int frame;
    private int blinkPhase;
    /**
     * 0 draws the intro overlay and 1 draws the menu; 2 and 3 draw only the background and the
     * centre image.
     */
    private int phase;
    /**
     * Selects the highlighted item (0-2) and which help text is shown. While nextPhase is 2, the
     * value 2 plays the reverse slide animation instead of resetting it.
     */
    private int menuIndex;
    /**
     * Indexed [row][column] with values 0-9. A value of 10 or more is an empty cell and is
     * skipped. A value v picks images[64 + 7*v], so each value owns a group of seven images.
     */
    private int[][] board;

    private int level;

    /**
     * Vertical shift used by drawBoard only. A value of 192 puts the tiles where drawBoardLocked
     * draws them.
     */
    private int boardOffsetY;

    /**
     * A 5 here forces the plain images[101] tile whatever the board value. While chaining, a 10
     * here marks the tiles that may glitter.
     */
    private int[][] clearedBoard;

    /**
     * Index 0-2 belongs to the menu items, which rest at 156. Index 3 is the help box, which rests
     * at 198.
     */
    private int[] keyStates;//horizontal slide offsets of the menu items and the help box
    private int[] keyMap;//heights of the menu items and the help box

    /**
     * Any other value leaves both animation arrays untouched.
     */
    private int nextPhase;//1: slide menu in, 2: slide menu out

    /**
     * In phase 0, images[22] is drawn only while this is below 6, which gives a blinking prompt as
     * the value cycles.
     */
    private int animFrame;
    private int scrollX;
    private int scrollY;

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

    /**
     * Set only when the help box finishes expanding. After that the menu is drawn at rest and no
     * longer animates.
     */
    private boolean dropFlag;

    /**
     * Indices used here: 19-37 for the scene and menu, 42-51 for the digits 0-9, 53 for the board
     * frame, 64 upward for tile groups, 101 for the plain tile and 107 for the level label.
     */
    private Image[] images;

    /**
     * Anchor 20 is Graphics.TOP | LEFT in MIDP. If the load fails, backImage stays null and the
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
                drawImage(backImage, 2, 152, 20);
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
                if (dropFlag) {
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
                    // Font.getFont(0, 0, 8) is the system face, plain style, small size. Lines
                    // start where the blank string ONE would begin if centered on x 80, and are 20
                    // pixels apart from y 160.
                    x = (80 - Font.getFont(0, 0, 8).stringWidth(ONE) / 2);
                    if (frame > 16)
                        x = (80 - Font.getFont(0, 0, 8).stringWidth(ONE) / 2);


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
                        // Item m is drawn at x 12 + keyStates[m] - 156. An offset of 0 puts it at
                        // x -144, off screen, and 156 puts it at rest at x 12. Halfway, at 78, it
                        // is at x -66.
                        drawImage(images[33], (12 + keyStates[m] - 156), (33 - 14) + (m * 32));

                        drawImage(images[24 + m], (12 + ((images[32].getWidth() / 2) - (images[24 + m].getWidth() / 2))) + (keyStates[m] - 156),
                                ((33 - 14) + (m * 32)) + ((images[32].getHeight() / 2) - (images[24 + m].getHeight() / 2)));
                    }

                    // The box is drawn only once its offset is positive, with keyMap[3] as its
                    // height. At offset 198 and height 78, the rects work out to x 24 and x 8 with
                    // heights 110 and 78, matching the resting box drawn above.
                    if (keyStates[3] > 0) {
                        try {
                            /* draw_box-for_help */
                            g.setColor(255, 255, 255);
                            fillRect((-174 + keyStates[3]), (215 - 96), 113, (14 + keyMap[3] + 18));
                            fillRect((-190 + keyStates[3]), 135, 145, (66 + keyMap[3] - 66));
                            g.setColor(40, 178, 247);
                            fillRect((-174 + keyStates[3]), (217 - 96), 113, (14 + keyMap[3] + 18 - 4));
                            fillRect((-174 + keyStates[3]) - 14, 135, 141, (66 + keyMap[3] - 66));
                        } catch (Exception e) {
                        }
                        // The corners follow the box: at offset 198 they land at x 8 and x 137,
                        // and the bottom pair at y 135 + 78 = 213, as in the resting layout.
                        drawImage(images[34], (-174 + keyStates[3]) - 16, (215 - 96));
                        drawImage(images[35], (-61 + keyStates[3]), (215 - 96));
                        drawImage(images[37], (-174 + keyStates[3]) - 16, 135 + keyMap[3]);
                        drawImage(images[36], (-61 + keyStates[3]), 135 + keyMap[3]);
                    }


                    // The items enter in a staggered way. Each moves 30 pixels per call up to 156.
                    // The next one starts once the previous has reached 78, which takes three
                    // calls (30, 60, 90). An item at rest grows its keyMap entry by 10, up to 12.
                    if (nextPhase == 1)//help
                    {

                        if (keyStates[0] < 156)
                            keyStates[0] += 30;
                        // Clamps overshoot; for example 150 + 30 = 180 becomes 156.
                        if (keyStates[0] > 156)
                            keyStates[0] = 156;

                        if (keyStates[0] >= 78)//next part
                        {
                            if (keyStates[0] == 156) {
                                if (keyMap[0] < 12)
                                    keyMap[0] += 10;
                                if (keyMap[0] > 12)
                                    keyMap[0] = 12;
                            }

                            if (keyStates[1] < 156)
                                keyStates[1] += 30;
                            if (keyStates[1] > 156)
                                keyStates[1] = 156;

                            if (keyStates[1] >= 78)//next part
                            {
                                if (keyStates[1] == 156) {
                                    if (keyMap[1] < 12)
                                        keyMap[1] += 10;
                                    if (keyMap[1] > 12)
                                        keyMap[1] = 12;
                                }

                                if (keyStates[2] < 156)
                                    keyStates[2] += 30;
                                if (keyStates[2] > 156)
                                    keyStates[2] = 156;

                                if (keyStates[2] >= 78)//next part
                                {
                                    if (keyStates[2] == 156) {
                                        if (keyMap[2] < 12)
                                            keyMap[2] += 10;
                                        if (keyMap[2] > 12)
                                            keyMap[2] = 12;
                                    }

                                    // The help box starts only after item 2 reaches 78. It slides
                                    // 30 per call, and its seventh step, 210, is clamped to 198.
                                    if (keyStates[3] < 189 + 9)
                                        keyStates[3] += 30;
                                    if (keyStates[3] > 189 + 9)
                                        keyStates[3] = 189 + 9;

                                    if (keyStates[3] == 189 + 9)//next part
                                    {
                                        //expand help bar
                                        if (keyMap[3] < 66 + 12)
                                            keyMap[3] += 25;
                                        // The height grows 0, 25, 50, 75, 100. The fourth step is
                                        // clamped to 78, and only this clamp finishes the
                                        // animation and installs the soft keys.
                                        if (keyMap[3] > 66 + 12) {
                                            keyMap[3] = 66 + 12;
                                            dropFlag = true;
                                            setSoftKeys(cmdNext2, cmdOk);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (nextPhase == 2)//help exit
                    {
                        // Reverses the entry animation. The box height shrinks 25 per call to 0,
                        // then the box slides back 30 per call (198, 168, 138, 108, 78). At 78 it
                        // has passed the 99 threshold, and the items then shrink and slide out in
                        // the order 2, 1, 0.
                        if (menuIndex == 2)//Link
                        {
                            if (keyMap[3] > 0)
                                keyMap[3] -= 25;
                            if (keyMap[3] < 0)
                                keyMap[3] = 0;

                            if (keyMap[3] == 0) {
                                if (keyStates[3] > 0)
                                    keyStates[3] -= 30;
                                if (keyStates[3] < 0)
                                    keyStates[3] = 0;

                                if (keyStates[3] <= 99)//next part
                                {
                                    if (keyMap[2] > 0)
                                        keyMap[2] -= 10;
                                    if (keyMap[2] < 0)
                                        keyMap[2] = 0;

                                    if (keyMap[2] == 0) {
                                        if (keyStates[2] > 0)
                                            keyStates[2] -= 30;
                                        if (keyStates[2] < 0)
                                            keyStates[2] = 0;

                                        // An item leaving from 156 goes 126, 96, 66, so it passes
                                        // 78 on its third step and releases the next item.
                                        if (keyStates[2] <= 78)//next part
                                        {
                                            if (keyMap[1] > 0)
                                                keyMap[1] -= 10;
                                            if (keyMap[1] < 0)
                                                keyMap[1] = 0;

                                            if (keyMap[1] == 0) {
                                                if (keyStates[1] > 0)
                                                    keyStates[1] -= 30;
                                                if (keyStates[1] < 0)
                                                    keyStates[1] = 0;

                                                if (keyStates[1] <= 78)//next part
                                                {
                                                    if (keyMap[0] > 0)
                                                        keyMap[0] -= 10;
                                                    if (keyMap[0] < 0)
                                                        keyMap[0] = 0;

                                                    if (keyMap[0] == 0) {
                                                        if (keyStates[0] > 0)
                                                            keyStates[0] -= 30;
                                                        if (keyStates[0] < 0)
                                                            keyStates[0] = 0;

                                                        if (keyStates[0] == 0) {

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
                            // call. dropFlag is not changed here.
                            keyStates = null;
                            keyMap = null;
                            System.gc();
                            keyStates = new int[4];
                            keyMap = new int[4];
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

}
