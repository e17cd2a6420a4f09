/*
 * Binds _AbstractExtraFeatureTaker to the SCSHARE URL constant, the key prefix
 * EXTRAFEATURE_SCSHARE and ShareResponse parsing.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.ShareResponse;

/**
 * Tells the server of a Facebook (social connect) share of an extra feature; never cached.
 */
public class ExtraFeatureSCShareTaker extends _AbstractExtraFeatureTaker<ShareResponse> {

	public ExtraFeatureSCShareTaker(ResourceTaker rt) {
		super(rt, ResourceTaker.HTTP_MTEL_EXTRAFEATURES_SCSHARE, "EXTRAFEATURE_SCSHARE", ShareResponse.class);
	}
}
