/*
 * Extends the version reply with ad placement counts, share wording and login option, a custom tab
 * category, and an instant reward display.
 */
package com.garnedex.whatscap2.bean.app;

import com.garnedex.whatscap2.bean.CategoryBean;

public class SettingResponse extends VersionResponse {
	private static final long serialVersionUID = 1L;

	public Integer adperitems;
	public Integer timestorotate;
	public Integer startadposition;
	public Integer admegacount;
	public Integer adbannercount;
	public Integer selfadphotocount;
	
	public String shareWording;
	public Boolean scShareLogin;

	public CategoryBean customTabCatBean;
	
	public boolean showInstantReward;
	public String instantRewardImg;
	public String instantRewardWordings;
	
	/**
	 * Sets the defaults: startadposition -1, adperitems 5, timestorotate 10, the other counts 0
	 * and scShareLogin false. Java defaults leave showInstantReward false and the reward strings
	 * and customTabCatBean null.
	 */
	public SettingResponse() {
		this.selfadphotocount = 0;
		this.adbannercount = 0;
		this.startadposition = -1;
		this.adperitems = 5;
		this.timestorotate = 10;
		this.admegacount = 0;
		this.shareWording = null;
		this.scShareLogin = false;
	}
}
