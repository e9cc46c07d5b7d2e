/* Stand-in for the Easemob chat SDK: a chat event and its data (stubs/, not the real SDK). */
package com.easemob;

public class EMNotifierEvent {

    public enum Event { EventNewMessage, EventOfflineMessage, EventConversationListChanged }

    private final Event event;
    /** EMMessage for EventNewMessage, List<EMMessage> for EventOfflineMessage. */
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
