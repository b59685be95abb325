import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A purchase as the player meets it, with the SMS stand-in answering unpaid as on any phone
 * without billing: the prompt with its amount, the order form with the charge text of /dcn.bin,
 * back without charging, confirm reported as failed with nothing given, the order kept unsent
 * and resumed the next time (issue 9, job 1; issue 6, unpaid by default).
 */
@RunWith(MidletRunner.class)
public class PurchaseTest
{
    @Test
    public void purchaseFromItsPromptThroughTheFormEndsUnpaid() throws Exception
    {
        MIDlet midlet = newGame();
        KartGame game = KartGame.getInstance();
        GameScreen screen = game.currentScreen;
        int gold = game.board.mGold;

        enter(midlet, 113);                            // activation, asked for by the story's ready screen
        assertTrue(GameScreen.findLayer("sms").getControl("ta0").text.indexOf("信息费8元") >= 0);
        MidletRunner.press(midlet, -7);                // back from the prompt: the main menu
        assertEquals(112, screen.initialState);

        enter(midlet, 113);
        MidletRunner.press(midlet, -6);                // left soft key: the order form, the game paused
        OrderForm form = (OrderForm) current(midlet);
        assertTrue(((StringItem) form.get(0)).getText().endsWith("本次服务资费4元，以短信方式收取。"));
        assertEquals(2, game.state);
        MidletRunner.command(midlet, Command.BACK);    // back: nothing sent
        // Back from the form writes no order record, so loadSave gives null.
        assertNull(SaveStore.loadSave("406", "100", "01", null, 4));
        MidletRunner.press(midlet, -7);                // right soft key resumes
        assertEquals(10, game.state);
        assertEquals(112, screen.initialState);

        // Two confirms. The unsent record is reused, so failCount grows by one per attempt.
        for (int attempt = 1; attempt <= 2; attempt++)
        {
            enter(midlet, 113);
            MidletRunner.press(midlet, -6);
            MidletRunner.command(midlet, Command.OK);  // confirm: sent on the form's thread
            // The failure alert comes from the form's thread. Up to 50 frames are allowed for it.
            for (int i = 0; i < 50 && !(current(midlet) instanceof Alert); i++)
                MidletRunner.frames(midlet, 1);
            assertTrue(((Alert) current(midlet)).getString().indexOf("失败") >= 0);
            // OK closes the alert, then -7 resumes the paused game.
            MidletRunner.command(midlet, Command.OK);
            MidletRunner.press(midlet, -7);
            assertEquals(112, screen.initialState);
            assertEquals(0, game.configVersion);
            assertEquals(gold, game.board.mGold);
            PaymentInfo order = SaveStore.loadSave("406", "100", "01", null, 4);
            assertEquals(0, order.sentCount);
            assertEquals(attempt, order.failCount);    // the unsent order is resumed
            assertEquals("55500001", order.chargeNumber);
        }
        end(game);
    }

    /** The game started on a new phone, through a new save to the main menu. */
    static MIDlet newGame() throws Exception
    {
        MidletRunner.clearStores();
        MIDlet midlet = MidletRunner.start("MIDlet3D");
        MidletRunner.frames(midlet, 60);
        MidletRunner.press(midlet, '0');
        MidletRunner.press(midlet, -6);
        reach(midlet, 1);
        // 18 appears twice: the gender's first OK asks a question and stays there, and the second
        // answers yes.
        int[] next = { 16, 17, 18, 18, 19, 112 };    // start, empty slot, birthday, gender, yes, the kart given
        for (int i = 0; i < next.length; i++)
        {
            MidletRunner.press(midlet, -5);
            reach(midlet, next[i]);
        }
        return midlet;
    }

    /** Paints frames until the menu screen is in that state (slides and loading take a while). */
    static void reach(MIDlet midlet, int state) throws Exception
    {
        KartGame game = KartGame.getInstance();
        // Up to 60 frames. While loading, currentScreen may be null.
        for (int i = 0; i < 60 && (game.state != 10 || game.currentScreen == null || game.currentScreen.initialState != state); i++)
            MidletRunner.frames(midlet, 1);
        // 8 more frames let the screen's slide finish before the next key.
        MidletRunner.frames(midlet, 8);
        assertEquals(state, game.currentScreen.initialState);
    }

    /** Ends the game as its exit does (state 1): its loop stops, so it paints no more under the next test. */
    static void end(KartGame game) throws Exception
    {
        // State 1 stops the loop. The 300 ms give it time to stop before the next test starts.
        game.setState((byte) 1);
        Thread.sleep(300);
    }

    /** Enters a state of the menu screen on the display's thread, as the screen's own code does. */
    static void enter(MIDlet midlet, final int state) throws Exception
    {
        // Posted to the display's thread, so the command does not run alongside painting or key
        // handling.
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                KartGame.getInstance().currentScreen.onCommand((byte) state);
            }
        });
        MidletRunner.frames(midlet, 2);
    }

    static Displayable current(MIDlet midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }
}
