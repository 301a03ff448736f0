/* Stand-in for the Sony Ericsson vendor API com.sonyericsson.ui.UIEventListener (event-menu callback): no jar on Maven Central. */
package com.sonyericsson.ui;

public interface UIEventListener {
    void eventAction(int eventId);
}
