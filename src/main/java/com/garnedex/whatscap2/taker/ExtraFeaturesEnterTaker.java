/*
 * Binds _AbstractExtraFeatureTaker to the ENTER URL constant, the key prefix EXTRAFEATURE_ENTER
 * and BasicResponse parsing.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.BasicResponse;

/**
 * Tells the server of the user entering of an extra feature; never cached.
 */
public class ExtraFeaturesEnterTaker extends _AbstractExtraFeatureTaker<BasicResponse> {

	public ExtraFeaturesEnterTaker(ResourceTaker rt) {
		super(rt, ResourceTaker.HTTP_MTEL_EXTRAFEATURES_ENTER, "EXTRAFEATURE_ENTER", BasicResponse.class);
	}
}
