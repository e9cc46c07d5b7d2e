/*
 * Serializable so that one Share can travel in an Intent extra; it holds the title, texts, image
 * path and link to share.
 */
package com.quabelor.mindate.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * What ShareActivity shares; image is a file path.
 */
@Getter
@Setter
public class Share implements Serializable {

    private String title;
    private String text;
    private String weibotext;
    private String image;
    private String url;
}
