/*
 * Describes one media attachment (code, type, URL and creation time) and can be passed between
 * Android components as a Parcelable. writeToParcel and readFromParcel must handle the same fields
 * in the same order. The alert reference is not parcelled and always comes back null.
 */
package com.zenvemex.iyc.model.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.Date;

public class GsonCommuniqueMedia implements Parcelable {

    public static final Parcelable.Creator<GsonCommuniqueMedia> CREATOR = new Parcelable.Creator<GsonCommuniqueMedia>() {

        public GsonCommuniqueMedia createFromParcel(Parcel in) {
            return new GsonCommuniqueMedia(in);
        }

        public GsonCommuniqueMedia[] newArray(int size) {
            return new GsonCommuniqueMedia[size];
        }
    };
    private String media_code;
    private String type;
    private GsonAlert alert;
    private String media_url;
    private Date created_at;

    /**
     * Stamps created_at with the current time, as the two-argument constructor also does, so
     * writeToParcel has a date to write.
     */
    public GsonCommuniqueMedia() {
        this.created_at = new Date();
    }

    public GsonCommuniqueMedia(String type, String mediaUrl) {
        this.created_at = new Date();
        this.media_url = mediaUrl;
        this.type = type;
    }

    public GsonCommuniqueMedia(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * When no type was set, takes the file extension from the URL and stores it, so later calls
     * return the stored value. For a URL ending in photo.jpg the result is jpg. A URL with no
     * recognizable extension gives an empty string.
     */
    public String getType() {
        if (type == null) {
            type = MimeTypeMap.getFileExtensionFromUrl(media_url);
        }
        return type;
    }

    public String getMedia_code() {
        return media_code;
    }

    public void setMedia_code(String media_code) {
        this.media_code = media_code;
    }

    /**
     * An empty string is replaced by image/png. Null is stored unchanged, so getType can later
     * take a value from the URL.
     */
    public void setType(String type) {
        if (type != null && type.isEmpty())
            type = "image/png";
        this.type = type;
    }

    public GsonAlert getAlert() {
        return alert;
    }

    public void setAlert(GsonAlert alert) {
        this.alert = alert;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(media_code);
        dest.writeString(type);
        dest.writeString(media_url);
        dest.writeLong(created_at.getTime());
    }

    void readFromParcel(Parcel in) {
        try {
            media_code = in.readString();
        } catch (Exception e) {
            media_code = null;
        }
        alert = null;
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
}
