/*
 * Holds the application's settings as read from a JSON payload: server address, credentials,
 * branding, jurisdictions and supported languages. Most fields have plain getters and setters.
 * base_uri and custom_design have only getters, so nothing in this class assigns them, and they
 * stay null or false unless filled reflectively.
 */
package com.zenvemex.iyc.model.gson;

import java.util.List;

public class GsonApplication {
    private String name;
    private String server_url;
    private String base_uri;
    private String email;
    private String api_key;
    private String promo_text;
    private String promo_web;
    private String logo;
    private String jurisdiction_id;
    private String default_jurisdiction_id;
    private String landing_page;
    private boolean custom_design;
    private boolean forbid_share;
    private boolean active;

    public void setLanding_page(String landing_page) {
        this.landing_page = landing_page;
    }

    public String getLanding_page() {
        return landing_page;
    }

    /**
     * Starts at 5 for any instance built through either constructor, and keeps that value until it
     * is overwritten.
     */
    private int tutorial_count = 5;
    private List<GsonLanguage> languages;

    /**
     * This private no-argument constructor can be reached from outside the class only by
     * reflection. It still runs the field initializers, so tutorial_count starts at 5.
     */
    private GsonApplication() {

    }

    /**
     * Builds a partial instance holding only the API key and server URL. Every other field keeps
     * its default, so active is false and isNotActive returns true.
     */
    public GsonApplication(String api_key, String server_url) {
        this.api_key = api_key;
        this.server_url = server_url;
    }

    public int getTutorial_count() {
        return tutorial_count;
    }

    /**
     * Inverts active, which defaults to false, so an instance on which active was never set counts
     * as not active.
     */
    public boolean isNotActive() {
        return !active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDefault_jurisdiction_id() {
        return default_jurisdiction_id;
    }

    public void setDefault_jurisdiction_id(String default_jurisdiction_id) {
        this.default_jurisdiction_id = default_jurisdiction_id;
    }

    public List<GsonLanguage> getLanguages() {
        return languages;
    }

    public void setLanguages(List<GsonLanguage> languages) {
        this.languages = languages;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPromo_web() {
        return promo_web;
    }

    public void setPromo_web(String promo_web) {
        this.promo_web = promo_web;
    }

    public String getPromo_text() {
        return promo_text;
    }

    public void setPromo_text(String promo_text) {
        this.promo_text = promo_text;
    }

    public String getServer_url() {
        return server_url;
    }

    public void setServer_url(String server_url) {
        this.server_url = server_url;
    }

    public String getBase_uri() {
        return base_uri;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public void setJurisdiction_id(String jurisdiction_id) {
        this.jurisdiction_id = jurisdiction_id;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public boolean isForbid_share() {
        return forbid_share;
    }

    public void setForbid_share(boolean forbid_share) {
        this.forbid_share = forbid_share;
    }

    public boolean isCustom_design() {
        return custom_design;
    }
}
