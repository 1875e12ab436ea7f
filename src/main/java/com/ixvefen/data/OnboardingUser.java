/*
 * Holds one onboarding candidate: an id and name, a drawable resource or an image URL, a Facebook
 * flag and a category. equals and hashCode use only id and name, so the image, flag and category
 * never affect equality. A HashSet therefore keeps one entry per id and name pair.
 */
package com.ixvefen.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A stream or Facebook friend offered during onboarding. Two entries are equal when id and name
 * are, so the same stream from another list matches.
 */
public class OnboardingUser extends CacheObject implements Serializable {

	private String id;
	private String name;
	private int imageDrawable;
	private String imageUrl;
	private boolean facebook;
	private int category;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getImageDrawable() {
		return imageDrawable;
	}
	public void setImageDrawable(int imageDrawable) {
		this.imageDrawable = imageDrawable;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setFacebook(boolean facebook) {
		this.facebook = facebook;
	}
	public void setCategory(int category) {
		this.category = category;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OnboardingUser)) {
			return false;
		}
		OnboardingUser other = (OnboardingUser) o;
		// TextUtils.equals accepts nulls, so two entries that both lack an id are equal on that
		// field.
		return TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal entries always get equal hashes; a
		// null field hashes as 0.
		return Arrays.hashCode(new Object[] { id, name });
	}
}
