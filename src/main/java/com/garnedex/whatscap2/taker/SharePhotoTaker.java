/*
 * Reports that a photo was shared, optionally naming a target, and parses the JSON reply into
 * ShareResponse. The URL includes category and tag context unless all three context ids are -1.
 * The data key covers only the photo id and target. isExpired always returns true.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.SharePhotoKeyBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;

import java.net.URLEncoder;
import java.util.Calendar;

public class SharePhotoTaker extends _AbstractHTTPKeyTaker<ShareResponse, SharePhotoKeyBean> {

	ResourceTaker rat;

	public SharePhotoTaker(ResourceTaker rt) {
		super(rt);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected ShareResponse dataProcess(String strLang, SharePhotoKeyBean objKey, String result) throws Exception {
		Gson gson = new Gson();
		ShareResponse data = gson.fromJson(result, new TypeToken<ShareResponse>() {
		}.getType());
		return data;
	}

	@Override
	protected String getDataKeyPrefix(SharePhotoKeyBean key) {
		// For example, photo 5 with strTo "x" gives SHAREPHOTO-5-x, and with strTo null gives
		// SHAREPHOTO-5; category and tag ids do not affect the key.
		return "SHAREPHOTO"
				+ "-" + key.intPhotoId
				+(key.strTo!=null?"-"+key.strTo:"");
	}

	@Override
	protected String getHTTPUrl(String strLang, SharePhotoKeyBean key) {
		String strUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/shared/===PHOTOID===/===CATID===/===TAGID===";
		// Only when all three ids are -1 is the short path used; any other mix keeps both
		// segments, so a single -1 id is sent literally as -1.
		if(key.intCatId==-1 && key.intTagId==-1 && key.intTagNatureId==-1){
			strUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/shared/===PHOTOID===";
		}

		strUrl = strUrl.replace("===PHOTOID===", key.intPhotoId + "");
		strUrl = strUrl.replace("===CATID===", key.intCatId + "");
		strUrl = strUrl.replace("===TAGID===", key.intTagId + "");
		strUrl = strUrl.replace("===TYPE===", key.intTagNatureId + "");

		// The target parameter is added only when strTo is non-null, URL-encoded with the platform
		// default charset; the common parameters always follow it.
		strUrl += "?" + (key.strTo!=null?"target="+ URLEncoder.encode(key.strTo) + "&":"") + rat.getCommonParameter();;
		
		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strUrl);
		}

		return strUrl;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		return true;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

}
