/*
 * Stand-in for the "sms:" connection of a handset (JSR-120), which MicroEmulator 2.0.4 lacks.
 * MicroEmulator's Connector opens a "<protocol>:" URL with the class org.microemu.cldc.<protocol>.Connection.
 * Billing stand-in: a send never delivers (it fails, so a purchase stays unpaid);
 * only a test's own call, setting deliver = true, makes it deliver.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    /** Set only by tests: sends deliver. */
    public static boolean deliver = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        return new Connection();
    }

    public Message newMessage(String type)
    {
        return new TextMessage()
        {
            public void setPayloadText(String data)
            {
            }
        };
    }

    public void send(Message msg) throws IOException
    {
        if (!deliver)
            throw new IOException("sms not delivered (stand-in)");
    }

    public void close()
    {
    }
}
