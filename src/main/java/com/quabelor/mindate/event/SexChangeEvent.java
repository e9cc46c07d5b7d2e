/*
 * Event carrying one read-only flag, isSexChange, fixed at construction, which also logs the value
 * at error level.
 */
package com.quabelor.mindate.event;

import android.util.Log;

import lombok.Getter;

public class SexChangeEvent {


    @Getter
    private boolean isSexChange;

    public SexChangeEvent(boolean isSex){

        this.isSexChange = isSex;
        Log.e(SexChangeEvent.class.getName(), "bo:"+isSex);
    }



}
