/*
 * Fetches the tag list for the user's country and language, an optional tag nature id, and the
 * adult setting, and maps the JSON into TagListResponse. Every value goes into the URL path, and
 * only the device id is sent as a query parameter. isRequiredLang returns false even though the
 * path includes getCurrentLang. A stored result counts as expired after ten minutes.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.TagListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class TagListTaker extends _AbstractHTTPFileCacherKeyTaker<TagListResponse, String> {
	ResourceTaker rat;

	public TagListTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, String strNatureId) {
		String strTargetUrl = "http://api.photoshare.example/java/WhatsCAP/apis/cattag/tag/list/android/===COUNTRY===/===LANG===/nature/===TYPE===/===ADULT===.json";
		strTargetUrl = strTargetUrl.replace("===COUNTRY===", rt.getUserCountry());
		strTargetUrl = strTargetUrl.replace("===LANG===", rt.getCurrentLang());
		// Filter on puts 0 in the final path segment and filter off puts 1, matching the adult
		// flag used by the photo takers.
		strTargetUrl = strTargetUrl.replace("===ADULT===", ((ResourceTaker) rat).getUserFilterOn() ? "0" : "1");
		// A null or empty nature id leaves the segment empty; with the filter off the path then
		// ends in .../nature//1.json.
		strTargetUrl = strTargetUrl.replace("===TYPE===", (strNatureId == null || strNatureId.equals("")) ? "" : strNatureId);
		strTargetUrl += "?UDID=" + ((ResourceTaker) rat).getDeviceId();

		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "Taglist url: " + strTargetUrl);
		}

		return strTargetUrl;
	}

	@Override
	protected TagListResponse dataProcess(String strLang, String strCatId, String strData) throws Exception {
		Gson gson = new Gson();
		TagListResponse data = gson.fromJson(strData, new TypeToken<TagListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}

	@Override
	protected String getDataKeyPrefix(String strNatureId) {
		// For example, a null or empty id gives TAGLIST and id "3" gives TAGLIST_3&; the adult
		// setting, country and language are not part of this key.
		return "TAGLIST" + ((strNatureId == null || strNatureId.equals("")) ? "" : ("_" + strNatureId + "&"));
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -10);
		// A result created eleven minutes ago falls before the cutoff and is expired; one created
		// nine minutes ago is still used.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
