/*
 * Holds one chat message split into nested parts: type tells which way it went, Message holds the
 * text, and SendUser holds the other party's uuid with the time. Everything is fixed at
 * construction except status, the one field with a setter.
 */
package com.quabelor.mindate.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One chat message. sendUser is the other party of the chat, whichever way the message went,
 * with the message time. status of a sent message: 0 failed, 1 sent, 2 sending.
 */
@Getter
public class IMEntity {

    public enum MessageType {
        RECEVECIE_MESSAGE, SEND_MESSAGE
    }

    private MessageType type;
    private Message message;
    private SendUser sendUser;
    @Setter
    private int status;

    public IMEntity(MessageType type, String body, String uuid, long sendTime, int status) {
        this.type = type;
        this.message = new Message(body);
        this.sendUser = new SendUser(uuid, sendTime);
        this.status = status;
    }

    @Getter
    public static class Message {
        private String body;

        public Message(String body) {
            this.body = body;
        }
    }

    @Getter
    public static class SendUser {
        private String uuid;
        private long sendTime;

        public SendUser(String uuid, long sendTime) {
            this.uuid = uuid;
            this.sendTime = sendTime;
        }
    }
}
