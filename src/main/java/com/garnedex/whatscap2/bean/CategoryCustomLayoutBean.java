/*
 * Serializable styling for a category page: colour ints, image references for the bar and buttons,
 * and a customLayout string next to two named values, normal and diy.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class CategoryCustomLayoutBean implements Serializable {
	public final static String CUSTOMLAYOUT_NORMAL = "normal";
	public final static String CUSTOMLAYOUT_DIY = "diy";

	private static final long serialVersionUID = -886731648433118797L;
	
	public int customBGColor;
	public int customBarTagSelectedColor;
	public int customBarWDColor;
	public int customBarBGColor;
	public String customBarImage;
	public String customBookmarkButtonImage;
	public String customBookmarkButtonImage2;
	public String customDownloadButtonImage;
	public String customShareButtonImage;
	public String customLayout;
}
