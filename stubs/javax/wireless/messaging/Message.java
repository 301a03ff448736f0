/* Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message: no jar on Maven Central. */
package javax.wireless.messaging;

public interface Message {
}
