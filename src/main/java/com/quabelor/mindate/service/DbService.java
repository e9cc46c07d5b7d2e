package com.quabelor.mindate.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quabelor.mindate.model.IMEntity;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Access to the chat database. Every method opens its own connection and closes it before
 * returning, so no handle is held between calls.
 */
public class DbService {

    /**
     * UNREAD_CLOUMN's order must match the values(?,?,?) order in setunreadNum.
     */
    public static final String F_CLOUMN = "uuid,f_uuid,f_head,f_name,idea,idea_chathistory_1,idea_chathistory_2,f_age,f_like, f_login_time, f_sex, f_latitude, f_longitude, f_city, f_city_en, f_idea_id, f_roomid, f_groupid";
    public static final String UNREAD_CLOUMN = "uuid,f_uuid,unread_num";
    private ChatDbHelper helper;

    public DbService(Context context) {
        // 43 is the schema version. Changing it triggers ChatDbHelper.onUpgrade, which wipes all
        // tables.
        helper = new ChatDbHelper(context, "mindate.db", null, 43);
    }

    public void addFriend(String uuid, IdeaAroundUser friend) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = null;
        String tempNickname = null;
        // A row for the user's own uuid stores the idea's word in place of a nickname.
        if(uuid.equals(friend.getUuid())){
            tempNickname = friend.getIdea().getWord();
        }else {
            tempNickname = friend.getNickname();
        }
        String idea_chathistory_1 = null;
        String idea_chathistory_2 = null;
        // Only arrays of length 1 or 2 fill the history columns; null or any other length leaves
        // both null. With one idea, the second column gets an empty string rather than null.
        if(friend.getIdeas()!=null){
            if(friend.getIdeas().length==2){
                idea_chathistory_1 = friend.getIdeas()[0].getWord();
                idea_chathistory_2 = friend.getIdeas()[1].getWord();
            }else if(friend.getIdeas().length==1){
                idea_chathistory_1 = friend.getIdeas()[0].getWord();
                idea_chathistory_2 = "";
            }
        }
        // With an empty update time, the date column is left out and takes its default '0'.
        // Because date is text sorted descending, such rows come after rows with a real time.
        if(friend.getUpdate_time().equals("")){

            sql = "insert into friend (" + F_CLOUMN + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[] { uuid, friend.getUuid(),
                    friend.getHead_img(),tempNickname,
                            friend.getIdea().getWord(),
                            idea_chathistory_1,
                            idea_chathistory_2,
                            friend.getAge(),friend.getLike(),
                            friend.getLogin_time(),friend.getSex(),
                            friend.getLatitude(),friend.getLongitude(),
                            friend.getCity(),friend.getCity_en(),
                            friend.getIdea().getId(),friend.getRoom_id(),
                            friend.getGroup_id()});
        } else {
            sql = "insert into friend (" + F_CLOUMN + ",date) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[] { uuid, friend.getUuid(),
                    friend.getHead_img(),tempNickname,
                            friend.getIdea().getWord(),
                            idea_chathistory_1,idea_chathistory_2,
                            friend.getAge(),friend.getLike(),
                            friend.getLogin_time(),friend.getSex(),
                            friend.getLatitude(),friend.getLongitude(),
                            friend.getCity(),friend.getCity_en(),friend.getIdea().getId(),
                            friend.getRoom_id(),friend.getGroup_id(),friend.getUpdate_time()});
        }
        db.close();

    }

    public void delAllFriend(String uuid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "delete from friend where uuid = ?";
        db.execSQL(sql, new Object[] { uuid });
        db.close();
    }

    public void delFriend(String uuid, String f_uuid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql = "delete from friend where uuid = ? and f_uuid = ?";
        db.execSQL(sql, new Object[] { uuid, f_uuid });
        db.close();
    }

    /**
     * page is 1-based with 20 rows per page: page 1 uses offset 0 and page 3 uses offset 40.
     */
    public List<IdeaAroundUser> getDbFriends(String uuid, int page) {
        List<IdeaAroundUser> friends = new ArrayList<IdeaAroundUser>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select * from friend where uuid = ?"
                + " order by date desc limit " + ((page - 1) * 20) + ",20";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uuid) });
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i)) {
                IdeaAroundUser user = new IdeaAroundUser();
                user.setUuid(cursor.getString(cursor.getColumnIndex("f_uuid")));
                user.setHead_img(cursor.getString(cursor
                        .getColumnIndex("f_head")));
                user.setNickname(cursor.getString(cursor
                        .getColumnIndex("f_name")));
                Idea tempIdea = new Idea();
                tempIdea.setWord(cursor.getString(cursor
                        .getColumnIndex("idea")));
                user.setIdea(tempIdea);
                Idea tempIdea1 = new Idea();
                Idea tempIdea2 = new Idea();
                tempIdea1.setWord(cursor.getString(cursor
                        .getColumnIndex("idea_chathistory_1")));
                tempIdea2.setWord(cursor.getString(cursor
                        .getColumnIndex("idea_chathistory_2")));
                // Every returned user gets exactly two history ideas, even when the stored columns
                // are null.
                Idea[] ideas = {tempIdea1,tempIdea2};
                user.setIdeas(ideas);
                user.setAge(cursor.getInt(cursor.getColumnIndex("f_age")));
                user.setLike(cursor.getInt(cursor.getColumnIndex("f_like")));
                user.setLogin_time(cursor.getString(cursor
                        .getColumnIndex("f_login_time")));
                user.setSex(cursor.getString(cursor
                        .getColumnIndex("f_sex")));
                user.setLatitude(cursor.getDouble(cursor.getColumnIndex("f_latitude")));
                user.setLongitude(cursor.getDouble(cursor.getColumnIndex("f_longitude")));
                user.setCity(cursor.getString(cursor
                        .getColumnIndex("f_city")));
                user.setCity_en(cursor.getString(cursor
                        .getColumnIndex("f_city_en")));
                // This must follow setIdea, because the id is written into that same Idea object.
                user.getIdea().setId(cursor.getString(cursor
                        .getColumnIndex("f_idea_id")));
                user.setRoom_id(cursor.getString(cursor
                        .getColumnIndex("f_roomid")));
                user.setGroup_id(cursor.getString(cursor
                        .getColumnIndex("f_groupid")));
                user.setUpdate_time(cursor.getString(cursor.getColumnIndex("date")));

                friends.add(user);
            }
        }
        cursor.close();
        db.close();
        return friends;
    }

    /**
     * 根据关键字搜索本地数据库中聊过的用户
     *
     * @param uuid
     * @param str 搜索关键字
     * @param page 显示第几页
     * @return 满足条件的聊天记录的用户
     */
    public List<IdeaAroundUser> searchFriend(String uuid , String str,int page){
        List<IdeaAroundUser> friends = new ArrayList<IdeaAroundUser>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select * from friend where uuid = ? and f_name like ? order by date desc limit "+((page - 1) * 20) + ",20";
        // The keyword is wrapped in % for a substring match. Any % or _ inside str also act as
        // wildcards.
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uuid), "%" + str + "%" });
        for(int i=0;i<cursor.getCount();i++){
            if (cursor.moveToPosition(i)){
                IdeaAroundUser user = new IdeaAroundUser();
                user.setUuid(cursor.getString(cursor.getColumnIndex("f_uuid")));
                user.setHead_img(cursor.getString(cursor
                        .getColumnIndex("f_head")));
                user.setNickname(cursor.getString(cursor
                        .getColumnIndex("f_name")));
                Idea tempIdea = new Idea();
                tempIdea.setWord(cursor.getString(cursor
                        .getColumnIndex("idea")));
                user.setIdea(tempIdea);
                Idea tempIdea1 = new Idea();
                Idea tempIdea2 = new Idea();
                tempIdea1.setWord(cursor.getString(cursor
                        .getColumnIndex("idea_chathistory_1")));
                tempIdea2.setWord(cursor.getString(cursor
                        .getColumnIndex("idea_chathistory_2")));
                Idea[] ideas = {tempIdea1,tempIdea2};
                user.setIdeas(ideas);
                user.setAge(cursor.getInt(cursor.getColumnIndex("f_age")));
                user.setLike(cursor.getInt(cursor.getColumnIndex("f_like")));
                user.setLogin_time(cursor.getString(cursor
                        .getColumnIndex("f_login_time")));
                user.setSex(cursor.getString(cursor
                        .getColumnIndex("f_sex")));
                user.setLatitude(cursor.getDouble(cursor.getColumnIndex("f_latitude")));
                user.setLongitude(cursor.getDouble(cursor.getColumnIndex("f_longitude")));
                user.setCity(cursor.getString(cursor
                        .getColumnIndex("f_city")));
                user.setCity_en(cursor.getString(cursor
                        .getColumnIndex("f_city_en")));
                user.getIdea().setId(cursor.getString(cursor
                        .getColumnIndex("f_idea_id")));
                user.setRoom_id(cursor.getString(cursor
                        .getColumnIndex("f_roomid")));
                user.setGroup_id(cursor.getString(cursor
                        .getColumnIndex("f_groupid")));
                user.setUpdate_time(cursor.getString(cursor.getColumnIndex("date")));

                friends.add(user);
            }
        }
        cursor.close();
        db.close();
        return friends;
    }

    /**
     * 获取当前未读消息数目
     *
     * @param uuid
     *            本人id
     * @param f_uuid
     *            好友id
     * @return 未读消息数目，没有记录时为-1
     */
    public int getUnReadNum(String uuid, String f_uuid) {
        // -1 means no row was found. setunreadNum relies on this to choose between insert and
        // update.
        int result = -1;
        SQLiteDatabase db = helper.getWritableDatabase();

        String sql = "select unread_num from unread where uuid = ? and f_uuid = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uuid), String.valueOf(f_uuid) });
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * 写入未读消息
     *
     * @param uuid
     *            本人id
     * @param s_uuid
     *            好友id
     */
    public void setunreadNum(String uuid, String s_uuid, int unread) {
        // This is an insert-or-update keyed by (uuid, s_uuid). The unread table has no unique
        // constraint, so this check is what keeps a pair to a single row.
        if (-1 == getUnReadNum(uuid, s_uuid)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String sql = "insert into unread (" + UNREAD_CLOUMN
                    + ") values(?,?,?)";
            db.execSQL(sql, new Object[] { uuid, s_uuid, unread });
            db.close();
        } else {

            SQLiteDatabase db = helper.getWritableDatabase();
            String sql = "update unread set unread_num=? where uuid='" + uuid
                    + "' and f_uuid='" + s_uuid + "' ";
            ContentValues cv = new ContentValues();
            cv.put("unread_num", unread);
            // Both ids are bound as arguments here.
            db.update("unread", cv, "uuid = ? and f_uuid = ?", new String[] { uuid, s_uuid });
            db.close();
        }
    }

    /**
     * 计算未读消息总和
     *
     * @param uuid
     */
    public int unReadCountTotal(String uuid) {
        int result = 0;
        SQLiteDatabase db = helper.getReadableDatabase();

        // Counts from 'admin' and 'ADMIN' are left out of the total.
        String sql = "select sum(unread_num) from unread where uuid = ?"
                + " and f_uuid not in('admin', 'ADMIN')";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uuid) });
        if (cursor.moveToNext()) {
            // With no matching rows, sum() yields one NULL row, which getInt reads as 0.
            result = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * 更新聊天最新时间
     *
     * @param uuid
     * @param f_uuid
     * @param time
     */
    public void updateChatTime(String uuid, String f_uuid, String time) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the date changes. This is the column that getDbFriends and searchFriend order by.
        String sql = "update friend set date = ? where uuid = ? and f_uuid = ?";
        db.execSQL(sql, new Object[] { String.valueOf(time), String.valueOf(uuid), String.valueOf(f_uuid) });
        db.close();
    }

    /**
     * 更新群聊最新时间
     *
     * @param uuid
     * @param roomId
     * @param time
     */
    public void updateChatroomTime(String uuid, String roomId, String time) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // This matches rows whose f_uuid equals the caller's own uuid and whose room id equals
        // roomId.
        String sql = "update friend set date = ? where uuid = ? and f_uuid = ? and f_roomid = ?";
        db.execSQL(sql, new Object[] { String.valueOf(time), String.valueOf(uuid), String.valueOf(uuid),
                String.valueOf(roomId) });
        db.close();
    }

    /**
     * 更新好友的聊天时间
     */
    public void updateFriend(String uuid, IMEntity.SendUser sendUser) {
        updateFriend(uuid, sendUser, null);
    }

    /**
     * Moves the friend's chat time to the message time (GMT+8, as the server's times). A friend
     * not yet in the table is added, with friend's head and name when given.
     */
    public void updateFriend(String uuid, IMEntity.SendUser sendUser, User friend) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        ContentValues cv = new ContentValues();
        cv.put("date", format.format(new Date(sendUser.getSendTime())));
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.update("friend", cv, "uuid = ? and f_uuid = ?", new String[] { uuid, sendUser.getUuid() }) == 0) {
            cv.put("uuid", uuid);
            cv.put("f_uuid", sendUser.getUuid());
            if (friend != null) {
                cv.put("f_head", friend.getHead_img());
                cv.put("f_name", friend.getNickname());
            }
            db.insert("friend", null, cv);
        }
        db.close();
    }

    /**
     * 保存一条聊天记录; date holds the send time in ms.
     */
    public void addChat(String uuid, IMEntity entity) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("s_uuid", entity.getSendUser().getUuid());
        cv.put("date", String.valueOf(entity.getSendUser().getSendTime()));
        cv.put("context", entity.getMessage().getBody());
        cv.put("is_read", 1);
        cv.put("is_send", entity.getType() == IMEntity.MessageType.SEND_MESSAGE ? 1 : 0);
        cv.put("status", entity.getStatus());
        db.insert("chat", null, cv);
        db.close();
    }

    /**
     * 与好友的聊天记录, in the order they were stored.
     */
    public List<IMEntity> getChats(String uuid, String s_uuid) {
        List<IMEntity> chats = new ArrayList<IMEntity>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select is_send, context, date, status from chat where uuid = ? and s_uuid = ? order by id",
                new String[] { uuid, s_uuid });
        while (cursor.moveToNext()) {
            chats.add(new IMEntity(cursor.getInt(0) == 1 ? IMEntity.MessageType.SEND_MESSAGE : IMEntity.MessageType.RECEVECIE_MESSAGE,
                    cursor.getString(1), s_uuid, Long.parseLong(cursor.getString(2)), cursor.getInt(3)));
        }
        cursor.close();
        db.close();
        return chats;
    }

    /**
     * 更新发送状态 of a sent message, found by its friend and send time.
     */
    public void updateSendStatus(String uuid, IMEntity entity, int status) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        db.update("chat", cv, "uuid = ? and s_uuid = ? and date = ? and is_send = 1", new String[] { uuid,
                entity.getSendUser().getUuid(), String.valueOf(entity.getSendUser().getSendTime()) });
        db.close();
    }

}
