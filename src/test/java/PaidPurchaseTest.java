import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sms.Connection;

/**
 * The purchase path GameScreen.startPurchase → OrderForm → Toggler → finishPurchase with the SMS
 * stand-in made to deliver: each purchase mode gives its reward and completes its order record (issue 6).
 */
@RunWith(MidletRunner.class)
public class PaidPurchaseTest
{
    @Test
    public void eachPaidPurchaseGivesItsReward() throws Exception
    {
        MIDlet midlet = PurchaseTest.newGame();
        KartGame game = KartGame.getInstance();
        KartDriver board = game.board;
        // The nitro count is read from mSelectedCar, which the fourth purchase raises by 10.
        int gold = board.mGold, nitro = board.mSelectedCar, stone = board.getItemCount(0);
        // Reset in finally, so the sends of later test classes go back to failing.
        Connection.deliver = true;
        try
        {
            buy(midlet, 113, "01", 4);    // activation and 5000 gold
            assertEquals(1, game.configVersion);
            assertEquals(gold + 5000, board.mGold);
            buy(midlet, 114, "02", 2);    // 10000 gold
            assertEquals(gold + 15000, board.mGold);
            buy(midlet, 115, "03", 2);    // the stone asked for by synthesis (here stone 0)
            assertEquals(stone + 1, board.getItemCount(0));
            buy(midlet, 116, "04", 2);    // 10 nitro
            assertEquals(nitro + 10, board.mSelectedCar);
        }
        finally
        {
            Connection.deliver = false;
        }
        PurchaseTest.end(game);
    }

    /** From the purchase state's prompt through the form, confirmed, back to the screen it came from. */
    private static void buy(MIDlet midlet, int state, String code, int amount) throws Exception
    {
        GameScreen screen = KartGame.getInstance().currentScreen;
        PurchaseTest.enter(midlet, state);
        MidletRunner.press(midlet, -6);
        MidletRunner.command(midlet, Command.OK);
        // The form sends on its own thread. Up to 50 frames are allowed for the canvas to come
        // back.
        for (int i = 0; i < 50 && !(PurchaseTest.current(midlet) instanceof GameCanvas); i++)
            MidletRunner.frames(midlet, 1);
        assertEquals(3, screen.smsStage);    // paid
        MidletRunner.press(midlet, -7);
        assertEquals(112, screen.initialState);
        // The order record is found by the same ids and amount as the purchase.
        assertEquals(amount, SaveStore.loadSave("406", "100", code, null, amount).sentCount);
    }
}
