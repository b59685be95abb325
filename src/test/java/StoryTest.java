import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Story mode: continue or restart, the zodiac map and its lines, the ready screen, the teaching race offer, kart select. */
@RunWith(MidletRunner.class)
public class StoryTest
{
    @Test
    public void storyLeadsThroughReadyAndKartSelectToTheRace() throws Exception
    {
        KartGame game = MenuKeys.mainMenu();
        game.board.mRouteIndex = 2;        // a driver two signs into the story (in trial: asked to activate)
        MenuKeys.ok();
        MenuKeys.until(35);                // continue or restart
        MenuKeys.ok();
        MenuKeys.until(32);
        assertEquals("比赛胜利！继续向下一个星座前进吧！", chatLine());
        MenuKeys.ok();                     // the marker walks on to the next sign
        // Up to 100 frames while the marker walks; the victory line is replaced on arrival.
        for (int i = 0; i < 100 && chatLine().startsWith("比赛"); i++)
            MenuKeys.frames(1);
        assertEquals("来到了双子座！森林里的弯道很多，小心驾驶！", chatLine());
        MenuKeys.ok();
        MenuKeys.until(34);                // ready
        MenuKeys.ok();                     // start: the trial asks for activation
        MenuKeys.until(113);

        // Set before buy(), so the activation goes through and configVersion becomes 1.
        org.microemu.cldc.sms.Connection.deliver = true;
        MenuKeys.buy();
        MenuKeys.until(34);
        assertEquals(1, game.configVersion);

        MenuKeys.key(-7);
        MenuKeys.until(112);
        MenuKeys.ok();
        MenuKeys.until(35);
        // Down to the second entry; ok alone continues, as at the first visit.
        MenuKeys.key(-2);
        MenuKeys.ok();                     // restart: the story from its first sign
        MenuKeys.until(32);
        assertEquals(0, game.board.mRouteIndex);
        assertEquals("很久以前，天上的十二星座各自守护着一条神奇的赛道。", chatLine());
        // Pages on through the opening lines to the ready screen.
        for (int i = 0; i < 3; i++)
            MenuKeys.ok();
        MenuKeys.until(34);
        MenuKeys.ok();
        assertEquals("是否需要教学？", GameScreen.findLayer("mb").getControl("ta0").text);
        MenuKeys.key(-4);                  // no: choose a kart
        MenuKeys.ok();
        MenuKeys.until(36);
        MenuKeys.ok();
        for (int i = 0; i < 100 && !(game.currentScreen instanceof RaceScene); i++)
            MenuKeys.frames(1);
        assertTrue(game.currentScreen instanceof RaceScene);    // a story race on the first sign's track
        assertEquals(1, game.currentScreen.gameMode);
        assertEquals(0, game.currentScreen.trackIndex);
    }

    /**
     * The current line of the map's chat layer.
     */
    private static String chatLine()
    {
        return GameScreen.findLayer("chat").getControl("ta0").text;
    }
}
