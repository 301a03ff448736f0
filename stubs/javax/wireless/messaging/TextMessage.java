/* Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage: no jar on Maven Central. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
