/*
 * Event carrying one read-only flag, isRead, fixed when constructed.
 */
package com.quabelor.mindate.event;

import lombok.Getter;

public class UnReadLikeEvent {

    public UnReadLikeEvent(boolean isRead){

        this.isRead = isRead;
    }

    @Getter
    private boolean isRead;
}
