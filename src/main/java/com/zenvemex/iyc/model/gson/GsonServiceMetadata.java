/*
 * Holds one service attribute as Gson reads it, with each getter returning its field as parsed.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One attribute of a service. service_metadata_code identifies it across services, code is the
 * key sent with a request.
 */
public class GsonServiceMetadata {
    private String service_metadata_code;
    private String code;
    private String datatype;
    private String datatype_description;
    private String description;
    /**
     * Missing keys leave required and variable false and sequence 0, because they are primitives.
     */
    private boolean required;
    private int sequence;
    private boolean variable;
    /**
     * Starts empty, so an attribute without options still yields a collection. getValues returns
     * this same instance rather than a copy.
     */
    private Collection<GsonServiceMetadataValue> values = new ArrayList<GsonServiceMetadataValue>();

    public String getService_metadata_code() {
        return service_metadata_code;
    }

    public String getCode() {
        return code;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatatype_description() {
        return datatype_description;
    }

    public String getDescription() {
        return description;
    }

    public boolean getRequired() {
        return required;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean getVariable() {
        return variable;
    }

    public Collection<GsonServiceMetadataValue> getValues() {
        return values;
    }
}
