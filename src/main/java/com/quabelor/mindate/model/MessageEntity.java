/*
 * Extends User with the notification's type, text and time, parsed from server JSON.
 */
package com.quabelor.mindate.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A notification from another user: type 1 a like, type 2 shared ideas (content).
 */
@Getter
@Setter
public class MessageEntity extends User {

    private int type;
    private String content;
    private String time;
}
