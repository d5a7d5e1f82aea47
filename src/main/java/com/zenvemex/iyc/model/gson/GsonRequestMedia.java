package com.zenvemex.iyc.model.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.Date;

@SuppressWarnings("ALL")
public class GsonRequestMedia implements Parcelable {
    private String media_code;
    private GsonRequest request;

    private String media_url;
    private String type;
    private Date created_at;

    public GsonRequestMedia() {
        created_at = new Date();
    }

    public GsonRequestMedia(String type, String mediaUrl) {
        created_at = new Date();
        if (mediaUrl.startsWith("/")) {
            this.media_url = "file://" + mediaUrl;
        } else
            this.media_url = mediaUrl;
        this.type = type;
    }

    public String getType() {
        // When no type was set, it is derived once from the URL's file extension and cached in the
        // field. The result is an extension such as "jpg", not a MIME type.
        if (type == null)
            type = MimeTypeMap.getFileExtensionFromUrl(media_url);
        return type;
    }

    public String getMedia_code() {
        return media_code;
    }

    public void setMedia_code(String media_code) {
        this.media_code = media_code;
    }


    public void setType(String type) {
        // An empty type defaults to PNG; null is kept so getType() can derive it from the URL
        if (type != null && type.isEmpty()) {
            type = "image/png";
        }
        this.type = type;
    }

    public GsonRequest getRequest() {
        return request;
    }

    public GsonRequestMedia setRequest(GsonRequest request) {
        this.request = request;
        return this;
    }

    public String getMedia_url() {
        return media_url;
    }

    public String getMedia_url_for_send() {
        if (media_url.startsWith("file:///"))
            return media_url.substring(7);
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public GsonRequestMedia(Parcel source) {
        readFromParcel(source);
    }


    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(media_code);
        dest.writeString(type);
        dest.writeString(media_url);
        // created_at must be non-null here. Both constructors set it, but setCreated_at can
        // replace it.
        dest.writeLong(created_at.getTime());
    }

    void readFromParcel(Parcel in) {
        // Reads must follow the write order exactly. A failing read falls back to null, or to the
        // current time for created_at.
        try {
            media_code = in.readString();
        } catch (Exception e) {
            media_code = null;
        }
        request = null;
        type = in.readString();
        try {
            media_url = in.readString();
        } catch (Exception e) {
            media_url = null;
        }
        try {
            created_at = new Date(in.readLong());
        } catch (Exception e) {
            created_at = new Date();
        }
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<GsonRequestMedia> CREATOR = new Creator<GsonRequestMedia>() {
        @Override
        public GsonRequestMedia createFromParcel(Parcel source) {
            return new GsonRequestMedia(source);
        }

        @Override
        public GsonRequestMedia[] newArray(int size) {
            return new GsonRequestMedia[size];
        }
    };
}
