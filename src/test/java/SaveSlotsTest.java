import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The three save slots: an empty one starts a new game; key 0 deletes a save after the question, for good. */
@RunWith(MidletRunner.class)
public class SaveSlotsTest
{
    @Test
    public void keyZeroDeletesASaveForGood() throws Exception
    {
        // Every store is cleared, so all three slots start empty.
        MidletRunner.clearStores();
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        NewGameTest.newGame(m, 1);               // the empty second slot starts a new game
        // saveSlots[i][0] is the slot's used flag: 0 is empty and 1 is used.
        assertEquals(0, game.saveSlots[0][0]);
        assertEquals(1, game.saveSlots[1][0]);
        MidletRunner.press(m, -7);               // back to the title, to the slots
        MidletRunner.frames(m, 5);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 1);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 16);
        MidletRunner.frames(m, 15);
        assertEquals(DataSource.formatStringWithInts(9, new int[] {3, 21}), slotText(1));
        // Key 0 on the empty slot shows a message and deletes nothing.
        MidletRunner.press(m, '0');              // an empty slot: nothing to delete
        MidletRunner.frames(m, 5);
        assertEquals("\u65e0\u5b58\u6863\u53ef\u5220\u9664", GameCanvas2.findLayer("mb").getControl("ta0").text);
        MidletRunner.press(m, -5);
        MidletRunner.press(m, -2);
        MidletRunner.press(m, '0');              // the question; no keeps the save
        MidletRunner.frames(m, 5);
        assertEquals(DataSource.getString(233), GameCanvas2.findLayer("mb").getControl("ta0").text);
        MidletRunner.press(m, -4);
        MidletRunner.press(m, -5);
        assertFalse(GameCanvas2.findLayer("mb").visible);
        // "No" closes the box and leaves slot 1 used.
        assertEquals(1, game.saveSlots[1][0]);
        MidletRunner.press(m, '0');              // yes deletes it
        MidletRunner.frames(m, 5);
        MidletRunner.press(m, -5);
        assertEquals(0, game.saveSlots[1][0]);
        assertEquals(DataSource.getString(8), slotText(1));
        RecordStore rs = RecordStore.openRecordStore("kart2D_config", false);
        assertEquals(0, rs.getRecord(1)[13]);    // slot 1 {used, ...} after version, 8 unlocks and slot 0
        rs.closeRecordStore();
        MidletRunner.press(m, -7);               // the title, exit
        StartupTest.await(m, 1);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -3);
        MidletRunner.press(m, -5);
        StartupTest.pressToQuit(m);
        // A second run after the restart shows the deletion reached the stored config, not only
        // the slots held in memory.
        MidletRunner.restart(SaveSlotsTest.class, "theDeletionLastsAfterTheRestart");
    }

    public static void theDeletionLastsAfterTheRestart() throws Exception
    {
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        MidletRunner.press(m, -5);
        StartupTest.await(m, 16);
        MidletRunner.frames(m, 15);
        assertEquals(0, game.saveSlots[1][0]);
        assertEquals(DataSource.getString(8), slotText(1));
        MidletRunner.press(m, -2);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 17);                // a new game again
        StartupTest.end(m);
    }

    @Test
    public void aConfigWithoutItsRecordStartsWithEmptySlots() throws Exception
    {
        MidletRunner.clearStores();
        // The config store exists, but it holds no record.
        RecordStore.openRecordStore("kart2D_config", true).closeRecordStore();    // its record never written
        RecordStore rs = RecordStore.openRecordStore("kart2D_driver", true);       // a save it no longer knows
        // The driver store already holds one record when the game starts.
        rs.addRecord(new byte[1], 0, 1);
        rs.closeRecordStore();
        MidletRunner.restart(SaveSlotsTest.class, "aNewGameIsSavedWhereItsSlotPoints");
    }

    public static void aNewGameIsSavedWhereItsSlotPoints() throws Exception
    {
        MIDlet m = StartupTest.toTitle();
        NewGameTest.newGame(m, 0);               // the first slot is empty
        // The new game's slot points at record 1 even though the driver store held a record
        // before.
        assertEquals(1, KartGame.getInstance().saveSlots[0][1]);
        MenuKeys.saved();
        StartupTest.end(m);
    }

    private static String slotText(int slot)
    {
        return GameCanvas2.findLayer("savedata").getControl("st" + slot).getChild(0).getControl("st9").text;
    }
}
