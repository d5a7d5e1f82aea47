package com.zenvemex.iyc.model.gson;

/**
 * A news feed of a category. url is the RSS address.
 */
public class GsonSource {
    private String id;
    private String icon;
    private String name;
    private String url;

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
