/*
 * Event holding a single int, msg, readable and settable after creation.
 */
package com.quabelor.mindate.event;

import lombok.Getter;
import lombok.Setter;

public class LocationEvent {

    @Getter
    @Setter
    private int msg;
}
