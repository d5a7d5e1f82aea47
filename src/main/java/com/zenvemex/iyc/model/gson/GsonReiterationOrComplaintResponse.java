/*
 * Read-only holder for a response tied to a request, with author name and email, description,
 * source, id and a timestamp kept as an unparsed string. With no setters and no constructor
 * arguments, its fields are filled only by reflective deserialization.
 */
package com.zenvemex.iyc.model.gson;

public class GsonReiterationOrComplaintResponse {

    private GsonRequest request;
    private String email;
    private String first_name;
    private String last_name;
    private String description;
    private String datetime;
    private String id;
    private String source;

    public String getId() {
        return id;
    }

    public GsonRequest getRequest() {
        return request;
    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getDatetime() {
        return datetime;
    }
}
