/*
 * Loads app settings for the user's country and the running app version and parses them into
 * SettingResponse. The path takes the country and version name. The query string is built by hand
 * from the current language and the device id, not from the common parameter string. The data key
 * is the constant SETTING2, and a stored result older than thirty minutes counts as expired.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;

import java.util.Calendar;

public class SettingTaker extends _AbstractHTTPFileCacherTaker<SettingResponse> {
	ResourceTaker rat;

	public SettingTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		String strTargetUrl = "http://api.photoshare.example/java/WhatsCAP/apis/app/setting/===COUNTRY===/android/===VERSION===.json";
		strTargetUrl = strTargetUrl.replace("===COUNTRY===", rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace("===VERSION===", rat.getAppVersionName());
		strTargetUrl += "?lang=" + rat.getCurrentLang() + "&UDID=" + rat.getDeviceId();

		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}

		return strTargetUrl;
	}

	@Override
	protected SettingResponse dataProcess(String strLang, String strData) throws Exception {
		if(ISDEBUG){
			// The full raw response body is logged only when ISDEBUG is set.
			Log.d(this.getClass().getName(), "result: " + strData);
		}
		Gson gson = new Gson();
		SettingResponse data = gson.fromJson(strData, new TypeToken<SettingResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "SETTING2";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// 30 (mins)
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// A result created at 10:00 is still fresh at 10:29 and is expired from any check after
		// 10:30.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
