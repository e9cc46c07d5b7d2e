package com.quabelor.mindate.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 聊天/群聊数据库
 *
 */
public class ChatDbHelper extends SQLiteOpenHelper {

    /**
     * The version comes from the caller. Raising it above the stored version makes the framework
     * call onUpgrade on the next open.
     */
    public ChatDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * This runs only when the database file does not yet exist. SQLite ignores the sizes in types
     * such as int(20) or char(36), so lengths are not enforced.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 聊天记录
        db.execSQL("create table chat(id integer primary key autoincrement,"
                + "uuid char(36)," + "s_uuid char(36)," + "date varchar(30),"
                + " context text," + " is_read int(20) not null default '0',"
                + " is_send int(20) not null default '0',"
                + " status int(20) not null default '1')");
        // 聊过天的用户
        db.execSQL("create table friend(id integer primary key autoincrement,"
                + "uuid char(36)," + "f_uuid char(36)," + "date varchar(30) not null default '0',"
                + "f_head text," + " f_name varchar(30)," 
                + " idea varchar(200)," + " idea_chathistory_1 varchar(200)," + " idea_chathistory_2 varchar(200)," 
                + " f_age int(20) not null default '0'," + " f_like int(20) not null default '0',"
                + " f_login_time varchar(30)," + " f_sex varchar(20)," 
                + " f_latitude double(36)," + " f_longitude double(36)," 
                + " f_city varchar(120)," + " f_city_en varchar(120),"
                + " f_idea_id varchar(120)," 
                + " f_roomid varchar(120)," + " f_groupid varchar(120))");

        // 未读消息数目
        db.execSQL("create table unread(id integer primary key autoincrement,"
                + "uuid char(36)," + "f_uuid char(36)," + "unread_num int(20) not null default '0')");
    }

    /**
     * Every version change drops all three tables and recreates them, so chat history, friends and
     * unread counts are lost whatever the old version was. The drops must come first, or the
     * create statements fail on the existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 删除chat、friend、unread表后重建
        db.execSQL("DROP TABLE IF EXISTS chat;");
        db.execSQL("DROP TABLE IF EXISTS friend;");
        db.execSQL("DROP TABLE IF EXISTS unread;");
        onCreate(db);
    }
}
