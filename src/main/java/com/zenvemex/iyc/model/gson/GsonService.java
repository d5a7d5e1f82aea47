/*
 * Describes one service a request can be filed under: code, type, name, group, keywords,
 * description, icon, jurisdiction, metadata attributes and several flags. updateNeeded compares
 * this stored copy with a newly received one by updated_datetime to decide whether the stored data
 * is stale. reloaded_at is set when the full constructor runs or on the first updateNeeded call,
 * and that first call always reports an update. Objects built with the no-arg constructor keep the
 * field initializers, so attributes starts empty, public_requests true and social false until
 * values replace them.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@SuppressWarnings("ALL")
public class GsonService {

    /**
     * Possible values for type; nothing in this class checks type against them.
     */
    public static final String TYPE_REALTIME = "realtime";
    public static final String TYPE_BATCH = "batch";
    public static final String TYPE_BLACKBOX = "blackbox";

    private Date reloaded_at;
    private String service_code;
    private String type;
    private boolean metadata;

    private String description;
    private String service_icon;

    private String service_name;
    private String group;
    private String keywords;

    private GsonJurisdiction jurisdiction;
    /**
     * Starts as an empty list rather than null. setAttributes can swap in any collection,
     * including null.
     */
    private Collection<GsonServiceMetadata> attributes = new ArrayList<GsonServiceMetadata>();
    /**
     * "public" is a Java keyword, so the JSON key is mapped onto a field named open.
     */
    @SerializedName("public")
    private boolean open;
    private Date updated_datetime;
    private boolean public_requests = true;
    private boolean social = false;

    public GsonService() {
    }

    /**
     * Unlike the no-arg constructor, this one stamps reloaded_at with the current time.
     */
    public GsonService(String service_code, String type, boolean metadata, String service_name, String group, String keywords, String description, String service_icon, boolean open) {
        this.service_code = service_code;
        this.type = type;
        this.metadata = metadata;
        this.service_name = service_name;
        this.group = group;
        this.keywords = keywords;
        this.description = description;
        this.service_icon = service_icon;
        this.open = open;
        reloaded_at = new Date();
    }

    public boolean isPublic_requests() {
        return public_requests;
    }

    public void setPublic_requests(boolean public_requests) {
        this.public_requests = public_requests;
    }

    public boolean isSocial() {
        return social;
    }

    public void setSocial(boolean social) {
        this.social = social;
    }

    public GsonJurisdiction getJurisdiction() {
        return jurisdiction;
    }

    /**
     * Package-private, unlike the other getters.
     */
    Date getUpdated_datetime() {
        return updated_datetime;
    }

    public void setUpdated_datetime(Date updated_datetime) {
        this.updated_datetime = updated_datetime;
    }

    public void setJurisdiction(GsonJurisdiction jurisdiction) {
        this.jurisdiction = jurisdiction;
    }

    public String getService_code() {
        return service_code;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at(Date reloaded_at) {
        this.reloaded_at = reloaded_at;
    }

    public void setService_code(String service_code) {
        this.service_code = service_code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public void setMetadata(boolean metadata) {
        this.metadata = metadata;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getService_icon() {
        return service_icon;
    }

    public void setService_icon(String service_icon) {
        this.service_icon = service_icon;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public Collection<GsonServiceMetadata> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<GsonServiceMetadata> attributes) {
        this.attributes = attributes;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * If reloaded_at is null, it is set to now and the result is true without reading
     * inGsonService. Otherwise the result is false when either updated_datetime is missing, and
     * true only when this one is strictly earlier. Example: stored 10:00 and incoming 11:00 gives
     * true; equal times give false. inGsonService must be non-null on that second path.
     */
    public boolean updateNeeded(GsonService inGsonService) {
        boolean result = true;
        if (reloaded_at == null)
            reloaded_at = new Date();
        else {
            if (updated_datetime == null || inGsonService.updated_datetime == null)
                result = false;
            else
                result = getUpdated_datetime().before(inGsonService.getUpdated_datetime());
        }
        return result;
    }
}
