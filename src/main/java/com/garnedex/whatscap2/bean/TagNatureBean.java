/*
 * Adds a string id, strId, to the fields inherited from _AbstractProiIdNameBean.
 */
package com.garnedex.whatscap2.bean;

public class TagNatureBean extends _AbstractProiIdNameBean {
	private static final long serialVersionUID = 1L;

	public String strId;
}
