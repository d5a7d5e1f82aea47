/*
 * Holds one alert's fields behind getters only; with no setters, callers can read the fields but
 * not assign them.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An alert of a jurisdiction. alert_code is an integer string. Coordinates are boxed so a missing
 * location stays null.
 */
public class GsonAlert {
    private String alert_code;
    private String title;
    private String description;
    /**
     * A primitive, so a missing value reads as false rather than null.
     */
    private boolean heading;
    private Date date_start;
    private Date published_at;
    private String image;
    private Double latitude;
    private Double longitude;
    private String address;
    private String more_info;
    private GsonAlertCategory category;
    /**
     * Starts as an empty list, so getLinks gives an empty list rather than null unless the field
     * is set to null.
     */
    private List<GsonAlertLink> links = new ArrayList<GsonAlertLink>();

    public String getAlert_code() {
        return alert_code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHeading() {
        return heading;
    }

    public Date getDate_start() {
        return date_start;
    }

    public Date getPublished_at() {
        return published_at;
    }

    public String getImage() {
        return image;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getMore_info() {
        return more_info;
    }

    public GsonAlertCategory getCategory() {
        return category;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list show up in this alert.
     */
    public List<GsonAlertLink> getLinks() {
        return links;
    }
}
