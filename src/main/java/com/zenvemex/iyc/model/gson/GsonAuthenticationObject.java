package com.zenvemex.iyc.model.gson;

/**
 * OAuth token reply. Without an access_token, code "901" means the user is not registered.
 */
public class GsonAuthenticationObject {
    public String access_token;
    public String refresh_token;
    public String code;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
