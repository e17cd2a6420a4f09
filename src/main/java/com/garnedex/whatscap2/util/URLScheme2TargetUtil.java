package com.garnedex.whatscap2.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class URLScheme2TargetUtil {

	public static final String TAG = "Push2TargetUtil";
	
	public static String TYPE = "TYPE";
	public static String ID = "ID";
	public static String NAME = "name";
	
	public static String SCHEME = "whatscap://";
	
	public static String TYPE_CAT = "cat";
	public static String TYPE_TAG = "tag";
	public static String TYPE_EXTRAFEATURE = "feature";
	public static String TYPE_EXTRAFEATURE2 = "feat";
	public static String TYPE_USERPROFILE = "user";

	public static String ID_MYUSERPROFILE = "me";
	
	public static Map<String,String> getTargetSectionAndId(String strUrl){

		Map<String,String> result = null;
		
		if(strUrl!=null && strUrl.startsWith(SCHEME)){
			
			// replace removes every occurrence of SCHEME, not only the leading one.
			String path = strUrl.replace(SCHEME, "");
			
			if(ResourceTaker.ISDEBUG)
				Log.d(TAG, "getTargetSectionAndId /path: "+path);
			
			String[] values = path.split("/");
			
			if(values.length>=2 && !TextUtils.isEmpty(values[0]) && !TextUtils.isEmpty(values[1])){
				

				result = new HashMap<String,String>();
				result.put(TYPE, fixExtraFeature2(values[0]));
				result.put(ID, values[1]);
				if(values.length>=3){
					
					String name = values[2];
					try {
						name = URLDecoder.decode(name,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					result.put(NAME, name);
				}
				

			}
		}
		
		return result;
	}
	
	//如果是extrafeature2 取代為 extrafeature
	public static String fixExtraFeature2(String type){
		return TYPE_EXTRAFEATURE2.equals(type)?TYPE_EXTRAFEATURE:type;
	}
	
	public void redirectToTargetSection(Activity act,String strId){
		
	}
	
	public static Intent getTargetIntent(String act,String strId){
		
		return null;
	}
	
}
