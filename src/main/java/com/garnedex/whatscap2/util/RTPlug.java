/*
 * Sends the app's account, share and photo upload requests to the server and reports each result
 * through a BasicCallBack. A request method reads device id, language, country and the user token
 * from the shared ResourceTaker and fills a query map and a post map (or builds a URL). It then
 * starts a new thread that calls NetUtil, parses the JSON reply with Gson and passes it to
 * recivedData, or passes any caught exception to onFail. Calls that send the user token encrypt it
 * with an Encrypter seeded by a minute-resolution GMT+8 timestamp, and the same timestamp goes out
 * as "tm". The share and like calls hand off to takers held by ResourceTaker, and static helpers
 * check display names, emails and passwords.
 */
package com.garnedex.whatscap2.util;

import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.LoginResponse;
import com.garnedex.whatscap2.bean.SharePhotoKeyBean;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.UserUpdateResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;

public class RTPlug {
	
	/**
	 * Timeout given to NetUtil by the three photo upload posts, in place of
	 * ResourceTaker.HTTP_TIMEOUT, which the other calls use. It is static and not final, so it is
	 * shared by every instance.
	 */
	private static int UPLOAD_TIMEOUT = 300000; //for upload request
	
	/**
	 * Shared source of device id, language, country, token and common parameters; the login and
	 * create paths write the user id back into it. It must not be null, since every request method
	 * dereferences it.
	 */
	protected ResourceTaker rat = null;
	
	public RTPlug(ResourceTaker rt){
		this.rat = rt;
	}
	
	/**
	 * Does nothing, and never calls bc, unless rat reports a logged-in user. Otherwise it sends
	 * the stored token, encrypted, as a GET query and stores the returned user id before calling
	 * back.
	 */
	public void autologin(final BasicCallBack<LoginResponse> bc){
		if(rat.isUserLogined())
		{
			// The tm, token and common parameters are appended to this base URL below.
			String url = "http://api-server.example/java/WhatsCAP/apis/user/login/again.json";
			
			//use timestamp to log in
			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			// Fixing the zone makes the ten-digit yyMMddHHmm string the same on every device for a
			// given instant, whatever the device's local zone is.
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strTM = tmSDF.format(new Date());
			
			// The same strTM both seeds the encrypter and is sent as tm, so the two always carry
			// the same minute.
			Encrypter encrypter = RTPlug.getEncrypter(strTM);
			
			if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "autologin: token: " + rat.getUserToken());
			
			try {
				// Encryption runs on the caller's thread, so a failure here reaches bc.onFail
				// through the outer catch before any thread starts.
				String encryptedToken = encrypter.encrypt(rat.getUserToken());
				
				if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "autologin: en token: " + encryptedToken);
				
				Map mpQueryParameter = new HashMap();
				
				// URL-encoding keeps any reserved characters in the encrypted token from being
				// read as query separators.
				url = url + "?tm=" +strTM + "&token=" + URLEncoder.encode(encryptedToken) + "&" + rat.getCommonParameter();
				
				// The anonymous Thread can only capture a final local, and url is reassigned
				// above, so a final copy is made.
				final String strUrl = url; //pass into run()
				
				if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "autologin: strUrl: " + strUrl);
				
				mpQueryParameter.put("UDID", rat.getDeviceId());
				mpQueryParameter.put("dt", "android");
				mpQueryParameter.put("tm", strTM);
				mpQueryParameter.put("lang", rat.getCurrentLang());
				mpQueryParameter.put("country", rat.getUserCountry());
				
