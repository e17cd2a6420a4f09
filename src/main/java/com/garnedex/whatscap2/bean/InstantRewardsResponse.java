/*
 * Reward reply with date, message and background strings on top of BasicResponse.
 */
package com.garnedex.whatscap2.bean;

public class InstantRewardsResponse extends BasicResponse {
	
	public String rewardDate;
	public String rewardMessage;
	public String rewardBackground;
}
