/*
 * Posts a comment on a photo and parses the server's JSON reply into a PostPhotoCommentResponse.
 * The comment is either text, or another photo referenced by id. isExpired always returns true, so
 * the result is never treated as fresh. The query parameters are the same for both kinds of
 * comment; only the URL and the post body differ.
 */
package com.garnedex.whatscap2.taker;

import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PostPhotoCommentKeyBean;
import com.garnedex.whatscap2.bean.PostPhotoCommentResponse;
import com.garnedex.whatscap2.util.Encrypter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PostPhotoCommentTaker extends _AbstractKeyTaker<PostPhotoCommentResponse, PostPhotoCommentKeyBean>

{
	/**
	 * Holds the ResourceTaker passed to the constructor, used for the device id, language, country
	 * and user agent.
	 */
	ResourceTaker rat;
	
	public PostPhotoCommentTaker(ResourceTaker rt)
	{
		super(rt);
		this.rat = rt;
	}
	
	@Override
	protected String getDataKeyPrefix(PostPhotoCommentKeyBean objKey)
	{
		// The prefix combines the photo id with tm, so two posts on the same photo with different
		// tm values get different prefixes.
		return "POSTPHOTOCOMMENT-" + objKey.photoId+"_"+objKey.tm;
	}
	
	@Override
	protected boolean isExpired(Calendar gcDataCreationTime)
	{
		return true; //never cached, always calls the server
	}
	
	@Override
	protected boolean isRequiredLang()
	{
		return true;
	}
	
	@Override
	protected PostPhotoCommentResponse loadingData(String strLang,PostPhotoCommentKeyBean objKey) throws Exception
	{
		Map mpQueryParameter = new HashMap();
		Map mpPostParameter = new HashMap();

		// photoId is unboxed through toString when the URL is built, so it must not be null.
		Long photoId = objKey.photoId;
		String tm =  objKey.tm ;
		String con =  objKey.con ;
		String comment = objKey.comment;
		// The Encrypter is built from tm, and con is encrypted with it. tm is also sent in plain
		// text beside the encrypted con.
		Encrypter encrypter = new Encrypter(tm );
		String encryptedCon = encrypter.encrypt(con  );
		
		mpQueryParameter.put("UDID", rat.getDeviceId());
		mpQueryParameter.put("dt", "android");
		mpQueryParameter.put("tm", tm);
		mpQueryParameter.put("con", encryptedCon);
		mpQueryParameter.put("lang", rat.getCurrentLang());
		mpQueryParameter.put("country", rat.getUserCountry());
		
		PostPhotoCommentResponse result;
	
		// Non-empty text makes a text comment. Null or empty text makes a photo comment, and that
		// path needs objKey.commentPhotoId.
		if (!TextUtils.isEmpty(comment))
		{			
			String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/photo/comment/===PHOTOID===.json";			
			strTargetUrl = strTargetUrl.replace("===PHOTOID===", photoId.toString());	
			// The text travels in the multipart body, not in the query.
			mpPostParameter.put("comment", comment);
			
			if (ISDEBUG) Log.d(this.getClass().getName(), "calling: " + strTargetUrl + "/query: "+mpQueryParameter+ " /post: "+mpPostParameter);				
			// setUseragent is a static call on NetUtil made before the post, so the request goes
			// out with this ResourceTaker's user agent.
			NetUtil.setUseragent(rat.getUserAgent());
			String strResult = NetUtil.getMultipartPostResult(strTargetUrl, mpQueryParameter, mpPostParameter, _AbstractResourceTaker.HTTP_TIMEOUT, null, null, null);
			if (ISDEBUG) Log.d(this.getClass().getName(), "get result: " + strResult);	
			
			//do json parse
			result  = new Gson().fromJson(strResult,new TypeToken<PostPhotoCommentResponse>()
					{}.getType());
			
		}else{
			
			
			String strTargetUrl = "http://api.captions.example/java/WhatsCAP/apis/photo/comment/===PHOTOID===/by/photo/===COMMENTPHOTO===.json";			
			strTargetUrl = strTargetUrl.replace("===PHOTOID===", photoId.toString());
			// commentPhotoId.toString() throws NullPointerException if the key has no comment
			// photo id.
			strTargetUrl = strTargetUrl.replace("===COMMENTPHOTO===", objKey.commentPhotoId.toString());
			
			NetUtil.setUseragent(rat.getUserAgent());
			
			if (ISDEBUG) Log.d(this.getClass().getName(), "calling: " + strTargetUrl + "/query: "+mpQueryParameter+ " /post: "+mpPostParameter);	
			// The post map is still empty here, so the request carries only the query parameters.
			String strResult =NetUtil.getMultipartPostResult(strTargetUrl, mpQueryParameter, mpPostParameter, _AbstractResourceTaker.HTTP_TIMEOUT, null, null, null);
			if (ISDEBUG) Log.d(this.getClass().getName(), "get result: " + strResult);	
				 
			//do json parse
			result  = new Gson().fromJson(strResult,new TypeToken<PostPhotoCommentResponse>()
					{}.getType());
			
		}
		
		return result;
	}
	
}
