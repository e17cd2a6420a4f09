/*
 * Fetches the category list used for publishing, built from the user's country, language and
 * filter setting. It parses the JSON reply with Gson into a CategoryListResponse. This taker has
 * no key object, so every request shares one fixed key prefix and a thirty-minute expiry.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPTaker;

import java.util.Calendar;

public class PublishCategoryListTaker  extends _AbstractHTTPTaker<CategoryListResponse>
{ 
	/**
	 * Holds the ResourceTaker passed to the constructor, used for the filter flag and the device
	 * id.
	 */
	ResourceTaker rat;
	
	public PublishCategoryListTaker(ResourceTaker rt)
	{
		super(rt);
		this.rat = rt;
	}
	@Override
	protected String getHTTPUrl(String strLang)
	{
		
		String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/cattag/cat/publist/android/===COUNTRY===/===LANG===/===ADULT===.json";
		strTargetUrl = strTargetUrl .replace("===COUNTRY===", rt.getUserCountry());
		strTargetUrl  = strTargetUrl.replace("===LANG===", rt.getCurrentLang());
		// Filter on gives "0" and filter off gives "1". The device id is then added as the only
		// query parameter.
		strTargetUrl = strTargetUrl.replace("===ADULT===", rat.getUserFilterOn() ? "0" : "1");
		strTargetUrl = strTargetUrl + "?UDID=" +rat.getDeviceId();
		
		if (ISDEBUG) Log.d(this.getClass().getName(), "PublishCategoryListTaker Url: " + strTargetUrl);
		
		return strTargetUrl;
		
	}
	
	@Override
	protected boolean isRequiredLang()
	{
		return true;
	}
	
	@Override
	protected CategoryListResponse dataProcess(String strLang, String strData) throws Exception 
	{
		CategoryListResponse result = new Gson().fromJson(strData,new TypeToken<CategoryListResponse>()
		{}.getType());
		return result;
	}
	
	@Override
	protected String getDataKeyPrefix() {
		// The prefix is constant and does not change with country, language or filter.
		return "PUBLISHCAT_LIST";
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		
		// An entry created more than thirty minutes ago counts as expired. At twenty-nine minutes
		// old it is still fresh.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
