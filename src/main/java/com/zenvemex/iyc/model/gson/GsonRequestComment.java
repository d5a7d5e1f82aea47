/*
 * Plain data holder for one comment on a request: its code, the request it belongs to, the
 * commenting account id, the text and when it was created, plus optional user and backoffice user
 * objects. Field names are kept in snake_case, which Gson uses as JSON keys unless a field is
 * annotated otherwise.
 */
package com.zenvemex.iyc.model.gson;

import java.util.Date;

@SuppressWarnings("ALL")
public class GsonRequestComment {
    private String comment_code;
    private GsonRequest request;
    private String account_id;
    /**
     * user and backoffice_user are public and also have accessors, so code may set them either
     * way.
     */
    public GsonUser user;
    public GsonUser backoffice_user;

    private String description;
    private Date created_datetime;

    /**
     * Leaves comment_code, user and backoffice_user null; they are filled through setters.
     */
    public GsonRequestComment(GsonRequest request, String account_id, String description, Date created_datetime) {
        this.request = request;
        this.account_id = account_id;
        this.description = description;
        this.created_datetime = created_datetime;
    }

    /**
     * Leaves every field null, for reflection-based builders such as Gson that fill fields after
     * construction.
     */
    public GsonRequestComment() {

    }

    public GsonUser getBackoffice_user() {
        return backoffice_user;
    }

    public void setBackoffice_user(GsonUser backoffice_user) {
        this.backoffice_user = backoffice_user;
    }

    public GsonUser getUser() {
        return user;
    }

    public void setUser(GsonUser user) {
        this.user = user;
    }

    public GsonRequest getRequest() {
        return request;
    }

    public void setRequest(GsonRequest request) {
        this.request = request;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(Date created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getComment_code() {
        return comment_code;
    }

    public void setComment_code(String comment_code) {
        this.comment_code = comment_code;
    }
}
