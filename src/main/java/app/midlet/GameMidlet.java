package app.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the device starts. It owns the one GameCanvas, and the menu's Exit ends it
 * through quit.
 */
public class GameMidlet extends MIDlet
{
    private static GameMidlet instance = null;
    private GameCanvas canvas = null;

    /**
     * The canvas is created on the first start only, so a resume shows the same game again.
     */
    protected void startApp()
    {
        instance = this;
        if (this.canvas == null)
            this.canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Tells the device that the MIDlet has ended.
     */
    static void quit()
    {
        instance.notifyDestroyed();
    }
}
