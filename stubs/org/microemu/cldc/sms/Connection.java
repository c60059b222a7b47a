/*
 * Imitates an SMS connection: open stores the address newMessage uses, and send prints text
 * messages.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for microemu-jsr-120's sms: connection, whose open returns null: a MessageConnection
 * that prints each text message it sends instead of handing it to a network.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        return new Text(to);
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * JSR-120 receive blocks until a message arrives; this stub throws instead.
     */
    public Message receive() {
        throw new UnsupportedOperationException("receive");
    }

    public void send(Message msg) {
        System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
