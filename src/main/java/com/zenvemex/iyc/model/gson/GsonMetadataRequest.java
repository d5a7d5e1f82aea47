/*
 * Pairs a service field definition with the request it belongs to and the value given for that
 * field, plus a separate internal key.
 */
package com.zenvemex.iyc.model.gson;

public class GsonMetadataRequest {
    private GsonServiceMetadata serviceMetadata;
    private String key_internal;
    private GsonRequest request;
    private String value;

    /**
     * Stores selectedValueKey as value; key_internal is not set here and stays null until
     * setKey_internal is called.
     */
    public GsonMetadataRequest(GsonServiceMetadata serviceMetadata, GsonRequest request, String selectedValueKey) {
        this.serviceMetadata = serviceMetadata;
        this.request = request;
        this.value = selectedValueKey;
    }

    public GsonMetadataRequest() {

    }

    public GsonServiceMetadata getServiceMetadata() {
        return serviceMetadata;
    }

    public String getKey_internal() {
        return key_internal;
    }

    public void setKey_internal(String key_internal) {
        this.key_internal = key_internal;
    }

    public void setServiceMetadata(GsonServiceMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public GsonRequest getRequest() {
        return request;
    }


    public void setRequest(GsonRequest request) {
        this.request = request;
    }
}
