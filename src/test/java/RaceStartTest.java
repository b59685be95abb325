import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: a race starts from free mode after activation, and from the story (the teaching race). */
@RunWith(MidletRunner.class)
public class RaceStartTest
{
    /** The countdown runs, then the race: the kart drives off. */
    private static void countdownThenRace(int gameMode) throws Exception
    {
        GameScreen race = KartGame.getInstance().currentScreen;
        assertTrue(race instanceof RaceScene);
        assertEquals(gameMode, race.gameMode);
        assertEquals(3, race.initialState);    // countdown
        // At most 100 frames of 70 ms, or 7 s.
        for (int i = 0; i < 100 && race.initialState != 1; i++)
            RaceTest.play(70);
        assertEquals(1, race.initialState);
        RaceTest.play(1000);
        assertTrue(RaceScene.player.speed > 0);    // it speeds up
    }

    @Test
    public void racesStartFromFreeModeAfterActivationAndFromTheStory() throws Exception
    {
        MIDlet midlet = RaceTest.start();
        KartGame game = KartGame.getInstance();

        // The emulated SMS reports delivery only while this flag is set. It is cleared again once
        // activation is seen.
        org.microemu.cldc.sms.Connection.deliver = true;    // activation, bought by a delivered SMS
        game.currentScreen.onCommand((byte) 113);
        RaceTest.keyTo(-6, 2, false);    // the order form is shown: the game pauses
        MidletRunner.command(midlet, Command.OK);
        // The wait ends when configVersion leaves 0.
        for (int i = 0; i < 40 && game.configVersion == 0; i++)
            RaceTest.play(70);
        org.microemu.cldc.sms.Connection.deliver = false;
        assertEquals(1, game.configVersion);
        RaceTest.thaw();    // back to the game

        RaceTest.play(300);
        RaceTest.keyUntil(-3, game.currentScreen, GameScreen.class, "tutorialStep", 1);
        RaceTest.play(500);
        RaceTest.keyTo(-5, 64);    // free mode
        RaceTest.keyUntil(-2, game.currentScreen, ShopScreen.class, "subState", 2);
        RaceTest.keyTo(-5, 67);    // start: ready
        RaceTest.keyTo(-5, 68);    // kart
        // Up to three presses, each followed by up to 25 frames, because a press made while a
        // screen is still changing can be lost.
        for (int n = 0; n < 3 && !(game.currentScreen instanceof RaceScene); n++)
        {
            RaceTest.key(-5);
            for (int i = 0; i < 25 && notYet(3); i++)
                RaceTest.play(70);
        }
        countdownThenRace(3);
        assertEquals(5, RaceScene.opponents.length);

        RaceTest.keyTo(-6, 7);    // pause, quit, yes
        RaceTest.keyUntil(-2, game.currentScreen, GameScreen.class, "selectedItem", 3);
        Widget2 box = (Widget2) GameScreen.findLayer("mb");
        for (int n = 0; n < 3 && !box.visible; n++)
            RaceTest.key(-5);
        RaceTest.play(300);
        RaceTest.keyTo(-5, 64);

        RaceTest.keyTo(-7, 112);
        RaceTest.play(500);
        RaceTest.keyUntil(-4, game.currentScreen, GameScreen.class, "tutorialStep", 0);    // back to the story
        RaceTest.play(500);
        RaceTest.keyTo(-5, 32);    // the story: its chat
        RaceTest.keyTo(-5, 34);    // ready
        for (int n = 0; n < 3 && GameScreen.boxType != 1; n++)
        {
            RaceTest.key(-5);
            for (int i = 0; i < 10 && GameScreen.boxType != 1; i++)
                RaceTest.play(70);
        }
        assertEquals(1, GameScreen.boxType);    // "teaching?"
        RaceTest.play(300);
        for (int n = 0; n < 3 && !(game.currentScreen instanceof RaceScene); n++)
        {
            RaceTest.key(-5);    // yes
            for (int i = 0; i < 25 && notYet(3); i++)
                RaceTest.play(70);
        }
        countdownThenRace(5);
        assertEquals(0, game.currentScreen.trackIndex);
    }

    /** Not yet the race screen in that state. */
    private static boolean notYet(int state)
    {
        // True while another screen is shown, or while the race screen is in another state.
        return !(KartGame.getInstance().currentScreen instanceof RaceScene) || RaceTest.screen() != state;
    }
}
