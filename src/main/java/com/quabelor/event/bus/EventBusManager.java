/*
 * Every call goes to EventBus.getDefault(), so all registrations and posts share one process-wide
 * bus. A subscriber registered here gets what PostEvent sends until it calls unRegister.
 */
package com.quabelor.event.bus;

import de.greenrobot.event.EventBus;

/**
 * Static access to EventBus's default bus.
 */
public class EventBusManager {

    public static EventBus getEventBust() {
        return EventBus.getDefault();
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unRegister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void PostEvent(Object event) {
        EventBus.getDefault().post(event);
    }
}
