/*
 * Checks birthday editing by key presses on the startup screens, and the sign that
 * KartDriver.zodiacSign gives for each month.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The birthday's bounds and the zodiac sign it gives. */
@RunWith(MidletRunner.class)
public class BirthdayRulesTest
{
    @Test
    public void monthAndDayWrapAndTheDayFitsTheMonth() throws Exception
    {
        // Empty stores make the birthday start at its default, month 2, day 21.
        MidletRunner.clearStores();
        MIDlet m = StartupTest.toTitle();
        KartGame game = KartGame.getInstance();
        MidletRunner.press(m, -5);
        StartupTest.await(m, 16);
        MidletRunner.frames(m, 15);
        MidletRunner.press(m, -5);
        StartupTest.await(m, 17);
        MidletRunner.frames(m, 10);
        KartDriver d = game.board;
        assertEquals(2, d.birthMonth);                   // 21 March
        assertEquals(21, d.birthDay);
        for (int i = 0; i < 3; i++)
            MidletRunner.tap(m, -1);
        assertEquals(11, d.birthMonth);                  // before January: December
        MidletRunner.tap(m, -2);
        assertEquals(0, d.birthMonth);
        // Setting day 31 directly makes the wrap start from January's last day.
        MidletRunner.tap(m, -4);                 // the day: 31 January wraps to 1 and back
        d.birthDay = 31;
        MidletRunner.tap(m, -2);
        assertEquals(1, d.birthDay);
        MidletRunner.tap(m, -1);
        assertEquals(31, d.birthDay);
        // Left moves to the month field. Stepping to February (month 1) cuts day 31 down to 29.
        MidletRunner.tap(m, -3);                 // the month: February cuts 31 to 29
        MidletRunner.tap(m, -2);
        assertEquals(1, d.birthMonth);
        assertEquals(29, d.birthDay);
        assertEquals(11, d.currentStage());      // Pisces
        // Moving on to March keeps day 29, and the sign changes from 11 to 0.
        MidletRunner.tap(m, -2);
        assertEquals(29, d.birthDay);
        assertEquals(0, d.currentStage());       // 29 March: Aries
        StartupTest.end(m);
    }

    @Test
    public void eachMonthTurnsToTheNextSignOnItsDay()
    {
        // The day on which each zero-based month changes sign.
        byte[] firstDay = {21, 20, 21, 21, 22, 22, 23, 24, 24, 24, 23, 22};
        for (byte month = 0; month < 12; month++)
        {
            // Month 0 has sign 9 on day 20 and 10 on day 21, while month 11 wraps to sign 8 on day
            // 21 and 9 on day 22.
            assertEquals((9 + month) % 12, KartDriver.zodiacSign(month, (byte) (firstDay[month] - 1)));
            assertEquals((10 + month) % 12, KartDriver.zodiacSign(month, firstDay[month]));
        }
    }
}
