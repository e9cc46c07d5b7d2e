/*
 * Event carrying one read-only flag, isNoIdea, fixed when constructed.
 */
package com.quabelor.mindate.event;

import lombok.Getter;

public class NoIdeaEvent {

    public NoIdeaEvent(boolean isNoIdea){

        this.isNoIdea = isNoIdea;
    }

    @Getter
    private boolean isNoIdea;
}
