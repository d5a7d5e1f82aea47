package com.zenvemex.iyc.model.gson;

/**
 * A file a custom button needs. _id must be a numeric string.
 */
public class GsonDependency {
    private String _id;
    private String url;
    private String name;
    private String install_path;

    public String get_id() {
        return _id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getInstall_path() {
        return install_path;
    }
}
