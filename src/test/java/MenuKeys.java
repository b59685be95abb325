import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

/**
 * Keys of the menu tests: one game per test class, driven as a player does. The game's own loop paints
 * (a repaint paints at once on the headless device), so waiting is counting its frames.
 */
public class MenuKeys
{
    static MIDlet midlet;

    /** The game of this test class: on its first call a new phone, sound off, a new game in the first slot. */
    static KartGame mainMenu() throws Exception
    {
        if (midlet == null)
        {
            MidletRunner.clearStores();
            midlet = MidletRunner.start("MIDlet3D");
            // Up to 300 frames for the game to reach state 5, where the keys below are meant to
            // land; a key sent earlier could be missed.
            for (int i = 0; i < 300 && KartGame.getInstance().state != 5; i++)
                frames(1);
            key('0');                       // caution
            key(-7);                        // no sound
            until(1);
            frames(8);                      // the title slides in
            ok();
            until(16);
            frames(8);                      // so do the slots, and each screen of the new game
            ok();                           // the first slot is empty: a new game
            until(17);
            frames(8);
            ok();                           // the birthday as it stands
            until(18);
            frames(8);
            ok();                           // the gender, and yes to its question
            ok();
            until(19);
            frames(8);
            ok();                           // the zodiac kart
            until(112);
        }
        return KartGame.getInstance();
    }

    /** Lets n frames of the game's loop pass (each one painted after this call), however slow the machine. */
    static void frames(int n) throws Exception
    {
        // Before the canvas exists there is no frame to count, so 70 ms per frame stands in.
        if (GameCanvas.getInstance() == null)
        {
            Thread.sleep(70L * n);
            return;
        }
        // The loop's lastTime field changes once per frame, so each change is counted as one
        // frame.
        Field started = GameCanvas.class.getDeclaredField("lastTime");
        started.setAccessible(true);
        // i <= n waits for n+1 changes. The first may end a frame already under way, so n whole
        // frames pass after the call.
        for (int i = 0; i <= n; i++)
        {
            long frame = started.getLong(GameCanvas.getInstance());
            // At most 200 sleeps of 5 ms, about a second per frame, so a loop that has stopped
            // cannot hang the test.
            for (int j = 0; j < 200 && started.getLong(GameCanvas.getInstance()) == frame; j++)
                Thread.sleep(5);
        }
    }

    /** A key pressed for a frame, then a few frames to act on it. */
    static void key(int code) throws Exception
    {
        MidletRunner.key(midlet, code, true);
        frames(1);
        MidletRunner.key(midlet, code, false);
        frames(3);
    }

    static void ok() throws Exception
    {
        key(-5);
    }

    /** Turns a menu ring by one entry (left or right) and lets it come to rest. */
    static void turn(int code) throws Exception
    {
        key(code);
        frames(3);
    }

    /** A key pressed and let go at once: one step, never a held repeat. */
    static void tap(int code) throws Exception
    {
        MidletRunner.key(midlet, code, true);
        MidletRunner.key(midlet, code, false);
        frames(3);
    }

    /** A key held down for n frames. */
    static void hold(int code, int n) throws Exception
    {
        MidletRunner.key(midlet, code, true);
        frames(n);
        MidletRunner.key(midlet, code, false);
        frames(3);
    }

    /** Lets frames pass until the menu is in that state (and its opening has played), then checks it. */
    static void until(int state) throws Exception
    {
        // Gives up after 20 seconds. The assertion then reports the state and screen actually
        // reached.
        long end = System.currentTimeMillis() + 20000;
        while (!in(state) && System.currentTimeMillis() < end)
            frames(1);
        // Three more frames let the state's opening play before the caller's next key.
        frames(3);
        assertTrue("state " + state + ", not " + KartGame.getInstance().state + "/" + KartGame.getInstance().currentScreen, in(state));
    }

    /** Lets frames pass until that layer shows (a message, a help page). */
    static void shown(String layer) throws Exception
    {
        for (int i = 0; i < 50 && !GameScreen.findLayer(layer).visible; i++)
            frames(1);
        frames(4);
        assertTrue(layer, GameScreen.findLayer(layer).visible);
    }

    private static boolean in(int state)
    {
        GameScreen screen = KartGame.getInstance().currentScreen;
        // Only a ShopScreen in game state 10 counts. A matching initialState on any other screen
        // does not.
        return KartGame.getInstance().state == 10 && screen instanceof ShopScreen && screen.initialState == state;
    }

    /** Activation bought by SMS (delivered by the stand-in) from the start of the story of a driver who has finished it once. */
    static KartGame activate() throws Exception
    {
        KartGame game = mainMenu();
        // A nonzero configVersion means an earlier call in this class has already activated, so
        // the story is not played again.
        if (game.configVersion != 0)
            return game;
        game.board.mAttempts = 1;
        ok();                               // story: its three lines, then ready
        until(32);
        for (int i = 0; i < 3; i++)
            ok();
        until(34);
        ok();                               // start: the trial asks for activation
        until(113);
        // Set before the send, so the purchase below is delivered as paid.
        org.microemu.cldc.sms.Connection.deliver = true;
        buy();
        until(34);
        key(-7);
        until(112);
        return game;
    }

    /** On a purchase screen: the left soft key opens the order form, its OK sends; back in the game, resume from the pause. */
    static void buy() throws Exception
    {
        key(-6);
        MidletRunner.command(midlet, Command.OK);
        frames(2);
        // The canvas is shown again only after the form's send ends. Up to 100 frames are allowed
        // for it.
        for (int i = 0; i < 100 && !GameCanvas.getInstance().isShown(); i++)
            frames(1);
        key(-7);
    }

    /** The driver as the save holds it. */
    static KartDriver saved()
    {
        // Slot 0's second byte is the driver's record number, as NewGameTest checks.
        KartDriver driver = new KartDriver();
        assertTrue(driver.load(KartGame.getInstance().saveSlots[0][1]));
        return driver;
    }
}
