/*
 * Event naming which table changed, chat or friend, in a public field.
 */
package com.quabelor.mindate.event;

public class NotifyDbChangEvent {
    public Table mTable;

    public static enum Table {
        CHAT, FRIEND
    }

    public NotifyDbChangEvent(Table mTable) {
        this.mTable = mTable;
    }

}
