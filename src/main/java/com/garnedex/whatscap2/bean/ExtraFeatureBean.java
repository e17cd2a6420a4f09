/*
 * Named extra feature whose type string pairs with the selfie and category constants, plus a tcUrl
 * field.
 */
package com.garnedex.whatscap2.bean;

public class ExtraFeatureBean extends _AbstractProiIdNameBean {
	public final static String TYPE_SELFIE = "selfie";
	public final static String TYPE_CATEGORY = "cat";

	private static final long serialVersionUID = -3768724689123441166L;

	public String type;
	public String tcUrl;
	
}
