package com.zenvemex.iyc.model.gson;

import android.content.res.Resources;

/**
 * Error reply of the server, read through public fields. For 5xx replies the server sends the
 * code as a numeric string in error, and the caller copies it into code.
 */
public class GsonOpen010Error {
    public int code;
    public String error;
    public String description;

    /**
     * The server's description, or the error text when there is none (e.g. an OAuth
     * {"error":"invalid_grant"}). Null when both are missing.
     */
    public String getDescription(Resources res) {
        return description != null ? description : error;
    }
}
