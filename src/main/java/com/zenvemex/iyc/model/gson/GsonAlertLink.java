package com.zenvemex.iyc.model.gson;

/**
 * A link attached to an alert.
 */
public class GsonAlertLink {
    private String description;
    private String link;

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }
}
