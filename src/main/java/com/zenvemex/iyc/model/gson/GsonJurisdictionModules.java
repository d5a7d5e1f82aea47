/*
 * Holds which feature modules a jurisdiction enables. news, requests and alerts default to true,
 * so an absent key leaves them on. alerts_premium defaults to false and has no setter.
 */
package com.zenvemex.iyc.model.gson;

public class GsonJurisdictionModules {

    private boolean news = true;
    private boolean requests = true;
    private boolean alerts = true;
    private boolean alerts_premium;

    public boolean isNews() {
        return news;
    }

    public void setNews(boolean news) {
        this.news = news;
    }

    public boolean isRequests() {
        return requests;
    }

    public void setRequests(boolean requests) {
        this.requests = requests;
    }

    public boolean isAlerts() {
        return alerts;
    }

    public void setAlerts(boolean alerts) {
        this.alerts = alerts;
    }

    public boolean isAlerts_premium() {
        return alerts_premium;
    }

}
