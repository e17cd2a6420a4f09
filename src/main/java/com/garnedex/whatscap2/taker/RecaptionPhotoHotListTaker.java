/*
 * Fetches one page of the hot recaption photos for a category. It parses the JSON reply with Gson
 * and caches it for five minutes through the inherited cacher. Unlike the hot and new list takers,
 * the category goes straight into the path with no "all" or tag handling, and the filter is sent
 * as a query parameter.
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

public class RecaptionPhotoHotListTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoKeyBean>
{
	/**
	 * Holds the ResourceTaker passed to the constructor, used for the filter flag.
	 */
	ResourceTaker rat;
	
	public RecaptionPhotoHotListTaker(ResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
		this.rat = rt;
	}
	
	@Override
	protected String getHTTPUrl(String strLang, PhotoKeyBean objKey)
	
	{
		
		String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/photo/recaption/===CATID===/hot/===PAGE===.json";
		// strCat is put into the path unchanged, so "all" stays "all". A null strCat throws
		// NullPointerException in replace.
		strTargetUrl = strTargetUrl.replace("===CATID===", objKey.strCat);
		strTargetUrl = strTargetUrl.replace("===PAGE===", "" + objKey.page);
		
		// The common parameters open the query string, and adult is appended after them with '&'.
		strTargetUrl = strTargetUrl + "?" + rt.getCommonParameter();
		
		strTargetUrl = strTargetUrl + "&adult="+(rat.getUserFilterOn()? "0" : "1");
		
		if (ISDEBUG) Log.d(this.getClass().getName(), "Recaption Photo Hot List  Url: " + strTargetUrl);
		
		return strTargetUrl;
		
	}
	
	@Override
	protected boolean isRequiredLang()
	{
		return true;
	}
	
	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoKeyBean objKey, String strData) throws Exception 
	{
		PhotoListResponse result = new Gson().fromJson(strData,new TypeToken<PhotoListResponse>()
		{}.getType());
		return result;
	}
	
	@Override
	protected String getDataKeyPrefix(PhotoKeyBean objKey) 
	{
		// The prefix holds the category, page and filter flag, the same parts that vary the URL
		// apart from the common parameters.
		return "RECAPTION_PHOTO_HOT_LIST_" + objKey.strCat + "_" + objKey.page + "_ADULT_" + (rat.getUserFilterOn() ? "0" : "1") ;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -5);
		// An entry created more than five minutes ago counts as expired.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
