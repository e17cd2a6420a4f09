/*
 * Posts a set of favorite photo ids, with an optional category, tag or type filter, to the fav API
 * and returns the photos as a PhotoListResponse in an order set by the caller's id list.
 * loadingData drives the flow: it builds the query and multipart post parameters, sends them,
 * parses the reply with Gson, stores the result and two dates through objTools, and then sorts the
 * list. Cache files live under the directory made in the constructor, and every name starts with
 * the hashed key from getDataKeyPrefix, so that key must stay stable for stored entries to be
 * found.
 */
package com.garnedex.whatscap2.taker;

import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.IO.SerializableObjectTools;
import com.evnevo.Tools.Net.NetUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PhotoFavListTaker extends _AbstractHTTPKeyTaker<PhotoListResponse, PhotoFavKeyBean> implements _InterfacePhotoTaker {
	protected SerializableObjectTools objTools;
	protected File fleSDPath, fleCachePath;
	protected ResourceTaker rat;
	/**
	 * Holds the time of the last finished load; it is one value for the whole instance, not one
	 * per key, and each loadingData overwrites it at the end.
	 */
	protected Date dtCalled = null;

	public PhotoFavListTaker(ResourceTaker rt, String strCachePath) {
		super(rt);
		rat = rt;
		fleSDPath = rt.getDataDir(strCachePath);
		// The getDataDir result is joined with strCachePath, adding '/' only when strCachePath
		// lacks one, so 'fav' and '/fav' both end in .../fav.
		fleCachePath = new File(fleSDPath.getAbsolutePath() + (strCachePath.startsWith("/") ? "" : "/") + strCachePath);
		if (ISDEBUG) {
			Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());
		}
		if (!fleCachePath.exists()) {
			fleCachePath.mkdirs();
		}
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}

	@Override
	protected String getHTTPUrl(String strLang, PhotoFavKeyBean objKey) {
		return "http://api.captionapp.example/java/CaptionApp/apis/photo/fav.json?" + rat.getCommonParameter();
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoFavKeyBean objKey, String strData) throws Exception {
		return null;
	}

	@Override
	protected String getDataKeyPrefix(PhotoFavKeyBean objKey) {
		String strKey = "PHOTO_FAV_LIST" + "_" + objKey.strCat + "_" + objKey.strTag + "_" + objKey.strTagNatureId + "_";

		if (objKey.lngPhotoIds != null && objKey.lngPhotoIds.size() > 0) {
			for (Long id : objKey.lngPhotoIds) {
				strKey += id + ",";
			}
		}
		// Only the decimal hashCode of the joined string is returned, and it may be negative. For
		// example, cat 'all', tag null, type '' and ids 5,9 hash the string
		// 'PHOTO_FAV_LIST_all_null__5,9,'.
		return strKey.hashCode() + "";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -3);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	public Date getCacheDate(PhotoFavKeyBean objKey) throws ClassNotFoundException {
		return (Date) objTools.getObjectQuiet(getDataKeyPrefix(objKey) + "" + "_LASTMOD");
	}

	public Date getCacheStartDate(PhotoFavKeyBean objKey) throws ClassNotFoundException {
		return (Date) objTools.getObjectQuiet(getDataKeyPrefix(objKey) + "" + "_ETAG");
	}

	public PhotoListResponse getCacheObject(PhotoFavKeyBean objKey) throws ClassNotFoundException {
		GregorianCalendar dtTargetDate = new GregorianCalendar();
		dtTargetDate.add(Calendar.MINUTE, -3);
		Date dtCacheStartDate = getCacheStartDate(objKey);
		// Freshness is judged by the _ETAG date (the call start time), not by _LASTMOD. A call
		// started at 10:00 is returned at 10:02, but at 10:04 the limit is 10:01 and null is
		// returned.
		if (dtCacheStartDate == null || dtCacheStartDate.before(dtTargetDate.getTime()))
			return null;
		return (PhotoListResponse) objTools.getObjectQuiet(getDataKeyPrefix(objKey) + "" + "_DATA");
	}

	public void setCacheObject(PhotoListResponse obj, PhotoFavKeyBean objKey, Date dtCallTime, Date dtCacheStartDate) throws ClassCastException, IOException {
		// The three entries are written in the order data, start date, call time. Any failure is
		// caught and only logged in debug builds, so no exception leaves this method and a partial
		// write can remain on disk.
		try {
			objTools.saveObject(obj, getDataKeyPrefix(objKey) + "" + "_DATA");
			objTools.saveObject(dtCacheStartDate, getDataKeyPrefix(objKey) + "" + "_ETAG");
			objTools.saveObject(dtCallTime, getDataKeyPrefix(objKey) + "" + "_LASTMOD");
		} catch (Exception ex) {
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "Error while writing cache for key: " + objKey, ex);
			}
		}
	}

	@Override
	protected PhotoListResponse loadingData(String strLang, PhotoFavKeyBean objKey) throws Exception {
		String strUrl = getHTTPUrl(strLang, objKey);
		Date dtLastCallDate = dtCalled;
		Date dtCallStartDate = null;
		// always refetch from the server, even when a cached result exists
		boolean updateData = true;
		PhotoListResponse result = null;

		result = (PhotoListResponse) getCurrentData(objKey);
		if (result == null) {
			result = getCacheObject(objKey);
		}
		Date dtNow;
		// Because updateData is true, this branch always runs, so any result found in memory or in
		// the file cache is replaced by the server's reply.
		if (result == null || dtLastCallDate == null || updateData) {
			dtNow = new Date();
			dtCallStartDate = dtNow;

			Map mpPostParameter = new HashMap();
			Map mpQueryParameter = new HashMap();
			mpQueryParameter.put("UDID", rat.getDeviceId());
			mpQueryParameter.put("dt", "android");
			// Only one filter is sent: a category other than empty or 'all' wins, then a non-empty
			// tag, then a non-empty type.
			if (!TextUtils.isEmpty(objKey.strCat) && !objKey.strCat.equals("all")) {
				mpQueryParameter.put("catid", objKey.strCat);
			} else if (objKey.strTag != null && !objKey.strTag.equals("")) {
				mpQueryParameter.put("tagid", objKey.strTag);
			} else if (objKey.strTagNatureId != null && !objKey.strTagNatureId.equals("")) {
				mpQueryParameter.put("type", objKey.strTagNatureId);
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "call url: " + strUrl);
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "call url mpQueryParameter: " + mpQueryParameter);
			}
			if (objKey.lngPhotoIds != null && objKey.lngPhotoIds.size() > 0) {
				String[] strPhotoIds = new String[objKey.lngPhotoIds.size()];
				for (int i = 0; i < objKey.lngPhotoIds.size(); i++) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "ID: " + String.valueOf(objKey.lngPhotoIds.get(i)));
					}
					strPhotoIds[i] = "" + String.valueOf(objKey.lngPhotoIds.get(i));
				}
				// The ids go out as a String array under photoid; with no ids, an empty string is
				// posted instead.
				mpPostParameter.put("photoid", strPhotoIds);
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "call url photoids: " + objKey.lngPhotoIds);
				}
			} else {
				mpPostParameter.put("photoid", "");
			}

			String strResult = NetUtil.getMultipartPostResult(strUrl, mpQueryParameter, mpPostParameter, ResourceTaker.HTTP_TIMEOUT, (File) null, null, null);

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "Result: " + strResult);
			}

			result = new Gson().fromJson(strResult, new TypeToken<PhotoListResponse>() {
			}.getType());
		} else {
			dtNow = new Date();

		}
		System.gc();
		// dtNow is stored as _LASTMOD and dtCallStartDate as _ETAG; in the request branch both are
		// the same moment.
		setCacheObject(result, objKey, dtNow, dtCallStartDate);

		// The sort compares positions in lngPhotoIds in reverse. For ids [10,20,30] the list
		// becomes 30,20,10, and photos missing from the ids get index -1 and go last.
		if (objKey.lngPhotoIds != null)
		Collections.sort(result.photoList, new Comparator<PhotoBean>() {

			@Override
			public int compare(PhotoBean lhs, PhotoBean rhs) {

				return objKey.lngPhotoIds.indexOf(rhs.photoid) - objKey.lngPhotoIds.indexOf(lhs.photoid);
			}
		});
		this.dtCalled = dtNow;
		return result;
	}
}
