/*
 * Checks SmsPayment.createPaymentInfo, which turns the ids and an amount into charge details or
 * throws IllegalArgumentException, and SaveStore's order record, saved and loaded under the same
 * ids and amount.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** SmsPayment on the shipped /dcn.bin, and the order record of SaveStore. */
@RunWith(MidletRunner.class)
public class PaymentTest
{
    @Test
    public void chargeCodeIsChosenForTheAmount()
    {
        // The amount 4 with code "01" gives one message priced at 4.
        PaymentInfo info = SmsPayment.createPaymentInfo("406", "100", "01", null, 4);
        assertEquals("55500001", info.chargeNumber);
        assertEquals("9002406100010000", info.chargeContent);
        assertEquals(4, info.price);
        assertEquals(1, info.count);
        assertEquals("本次服务资费4元，以短信方式收取。", info.chargeTip);
        // The amount 2 with no code gives content that starts otherwise.
        assertEquals("9001", SmsPayment.createPaymentInfo("406", "100", null, null, 2).chargeContent.substring(0, 4));
    }

    @Test
    public void badArgumentsAreRefused()
    {
        // Each row differs from the accepted ids in just one field.
        String[][] ids = { { "40", "100", null, null }, { "406", "1x0", null, null },
                           { "406", "100", "1", null }, { "406", "100", null, "12" } };
        for (int i = 0; i < ids.length; i++)
            assertRefused(ids[i], 2);
        String[] good = { "406", "100", null, null };
        // Accepted ids still fail with these amounts.
        assertRefused(good, 0);
        assertRefused(good, 3);
        assertRefused(good, 32);
        assertRefused(good, 6);    // no code for that amount
    }

    private static void assertRefused(String[] id, int amount)
    {
        try
        {
            SmsPayment.createPaymentInfo(id[0], id[1], id[2], id[3], amount);
            // fail throws an AssertionError, which the catch below lets through, so an accepted
            // call fails the test.
            fail("accepted " + amount);
        }
        catch (IllegalArgumentException e) { }
    }

    @Test
    public void orderRecordIsWrittenAndReadBack()
    {
        PaymentInfo info = SmsPayment.createPaymentInfo("406", "100", "01", null, 2);
        info.sentCount = 1;
        info.failCount = 2;
        // Counters and timestamp are set before the save, so the load shows they round-trip.
        info.timestamp = 123456789L;
        SaveStore.saveSave(info, "406", "100", "01", null, 2);
        PaymentInfo back = SaveStore.loadSave("406", "100", "01", null, 2);
        assertEquals(1, back.sentCount);
        assertEquals(info.chargeNumber, back.chargeNumber);
        assertEquals(info.chargeContent, back.chargeContent);
        assertEquals(info.chargeTip, back.chargeTip);
        assertEquals(2, back.failCount);
        assertEquals(123456789L, back.timestamp);

        info.sentCount = 2;    // all sent: only the count stays
        SaveStore.saveSave(info, "406", "100", "01", null, 2);
        back = SaveStore.loadSave("406", "100", "01", null, 2);
        assertEquals(2, back.sentCount);
        // The charge number comes back empty once the record is complete.
        assertEquals("", back.chargeNumber);
    }
}
