/*
 * Response listing extra features as selfie beans; the list starts empty, while count stays null
 * until it is set.
 */
package com.garnedex.whatscap2.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ExtraFeaturesResponse extends BasicResponse implements Serializable {
	private static final long serialVersionUID = -5407882254516130138L;
	
	public Integer count;
	
	public ArrayList<ExtraFeatureSelfieBean> extraFeatures;
	
	public ExtraFeaturesResponse() {
		extraFeatures = new ArrayList<ExtraFeatureSelfieBean>();
	}

}
