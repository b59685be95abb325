import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Music chosen at start: the menu music plays, and the title turns it off and on again. */
@RunWith(MidletRunner.class)
public class MusicTest
{
    /** The MMAPI player the game holds (null while no music plays). */
    static Player player() throws Exception
    {
        Field f = KartGame.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(KartGame.getInstance());
    }

    /** Starts a new phone and answers the sound question: LSK yes, RSK no; ends on the title. */
    static MIDlet startWithSound(int answer) throws Exception
    {
        MidletRunner.clearStores();
        MIDlet midlet = MidletRunner.start("MIDlet3D");
        // 60 frames before the first key, so the game is ready to read it.
        MidletRunner.frames(midlet, 60);
        MidletRunner.press(midlet, '0');
        MidletRunner.press(midlet, answer);
        MidletRunner.frames(midlet, 40);
        return midlet;
    }

    @Test
    public void titleTurnsTheMenuMusicOffAndOn() throws Exception
    {
        MIDlet midlet = startWithSound(-6);
        Player menu = player();
        assertEquals(Player.STARTED, menu.getState());
        MidletRunner.press(midlet, -4);            // title cursor on "music"
        MidletRunner.press(midlet, -5);
        // Level 0 turns music off. The player is closed and the field cleared, so turning music on
        // again must make a new one.
        assertEquals(0, KartGame.getInstance().musicLevel[0]);
        assertEquals(Player.CLOSED, menu.getState());
        assertNull(player());
        MidletRunner.press(midlet, -5);
        assertEquals(1, KartGame.getInstance().musicLevel[0]);
        // A new player is checked, since the closed one is not reused.
        assertEquals(Player.STARTED, player().getState());
    }
}
