import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu: story, free mode, game menu, kart shop; locked before activation; back asks. */
@RunWith(MidletRunner.class)
public class MainMenuTest
{
    @Test
    public void entriesOpenTheirScreensAndBackAsks() throws Exception
    {
        MidletRunner.clearStores();
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        NewGameTest.newGame(m, 0);
        GameScreen s = game.currentScreen;
        MidletRunner.frames(m, 5);
        assertTrue(GameCanvas2.findLayer("lock").visible);    // before activation
        // While locked, turning is ignored and the title stays on the story entry.
        MidletRunner.press(m, -3);               // the ring does not turn
        MidletRunner.frames(m, 10);
        assertEquals(DataSource.getString(187), title());
        MidletRunner.press(m, -7);               // back asks; no stays
        MidletRunner.frames(m, 5);
        assertEquals(DataSource.getString(12), GameCanvas2.findLayer("mb").getControl("ta0").text);
        // Right selects "no", and select confirms it, so the menu stays open.
        MidletRunner.press(m, -4);
        MidletRunner.press(m, -5);
        MidletRunner.frames(m, 5);
        assertEquals(112, s.initialState);

        // Setting configVersion to 1 unlocks the ring in this test.
        game.configVersion = 1;                  // activated: the ring turns, each entry opens its screen
        // Each left turn moves one entry: game menu, free mode, kart shop, opening states 64, 80,
        // 96.
        int[] titles = {189, 190, 192};
        int[] opens = {64, 80, 96};
        for (int i = 0; i < 3; i++)
        {
            MidletRunner.press(m, -3);
            MidletRunner.frames(m, 10);
            assertEquals(DataSource.getString(titles[i]), title());
            MidletRunner.press(m, -5);
            StartupTest.await(m, opens[i]);
            MidletRunner.frames(m, 10);
            MidletRunner.press(m, -7);
            StartupTest.await(m, 112);
            MidletRunner.frames(m, 5);
        }
        // After three turns the ring rests on the kart shop, which is locked again here.
        game.configVersion = 0;                  // the kart shop (as free mode) is locked before activation
        MidletRunner.press(m, -5);
        MidletRunner.frames(m, 10);
        assertEquals(DataSource.getString(200), GameCanvas2.findLayer("mb").getControl("ta0").text);
        MidletRunner.press(m, -5);
        MidletRunner.frames(m, 5);
        assertEquals(112, s.initialState);
        assertNotNull(game.board);
        game.configVersion = 1;
        // One more left wraps to the story entry, which starts at state 32.
        MidletRunner.press(m, -3);               // story: a new driver starts on the zodiac map
        MidletRunner.frames(m, 10);
        assertEquals(DataSource.getString(187), title());
        MidletRunner.press(m, -5);
        StartupTest.await(m, 32);
        StartupTest.end(m);
    }

    private static String title()
    {
        return GameCanvas2.findLayer("gamemenu").getControl("st7").text;
    }
}
