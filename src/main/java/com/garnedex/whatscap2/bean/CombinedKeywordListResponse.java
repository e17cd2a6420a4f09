/*
 * Response with top and recent keyword lists, both starting empty; the search popup shows each as
 * a block of chips, or no-data text when one is empty.
 */
package com.garnedex.whatscap2.bean;

import java.util.ArrayList;

public class CombinedKeywordListResponse extends BasicResponse {
	private static final long serialVersionUID = -2377694219070230663L;
	
	public ArrayList<KeywordBean> topkeywords;
	public ArrayList<KeywordBean> recentkeywords;
	
	public CombinedKeywordListResponse() {
		topkeywords = new ArrayList<KeywordBean>();
		recentkeywords = new ArrayList<KeywordBean>();
	}
}
