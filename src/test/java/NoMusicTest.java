import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sound refused at start: no music in the menus. */
@RunWith(MidletRunner.class)
public class NoMusicTest
{
    @Test
    public void refusedSoundPlaysNoMenuMusic() throws Exception
    {
        // -7 answers no. The title is still reached in state 10, with music level 0 and no player
        // made.
        MusicTest.startWithSound(-7);
        assertEquals(10, KartGame.getInstance().state);
        assertEquals(0, KartGame.getInstance().musicLevel[0]);
        assertNull(MusicTest.player());
    }
}
