/*
 * One image of a user, its id and URL, parsed through BaseModel.
 */
package com.quabelor.mindate.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserImage extends BaseModel {

    private String id;
    private String image_url;
}
