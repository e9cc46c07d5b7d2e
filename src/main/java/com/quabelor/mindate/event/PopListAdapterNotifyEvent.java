/*
 * Immutable one-flag event; the flag is fixed at construction and read through isNotify.
 */
package com.quabelor.mindate.event;

/**
 * 控制调用baseAdapter#notifyDataSetChanged 方法
 */
public class PopListAdapterNotifyEvent {

    private boolean isNotify;

    public PopListAdapterNotifyEvent(boolean bo) {
        this.isNotify = bo;
    }

    public boolean isNotify() {
        return isNotify;
    }
}
