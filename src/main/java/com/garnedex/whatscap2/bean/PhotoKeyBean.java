/*
 * Holds the request parameters for one page of photos. The filters are category and tag, user, or
 * parent photo id. Each constructor fills one filter set, passes the page to PageKeyBean and
 * leaves this class's other fields null.
 */
package com.garnedex.whatscap2.bean;

public class PhotoKeyBean extends PageKeyBean{
	private static final long serialVersionUID = 1L;

	public String strTM;
	
	public String strEncryptedToken;
	
	/**category*/
	public String strCat;

	// to get photo by tag id
	public String strTag;

	public String strTagNatureId;

	// to get photo by user id
	public String strUserId;
	
	// to get photo by photo(parent) id
	public Long longPhotoId;

	public PhotoKeyBean(String strCat, String strTag, String strTagNatureId,
			Integer page) {
		super(page);
		this.strCat = strCat;
		this.strTag = strTag;
		this.strTagNatureId = strTagNatureId;
	}

	public PhotoKeyBean(Integer page) {
		super(page);
	}

	public PhotoKeyBean(String strUserId, Integer page) {
		super(page);
		this.strUserId = strUserId;
	}
	
	public PhotoKeyBean(Long longPhotoId, Integer page) {
		super(page);
		this.longPhotoId = longPhotoId;
	}
	
	/**
	 * Takes the same user filter as the two-argument constructor and also sets strTM and
	 * strEncryptedToken, which no other constructor sets.
	 */
	public PhotoKeyBean(String strUserId, Integer page, String strTM, String strEncryptedToken) {
		super(page);
		this.strUserId = strUserId;
		this.strTM = strTM;
		this.strEncryptedToken = strEncryptedToken;
	}
}
