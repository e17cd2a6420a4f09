/*
 * Builds the request URL for one page of the "hot" photo list, parses the JSON reply with Gson
 * into a PhotoListResponse, and gives the inherited _AbstractHTTPFileCacherKeyTaker a key prefix
 * and a five-minute expiry rule. The URL and the key prefix are both built from the same
 * PhotoKeyBean fields and the user's filter setting, which is read again on every call.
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

public class PhotoHotListTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoKeyBean> implements _InterfacePhotoTaker

{
	/**
	 * Holds the ResourceTaker passed to the constructor, with that type, for getUserFilterOn and
	 * getDeviceId.
	 */
	ResourceTaker rat;
	
	public PhotoHotListTaker(ResourceTaker rt, String strCachePath)
	{
		super(rt, strCachePath);
		this.rat = rt;
	}
	
	@Override
	protected String getHTTPUrl(String strLang, PhotoKeyBean objKey)
	
	{
		
		String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/photo/hot/===CATORTAG===/===COUNTRY===/===LANG===/android/===ID===/===TYPE===/===ADULT===/===PAGE===.json";
		strTargetUrl = strTargetUrl.replace("===COUNTRY===", rt.getUserCountry());
		strTargetUrl = strTargetUrl.replace("===LANG===", rt.getCurrentLang());
		// Filter on maps to "0" and filter off maps to "1"; getDataKeyPrefix repeats this same
		// mapping.
		strTargetUrl = strTargetUrl.replace("===ADULT===", rat.getUserFilterOn() ? "0" : "1");
		// The labeled block picks one path segment, and break skips the fallback. A category other
		// than "all" wins over a tag. strCat "all" with strTag "funny" gives tag/funny. Both empty
		// or null gives cat/-1, because TextUtils.isEmpty accepts null.
		available:
		{
			if (!TextUtils.isEmpty(objKey.strCat) && !objKey.strCat.equals("all"))
			{
				strTargetUrl =strTargetUrl.replace("===ID===", objKey.strCat).replace("===CATORTAG===", "cat");
				break available;
			}
			if (!TextUtils.isEmpty(objKey.strTag))
			{
				strTargetUrl =strTargetUrl.replace("===ID===", objKey.strTag).replace("===CATORTAG===", "tag");
				break available;
			}
			strTargetUrl = strTargetUrl.replace("===ID===","-1").replace("===CATORTAG===", "cat");
		}
		// A missing nature id becomes type "0".
		if (!TextUtils.isEmpty(objKey.strTagNatureId))
		{
			strTargetUrl  = strTargetUrl.replace("===TYPE===", objKey.strTagNatureId);
		}else{
			strTargetUrl  = strTargetUrl.replace("===TYPE===", "0");
		}
		
		strTargetUrl = strTargetUrl .replace("===PAGE===", "" + objKey.page);
		
		strTargetUrl = strTargetUrl + "?UDID=" +rat.getDeviceId();
		if (ISDEBUG) Log.d(this.getClass().getName(), "Photo Hot List Url: " + strTargetUrl);
		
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
		return "PHOTO_HOT_LIST_" + objKey.strCat  +"_"+ objKey.strTag + "_" + objKey.strTagNatureId + "_" + objKey.page + "_ADULT_" + (rat.getUserFilterOn() ? "0" : "1") ;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -5);
		// Data created six minutes ago is before the limit of five minutes ago, so it is expired;
		// data from four minutes ago is not.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
