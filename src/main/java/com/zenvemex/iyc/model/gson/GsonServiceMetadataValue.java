package com.zenvemex.iyc.model.gson;

/**
 * One option of a list attribute: key is sent back to the server, name is shown.
 */
public class GsonServiceMetadataValue {
    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
