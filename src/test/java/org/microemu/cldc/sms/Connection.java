/*
 * openConnection throws IOException unless pay() has set the static flag, and every success clears
 * the flag again. The returned instance's TextMessage stores its payload in that instance's text
 * field, and send copies it to the static sent field, which pay() resets to null.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test fixture: MicroEmulator's handler for "sms://" in the test JVM. Like the phone here, it
 * refuses every connection, so each purchase answers unpaid; only a test's own call to
 * {@link #pay()} lets the next send go through, and it records what was sent.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paid;
    public static String sent;
    private String text;

    public static void pay() {
        paid = true;
        sent = null;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!paid) {
            throw new IOException("no SMS service");
        }
        // Clearing here means a second purchase fails unless pay() is called again.
        paid = false;
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
                text = data;
            }
        };
    }

    public void send(Message msg) {
        sent = text;
    }

    public void close() {
    }
}
