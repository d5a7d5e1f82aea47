package com.zenvemex.iyc.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class RequestTemplateMedia implements Parcelable {
	private String type;
	private String media_url;

	private Date created_at;

	public RequestTemplateMedia(String type, String media_url) {
		super();
		created_at = new Date();

		if (media_url.startsWith("/")) {
			this.media_url = "file://" + media_url;
		} else {
			this.media_url = media_url;
		}
		this.type = type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		// The default is written back into the field, so later parcelling carries "image/jpeg"
		// too.
		if (type == null || type.isEmpty())
			type = "image/jpeg";
		return type;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public String getMedia_url() {
		return media_url;
	}

	public String getMedia_url_for_send() {
		if (media_url.startsWith("file:///")) {
			return media_url.substring(7);
		} else {
			return media_url;
		}

	}

	public Date getCreated_at() {
		return created_at;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(media_url);
		dest.writeLong(created_at.getTime());
	}

	public static final Parcelable.Creator<RequestTemplateMedia> CREATOR = new Parcelable.Creator<RequestTemplateMedia>() {
		public RequestTemplateMedia createFromParcel(Parcel pc) {
			return new RequestTemplateMedia(pc);
		}

		public RequestTemplateMedia[] newArray(int size) {
			return new RequestTemplateMedia[size];
		}
	};

	public RequestTemplateMedia(Parcel pc) {
		type = pc.readString();
		media_url = pc.readString();
		created_at = new Date(pc.readLong());
	}
}
