package com.ixvefen.data;

import java.io.Serializable;
import java.util.Date;

/**
 * An award shown on the profile; image is the picture URL.
 */
public class Badge extends CacheObject implements Serializable {

	private String id;
	private String name;
	private String image;
	private Date date;

	public void setId(String id) {
		this.id = id;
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
	public void setDate(Date date) {
		this.date = date;
	}
}
