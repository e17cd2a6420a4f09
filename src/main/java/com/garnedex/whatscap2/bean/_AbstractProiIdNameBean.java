/*
 * proi stays 0 when the JSON omits it, as Gson leaves missing fields at their defaults.
 */
package com.garnedex.whatscap2.bean;

/**
 * JSON fields: id, name (see _AbstractIdNameBean) and proi (int, sort priority; ProiComparator
 * puts the highest first).
 */
public abstract class _AbstractProiIdNameBean extends _AbstractIdNameBean {
	private static final long serialVersionUID = 1L;

	public int proi;
}
