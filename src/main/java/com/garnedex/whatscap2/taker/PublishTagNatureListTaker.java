/*
 * Fetches the list of tag natures offered when publishing. It parses the JSON reply with Gson into
 * a TagNatureListResponse and caches it under one fixed key prefix for thirty minutes. No key
 * object is taken, and the URL depends only on the common parameters from the resource taker.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.bean.TagNatureListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.Calendar;

public class PublishTagNatureListTaker extends _AbstractHTTPFileCacherTaker<TagNatureListResponse>
{
	
	/**
	 * Only the base resource taker type is needed here, because rt.getCommonParameter is the only
	 * call the URL makes.
	 */
	public PublishTagNatureListTaker(_AbstractResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
				
	}
	@Override
	protected String getHTTPUrl(String strLang)
	{
		
		// Everything that varies in the request comes from getCommonParameter, which is appended
		// straight after '?'.
		String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/cattag/tagnature/publishlist.json?" + rt.getCommonParameter();
		
		if (ISDEBUG) Log.d(this.getClass().getName(), "PublishTagNatureList Url: " + strTargetUrl);
		
		return strTargetUrl;
		
	}
	
	@Override
	protected boolean isRequiredLang()
	{
		return true;
	}
	
	@Override
	protected TagNatureListResponse dataProcess(String strLang, String strData) throws Exception 
	{
		TagNatureListResponse result = new Gson().fromJson(strData,new TypeToken<TagNatureListResponse>()
		{}.getType());
		return result;
	}
	
	@Override
	protected String getDataKeyPrefix() {
		// Every call shares this one prefix.
		return "PUBLISHTAGNATURE_LIST";
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		// An entry is expired once it is older than thirty minutes.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}


}
