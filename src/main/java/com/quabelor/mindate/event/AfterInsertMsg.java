/*
 * Carries a newly inserted message's IMEntity; chat history uses its sender to update friends and
 * reload.
 */
package com.quabelor.mindate.event;

import com.quabelor.mindate.model.IMEntity;

import lombok.Getter;
import lombok.Setter;

public class AfterInsertMsg {

    @Getter
    @Setter
    private IMEntity imEntity;

    public AfterInsertMsg(IMEntity imEntity){

        this.imEntity = imEntity;

    }
}
