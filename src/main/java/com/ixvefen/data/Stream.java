package com.ixvefen.data;

import java.io.Serializable;

/**
 * A followed stream: sid is the stream user's uuid, image its photo URL.
 */
public class Stream extends CacheObject implements Serializable {

	private String sid;
	private String name;
	private String image;

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
