/*
 * Starts the application: the first startApp creates a GameScreen2, shows it and runs it on its
 * own thread. Later startApp calls, after a pause, call enterScreen instead, and pauseApp calls
 * hideScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class puyozurashi extends MIDlet
{
    public boolean started = false;
    public static GameScreen2 game;
    static MIDlet midlet;

    public void startApp()
    {
        if (!started)
        {
            midlet = this;
            game = new GameScreen2(this);
            Display.getDisplay(this).setCurrent(game);

            Thread gameThread = new Thread(game);
            gameThread.start();

            started = true;
        }
        else if (game != null)
        {
            game.enterScreen();
        }
    }

    public final void exitApp()
    {
        notifyDestroyed();
    }

    public void pauseApp()
    {
        if (game != null)
        {
            game.hideScreen();
        }
    }

    public void destroyApp(boolean unconditional) {}

    /**
     * Runs destroyApp, which does nothing here, before telling the platform the MIDlet has
     * finished.
     */
    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
