/*
 * Serializable key holding only a page number.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;

public class PageKeyBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Integer page;
	
	public PageKeyBean(Integer page) {
		this.page = page;
	}
}
