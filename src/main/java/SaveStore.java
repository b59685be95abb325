/*
 * Keeps one record of payment state per record store, naming the store from mode, level set, rank
 * and capacity. loadSave and saveSave use the same field order; both open the store through
 * openStore, which creates it if missing, and close it when done. Once the sent count reaches
 * megaCapacity only that count is stored, and loading reads the other fields only below the limit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore
{

    /**
     * Opens or creates the named store with authorization mode 1 (AUTHMODE_ANY) and writable true;
     * any failure is printed and null returned.
     */
    private static RecordStore openStore(final String mode, final String levelSet, final String level, final String characterCode, final int megaCapacity)
    {
        RecordStore saveStore = null;
        try
        {
            saveStore = RecordStore.openRecordStore(buildStoreName(mode, levelSet, level, characterCode, megaCapacity), true, 1, true);
        } catch (final Exception e)
        {
            e.printStackTrace();
        }
        return saveStore;
    }
    
    /**
     * The name is dcn, mode, level set, rank and capacity joined; a null or empty rank becomes 00
     * and tqm does not change the name. Mode A, set 1, rank null and capacity 3 give dcnA1003.
     */
    private static String buildStoreName(String mode, String levelSet, String rank, String tqm, final int megaCapacity)
    {
        if (rank == null || rank.length() == 0)
        {
            rank = "00";
        }
        if (tqm != null)
        {
            tqm.length();
        }
        final StringBuffer _temp = new StringBuffer();
        _temp.append("dcn").append(mode).append(levelSet).append(rank).append(megaCapacity);
        return _temp.toString();
    }
    
    /**
     * Returns null when the store can't be opened, holds no record, or its record can't be parsed.
     */
    public static PaymentInfo loadSave(final String mode, final String levelSet, final String rank, final String tqm, final int megaCapacity)
    {
        final RecordStore saveStore = openStore(mode, levelSet, rank, tqm, megaCapacity);
        if (saveStore == null)
        {
            return null;
        }
        try
        {
            if (saveStore.getNumRecords() == 0)
            {
                return null;
            }
            // The buffer is sized from record 1, so getRecord fits it exactly and returns the byte
            // count copied.
            final byte[] chunk = new byte[saveStore.getRecordSize(1)];
            final int saveChunk = saveStore.getRecord(1, chunk, 0);
            final ByteArrayInputStream bis = new ByteArrayInputStream(chunk, 0, saveChunk);
            final DataInputStream dis = new DataInputStream(bis);
            final PaymentInfo saveData = new PaymentInfo();
            saveData.sentCount = dis.readInt();
            // A length over 4 means more than the leading int was stored; a 4-byte record yields
            // only sentCount with the other fields left at their defaults.
            if (saveData.sentCount < megaCapacity && chunk.length > 4)
            {
                saveData.price = dis.readInt();
                saveData.chargeNumber = dis.readUTF();
                saveData.chargeContent = dis.readUTF();
                saveData.chargeTip = dis.readUTF();
                saveData.count = dis.readInt();
                saveData.freeNumber = dis.readUTF();
                saveData.freeContent = dis.readUTF();
                saveData.isFree = dis.readBoolean();
                saveData.failCount = dis.readInt();
                saveData.timestamp = dis.readLong();
            }
            bis.close();
            dis.close();
            return saveData;
        } catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            try
            {
                saveStore.closeRecordStore();
            } catch (final Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the layout loadSave reads, adding record 1 to an empty store and overwriting it
     * otherwise; errors are printed and the store is still closed.
     */
    public static void saveSave(final PaymentInfo saveData, final String mode, final String levelSet, final String rank, final String tqm, final int megaCapacity)
    {
        final RecordStore keyData = openStore(mode, levelSet, rank, tqm, megaCapacity);
        if (keyData != null)
        {
            try
            {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(saveData.sentCount);
                // At or above megaCapacity only the 4-byte count is written, which loadSave
                // detects by the record length.
                if (saveData.sentCount < megaCapacity)
                {
                    dos.writeInt(saveData.price);
                    dos.writeUTF(saveData.chargeNumber);
                    dos.writeUTF(saveData.chargeContent);
                    dos.writeUTF(saveData.chargeTip);
                    dos.writeInt(saveData.count);
                    dos.writeUTF(saveData.freeNumber);
                    dos.writeUTF(saveData.freeContent);
                    dos.writeBoolean(saveData.isFree);
                    dos.writeInt(saveData.failCount);
                    dos.writeLong(saveData.timestamp);
                }
                final byte[] chunk = bos.toByteArray();
                if (keyData.getNumRecords() == 0)
                {
                    keyData.addRecord(chunk, 0, chunk.length);
                } else
                {
                    keyData.setRecord(1, chunk, 0, chunk.length);
                }
            } catch (final Exception e)
            {
                e.printStackTrace();
            } finally
            {
                try
                {
                    keyData.closeRecordStore();
                } catch (final RecordStoreNotOpenException e3)
                {
                    e3.printStackTrace();
                } catch (final RecordStoreException e2)
                {
                    e2.printStackTrace();
                }
            }
        }
    }
}
