/*
 * Stand-in for the phone's javax.wireless.messaging (JSR 120), which no registry here serves.
 * Only what GameCanvas.sendSms calls is declared; the phone supplies the real API.
 */
package javax.wireless.messaging;

/**
 * Lacks the real interface's getPayloadText; only the setter is declared.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
