/*
 * Holds one news category as Gson reads it from JSON. Each getter returns its field as parsed, and
 * sources starts as an empty list, so a category without that key still yields a list.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;

/**
 * A news category with its feeds. color is "#RRGGBB".
 */
public class GsonCategory {
    private String id;
    private String name;
    private String color;
    private String icon;
    private ArrayList<GsonSource> sources = new ArrayList<GsonSource>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<GsonSource> getSources() {
        return sources;
    }
}
