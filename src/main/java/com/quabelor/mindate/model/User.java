/*
 * Serializable so that a user can be passed in Intent extras, which subclasses inherit; field
 * names are the JSON keys, and numbers absent from the JSON stay 0.
 */
package com.quabelor.mindate.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as the server sends it.
 */
@Getter
@Setter
public class User extends BaseModel implements Serializable {

    private String uuid;
    private String token;
    private String nickname;
    private String sex;
    private int age;
    private int like;
    private int is_like;
    private String head_img;
    private String from_id;
    private String from_token;
    private String union_id;
}
