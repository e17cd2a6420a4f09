/*
 * Keyword with a country id; the search popup uses keyword as a chip's text.
 */
package com.garnedex.whatscap2.bean;

public class KeywordBean extends _AbstractBean {
	private static final long serialVersionUID = -6487368934109872721L;
	public String keyword;
	public Long countryId;
}
