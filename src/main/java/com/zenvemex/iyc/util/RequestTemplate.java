/*
 * Holds one service request as it is built: the service code, location, address, description,
 * visibility flag, metadata answers and attached media, and passes it between Android components
 * as a Parcelable. Changing the service code discards the metadata answers, because answers belong
 * to one service. getRequestMetadataEncoded turns the answers into a form-encoded string.
 * hasValidMetadata checks them against the required fields of the current service. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.zenvemex.iyc.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestTemplate implements Parcelable {

	private String token;
	private String service_code;
	private String service_request_id;
	/**
	 * Both coordinates start at -1.0, so getLatLng yields (-1.0, -1.0) until the setters run.
	 */
	private double location_lat = -1.0;
	private double location_lng = -1.0;
	private String address_string;
	private String request_description;
	private boolean is_public = true;

	private List<RequestTemplateMetadata> metadata;
	private List<RequestTemplateMedia> media;

	public static final String REQUEST_METADATA_KEY = "REQUEST_METADATA_KEY";

	public RequestTemplate() {
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getService_request_id() {
		return service_request_id;
	}

	public void setService_request_id(String service_request_id) {
		this.service_request_id = service_request_id;
	}

	/**
	 * Returns null when no code is set. Otherwise it looks the service up by code within the
	 * jurisdiction that ApplicationController reports as current.
	 */
	public Service getService() {
		if (getService_code() == null)
			return null;
		return Service.getService(service_code, ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
	}

	public String getService_code() {
		return service_code;
	}

	/**
	 * Setting the metadata to null makes the next getMetadata call start a fresh empty list.
	 * Visibility also goes back to public, so a new service starts with no answers.
	 */
	public void setService_code(String service_code) {
		setMetadata(null);
		is_public = true;
		this.service_code = service_code;
	}

	public LatLng getLatLng() {
		return new LatLng(location_lat, location_lng);
	}

	public double getLocation_lat() {
		return location_lat;
	}

	public void setLocation_lat(double location_lat) {
		this.location_lat = location_lat;
	}

	public double getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(double location_lng) {
		this.location_lng = location_lng;
	}

	public String getAddress_string() {
		return address_string;
	}

	public void setAddress_string(String address_string) {
		this.address_string = address_string;
	}

	public String getRequest_description() {
		return request_description;
	}

	public void setRequest_description(String request_description) {
		this.request_description = request_description;
	}

	public boolean isPublic() {
		return is_public;
	}

	public void setPublic(boolean is_public) {
		this.is_public = is_public;
	}

	public void addMetadata(RequestTemplateMetadata requestTemplateMetadata) {
		getMetadata().add(requestTemplateMetadata);
	}

	/**
	 * Linear search that returns the first entry whose key equals the code, or null if none does.
	 */
	public RequestTemplateMetadata getMetadataWithCode(String metadataCode) {
		for (RequestTemplateMetadata metadata : getMetadata()) {
			if (metadata.getKey().equals(metadataCode))
				return metadata;
		}

		return null;
	}

	/**
	 * Creates the list on first use, so callers and the Parcel constructor never see null.
	 */
	public List<RequestTemplateMetadata> getMetadata() {
		if (metadata == null)
			metadata = new ArrayList<RequestTemplateMetadata>();

		return metadata;
	}

	public void setMetadata(List<RequestTemplateMetadata> metadata) {
		this.metadata = metadata;
	}

	public List<RequestTemplateMedia> getMedia() {
		if (media == null)
			media = new ArrayList<RequestTemplateMedia>();

		return media;
	}

	public void setMedia(List<RequestTemplateMedia> media) {
		this.media = media;
	}

	/**
	 * Returns null when there is no metadata at all, and an empty string when no entry has a
	 * value. Multi-value entries add their own pre-encoded pairs. Single-value entries add one
	 * pair, for example key "size" and value "big" give attribute%5Bsize%5D=big. firstPassed puts
	 * "&" only before the second and later pieces.
	 */
	public String getRequestMetadataEncoded() {
		String result = null;

		if (this.getMetadata().size() != 0) {
			StringBuilder data = new StringBuilder();
			boolean firstPassed = true;
			// Reading the field directly is fine here, because getMetadata above has already
			// created it.
			for (RequestTemplateMetadata requestTemplateMetadata : metadata) {
				try {
					if (requestTemplateMetadata.isMultivalue()) {
						String encodedData = requestTemplateMetadata.getEncodedData();
						if (encodedData != null) {
							if (firstPassed) {
								firstPassed = false;
							} else {
								data.append("&");
							}
							data.append(requestTemplateMetadata.getEncodedData());
						}
					} else if (requestTemplateMetadata.getValue() != null) {
						if (firstPassed) {
							firstPassed = false;
						} else {
							data.append("&");
						}
						data.append(URLEncoder.encode(requestTemplateMetadata.getEncodedKey(), "UTF-8"));
						data.append("=");
						data.append(URLEncoder.encode(requestTemplateMetadata.getValue(), "UTF-8"));
					}
				} catch (Exception e) {
				}

			}
			result = data.toString();
		}
		return result;
	}

	/**
	 * Every required field of the service needs an answer. A multi-value answer needs at least one
	 * value, and a single answer needs a non-null value. This relies on getService returning
	 * non-null, so a service code must be set.
	 */
	public boolean hasValidMetadata() {
		List<ServiceMetadata> serviceMetadatas = getService().getServiceMetadatas();

		for (ServiceMetadata serviceMetadata : serviceMetadatas) {
			if (!serviceMetadata.isRequired())
				continue;
			RequestTemplateMetadata requestTemplateMetadata = getMetadataWithCode(serviceMetadata.getCode());
			if (requestTemplateMetadata == null || (requestTemplateMetadata.isMultivalue() ? requestTemplateMetadata.getValues()
					.size() == 0 : requestTemplateMetadata.getValue() == null)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order differs from the field declarations (request id before code). The Parcel
		// constructor reads in exactly this order, so both must change together.
		dest.writeString(token);
		dest.writeString(service_request_id);
		dest.writeString(service_code);
		dest.writeDouble(location_lat);
		dest.writeDouble(location_lng);
		dest.writeString(address_string);
		dest.writeString(request_description);
		dest.writeInt(is_public ? 1 : 0);

		dest.writeList(metadata);
		dest.writeList(media);
	}

	public static final Parcelable.Creator<RequestTemplate> CREATOR = new Parcelable.Creator<RequestTemplate>() {
		public RequestTemplate createFromParcel(Parcel pc) {
			return new RequestTemplate(pc);
		}

		public RequestTemplate[] newArray(int size) {
			return new RequestTemplate[size];
		}
	};

	public RequestTemplate(Parcel pc) {
		token = pc.readString();
		service_request_id = pc.readString();
		service_code = pc.readString();
		location_lat = pc.readDouble();
		location_lng = pc.readDouble();
		address_string = pc.readString();
		request_description = pc.readString();
		// Only the value 1 restores true, which matches the 1/0 written above.
		is_public = pc.readInt() == 1 ? true : false;

		// The lists come back into the ones getMetadata and getMedia create, using each element
		// class's loader.
		pc.readList(getMetadata(), RequestTemplateMetadata.class.getClassLoader());
		pc.readList(getMedia(), RequestTemplateMedia.class.getClassLoader());
	}
}
