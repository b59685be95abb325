import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The title: start, music, help, about, exit. */
@RunWith(MidletRunner.class)
public class TitleTest
{
    @Test
    public void entriesOpenTheirScreensAndExitAsks() throws Exception
    {
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        assertEquals(0, game.musicLevel[0]);    // right soft key: sound off
        MidletRunner.press(m, -4);               // music
        MidletRunner.press(m, -5);
        MidletRunner.frames(m, 20);              // the player opens while this frame is drawn
        assertEquals(1, game.musicLevel[0]);
        MidletRunner.press(m, -5);
        assertEquals(0, game.musicLevel[0]);
        MidletRunner.press(m, -4);               // help: page 1 is the about text, pages 2-4 the tutorial
        MidletRunner.press(m, -5);
        // Help, about and exit stay on this screen object as sub-states, so s is still checked
        // after leaving them.
        GameScreen s = game.currentScreen;
        StartupTest.await(m, 2);
        assertEquals(DataSource.getString(226), GameCanvas2.findLayer("about").getControl("ta0").text);
        // Four presses for pages 2 to 5; the last one finds no page 5.
        for (int page = 2; page <= 5; page++)
            MidletRunner.press(m, -4);
        assertEquals(4, s.tutorialStep);         // no page after 4
        assertEquals(DataSource.getString(223), GameCanvas2.findLayer("tuto").getControl("ta0").text);
        MidletRunner.press(m, -7);
        StartupTest.await(m, 1);
        MidletRunner.frames(m, 10);              // the title slides in
        MidletRunner.press(m, -4);               // about
        MidletRunner.press(m, -5);
        StartupTest.await(m, 3);
        MidletRunner.press(m, -7);
        StartupTest.await(m, 1);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -4);               // exit: right soft key stays, left soft key quits
        MidletRunner.press(m, -5);
        assertEquals(4, game.state);
        MidletRunner.press(m, -7);
        assertEquals(10, game.state);
        assertEquals(1, s.initialState);
        // Asked again after staying; this time the left soft key quits.
        MidletRunner.press(m, -5);
        assertEquals(4, game.state);
        StartupTest.pressToQuit(m);
    }
}
