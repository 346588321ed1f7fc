/*
 * Provides the game canvas and static helpers shared by the rest of the program. acquireGraphics
 * hands out the off-screen buffer and present flushes it, key and pointer events are folded into
 * bit masks, soft-key commands are managed, and resources are loaded into memory. The constructor
 * stores the single instance and the screen size in statics that the drawing, resource and
 * key-mapping helpers rely on, so it must run before them. Key presses are accumulated by the
 * event callbacks and latched once per frame by updateKeys.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements CommandListener
{
    static GameScreen instance;
    /**
     * Stays true until the first acquireGraphics call, which clears the buffer to black once.
     */
    static boolean ready;

    static int screenWidth;
    static int screenHeight;
    /**
     * Bit mask of keys currently held, using the bits from mapKey.
     */
    static int keyState;
    /**
     * Keys pressed at least once between the last two updateKeys calls.
     */
    static int keysThisFrame;
    static int pendingKeys;
    static Command[] softKeys = new Command[] { null, null };
    static int[] lastPointer = new int[2];
    /**
     * Position of the current press; an x of -1 means a drag cancelled it.
     */
    static int[] pressPointer = new int[2];
    static long pressTime;

    public GameScreen(MIDlet midlet)
    {
        // false lets key events reach keyPressed and keyReleased instead of suppressing them.
        super(false);
        instance = this;
        ready = true;
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
    }

    static Graphics acquireGraphics()
    {
        if (ready)
        {
            Graphics g = instance.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            ready = false;
        }

        // GameCanvas creates a new Graphics for the off-screen buffer on each call, so callers may
        // change colour and clip freely.
        return instance.getGraphics();
    }

    static void present()
    {
        instance.flushGraphics();
    }

    // MicroEmulator's flushGraphics repaints through paint, so paint renders the buffer as in MIDP
    public void paint(Graphics g)
    {
        super.paint(g);
    }

    static DataInputStream openResource(String url)
    {
        try
        {
            int idx = url.indexOf("resource://");

            if (idx != 0)
                return Connector.openDataInputStream(url);

            String path = url.substring(11);
            InputStream is = instance.getClass().getResourceAsStream(path);

            // The whole resource is buffered, so the returned stream sits on a
            // ByteArrayInputStream. That stream supports the mark, reset and available calls
            // DataBlockReader depends on.
            byte[] buf = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int n;
            while ((n = is.read(buf)) >= 0)
            {
                baos.write(buf, 0, n);
            }

            baos.close();
            is.close();

            byte[] payload = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(payload);
            DataInputStream dis = new DataInputStream(bais);
            // Closing a ByteArrayInputStream has no effect, so the returned stream stays readable.
            bais.close();

            return dis;
        }
        catch (Exception e)
        {
            // A missing resource makes getResourceAsStream return null and the read throw, so
            // callers get null.
            return null;
        }
    }

    /**
     * Turns a key code into one bit: digits 0-9 use bits 0-9 (KEY_NUM5 gives 1 << 5 = 0x20), star
     * 0x400, pound 0x800, the directions 0x1000 to 0x8000, fire 0x10000, the soft keys 0x20000 and
     * 0x40000, and codes -256 to -259 bits 24 to 27. Explicit codes are tested before
     * getGameAction, so a digit that doubles as a direction gives only its digit bit; unknown keys
     * give 0.
     */
    static int mapKey(int key)
    {
        // Soft key codes injected by pressLeftSoft / pressRightSoft
        if (key == 0x40000001)
            return 0x20000;

        if (key == 0x40000002)
            return 0x40000;

        if (key == KEY_POUND)
            return 0x800;

        if (key == KEY_STAR)
            return 0x400;

        if (key >= KEY_NUM0 && key <= KEY_NUM9)
            return 1 << (key - KEY_NUM0);

        if (key == -256)
            return 0x1000000;

        if (key == -257)
            return 0x2000000;

        if (key == -258)
            return 0x4000000;

        if (key == -259)
            return 0x8000000;

        switch (instance.getGameAction(key))
        {
        case UP:
            return 0x1000;

        case LEFT:
            return 0x2000;

        case RIGHT:
            return 0x4000;

        case DOWN:
            return 0x8000;

        case FIRE:
            return 0x10000;

        default:
            return 0;
        }
    }

    static void updateKeys()
    {
        // Latches this frame's presses and restarts accumulation, so it must run once per frame
        // before keysThisFrame is read; the mask clears bit 31, which no key uses.
        keysThisFrame = pendingKeys & 0x7fffffff;
        pendingKeys = 0;

        // Soft keys have no release event, so drop them once they were not pressed this frame
        if ((keysThisFrame & 0x20000) == 0)
            keyState = keyState & ~0x20000;

        if ((keysThisFrame & 0x40000) == 0)
            keyState = keyState & ~0x40000;
    }

    public void keyPressed(int key)
    {
        int mask = mapKey(key);
        keyState = keyState | mask;
        pendingKeys = pendingKeys | mask;
    }

    public void keyReleased(int key)
    {
        // Clears only the held bit; keysThisFrame still reports a press released within the same
        // frame.
        int masks = mapKey(key);
        keyState = keyState & ~masks;
    }

    public final void pressLeftSoft()
    {
        keyPressed(0x40000001);
    }

    public final void pressRightSoft()
    {
        keyPressed(0x40000002);
    }

    public void commandAction(Command cmd, Displayable d)
    {
        System.out.println(">>" + cmd);
        // Commands are matched by identity against those stored by setSoftKeys.
        if (cmd == softKeys[0])
        {
            pressLeftSoft();
        }

        if (cmd == softKeys[1])
        {
            pressRightSoft();
        }
    }

    public void pointerPressed(int x, int y)
    {
        lastPointer[0] = x;
        pressPointer[0] = x;
        lastPointer[1] = y;
        pressPointer[1] = y;
        pressTime = System.currentTimeMillis();
    }

    public void pointerReleased(int x, int y)
    {
        lastPointer[0] = x;
        lastPointer[1] = y;

        if (pressPointer[0] >= 0)
        {
            System.currentTimeMillis();
        }
    }

    public void pointerDragged(int x, int y)
    {
        if (pressPointer[0] >= 0)
        {
            // The squared distance avoids a square root: dx 6 and dy 8 give exactly 100 and keep
            // the press, while dx 8 and dy 7 give 113 and cancel it.
            int dx = x - pressPointer[0];
            int dy = y - pressPointer[1];

            // Moving more than 10 pixels cancels the press
            if (dx * dx + dy * dy > 100)
            {
                pressPointer[0] = -1;
                pressPointer[1] = -1;
            }
        }

        lastPointer[0] = x;
        lastPointer[1] = y;
    }

    /**
     * True only when the large monospace font is exactly 16 pixels high; SoundManager uses it to
     * decide whether to patch WAV data.
     */
    static boolean checkFontHeight()
    {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int h = font.getHeight();

        if (h == 16)
            return true;

        return false;
    }

    /**
     * A platform without the microedition.platform property makes equals throw
     * NullPointerException.
     */
    static boolean isJ2me()
    {
        String platform = System.getProperty("microedition.platform");

        if (!platform.equals("j2me"))
            return false;

        return true;
    }

    /**
     * The shown commands are tracked in GameScreen2.leftSoftKey and rightSoftKey. Passing the pair
     * already shown returns early; otherwise both old commands are removed, and each non-null new
     * one is added and stored in softKeys for commandAction.
     */
    final void setSoftKeys(Command left, Command right)
    {
        if (GameScreen2.leftSoftKey == left && GameScreen2.rightSoftKey == right)
            return;

        if (GameScreen2.leftSoftKey != null)
            removeCommand(GameScreen2.leftSoftKey);

        if (GameScreen2.rightSoftKey != null)
            removeCommand(GameScreen2.rightSoftKey);

        if (left != null)
        {
            GameScreen2.leftSoftKey = left;
            addCommand(GameScreen2.leftSoftKey);
            softKeys[0] = left;
        }
        else
        {
            GameScreen2.leftSoftKey = left;
        }

        if (right != null)
        {
            GameScreen2.rightSoftKey = right;
            addCommand(GameScreen2.rightSoftKey);
            softKeys[1] = right;
        }
        else
        {
            GameScreen2.rightSoftKey = right;
        }

        setCommandListener(this);
    }

    final void clearSoftKeys()
    {
        setSoftKeys(null, null);
    }
}
