/*
 * Event carrying a chat entity and a notification type. The type is set only by the two-argument
 * constructor, while the entity can be replaced later.
 */
package com.quabelor.mindate.event;

import com.quabelor.mindate.model.IMEntity;

/**
 *通知消息的事件
 */
public class NotificationMessageEvent {

    private IMEntity imEntity;
    private NotificationType type;

    /**
     * MESSAGE is currently the only constant, so any event built with a type carries this one.
     */
    public enum NotificationType {
        MESSAGE,
    }

    /**
     * Leaves both the entity and the type null; getType stays null because no setter exists for
     * it.
     */
    public NotificationMessageEvent() {

    }

    public NotificationMessageEvent(IMEntity imEntity, NotificationType type) {
        this.imEntity = imEntity;
        this.type = type;
    }

    public NotificationType getType() {
        return type;
    }

    public IMEntity getImEntity() {
        return imEntity;
    }

    public void setImEntity(IMEntity imEntity) {
        this.imEntity = imEntity;
    }
}
