/*
 * Holds one media item: an identifier, a string type code and a URL. It is not mapped to a table,
 * and the type codes are "1" for image and "2" for video.
 */
package com.ixvefen.data;

import java.io.Serializable;

public class MediaData extends CacheObject implements Serializable{
    public static final String IMAGE_MEDIA_TYPE = "1";
    public static final String VIDEO_MEDIA_TYPE = "2";

	private String s3id;
	private String mediaType;
	private String url;

	public MediaData(String s3id, String mediaType, String url)
	{
		this.s3id = s3id;
		this.mediaType = mediaType;
		this.url = url;
	}

    public MediaData () {}

    public String getS3id() {
		return s3id;
	}

	public void setS3id(String s3id) {
		this.s3id = s3id;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
