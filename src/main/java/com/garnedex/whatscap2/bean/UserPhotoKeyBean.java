package com.garnedex.whatscap2.bean;

/**
 * Holds the same user and page pair as PhotoKeyBean(String, Integer), but does not extend
 * PageKeyBean.
 */
public class UserPhotoKeyBean {
	// to get photo by user id
		public String strUserId;

		// for offset(page) option
		public Integer page;

		public UserPhotoKeyBean(String strUserId, Integer page) {
			this.strUserId = strUserId;
			this.page = page;
		}
}
