import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up as the player meets it: logo, splash, caution, sound question, loading, title. */
@RunWith(MidletRunner.class)
public class StartupTest
{
    @Test
    public void startsThroughTheQuestionsToTheTitle() throws Exception
    {
        // Starts with no saved records, so nothing stored by an earlier test can change the path.
        MidletRunner.clearStores();
        MIDlet midlet = MidletRunner.start("MIDlet3D");
        KartGame game = KartGame.getInstance();
        String seen = "";
        // At most 80 frames; if state 5 never comes, the assert below prints the states seen.
        for (int i = 0; i < 80 && game.state != 5; i++)
        {
            MidletRunner.frames(midlet, 1);
            // Only changes are noted, so a run of frames in one state adds it once, e.g. " 8 7 5".
            if (!seen.endsWith(" " + game.state))
                seen += " " + game.state;
        }
        assertTrue(seen, seen.endsWith(" 8 7 5"));    // logo, splash, caution
        MidletRunner.press(midlet, -5);
        assertEquals(5, game.state);            // caution: only key 0 goes on
        MidletRunner.press(midlet, '0');
        assertEquals(6, game.state);            // sound question
        MidletRunner.press(midlet, -6);         // music on; then loading, a tip and its percentage
        assertEquals(1, game.musicLevel[0]);
        for (int i = 0; i < 100 && game.state != 10; i++)
            MidletRunner.frames(midlet, 1);
        assertEquals(10, game.state);
        assertEquals(1, game.currentScreen.initialState);
        end(midlet);
    }

    /** Starts the MIDlet up to the title, answering the sound question with the right soft key (no music). */
    static MIDlet toTitle() throws Exception
    {
        MIDlet midlet = MidletRunner.start("MIDlet3D");
        for (int i = 0; i < 100 && KartGame.getInstance().state != 5; i++)
            MidletRunner.frames(midlet, 1);
        MidletRunner.press(midlet, '0');
        MidletRunner.press(midlet, -7);
        for (int i = 0; i < 100 && KartGame.getInstance().state != 10; i++)
            MidletRunner.frames(midlet, 1);
        MidletRunner.frames(midlet, 10);       // the title slides in
        assertEquals(1, KartGame.getInstance().currentScreen.initialState);
        return midlet;
    }

    /** Lets frames pass until the screen is in that sub-state (5 s at most), and checks it. */
    static void await(MIDlet midlet, int screenState) throws Exception
    {
        // 70 frames are the 5 s above, about 14 frames a second.
        for (int i = 0; i < 70 && KartGame.getInstance().currentScreen.initialState != screenState; i++)
            MidletRunner.frames(midlet, 1);
        assertEquals(screenState, KartGame.getInstance().currentScreen.initialState);
    }

    /** Stops the game's loop at the end of a test (the MIDlet closes), so that it no longer takes turns. */
    static void end(MIDlet midlet) throws Exception
    {
        // State 1 is the one pressToQuit checks after quitting; the frames let the loop act on it.
        KartGame.getInstance().setState((byte) 1);
        MidletRunner.frames(midlet, 3);
    }

    /** Presses the left soft key that closes the MIDlet (to the canvas: no release, it is gone): the game stops. */
    static void pressToQuit(MIDlet midlet) throws Exception
    {
        GameCanvas.getInstance().keyPressed(-6);
        MidletRunner.frames(midlet, 5);
        assertEquals(1, KartGame.getInstance().state);
    }
}
