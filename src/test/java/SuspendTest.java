import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Hidden by another screen, the game pauses with its music; the right soft key resumes both. */
@RunWith(MidletRunner.class)
public class SuspendTest
{
    @Test
    public void hiddenGamePausesAndResumesWhereItWas() throws Exception
    {
        MIDlet midlet = MusicTest.startWithSound(-6);
        KartGame game = KartGame.getInstance();
        MidletRunner.press(midlet, -5);            // title: start → save slots
        MidletRunner.frames(midlet, 10);
        MidletRunner.press(midlet, -2);            // second slot
        Player music = MusicTest.player();
        // Making any other screen current hides the canvas, as a call would.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        MidletRunner.frames(midlet, 3);
        assertEquals(2, game.state);
        // A stopped MMAPI Player falls back to PREFETCHED, so it can start again without loading.
        assertEquals(Player.PREFETCHED, music.getState());    // stopped
        Display.getDisplay(midlet).setCurrent(GameCanvas.getInstance());
        MidletRunner.frames(midlet, 3);
        assertEquals(2, game.state);               // paused until the right soft key
        MidletRunner.press(midlet, -7);
        assertEquals(10, game.state);
        assertEquals(16, game.currentScreen.initialState);    // the key did not go on as "back"
        assertEquals(1, game.currentScreen.tutorialStep);
        // Resume starts the same player again rather than creating a new one.
        assertSame(music, MusicTest.player());
        assertEquals(Player.STARTED, music.getState());
    }
}
