/*
 * Entry point of the application: its constructor creates the splash canvas, whose thread starts
 * at once, and makes it current. Lifecycle callbacks do nothing, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class cosmohockey extends MIDlet
{

    public GameCanvas canvas;

    public cosmohockey()
    {
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void startApp()
    {
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException
    {
    }

    public final void quit()
    {
        notifyDestroyed();
    }
}
