/*
 * Adds a file cache to an HTTP taker. openCache sets up the folder, every successful loadingData
 * saves the data and the current time through saveCache, and the base class's getValidData asks
 * getCacheTime and getCacheData before it loads. The static helpers are shared with the keyed file
 * taker.
 */
package com.evnevo.AndroidApp;

import android.util.Log;

import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * An HTTP taker that also keeps its data in a file, so it outlives the process: in the folder
 * strCachePath below the data folder of strCachePath, as <data key>_DATA with its creation time
 * as <data key>_ETAG.
 */
public abstract class _AbstractHTTPFileCacherTaker<T> extends _AbstractHTTPTaker<T> {

	protected SerializableObjectTools objTools;

	public _AbstractHTTPFileCacherTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt);
		objTools = openCache(rt, strCachePath);
	}

	@Override
	protected T loadingData(String strLang) throws Exception {
		T data = super.loadingData(strLang);
		saveCache(objTools, getDataKey(strLang), data);
		return data;
	}

	@Override
	protected Calendar getCacheTime(String strKey) {
		return getCacheTime(objTools, strKey);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getCacheData(String strLang, String strKey) {
		return (T) readCache(objTools, strKey + "_DATA");
	}

	static SerializableObjectTools openCache(_AbstractResourceTaker rt, String strCachePath) {
		// getDataDir gives the private folder for that name, and a subfolder of the same name is
		// made inside it.
		File fleCachePath = new File(rt.getDataDir(strCachePath), strCachePath);
		fleCachePath.mkdirs();
		return new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");
	}

	/** Data that can't be kept (null, or not Serializable) is served but not cached. */
	static void saveCache(SerializableObjectTools objTools, String strKey, Object data) {
		if (data == null)
			return;
		try {
			// The data is written before its time, so a failed data write leaves no time, and
			// getCacheTime then reports no entry.
			objTools.saveObject(data, strKey + "_DATA");
			objTools.saveObject(new Date(), strKey + "_ETAG");
		} catch (Exception ex) {
			if (ISDEBUG)
				Log.d(_AbstractHTTPFileCacherTaker.class.getName(), "Error while writing cache for key: " + strKey, ex);
		}
	}

	static Calendar getCacheTime(SerializableObjectTools objTools, String strKey) {
		Object dt = readCache(objTools, strKey + "_ETAG");
		// A missing entry, or one that is not a Date, counts as no cache, so the data is loaded
		// instead.
		if (!(dt instanceof Date))
			return null;
		Calendar gc = Calendar.getInstance();
		gc.setTime((Date) dt);
		return gc;
	}

	static Object readCache(SerializableObjectTools objTools, String strEntry) {
		try {
			return objTools.getObjectQuiet(strEntry);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}
}
