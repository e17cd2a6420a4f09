/*
 * Fetches one page of the user ranking table for a given level and parses it into a
 * UserRankingResponse. The level goes into the URL path and the page into the query. The same two
 * values form the key prefix, so each level and page is kept apart and stays fresh for five
 * minutes.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.LevelRankTableKeyBean;
import com.garnedex.whatscap2.bean.UserRankingResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.Calendar;

public class LevelRankTableTaker extends _AbstractHTTPFileCacherKeyTaker<UserRankingResponse, LevelRankTableKeyBean> {

	public LevelRankTableTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}

	@Override
	protected String getHTTPUrl(String strLang, LevelRankTableKeyBean objKey) {
		// Level 'gold' and page 2 give .../user/rank/gold.json?page=2& followed by the common
		// parameters; strLevel is inserted without URL encoding.
		String strTargetURL = "http://api.captionapp.example/java/CaptionApp/apis/user/rank/==LEVEL==.json".replace("==LEVEL==", objKey.strLevel) + "?page=" + objKey.page + "&" + rt.getCommonParameter();
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "calling URL: " + strTargetURL);
		}

		return strTargetURL;
	}

	@Override
	protected UserRankingResponse dataProcess(String strLang, LevelRankTableKeyBean objKey, String strData) throws Exception {
		UserRankingResponse result = new Gson().fromJson(strData, new TypeToken<UserRankingResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// With this five-minute window, data created at 09:00 is still fresh at 09:04 and expires
		// after 09:05.
		gcLastModitifyLimited.add(Calendar.MINUTE, -5);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected String getDataKeyPrefix(LevelRankTableKeyBean objKey) {
		return "RANKTABLE_LEVEL_" + objKey.strLevel + "_" + objKey.page;
	}

}
