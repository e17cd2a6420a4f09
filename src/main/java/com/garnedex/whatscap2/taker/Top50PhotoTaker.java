/*
 * Fetches one page of top photos and maps the JSON into PhotoListResponse. The key bean selects at
 * most one filter: a category, or, when the category is empty or "all", a tag id, and failing that
 * a tag nature id. The page number and the adult flag from the user's filter setting are always
 * appended. A stored result lasts six hours.
 */
package com.garnedex.whatscap2.taker;

import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class Top50PhotoTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoKeyBean> implements _InterfacePhotoTaker {
	
	ResourceTaker rat;

	public Top50PhotoTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, PhotoKeyBean key) {
		String strTargetUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/top.json?" + rt.getCommonParameter();
		
		// Only one filter is ever sent, and a real category wins. With strCat "all", strTag "9"
		// and strTagNatureId "2", only &tagid=9 is sent. When all three are empty, no filter is
		// sent at all.
		if(TextUtils.isEmpty(key.strCat) || key.strCat.equals("all")) {
			//-- get all cat, use tag / type filter subsequently
			if(!TextUtils.isEmpty(key.strTag)) {
				//tag case
				strTargetUrl += "&tagid=" + key.strTag;
			} else if(!TextUtils.isEmpty(key.strTagNatureId)) {
				//tag nature case
				strTargetUrl += "&type=" + key.strTagNatureId;
			}
		} else {
			//-- normal case
			strTargetUrl += "&catid=" + key.strCat;
		}
		
		strTargetUrl += "&page=" + key.page;
		strTargetUrl+= "&adult="+(rat.getUserFilterOn() ? "0" : "1");

		if (ISDEBUG) {
			Log.d(
					this.getClass().getName(),
					new StringBuilder()
					.append("Photo TOP List Url: ")
					.append(strTargetUrl)
					.append("").toString());
		}

		return strTargetUrl;
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoKeyBean key, String strData) throws Exception {
		Gson gson = new Gson();
		PhotoListResponse data = gson.fromJson(strData, new TypeToken<PhotoListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}

	@Override
	protected String getDataKeyPrefix(PhotoKeyBean key) {
		// Every key field and the adult flag go into the key, and null fields appear as the text
		// "null". For example, cat "all", tag "9", nature null, page 1 with the filter off gives
		// PHOTO_TOP_LIST_all_9_null_1_ADULT_1.
		return "PHOTO_TOP_LIST_" + key.strCat + "_"+ key.strTag + "_" + key.strTagNatureId + "_" + key.page+"_ADULT_"+(rat.getUserFilterOn() ? "0" : "1");
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// 360 (mins)
		gcLastModitifyLimited.add(Calendar.MINUTE, -360);
		// 360 minutes is six hours, so a result created seven hours ago is expired.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
