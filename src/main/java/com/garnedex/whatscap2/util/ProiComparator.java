/*
 * Orders beans by proi from highest to lowest, so sorting puts the largest proi first.
 */
package com.garnedex.whatscap2.util;

import com.garnedex.whatscap2.bean._AbstractProiIdNameBean;

import java.util.Comparator;

public class ProiComparator implements Comparator<_AbstractProiIdNameBean> {

	@Override
	public int compare(_AbstractProiIdNameBean lhs,
			_AbstractProiIdNameBean rhs) {
		return rhs.proi - lhs.proi;
	}

}
