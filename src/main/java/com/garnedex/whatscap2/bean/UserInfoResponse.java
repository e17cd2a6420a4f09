/*
 * Carries one user's info, which stays null until a value is assigned.
 */
package com.garnedex.whatscap2.bean;

public class UserInfoResponse extends BasicResponse {
	public UserInfoBean userInfo = null;
}
