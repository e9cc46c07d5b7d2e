/*
 * Parsed from JSON through BaseModel, so each field keeps its JSON key name, such as head_img.
 */
package com.quabelor.mindate.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An idea of the explore grid with its count of people and a head image.
 */
@Getter
@Setter
public class MostWantIdea extends BaseModel {

    private String word;
    private int total;
    private String head_img;
    private boolean red;
}
