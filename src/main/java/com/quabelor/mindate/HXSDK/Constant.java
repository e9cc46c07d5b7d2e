/*
 * String constants: placeholder usernames for special contact-list rows, an account-removed
 * marker, and message attribute keys flagging video and voice calls.
 */
package com.quabelor.mindate.HXSDK;

public class Constant {
	// contact list type
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String ACCOUNT_REMOVED = "account_removed";
    
    // 正在进行视频通话
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    // 正在进行语音通话
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
}
