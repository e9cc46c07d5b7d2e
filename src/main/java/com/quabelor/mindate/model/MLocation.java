/*
 * Holds a position and its country, province and city names, which IdeaFragment sends with each
 * request.
 */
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
    /**
     * IdeaFragment reads this through getLongtitude.
     */
    private double longtitude;
    /** Empty until named: LocateService.getPointDistance compares the city. */
    private String country = "";
    private String province = "";
    private String city = "";
}
