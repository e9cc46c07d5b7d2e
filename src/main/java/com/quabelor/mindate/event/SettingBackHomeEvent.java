/*
 * Event with one flag that is set at construction, can be changed later through setFromBack, and
 * is read by isFromBack.
 */
package com.quabelor.mindate.event;

/**
 * 从设置返回首页的事件
 */
public class SettingBackHomeEvent {

    private boolean isFromback;

    public SettingBackHomeEvent(boolean bo) {
        this.isFromback = bo;
    }

    public boolean isFromBack() {
        return isFromback;
    }

    public void setFromBack(boolean bo) {
        this.isFromback = bo;
    }
}
