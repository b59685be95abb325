import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game Canvas - A full screen implementation of Canvas. This canvas
 * will create the display screen image of the Real 3D game environment.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /** The unique instance of the canvas. */
    private static GameCanvas instance = null;

    /** The thread looping for game canvas. */
    private Thread thread;

    /** The midlet referenced by this canvas. */
    public MIDlet midlet;
    
    /** The current 2D display. */
    private GameCanvas2 scene;

    /** The 3D Kart game. */
    private KartGame world;

    /** time of frame. */
    private long lastTime;

    /** frame millis. */
    private short frameMillis;

    /** frame delay. */
    private short frameDelay;

    /**
     * Create a game canvas
     *
     * @param m the midlet to create this canvas.
     * @return the game canvas.
     */
    public static GameCanvas create(MIDlet m)
    {
        // Only the first call creates the canvas; later calls ignore m and return the same one.
        if (instance == null)
            instance = new GameCanvas(m);
        return instance;
    }

    /**
     * Gets the unique instance of the game canvas.
     *
     * @return  instance of the game canvas.
     */
    public static GameCanvas getInstance()
    {
        return instance;
    }

    /** Game canvas constructor. */
    private GameCanvas(MIDlet m)
    {
        midlet = m;
        // 1000 / 15 = 66 ms per frame.
        frameDelay = 1000 / 15;

        world = KartGame.getInstance();

        // set screen size.
        DataSource.setScreenSize((short) 176, (short) 208);

        // set world to be current game scene.
        setScene(world);

        // create thread loop.
        thread = new Thread(this);
        // The loop starts here, so world must already be set.
        thread.start();
    }

    /**
     * Sets current game scene.
     */
    private void setScene(GameCanvas2 gs)
    {
        // The old scene is deactivated before the new one is activated.
        if (scene != null)
        {
            scene.setActive(false);
            scene = null;
        }
        if (gs != null)
        {
            gs.setActive(true);
            scene = gs;
        }
    }

    /** The main loop iteration. */
    public final void run()
    {
        lastTime = DataSource.getTimeMillis();
        try
        {
            // Runs while state is above 1; any lower state ends the loop and destroys the midlet.
            while (world.state > 1)
            {
                // Measured from the previous iteration, sleep included; paint receives this value.
                frameMillis = (short) (DataSource.getTimeMillis() - lastTime);
                lastTime = DataSource.getTimeMillis();

                world.update();
                repaint();

                // Whatever time update and repaint used is taken off the 66 ms target, but the
                // thread always sleeps at least 40 ms, e.g. 30 ms of work gives 36, raised to 40.
                long sleeps = frameDelay - DataSource.getTimeMillis() + lastTime;
                if (sleeps < 40)  sleeps = 40;
                
                Thread.sleep(sleeps);
            }

            setScene(null);
            midlet.notifyDestroyed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * override canvas paint method.
     *
     * @param g graphics.
     */
    public final void paint(Graphics g)
    {
        if (world.state > 1)
            world.paint(frameMillis, g);
    }

    /** Shown the game canvas.*/
    public final void showNotify()
    {
        super.showNotify();
    }

    /** Hides the game canvas. */
    public final void hideNotify()
    {
        // Pauses on hide unless state is already 1.
        if (world.state != 1) world.pause();
    }

    /** Receives key pressed event. */
    public final void keyPressed(int key)
    {
        if (scene != null) scene.onKeyPressed(key);
    }

    /** Receives key released event. */
    public final void keyReleased(int key)
    {
        if (scene != null) scene.onKeyReleased(key);
    }

    /** Receives pointer pressed event. */
    public final void pointerPressed(int x, int y) { }

    /** Receives pointer released event. */
    public final void pointerReleased(int x, int y) { }

    /** Receives pointer dragged event. */
    public final void pointerDragged(int x, int y) { }
}
