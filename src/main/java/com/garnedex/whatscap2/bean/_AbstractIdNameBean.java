/*
 * id is a boxed Long, so it stays null when the JSON has none.
 */
package com.garnedex.whatscap2.bean;

/**
 * JSON fields: id (number, the category/tag/nature/feature id), name (string, the display name).
 */
public abstract class _AbstractIdNameBean extends _AbstractBean {
	private static final long serialVersionUID = 1L;

	public Long id;
	public String name;
}
