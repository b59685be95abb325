import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A new game: birthday, gender, the zodiac kart; the save it writes stays when the MIDlet is started again. */
@RunWith(MidletRunner.class)
public class NewGameTest
{
    @Test
    public void newGameWritesTheSaveAndOpensTheMainMenu() throws Exception
    {
        MidletRunner.clearStores();
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        MidletRunner.press(m, -5);                // start: the save slots
        StartupTest.await(m, 16);
        // 15 frames for the slots to slide in before the next key.
        MidletRunner.frames(m, 15);
        MidletRunner.press(m, -5);                // the first slot is empty: a new game
        StartupTest.await(m, 17);
        MidletRunner.frames(m, 10);
        // Taps, not presses. A held key would repeat and step twice.
        MidletRunner.tap(m, -1);                  // month: March -> February
        MidletRunner.tap(m, -4);                  // the day field
        MidletRunner.tap(m, -2);                  // day: 21 -> 22
        assertEquals(1, game.board.birthMonth);
        assertEquals(22, game.board.birthDay);
        assertEquals(11, game.board.currentStage());    // Pisces
        MidletRunner.press(m, -5);
        StartupTest.await(m, 18);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -3);                // gender
        assertEquals(0, game.board.gender);
        MidletRunner.press(m, -5);                // asks; yes
        MidletRunner.frames(m, 5);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 19);
        assertEquals(11, game.board.selectedKart); // the Pisces kart
        assertEquals(1, game.board.ownedKarts[11]);
        byte[] slot = game.saveSlots[0];
        // Month counts from 0, so February is 1 at [2] and the day 22 is at [3]. [1] is the record
        // number in kart2D_driver.
        assertEquals(1, slot[0]);
        assertEquals(1, slot[2]);
        assertEquals(22, slot[3]);
        RecordStore rs = RecordStore.openRecordStore("kart2D_config", false);
        byte[] config = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, config[9]);               // after version and 8 unlocks: slot 0 {used, record, month, day}
        // config[10] repeats slot 0's record number.
        assertEquals(slot[1], config[10]);
        assertEquals(22, config[12]);
        rs = RecordStore.openRecordStore("kart2D_driver", false);
        // The slot's record number selects the driver record.
        byte[] driver = rs.getRecord(slot[1]);
        rs.closeRecordStore();
        assertEquals(1, driver[0]);               // month, day, gender
        assertEquals(22, driver[1]);
        assertEquals(0, driver[2]);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 112);                // the main menu
        // The MIDlet is closed before the restart, so the fresh loader's game starts on the same
        // stores.
        quitFromMainMenu(m);
        MidletRunner.restart(NewGameTest.class, "theSaveLoadsAfterTheRestart");
    }

    public static void theSaveLoadsAfterTheRestart() throws Exception
    {
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        MidletRunner.press(m, -5);
        StartupTest.await(m, 16);
        MidletRunner.frames(m, 15);
        // The slot line is formatted from string 9, with the month shown from 1 (2) and day 22.
        assertEquals(DataSource.formatStringWithInts(9, new int[] {2, 22}),
                GameCanvas2.findLayer("savedata").getControl("st0").getChild(0).getControl("st9").text);
        MidletRunner.press(m, -5);
        // State 21, not 17: a used slot loads its driver instead of starting a new game.
        StartupTest.await(m, 21);                 // the saved driver
        assertEquals(1, game.board.birthMonth);
        assertEquals(22, game.board.birthDay);
        assertEquals(0, game.board.gender);
        assertEquals(11, game.board.selectedKart);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 112);
        StartupTest.end(m);
    }

    /** The main menu's back asks, yes goes to the title; then exit, left soft key: the MIDlet is closed. */
    static void quitFromMainMenu(MIDlet m) throws Exception
    {
        MidletRunner.frames(m, 5);
        MidletRunner.press(m, -7);
        MidletRunner.frames(m, 5);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 1);
        // Back on the title, the driver is no longer loaded.
        assertNull(KartGame.getInstance().board);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -3);
        MidletRunner.press(m, -5);
        StartupTest.pressToQuit(m);
    }

    /** From the title: a new game in an empty slot with the birthday and gender as they come, up to the main menu. */
    static void newGame(MIDlet m, int slot) throws Exception
    {
        MidletRunner.press(m, -5);
        StartupTest.await(m, 16);
        MidletRunner.frames(m, 15);
        // One -2 press per slot, counted from the first slot.
        for (int i = 0; i < slot; i++)
            MidletRunner.press(m, -2);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 17);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 18);
        MidletRunner.frames(m, 10);
        MidletRunner.press(m, -5);
        MidletRunner.frames(m, 5);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 19);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 112);
        MidletRunner.frames(m, 5);
    }
}
