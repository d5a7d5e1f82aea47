/*
 * Holds one service request as Gson fills it from the server's JSON; each getter returns its field
 * as parsed, and nothing here changes a field afterwards. Keys missing from the JSON keep the
 * defaults: null for strings and dates, 0 for lat, lng, priority and the counters, false for the
 * flags, an empty list for medias, and true for open. How the three dates are read depends on the
 * date format of the Gson that deserializes the request.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A service request as the server sends it.
 */
public class GsonRequest {
    private String service_request_id;
    private String token;
    private String service_code;
    private String jurisdiction_id;
    private String description;
    private String status;
    private String status_notes;
    private String address;
    private String address_id;
    private String zipcode;
    /**
     * Plain doubles, so a request without position keys reads lat 0 and lng 0 rather than null.
     */
    private double lat;
    private double lng;
    private String media_url;
    /**
     * Starts empty, so a request without the key still gives a list to iterate. getMedias returns
     * this same instance, not a copy.
     */
    private Collection<GsonRequestMedia> medias = new ArrayList<GsonRequestMedia>();
    /**
     * These stay null when the key is absent; a present value must match the deserializing Gson's
     * date format or parsing fails.
     */
    private Date requested_datetime;
    private Date updated_datetime;
    private Date expected_datetime;
    private String agency_responsible;
    private String service_notice;
    /**
     * Each counter and its matching flag come straight from the JSON; nothing in this class keeps
     * a flag and its count in step.
     */
    private int comments_count;
    private boolean following;
    private int following_count;
    private boolean supporting;
    private int supporting_count;
    private boolean complaining;
    private int complaining_count;
    private int priority;
    /**
     * The JSON key is "public", which is a Java keyword. A request is public unless the data says
     * otherwise.
     */
    @SerializedName("public")
    private boolean open = true;
    private String manage_unit_name;

    public String getService_request_id() {
        return service_request_id;
    }

    public String getToken() {
        return token;
    }

    public String getService_code() {
        return service_code;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_notes() {
        return status_notes;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress_id() {
        return address_id;
    }

    public String getZipcode() {
        return zipcode;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getMedia_url() {
        return media_url;
    }

    public Collection<GsonRequestMedia> getMedias() {
        return medias;
    }

    public Date getRequested_datetime() {
        return requested_datetime;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public Date getExpected_datetime() {
        return expected_datetime;
    }

    public String getAgency_responsible() {
        return agency_responsible;
    }

    public String getService_notice() {
        return service_notice;
    }

    public int getComments_count() {
        return comments_count;
    }

    public boolean isFollowing() {
        return following;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public boolean isSupporting() {
        return supporting;
    }

    public int getSupporting_count() {
        return supporting_count;
    }

    public boolean isComplaining() {
        return complaining;
    }

    public int getComplaining_count() {
        return complaining_count;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Exposes the open field under the name of its JSON key.
     */
    public boolean isPublic() {
        return open;
    }

    public String getManage_unit_name() {
        return manage_unit_name;
    }
}
