/*
 * Selfie-type extra feature with topic texts, left and right image URLs and ratios, share
 * wordings, and bar and topic colours. Both ratios start at -1; the colours start as RGB white
 * backgrounds and black text.
 */
package com.garnedex.whatscap2.bean;

public class ExtraFeatureSelfieBean extends ExtraFeatureBean {
	private static final long serialVersionUID = -8544880342333386832L;
	
	public String subTopic;
	public String topic;
	public String leftImageUrl;
	public String rightImageUrl;
	public float leftImageRatio = -1F;
	public float rightImageRatio = -1F;
	public String defaultShareFBWording;
	public String defaultShareOtherWording;
	public String successMsgShareFB;
	public int barBGColor = 0xFFFFFF;
	public int barWDColor = 0x000000;
	public int topicWDColor = 0x000000;
	public int subtopicWDColor = 0x000000;
	public int topicBGColor = 0xFFFFFF;

}
