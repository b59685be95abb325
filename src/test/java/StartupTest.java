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
        MidletRunner.clearStores();
        MIDlet midlet = MidletRunner.start("MIDlet3D");
        KartGame game = KartGame.getInstance();
        MidletRunner.frames(midlet, 60);
        assertEquals(5, game.state);            // caution: key 0 goes on
        MidletRunner.press(midlet, '0');
        assertEquals(6, game.state);            // sound question
        MidletRunner.press(midlet, -6);
        assertEquals(1, game.musicLevel[0]);
        MidletRunner.frames(midlet, 30);
        assertEquals(10, game.state);
        assertEquals(1, game.currentScreen.initialState);
    }
}
