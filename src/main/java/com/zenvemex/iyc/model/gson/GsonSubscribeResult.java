/*
 * Holds a message, an error flag and a code as public fields.
 */
package com.zenvemex.iyc.model.gson;

public class GsonSubscribeResult {
    public String msg;
    public boolean error;
    public String code;
}
