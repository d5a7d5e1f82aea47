package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;

/**
 * An alert category and its subcategories. The alert categories reply is one root object whose
 * children are the top-level categories. id is a numeric string.
 */
public class GsonAlertCategory {
    private String id;
    private String name;
    private String icon;
    private String banner;
    private ArrayList<GsonAlertCategory> children = new ArrayList<GsonAlertCategory>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner() {
        return banner;
    }

    public ArrayList<GsonAlertCategory> getChildren() {
        return children;
    }
}
