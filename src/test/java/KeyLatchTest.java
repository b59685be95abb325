import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The key latch of GameCanvas2: key codes to mask bits, pressed and released as once-per-frame edges,
 * held as the live level, events passed down the setScreen chain.
 * (redraw() clears the same way as setScreen, then repaints GameCanvas.getInstance(), which is null
 * until the game's thread and canvas are created, so it is not run here.)
 */
@RunWith(MidletRunner.class)
public class KeyLatchTest
{
    /**
     * These are mask bits for up (-1), left (-3) and select (-5).
     */
    static final int UP = 4096, LEFT = 16384, SELECT = 65536;

    static class Node extends GameCanvas2 { }

    @Test
    public void pressedOncePerPressHeldWhileDownReleasedOnce()
    {
        Node o = new Node();
        o.onKeyPressed(-1);
        assertFalse(o.isKeyPressed(UP));    // not latched yet
        o.beginFrame();
        assertTrue(o.isKeyPressed(UP | 4));
        assertTrue(o.isKeyHeld(UP));
        assertFalse(o.isKeyReleased(UP));
        o.beginFrame();
        assertFalse(o.isKeyPressed(UP));
        assertTrue(o.isKeyHeld(UP));
        o.onKeyReleased(-1);
        assertFalse(o.isKeyHeld(UP));       // held is the live level
        o.beginFrame();
        assertTrue(o.isKeyReleased(UP));
        assertFalse(o.isKeyPressed(UP));
        o.beginFrame();
        assertFalse(o.isKeyReleased(UP));

        // A press and release inside one frame both latch, so a quick tap is not lost.
        o.onKeyPressed('5');                // a tap inside one frame is still seen
        o.onKeyReleased('5');
        o.beginFrame();
        assertTrue(o.isKeyPressed(32));
        assertTrue(o.isKeyReleased(32));
        assertFalse(o.isKeyHeld(32));

        // 'a' and -9 map to no bit, and a zero mask is never pressed.
        int[] codes = { '0', '9', '*', '#', -1, -5, -8, 'a', -9 };
        int[] bits = { 1, 512, 1024, 2048, UP, SELECT, 524288, 0, 0 };
        for (int i = 0; i < codes.length; i++)
        {
            o.onKeyPressed(codes[i]);
            o.beginFrame();
            assertEquals("code " + codes[i], bits[i] != 0, o.isKeyPressed(bits[i]));
            // No bit other than the expected one is held.
            assertFalse("code " + codes[i], o.isKeyHeld(~bits[i]));
            // Releasing before the next code keeps each key from carrying over.
            o.onKeyReleased(codes[i]);
        }
    }

    @Test
    public void keysPassDownTheChainAndSetScreenClearsIt()
    {
        Node game = new Node(), screen = new Node(), car = new Node();
        game.setScreen(screen);
        screen.setScreen(car);
        game.onKeyPressed(-5);
        game.beginFrame();
        // The car never begins a frame here, so it sees only the live held level, not an edge.
        screen.beginFrame();
        assertTrue(game.isKeyPressed(SELECT));
        assertTrue(screen.isKeyPressed(SELECT));
        assertTrue(car.isKeyHeld(SELECT));
        assertFalse(car.isKeyPressed(SELECT));   // each object latches for itself

        Node next = new Node();
        // setScreen must clear this stale press too.
        next.onKeyPressed(-3);                   // stale key of the screen to come
        game.setScreen(next);
        next.beginFrame();
        car.beginFrame();
        // The old chain was cleared, so it keeps no latched or held select.
        assertFalse(screen.isKeyPressed(SELECT));
        assertFalse(screen.isKeyHeld(SELECT));
        assertFalse(car.isKeyPressed(SELECT) || car.isKeyHeld(SELECT));   // cleared down the old chain
        assertFalse(next.isKeyPressed(LEFT));
        assertFalse(next.isKeyHeld(LEFT));

        game.onKeyReleased(-5);
        game.onKeyPressed(-3);
        next.beginFrame();
        screen.beginFrame();
        assertTrue(next.isKeyReleased(SELECT));
        assertTrue(next.isKeyPressed(LEFT));
        // After the switch, events go to the new screen only; the old screen and car see none of
        // them.
        assertFalse(screen.isKeyReleased(SELECT) || screen.isKeyHeld(LEFT) || car.isKeyHeld(LEFT));
    }
}
