/*
 * Holds the photo to share and its target, strTo, along with category, tag and tag-nature ids that
 * stay -1 when not given.
 */
package com.garnedex.whatscap2.bean;

public class SharePhotoKeyBean {
	public Long intPhotoId;

	public String strTo;

	public int intCatId = -1;

	public int intTagId = -1;

	public int intTagNatureId = -1;

	/**
	 * Delegates to the full constructor with -1 for all three ids.
	 */
	public SharePhotoKeyBean(Long intPhotoId, String strTo) {
		this(intPhotoId, -1, -1, -1, strTo);
	}

	public SharePhotoKeyBean(Long intPhotoId, int intCatId, int intTagId,
			int intTagNatureId, String strTo) {
		this.intPhotoId = intPhotoId;
		this.strTo = strTo;
		this.intCatId = intCatId;
		this.intTagId = intTagId;
		this.intTagNatureId = intTagNatureId;
	}
}
