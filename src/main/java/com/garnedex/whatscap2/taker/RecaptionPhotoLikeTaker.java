/*
 * Builds the like request for one photo id and parses the JSON reply into a ShareResponse; each
 * overridden hook is called by _AbstractHTTPKeyTaker, which passes in the key and the raw body.
 * isExpired always returns true, so a stored result is treated as stale on every check.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.Calendar;

public class RecaptionPhotoLikeTaker extends _AbstractHTTPKeyTaker<ShareResponse, Long> {
	/**
	 * Holds the same object passed to super, typed as ResourceTaker so getCommonParameter can be
	 * called on it.
	 */
	ResourceTaker rat;

	public RecaptionPhotoLikeTaker(ResourceTaker rt) {
		super(rt);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, Long strPhotoId) {
		String strUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/like/===PHOTOID===.json";
		// For example, id 42 yields .../photo/like/42.json, before the query string is added.
		strUrl = strUrl.replace("===PHOTOID===", strPhotoId+"");
		strUrl += "?" + rat.getCommonParameter();

		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strUrl);
		}

		return strUrl;
	}

	@Override
	protected ShareResponse dataProcess(String strLang, Long strKey, String strData) throws Exception {
		Gson gson = new Gson();
		ShareResponse data = gson.fromJson(strData, new TypeToken<ShareResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}

	@Override
	protected String getDataKeyPrefix(Long strKey) {
		return "LIKEPHOTO_"+strKey;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		return true;
	}


}
