/*
 * Fetches one page of the recommended photo list for the user's country, language and filter
 * setting. It parses the JSON reply with Gson and caches the result for five minutes through the
 * inherited cacher. Of the PhotoKeyBean, only the page number is used.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class PhotoRecommendTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoKeyBean> implements _InterfacePhotoTaker {
	ResourceTaker rat;
	
	public PhotoRecommendTaker(ResourceTaker rt, String strCachePath){
		super(rt, strCachePath);
		this.rat = rt;
	}
	
	@Override
	protected String getHTTPUrl(String strLang, PhotoKeyBean objKey){
		// The device type segment is always "android". Category, tag and nature fields play no
		// part in this URL.
		String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/photo/recommend/===COUNTRY===/===LANG===/===DT===/===ADULT===/===PAGE===.json";
		strTargetUrl = strTargetUrl.replace("===COUNTRY===", rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace("===LANG===", rat.getCurrentLang()).replace("===DT===", "android");
		// Filter on sends "0" and filter off sends "1".
		strTargetUrl = strTargetUrl.replace("===ADULT===", rat.getUserFilterOn()?"0":"1");
		strTargetUrl = strTargetUrl.replace("===PAGE===", "" + objKey.page);
		strTargetUrl = strTargetUrl + "?UDID=" +rat.getDeviceId();
		if (ISDEBUG) Log.d(this.getClass().getName(), "Photo Recommend List  Url: " + strTargetUrl);
		return strTargetUrl;
	}
	
	
	@Override
	protected boolean isRequiredLang(){
		return true;
	}
	
	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoKeyBean objKey, String strData) throws Exception {
		PhotoListResponse result = new Gson().fromJson(strData, new TypeToken<PhotoListResponse>(){}.getType());
		return result;
	}
	
	@Override
	protected String getDataKeyPrefix(PhotoKeyBean objKey){
		// The prefix holds only the page and the filter flag, the same two key-dependent parts the
		// URL uses.
		return "PHOTO_RECOMMEND_LIST_" + objKey.page + "_ADULT_" + (rat.getUserFilterOn()?"0":"1") ;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime){
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -5); //caching for 5 minutes
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
