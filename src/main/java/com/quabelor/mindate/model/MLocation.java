package com.quabelor.mindate.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A located position and its place names.
 */
@Getter
@Setter
public class MLocation {

    private double latitude;
    private double longtitude;
    private String country;
    private String province;
    private String city;
}
