import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet3D extends MIDlet
{
    /** The unique game canvas. */
    private GameCanvas canvas;

    /** Starts the game, or shows the canvas again when it already exists. */
    public void startApp()
    {
        // The first start creates and shows the canvas; later starts only call showNotify.
        if (canvas == null)
        {
            canvas = GameCanvas.create(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        else
            canvas.showNotify();
    }

    /** Pauses the game. */
    public void pauseApp() { }

    /** Destroy the midlet.
     * @param force Forces the destruction of the midlet;
     *              Otherwise, the midlet won't be destroyed.
     */
    public void destroyApp(boolean force)
    {
        canvas = null;
        System.gc();
        // The midlet only ends itself when forced.
        if (force)
            notifyDestroyed();
    }
}
