package com.zenvemex.iyc.custom;

import com.zenvemex.iyc.model.database.entity.Request;

/**
 * A request on the map, with its index among the markers.
 */
public class CustomMarker {
	public Request request;
	public int request_id;

	public CustomMarker(Request request, int request_id) {
		this.request = request;
		this.request_id = request_id;
	}
}
