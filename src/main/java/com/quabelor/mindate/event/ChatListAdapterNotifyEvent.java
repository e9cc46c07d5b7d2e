/*
 * Event holding one flag, isNotify, set at construction and read-only afterwards.
 */
package com.quabelor.mindate.event;

import lombok.Getter;

public class ChatListAdapterNotifyEvent {


    @Getter
    private boolean isNotify;

    public ChatListAdapterNotifyEvent(boolean isNotify){

        this.isNotify = isNotify;
    }
}
