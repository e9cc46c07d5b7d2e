/*
 * Extends User with what the idea lists show: the user's position, the idea or ideas they share,
 * an optional said text with its time and likes, and room and group ids.
 */
package com.quabelor.mindate.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A user met through an idea: position, ideas, and the say (content, time, likes) when it is one.
 */
@Getter
@Setter
public class IdeaAroundUser extends User {

    private String id;
    private String content;
    private String time;
    private String c_like;
    private String login_time;
    private String update_time;
    private double latitude;
    private double longitude;
    private String city;
    private String city_en;
    private Idea idea;
    private Idea[] ideas;
    private String room_id;
    private String group_id;
}
