/*
 * Carries one jurisdiction's settings as mapped from JSON: identity, server, branding colors and
 * images, map position, geographic perimeter and bounds, custom buttons, alert areas and enabled
 * modules. Module flags are not stored here but in the GsonJurisdictionModules object, so the
 * requests, news and alerts getter and setter pairs read and write that object. The collection
 * fields and modules start non-null, so a new instance gives empty lists and the module defaults
 * rather than null.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class GsonJurisdiction {

    private String jurisdiction_id;
    private String name;
    private String mobile_default_locale;

    private boolean active;
    private String server_url;

    private String color_header_text;
    private String color_header_background;
    private String main_logo;
    private String icon;
    private String header_icon;
    private String login_image;
    private String loading_image;
    private String color_button;
    private String color_font;
    private String color_icons;
    private String key_name;
    /**
     * Gson maps the JSON key only_registered_users onto this field, so the Java name can change
     * without affecting the payload.
     */
    @SerializedName("only_registered_users")
    private boolean need_user_registration_to_send_request;
    /**
     * long is a reserved word in Java, so the JSON key long is mapped onto lng. lng and lat are
     * boxed Doubles and stay null when the payload has no coordinates.
     */
    @SerializedName("long")
    private Double lng;
    private Double lat;
    private Date reloaded_at;
    private Date updated_datetime;
    /**
     * These start as empty lists, so a payload that omits them, or a newly constructed instance,
     * still gives a collection to iterate. The setters accept null and will replace these lists.
     */
    private Collection<GsonCoordinate> geo_perimeter = new ArrayList<GsonCoordinate>();
    private Collection<GsonCoordinate> geo_bound = new ArrayList<GsonCoordinate>();
    private Collection<GsonCustomButton> buttons = new ArrayList<GsonCustomButton>();
    private Collection<GsonAlertCategory> areas = new ArrayList<GsonAlertCategory>();
    /**
     * Starts with the GsonJurisdictionModules defaults: news, requests and alerts on,
     * alerts_premium off.
     */
    private GsonJurisdictionModules modules = new GsonJurisdictionModules();

    public GsonJurisdiction() {
    }

    /**
     * Sets only the id; collections stay empty and the module flags keep their defaults.
     */
    public GsonJurisdiction(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    /**
     * This and the module accessors below delegate to modules and assume it is non-null.
     */
    public boolean isRequests() {
        return modules.isRequests();
    }

    public void setRequests(boolean enabled) {
        modules.setRequests(enabled);
    }

    public boolean isNews() {
        return modules.isNews();
    }

    public void setNews(boolean enabled) {
        modules.setNews(enabled);
    }

    public boolean isAlerts() {
        return modules.isAlerts();
    }

    /**
     * Read-only here, because neither this class nor GsonJurisdictionModules has a setter for it.
     * The value comes only from deserialization, or else stays false.
     */
    public boolean isAlerts_premium() {
        return modules.isAlerts_premium();
    }

    public void setAlerts(boolean enabled) {
        modules.setAlerts(enabled);
    }

    public String getKey_name() {
        return key_name;
    }

    public void setKey_name(String key_name) {
        this.key_name = key_name;
    }

    public String getMobile_default_locale() {
        return mobile_default_locale;
    }

    public String getHeader_icon() {
        return header_icon;
    }

    public String getColor_header_text() {
        return color_header_text;
    }

    public String getColor_header_background() {
        return color_header_background;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public boolean isNeed_user_registration_to_send_request() {
        return need_user_registration_to_send_request;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getServer_url() {
        return server_url;
    }

    public void setServer_url(String server_url) {
        this.server_url = server_url;
    }

    public String getMain_logo() {
        return main_logo;
    }

    public void setMain_logo(String main_logo) {
        this.main_logo = main_logo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLogin_image() {
        return login_image;
    }

    public void setLogin_image(String login_image) {
        this.login_image = login_image;
    }

    public String getLoading_image() {
        return loading_image;
    }

    public void setLoading_image(String loading_image) {
        this.loading_image = loading_image;
    }

    public String getColor_button() {
        return color_button;
    }

    public void setColor_button(String color_button) {
        this.color_button = color_button;
    }

    public String getColor_font() {
        return color_font;
    }

    public void setColor_font(String color_font) {
        this.color_font = color_font;
    }

    public String getColor_icons() {
        return color_icons;
    }

    public void setColor_icons(String color_icons) {
        this.color_icons = color_icons;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Date getReloaded_at() {
        return reloaded_at;
    }

    public void setReloaded_at(Date reloaded_at) {
        this.reloaded_at = reloaded_at;
    }

    public Collection<GsonCoordinate> getGeo_perimeter() {
        return geo_perimeter;
    }

    public void setGeo_perimeter(Collection<GsonCoordinate> geo_perimeter) {
        this.geo_perimeter = geo_perimeter;
    }

    public Collection<GsonCoordinate> getGeo_bound() {
        return geo_bound;
    }

    public void setGeo_bound(Collection<GsonCoordinate> geo_bound) {
        this.geo_bound = geo_bound;
    }

    public Collection<GsonCustomButton> getButtons() {
        return buttons;
    }

    public void setButtons(Collection<GsonCustomButton> buttons) {
        this.buttons = buttons;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }

    public void setUpdated_datetime(Date updated_datetime) {
        this.updated_datetime = updated_datetime;
    }

    public Collection<GsonAlertCategory> getAreas() {
        return areas;
    }

    public void setAreas(Collection<GsonAlertCategory> areas) {
        this.areas = areas;
    }

    /**
     * Returns Object's default text of class name and hash code, not any jurisdiction field.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
