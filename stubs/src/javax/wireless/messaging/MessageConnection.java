/*
 * Stand-in for the phone's javax.wireless.messaging (JSR 120), which no registry here serves.
 * Only what GameCanvas.sendSms calls is declared. No "sms" protocol is installed in the emulator,
 * so Connector.open("sms://...") fails and every purchase answers unpaid: that is the billing
 * stand-in.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR 120's MessageConnection, it lacks receive, setMessageListener, numberOfSegments, the
 * two-argument newMessage and the message-type constants.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
