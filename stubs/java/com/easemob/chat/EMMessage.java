/* Stand-in for the Easemob chat SDK: a chat message (stubs/, not the real SDK). */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum ChatType { Chat, ChatRoom }

    public enum Type { TXT, IMAGE, VOICE }

    final Type type;
    ChatType chatType = ChatType.Chat;
    String from;
    String to;
    long msgTime;
    TextMessageBody body;
    final Map<String, String> attributes = new HashMap<>();

    EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public void addBody(TextMessageBody body) {
        this.body = body;
    }

    public Object getBody() {
        return body;
    }

    /** Sets the receiver: a user, or the room for ChatRoom. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name) throws EaseMobException {
        String value = attributes.get(name);
        if (value == null) {
            throw new EaseMobException("attribute not found: " + name);
        }
        return value;
    }
}
