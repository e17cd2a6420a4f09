/*
 * Adds nothing to _AbstractIdNameBean except its own serialVersionUID.
 */
package com.garnedex.whatscap2.bean;

public class TagBean extends _AbstractIdNameBean {
	private static final long serialVersionUID = 7009004324591720084L;

	public TagBean() {
		super();
	}

}
