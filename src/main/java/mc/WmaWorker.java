/*
 * Sends one SMS text message through the Wireless Messaging API and returns an empty string on
 * success, or a message describing the exception.
 */
package mc;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class WmaWorker extends ScriptCommand {
    /*
    *
    * Send text message to SMS
    * @param address SMS address to send to
    * @param body Body of message
    */
    protected final String wmaStart(String address, String body) {
        try {
            MessageConnection conn =
                    (MessageConnection) Connector.open("sms://" +
                                                       address);
            try {
                TextMessage txt =
                        (TextMessage) conn.newMessage("text");
                txt.setPayloadText(body);
                conn.send(txt);
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            return "Failed to SMS, reason " + e +
                    ", message " + e.getMessage();
        }
        return "";
    }
}
