/* Stand-in for the Easemob chat SDK: the messages of one chat or chat room, in memory (stubs/, not the real SDK). */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    public enum EMConversationType { Chat, ChatRoom }

    private final List<EMMessage> messages = new ArrayList<>();
    private int unreadMsgCount;

    synchronized void addMessage(EMMessage message, boolean unread) {
        messages.add(message);
        if (unread) {
            unreadMsgCount++;
        }
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }

    /** A copy, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }
}
