package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A button of a jurisdiction's start screen. sequence is a numeric string, url is the button's
 * target.
 */
public class GsonCustomButton {
    private String button_code;
    private String label;
    private String icon;
    private String type;
    private String sequence;
    private String url;
    private List<GsonDependency> dependencies = new ArrayList<GsonDependency>();

    public String getButton_code() {
        return button_code;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public String getSequence() {
        return sequence;
    }

    public String getUrl() {
        return url;
    }

    public List<GsonDependency> getDependencies() {
        return dependencies;
    }
}
