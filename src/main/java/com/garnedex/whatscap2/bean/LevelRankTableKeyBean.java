/*
 * Key pairing a level string with a page number, both set by the constructor.
 */
package com.garnedex.whatscap2.bean;

public class LevelRankTableKeyBean {
	public LevelRankTableKeyBean(String strLevel, Integer page) {
		this.strLevel = strLevel;
		this.page = page;
	}
	
	public String strLevel;
	public Integer page;
}
