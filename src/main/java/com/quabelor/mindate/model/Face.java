/*
 * Pairs a face's word with a drawable resource id; GridViewAdapter shows the id as the cell's top
 * picture and the word as its text.
 */
package com.quabelor.mindate.model;

import lombok.Getter;

/**
 * A face of the no-match screen: the idea word it stands for and its picture.
 */
public class Face {

    @Getter
    private String faceID;

    @Getter
    private int image;

    public Face(String faceID, int image) {
        this.faceID = faceID;
        this.image = image;
    }
}