				new Thread(){
					public void run(){
						try {
							String strResult = NetUtil.getResult(strUrl, ResourceTaker.HTTP_TIMEOUT);
									
							if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "autologin: strResult: " + strResult);
							
							// Gson returns null for an empty body, which then throws at
							// result.userid and ends in onFail.
							LoginResponse result = new Gson().fromJson(strResult, new TypeToken<LoginResponse>() {}.getType());
							
							// The user id is stored before the callback, so code run from
							// recivedData already sees the new id in rat.
							rat.setUserId(result.userid);
							
							bc.recivedData(result);
							
						} catch (IllegalStateException e) {
							// All three catches do the same thing: every failure in the worker
							// thread, including parse errors, goes to onFail.
							bc.onFail(e);
						} catch (IOException e) {
							bc.onFail(e);
						} catch (Exception e){
							bc.onFail(e);
						}
						
					};
				}.start();
				
				
			} catch (Exception ex){
				// Reached only by failures before the thread starts, and on the caller's thread.
				bc.onFail(ex);
			}
			
		}
	}
	
	/**
	 * Timestamp comes from the caller and is sent as tm without encryption. Username and password
	 * travel as plain multipart post fields, and no token is sent.
	 */
	public void login(final String Timestamp, final String UserName, final String Password, final BasicCallBack<LoginResponse> bc){
    	
    	final Map mpPostParameter = new HashMap();
		
		final Map mpQueryParameter = new HashMap();
		mpQueryParameter.put("UDID",rat.getDeviceId()); 
		mpQueryParameter.put("dt", "android"); 
		mpQueryParameter.put("tm", Timestamp); 
		mpQueryParameter.put("lang", rat.getCurrentLang()); 
		mpQueryParameter.put("country", rat.getUserCountry());
		
		mpPostParameter.put("username", UserName);
		mpPostParameter.put("password", Password);
		
		// This log call is not guarded by ISDEBUG. It prints only the query map, not the
		// credentials.
		Log.d(getClass().getName(), "log: map: " + mpQueryParameter.toString());
		
		new Thread(){
			public void run(){
				try{
					
					String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/user/login.json",
																	  mpQueryParameter, mpPostParameter, 
																	  ResourceTaker.HTTP_TIMEOUT, 
																	  null, null, null);
					// The post result is a raw JSON string; parsing follows on the same worker
					// thread.
					if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "login: strResult: " + strResult);
					
					//parse it
					LoginResponse result = new Gson().fromJson(strResult, new TypeToken<LoginResponse>() {}.getType());
					
					// As in autologin, the user id is stored before bc is called.
					rat.setUserId(result.userid);
					
					//call back
					bc.recivedData(result);
					
				}catch(RuntimeException e){
					// RuntimeException covers Gson parse errors and a null result; the two checked
					// catches cover what getMultipartPostResult declares.
					bc.onFail(e);
					
				}catch(HttpException e){
					bc.onFail(e);
					
				} catch (IOException e) {
					bc.onFail(e);
				}
				
			}
		}.start();
    	
    	
    }

	/**
	 * Follows the login flow against the create endpoint and adds name and email to the post
	 * fields. The reply is parsed as a LoginResponse and its user id is stored, so a created
	 * account leaves rat set up as if it had logged in.
	 */
	public void createAccout(final String Timestamp, final String UserName, final String Password, final String Name, final String Email, final BasicCallBack<LoginResponse> bc){
		final Map mpPostParameter = new HashMap();
		
		final Map mpQueryParameter = new HashMap();
		
		mpQueryParameter.put("UDID",rat.getDeviceId()); 
		mpQueryParameter.put("dt", "android"); 
		mpQueryParameter.put("tm", Timestamp); 
		mpQueryParameter.put("lang", rat.getCurrentLang()); 
		mpQueryParameter.put("country", rat.getUserCountry());
		
		mpPostParameter.put("username", UserName);
		mpPostParameter.put("password", Password);
		mpPostParameter.put("name", Name);
		mpPostParameter.put("email", Email);
		
		new Thread(){
			public void run(){
				try{
					
					String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/user/create.json",
																	  mpQueryParameter, mpPostParameter, 
																	  ResourceTaker.HTTP_TIMEOUT, 
																	  null, null, null);
					if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "create: strResult: " + strResult);
					
					//parse it
					LoginResponse result = new Gson().fromJson(strResult, new TypeToken<LoginResponse>() {}.getType());
					
					rat.setUserId(result.userid);
					
					//call back
					bc.recivedData(result);
					
				}catch(RuntimeException e){
					bc.onFail(e);
					
				}catch(HttpException e){
					bc.onFail(e);
					
				} catch (IOException e) {
					bc.onFail(e);
				}
				
			}
		}.start();
		
	}
	
	/**
	 * Wraps the photo id and target in a key and leaves the request, its threading and the
	 * callback to the share taker.
	 */
	public void sharePhoto(Long intPhotoId, String strTo, BasicCallBack<ShareResponse> cb){
		
		SharePhotoKeyBean key = new SharePhotoKeyBean(intPhotoId, strTo);
		
		rat.getSharePhotoTaker().getData(key, cb);
	}
	
	/**
	 * Same hand-off as the shorter overload, with category, tag and tag nature ids added to the
	 * key.
	 */
	public void sharePhoto(Long intPhotoId, int intCatId, int intTagId, int intTagNatureId, String strTo, BasicCallBack<ShareResponse> cb){
		
		SharePhotoKeyBean key = new SharePhotoKeyBean(intPhotoId, intCatId, intTagId, intTagNatureId, strTo);
		
		rat.getSharePhotoTaker().getData(key, cb);
		
	}
	
	/**
	 * Fire-and-forget form: with a null callback the outcome shows only in the debug log.
	 */
	public void shareAdPhoto(final Long intPhotoId, final String strTo){
		shareAdPhoto(intPhotoId, strTo, null);
	}
	
	/**
	 * The server's answer goes to cb when one is given, as the copy link targets read its url.
	 */
	public void shareAdPhoto(final Long intPhotoId, final String strTo, final BasicCallBack<ShareResponse> cb){
		// The whole URL is built inside the thread, so the social util and common parameters are
		// read when it runs, not at call time.
		new Thread(){
			public void run(){
				
				try{
					String strUrl = "http://api-server.example/java/WhatsCAP/apis/ad/shared/===PHOTOID===";
						
					// String.valueOf on a Long gives its decimal text, for example 42 gives
					// ".../ad/shared/42"; a null id becomes the text "null".
					strUrl = strUrl.replace("===PHOTOID===", "" + String.valueOf(intPhotoId));	
					
					// strTo is appended as given, without URL-encoding, so it must already be
					// valid query text.
					strUrl = strUrl + "?target=" + strTo;
					
					
					
					// The social parameter is optional: a missing util, an empty value or any
					// exception from it just leaves it out and the share still goes ahead.
					if(rat.getSocialUtil() != null){
						try{
							String conParameter = rat.getSocialUtil().getEncryptedParameter();
							
							if(!TextUtils.isEmpty(conParameter)){
								strUrl = strUrl + "&" + conParameter;
							}
						}catch(Exception ex){
							
						}
						
					} 
					
					// Every later part joins with "&" because "?target=" has already opened the
					// query.
					strUrl = strUrl + "&" + rat.getCommonParameter();
					
					if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "shareADPhoto: " + strUrl);
					
					String strResponse = NetUtil.getResult(strUrl, ResourceTaker.HTTP_TIMEOUT);
					
					if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "shareADPhoto: response" + strResponse);
					// An empty body parses to null and reaches cb as null rather than as a
					// failure.
					if(cb != null) cb.recivedData(new Gson().fromJson(strResponse, ShareResponse.class));
				}catch(Exception ex){
					if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "shareADPhoto fail", ex);
					// Network and parse failures reach cb only when one was given.
					if(cb != null) cb.onFail(ex);
				}
			}

		}.start();
	}
	
	/**
	 * Hands the photo id as the key to the recaption like taker, which does the request and calls
	 * cb.
	 */
	public void likePhoto(Long intPhotoId, BasicCallBack<ShareResponse> cb){
		
		rat.getRecaptionPhotoLikeTaker().getData(intPhotoId, cb);
		
	}

	/**
	 * Encryption runs on the caller's thread, so an ExcryptException is thrown to the caller
	 * rather than passed to bc. The adult flag goes in the query, the captions and photo in the
	 * post body, and the upload uses UPLOAD_TIMEOUT.
	 */
	public void submitRecaptionPhoto(Long photoId, boolean bnIsAdult, String topCaption, String bottomCaption, File flPhoto, final BasicCallBack<BasicResponse> bc) throws ExcryptException{
		// The photo id fills the path, for example 42 gives ".../recaption/42.json".
		final String strUrl = "http://api-server.example/java/WhatsCAP/apis/photo/recaption/===PHOTOID===.json".replace("===PHOTOID===", String.valueOf(photoId));
    	
    	final Map mpPostParameter = new HashMap();
    	
    	final Map mpQueryParameter = new HashMap();
    	
    	SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String strTM = tmSDF.format(new Date());
    	
		// Built directly with the same key that getEncrypter uses, seeded with this call's strTM.
		Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
		String encryptedToken = encrypter.encrypt(rat.getUserToken());
		
		mpQueryParameter.put("lang", rat.getCurrentLang());
    	mpQueryParameter.put("token", encryptedToken);
    	mpQueryParameter.put("UDID",rat.getDeviceId()); 
    	mpQueryParameter.put("dt", "android"); 
    	mpQueryParameter.put("tm", strTM); 
    	// The boolean goes out as "1" or "0".
    	mpQueryParameter.put("adult", bnIsAdult? "1":"0");
    	mpQueryParameter.put("country", rat.getUserCountry());
    	
    	mpPostParameter.put("captiontop", topCaption);
    	mpPostParameter.put("captionbottom", bottomCaption);
    	
    	NetUtil.MultipartFile mpf = new NetUtil.MultipartFile("image/*", flPhoto);
    	mpPostParameter.put("photofile", mpf);
    	
    	
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitRecaptionPhoto: url: " + strUrl);
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitRecaptionPhoto: mpQueryParameter: " + mpQueryParameter);
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitRecaptionPhoto: mpPostParameter: " + mpPostParameter);
    				
    	new Thread(){
    		public void run(){
    			try{
    				
    				String strResult = NetUtil.getMultipartPostResult(strUrl,
    																    mpQueryParameter, mpPostParameter, 
    																    RTPlug.UPLOAD_TIMEOUT, 
    																    null, null, null);
    				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "recaption upload: result: " + strResult);
    				
    				// BasicResponse is handed to bc as parsed; any failure, including a null body,
    				// goes to onFail.
    				BasicResponse result = new Gson().fromJson(strResult, new TypeToken<BasicResponse>(){}.getType());
    				
    				bc.recivedData(result);

    			}catch(Exception ex){
    				bc.onFail(ex);
    			}
    		}
    	}.start();
		
	}
	
	/**
	 * Same request as submitPhoto plus a creationName field, sent to the same upload endpoint. The
	 * three lists must be non-null because size() is called on each. Encryption failures are
	 * thrown to the caller.
	 */
	public void submitSecondCreationPhoto(String strCaption, List<String> ltActor, List<String> ltCatId, List<String> ltTagName, String strTitle, String strNature, boolean bnIsAdult, File flPhoto, String strCreationName, final BasicCallBack<BasicResponse> bc) throws Exception{
		
		final Map mpPostParameter = new HashMap();
    	
    	final Map mpQueryParameter = new HashMap();
    	
    	SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String strTM = tmSDF.format(new Date());
    	
		Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
		String encryptedToken = encrypter.encrypt(rat.getUserToken());
		
		mpQueryParameter.put("UDID",rat.getDeviceId()); 
		mpQueryParameter.put("dt", "android"); 
		mpQueryParameter.put("tm", strTM);
		mpQueryParameter.put("token", encryptedToken);
		mpQueryParameter.put("lang", rat.getCurrentLang());
		mpQueryParameter.put("country", rat.getUserCountry());
		
		mpPostParameter.put("caption", strCaption);
		
		// A non-empty list goes as a String[]; an empty one goes as an empty string, so the actor
		// field is always present.
		if(ltActor.size() > 0){
			String[] strActor = new String[ltActor.size()];
			for(int i = 0 ; i < ltActor.size(); i++){
				strActor[i] = ltActor.get(i);
			}
			mpPostParameter.put("actor", strActor);
		}else{
			mpPostParameter.put("actor", ""); // no actor
		}
		
		// Unlike actor and tags, catids is left out entirely when the list is empty.
		if(ltCatId.size() > 0){
			String[] strCat = new String[ltCatId.size()];
			for(int i = 0; i < ltCatId.size(); i++){
				strCat[i] = ltCatId.get(i);
			}
			mpPostParameter.put("catids", strCat);
		}
		
		if(ltTagName.size() > 0){
			String[] strTagName = new String[ltTagName.size()];
			for(int i = 0; i < ltTagName.size(); i++){
				strTagName[i] = ltTagName.get(i);
			}
			mpPostParameter.put("tags", strTagName);
		}else{
			mpPostParameter.put("tags", ""); // no tags
		}
		
		// TextUtils.isEmpty is true for null and "", so a null title is sent as "" and the field
		// is never null.
		if(!TextUtils.isEmpty(strTitle)){
			mpPostParameter.put("title", strTitle);
		}else{
			mpPostParameter.put("title", ""); //no title
		}
		
		mpPostParameter.put("type", strNature);
		mpPostParameter.put("adult", bnIsAdult? "1":"0");
		// The only post field that tells this upload apart from submitPhoto.
		mpPostParameter.put("creationName", strCreationName);
		
		NetUtil.MultipartFile mpf = new NetUtil.MultipartFile("image/*", flPhoto);
    	mpPostParameter.put("photofile", mpf);
    	
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitSecondCreationPhoto: mpQueryParameter: " + mpQueryParameter);
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitSecondCreationPhoto: mpPostParameter: " + mpPostParameter);
    	
    	new Thread(){
    		public void run(){
    			try {
    				// Uses UPLOAD_TIMEOUT like the other photo uploads.
    				String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/photo/upload",
									    							  mpQueryParameter, mpPostParameter, 
									    							  RTPlug.UPLOAD_TIMEOUT, 
									    							  null, null, null);
    				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "upload second creation result: " + strResult);
    				
    				BasicResponse result = new Gson().fromJson(strResult, new TypeToken<BasicResponse>(){}.getType());
    				
    				bc.recivedData(result);
    				
    			} catch(Exception ex){
    				bc.onFail(ex);
    			}
    		}
    	}.start();
		
	}
	
	
	/**
	 * Uploads a new photo with caption, actors, categories, tags, title, type and adult flag, with
	 * the token in the query. Lists must be non-null. An encryption error is thrown to the caller,
	 * and request or parse errors go to bc.onFail on the worker thread.
	 */
	public void submitPhoto(String strCaption, List<String> ltActor, List<String> ltCatId, List<String> ltTagName, String strTitle, String strNature, boolean bnIsAdult, File flPhoto, final BasicCallBack<BasicResponse> bc) throws Exception{

    	final Map mpPostParameter = new HashMap();
    	
    	final Map mpQueryParameter = new HashMap();
    	
    	SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String strTM = tmSDF.format(new Date());
    	
		Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
		String encryptedToken = encrypter.encrypt(rat.getUserToken());
		
		mpQueryParameter.put("UDID",rat.getDeviceId()); 
		mpQueryParameter.put("dt", "android"); 
		mpQueryParameter.put("tm", strTM);
		mpQueryParameter.put("token", encryptedToken);
		mpQueryParameter.put("lang", rat.getCurrentLang());
		mpQueryParameter.put("country", rat.getUserCountry());
		
		mpPostParameter.put("caption", strCaption);
		
		// Empty actor list sends "" so the field still appears.
		if(ltActor.size() > 0){
			String[] strActor = new String[ltActor.size()];
			for(int i = 0 ; i < ltActor.size(); i++){
				strActor[i] = ltActor.get(i);
			}
			mpPostParameter.put("actor", strActor);
		}else{
			mpPostParameter.put("actor", ""); // no actor
		}
		
		// catids is omitted when there are no category ids.
		if(ltCatId.size() > 0){
			String[] strCat = new String[ltCatId.size()];
			for(int i = 0; i < ltCatId.size(); i++){
				strCat[i] = ltCatId.get(i);
			}
			mpPostParameter.put("catids", strCat);
		}
		
		// Empty tag list sends "" in place of an array.
		if(ltTagName.size() > 0){
			String[] strTagName = new String[ltTagName.size()];
			for(int i = 0; i < ltTagName.size(); i++){
				strTagName[i] = ltTagName.get(i);
			}
			mpPostParameter.put("tags", strTagName);
		}else{
			mpPostParameter.put("tags", ""); // no tags
		}
		
		// Null or empty titles become "".
		if(!TextUtils.isEmpty(strTitle)){
			mpPostParameter.put("title", strTitle);
		}else{
			mpPostParameter.put("title", ""); //no title
		}
		
		mpPostParameter.put("type", strNature);
		mpPostParameter.put("adult", bnIsAdult? "1":"0");
		
		
		NetUtil.MultipartFile mpf = new NetUtil.MultipartFile("image/*", flPhoto);
    	mpPostParameter.put("photofile", mpf);
    	
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitPhoto: mpQueryParameter: " + mpQueryParameter);
    	if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "submitPhoto: mpPostParameter: " + mpPostParameter);
    	
    	new Thread(){
    		public void run(){
    			try {
    				String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/photo/upload",
									    							  mpQueryParameter, mpPostParameter, 
									    							  RTPlug.UPLOAD_TIMEOUT, 
									    							  null, null, null);
    				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "upload: result: " + strResult);
    				
    				BasicResponse result = new Gson().fromJson(strResult, new TypeToken<BasicResponse>(){}.getType());
    				
    				bc.recivedData(result);
    				
    				
    			} catch(Exception ex){
    				bc.onFail(ex);
    			}
    		}
    	}.start();
    	
	}
	
	/**
	 * Everything is inside one try, so an encryption failure reaches bc.onFail on the caller's
	 * thread instead of being thrown. The new email is encrypted with the same encrypter and
	 * timestamp as the token.
	 */
	public void updateEmail(String strEmail, final BasicCallBack<UserUpdateResponse> bc){
		try{
			final Map mpPostParameter = new HashMap();
			
			final Map mpQueryParameter = new HashMap();
			
			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strTM = tmSDF.format(new Date());
	    	
			Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
			String encryptedToken = encrypter.encrypt(rat.getUserToken());
			
			mpQueryParameter.put("UDID",rat.getDeviceId()); 
			mpQueryParameter.put("dt", "android"); 
			mpQueryParameter.put("tm", strTM);
			mpQueryParameter.put("token", encryptedToken);
			mpQueryParameter.put("lang", rat.getCurrentLang());
			mpQueryParameter.put("country", rat.getUserCountry());
			
			// Reusing the encrypter seeds the email with the same strTM that is sent as tm.
			String encryptedEmail = encrypter.encrypt(strEmail);
			
			mpPostParameter.put("email", encryptedEmail);
			
			new Thread(){
				public void run(){
					try{
						
						String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/user/update/email.json",
																		  mpQueryParameter, mpPostParameter, 
																		  ResourceTaker.HTTP_TIMEOUT, 
																		  null, null, null);
						if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "updateEmail: result: " + strResult);
						
						UserUpdateResponse result = new Gson().fromJson(strResult, new TypeToken<UserUpdateResponse>() {}.getType());
						
						bc.recivedData(result);
						
					}catch(Exception ex){
						bc.onFail(ex);
					}
					
				}
			}.start();

		}catch(Exception ex){
			// Only failures before the thread starts land here.
			bc.onFail(ex);
		}
	}
	
	/**
	 * Same pattern as updateEmail; the new username, held in encryptedEmail, is encrypted with the
	 * token's encrypter.
	 */
	public void updateUsername(String strUsername, final BasicCallBack<UserUpdateResponse> bc){
		try{
			final Map mpPostParameter = new HashMap();
			
			final Map mpQueryParameter = new HashMap();
			
			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strTM = tmSDF.format(new Date());
	    	
			Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
			String encryptedToken = encrypter.encrypt(rat.getUserToken());
			
			mpQueryParameter.put("UDID",rat.getDeviceId()); 
			mpQueryParameter.put("dt", "android"); 
			mpQueryParameter.put("tm", strTM);
			mpQueryParameter.put("token", encryptedToken);
			mpQueryParameter.put("lang", rat.getCurrentLang());
			mpQueryParameter.put("country", rat.getUserCountry());
			
			String encryptedEmail = encrypter.encrypt(strUsername);
			
			mpPostParameter.put("username", encryptedEmail);
			
			new Thread(){
				public void run(){
					try{
						
						String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/user/update/username.json",
																		  mpQueryParameter, mpPostParameter, 
																		  ResourceTaker.HTTP_TIMEOUT, 
																		  null, null, null);
						if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "updateUsername: result: " + strResult);
						
						UserUpdateResponse result = new Gson().fromJson(strResult, new TypeToken<UserUpdateResponse>() {}.getType());
						
						bc.recivedData(result);
						
					}catch(Exception ex){
						bc.onFail(ex);
					}
					
				}
			}.start();

		}catch(Exception ex){
			bc.onFail(ex);
		}
		
	}
	
	/**
	 * Same pattern as updateEmail; old and new passwords are both encrypted with the token's
	 * encrypter and timestamp.
	 */
	public void updatePassword(String strOldPW, String strNewPW, final BasicCallBack<UserUpdateResponse> bc){
		
		try{
			final Map mpPostParameter = new HashMap();
			
			final Map mpQueryParameter = new HashMap();
			
			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strTM = tmSDF.format(new Date());
	    	
			Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);
			String encryptedToken = encrypter.encrypt(rat.getUserToken());
			
			mpQueryParameter.put("UDID",rat.getDeviceId()); 
			mpQueryParameter.put("dt", "android"); 
			mpQueryParameter.put("tm", strTM);
			mpQueryParameter.put("token", encryptedToken);
			mpQueryParameter.put("lang", rat.getCurrentLang());
			mpQueryParameter.put("country", rat.getUserCountry());
			
			String encryptedOldPW = encrypter.encrypt(strOldPW);
			mpPostParameter.put("oldpassword", encryptedOldPW);
			// Both passwords share one encrypter seed, so the server can use the single tm value
			// for each.
			String encryptedNewPW = encrypter.encrypt(strNewPW);
			mpPostParameter.put("newpassword", encryptedNewPW);
			
			new Thread(){
				public void run(){
					try{
						
						String strResult = NetUtil.getMultipartPostResult("http://api-server.example/java/WhatsCAP/apis/user/update/password.json",
																		  mpQueryParameter, mpPostParameter, 
																		  ResourceTaker.HTTP_TIMEOUT, 
																		  null, null, null);
						if(_AbstractResourceTaker.ISDEBUG)Log.d(getClass().getName(), "updatePassword: result: " + strResult);
						
						UserUpdateResponse result = new Gson().fromJson(strResult, new TypeToken<UserUpdateResponse>() {}.getType());
						
						bc.recivedData(result);
						
					}catch(Exception ex){
						bc.onFail(ex);
					}
					
				}
			}.start();

		}catch(Exception ex){
			bc.onFail(ex);
		}
		
		
	}
	
    /**
     * Returns false as soon as any listed character occurs anywhere in name, else true. For
     * example "Ann Lee" fails on the space and "Ann_Lee" passes, since underscore is not listed.
     * An empty name passes, and a null name throws.
     */
    public static boolean validateUserDisplayName(String name) {

		// The set includes space, dot, hyphen, both quote marks and the backslash.
		String invalidChars = "/:,?#;!'\"$@%^&*()+-.[]{} |~`<>=\\";
		for (int i = 0; i < invalidChars.length(); i++)
		    if (name.indexOf(invalidChars.charAt(i)) >= 0)
		        return false;

		return true;

    }

    public static boolean validateEMail(String email) {
    	// Create a Pattern object
        Pattern matchmailaddr = Pattern.compile(".+@.+\\.[a-z]+");
        
        // Now create matcher object.
        Matcher matcherer = matchmailaddr.matcher(email);
		
		if (matcherer.matches() && email.length() > 4) {
			return true;
		} else {
			return false;
		}
    }
    
    public static boolean validePasswordFormat(String strPassword){
    	
    	// Accepts 4 to 12 ASCII letters or digits with nothing else, so "abc1" passes, while "abc"
    	// and "pass_word" fail.
    	Pattern matchPassword = Pattern.compile("^([0-9A-Za-z]{4,12})$");
    	
    	Matcher matcherer = matchPassword.matcher(strPassword);
    	
    	if(matcherer.matches()){
    		return true;
    	}else{
    		return false;
    	}
    	
    	
    }

    /**
     * Builds an Encrypter from the fixed key and the given string; autologin passes its timestamp
     * as strToken.
     */
    public static Encrypter getEncrypter(String strToken){
		return new Encrypter("YOUR_ENCRYPTION_KEY", strToken);
    }
    

}
