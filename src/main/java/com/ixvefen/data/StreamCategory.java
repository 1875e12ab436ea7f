package com.ixvefen.data;

import java.io.Serializable;

/**
 * A Discover category: endpoint "" is a group, "following" the followed streams, anything else a
 * server path. drawableId -1 means no icon.
 */
public class StreamCategory implements Serializable {

	private final String name;
	private final String endpoint;
	private final int drawableId;

	public StreamCategory(String name, String endpoint, int drawableId) {
		this.name = name;
		this.endpoint = endpoint;
		this.drawableId = drawableId;
	}

	public String getName() {
		return name;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public int getDrawableId() {
		return drawableId;
	}
}
