/*
 * Boots the application: the constructor stores itself in instance and builds GameCanvas, startApp
 * shows GameCanvas.instance, and pause and destroy just report the new state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    public static MainMidlet instance;
    public MainMidlet()
    {
        instance = this;
        new GameCanvas();
    }

    public final void startApp()
    {
        // GameCanvas must have been created in the constructor before this runs.
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public final void pauseApp()
    {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
