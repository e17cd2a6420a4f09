/*
 * Fetches the app version info from a fixed endpoint, parses it with Gson into a VersionResponse,
 * and caches it through the file-caching base class under the single key "VERSIONCHECK" for thirty
 * minutes.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.bean.app.VersionResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.Calendar;

public class VersionCheckTaker extends _AbstractHTTPFileCacherTaker<VersionResponse> {

	public VersionCheckTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		// The only query parameters are the shared ones from the resource taker; strLang does not
		// appear in the URL.
		String strTargetUrl = "http://api.example/java/WhatsCAP/apis/app/version.json?" + rt.getCommonParameter();
		return strTargetUrl;
	}

	@Override
	protected VersionResponse dataProcess(String strLang, String strData) throws Exception {
		VersionResponse result = new Gson().fromJson(strData, new TypeToken<VersionResponse>() {
		}.getType());

		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "VERSIONCHECK";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created at 10:00 and checked at 10:31 falls before the 10:01 limit, so it is
		// expired.
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		return (gcDataCreationTime.before(gcLastModitifyLimited));
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}
}
