/*
 * Binds _AbstractExtraFeatureTaker to the SHARE URL constant, the key prefix EXTRAFEATURE_SHARE
 * and ShareResponse parsing.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.ShareResponse;

/**
 * Tells the server of a share of an extra feature; never cached.
 */
public class ExtraFeatureShareTaker extends _AbstractExtraFeatureTaker<ShareResponse> {

	public ExtraFeatureShareTaker(ResourceTaker rt) {
		super(rt, ResourceTaker.HTTP_MTEL_EXTRAFEATURES_SHARE, "EXTRAFEATURE_SHARE", ShareResponse.class);
	}
}
