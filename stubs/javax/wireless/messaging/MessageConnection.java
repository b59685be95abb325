/*
 * Stand-in for the Wireless Messaging API (JSR-120) javax.wireless.messaging.MessageConnection,
 * which MicroEmulator 2.0.4 lacks. Billing stand-in: only what OrderForm calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection
{
    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
