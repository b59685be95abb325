/*
 * Stand-in for the Wireless Messaging API (JSR-120) javax.wireless.messaging.Message,
 * which MicroEmulator 2.0.4 lacks. Billing stand-in: only what OrderForm calls.
 */
package javax.wireless.messaging;

public interface Message
{
}
