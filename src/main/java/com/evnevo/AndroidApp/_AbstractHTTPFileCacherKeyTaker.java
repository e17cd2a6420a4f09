/*
 * Gives keyed takers the same file cache as the single-value file taker, through its static
 * helpers. Each successful load writes its data under that key's data key, and the cache time and
 * data are read back from those files.
 */
package com.evnevo.AndroidApp;

import com.evnevo.IO.SerializableObjectTools;

import java.util.Calendar;

/**
 * An HTTP key taker that also keeps each key's data in a file, as _AbstractHTTPFileCacherTaker
 * does.
 */
public abstract class _AbstractHTTPFileCacherKeyTaker<T, K> extends _AbstractHTTPKeyTaker<T, K> {

	protected SerializableObjectTools objTools;

	public _AbstractHTTPFileCacherKeyTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt);
		objTools = _AbstractHTTPFileCacherTaker.openCache(rt, strCachePath);
	}

	@Override
	protected T loadingData(String strLang, K objKey) throws Exception {
		T data = super.loadingData(strLang, objKey);
		// Only a load that returned normally is saved; a thrown exception skips the save and
		// reaches the callers.
		_AbstractHTTPFileCacherTaker.saveCache(objTools, getDataKey(strLang, objKey), data);
		return data;
	}

	@Override
	protected Calendar getCacheTime(String strKey) {
		return _AbstractHTTPFileCacherTaker.getCacheTime(objTools, strKey);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getCacheData(String strLang, String strKey) {
		return (T) _AbstractHTTPFileCacherTaker.readCache(objTools, strKey + "_DATA");
	}
}
