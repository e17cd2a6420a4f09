/*
 * Sends a report for a photo, with a reason and an optional reporter, then parses the JSON reply
 * into ReportPhotoResponse. The data key is the fixed string REPORTPHOTO whatever the key bean
 * holds. isExpired always returns true, so a stored result is never treated as fresh.
 */
package com.garnedex.whatscap2.taker;

import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.ReportPhotoKeyBean;
import com.garnedex.whatscap2.bean.ReportPhotoResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;

import java.util.Calendar;

public class ReportPhotoTaker extends _AbstractHTTPKeyTaker<ReportPhotoResponse,ReportPhotoKeyBean> {
	ResourceTaker rat;

	public ReportPhotoTaker(ResourceTaker rt) {
		super(rt);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected ReportPhotoResponse dataProcess(String strLang, ReportPhotoKeyBean objKey, String result) throws Exception {
		Gson gson = new Gson();
		ReportPhotoResponse data = gson.fromJson(result, new TypeToken<ReportPhotoResponse>() {
		}.getType());
		return data;

	}

	@Override
	protected String getDataKeyPrefix(ReportPhotoKeyBean objKey) {
		return "REPORTPHOTO";
	}

	@Override
	protected String getHTTPUrl(String strLang, ReportPhotoKeyBean key) {
       String targetUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/report/===PHOTOID===";

        targetUrl = targetUrl.replace("===PHOTOID===", key.lngPhotoId + "");
        targetUrl += "?" + rat.getCommonParameter();

		// The by parameter is added only when strBy is neither null nor empty.
		if(!TextUtils.isEmpty(key.strBy)) {
			targetUrl += "&by=" + key.strBy;
		}

        // strReason is appended as given with no URL encoding, so the caller must pass a value
        // that is already safe inside a query string.
        targetUrl += "&reason=" + key.strReason;
		targetUrl += "&"+rat.getCommonParameter();

		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "call url: " + targetUrl);
		}

		return targetUrl;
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
