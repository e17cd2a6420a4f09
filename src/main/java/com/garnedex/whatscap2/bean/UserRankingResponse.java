/*
 * Carries a page of ranked users, with an empty list and primitive paging counters that all start
 * at zero.
 */
package com.garnedex.whatscap2.bean;

import java.util.ArrayList;

public class UserRankingResponse extends BasicResponse {
	public ArrayList<UserInfoBean> userList;

	public int count;

	public int page;

	public int itemperpage;

	public UserRankingResponse() {
		userList = new ArrayList<UserInfoBean>();
		this.count = 0;
		this.page = 0;
		this.itemperpage = 0;
	}
}
