/*
 * Serves data for many keys at once. getData first tries the held map, then a subclass's cache
 * through getCacheTime and getCacheData, and otherwise starts one worker thread per data key.
 * Callers that ask for a key already in flight join its callback list, and the worker answers the
 * whole list with the result or the exception. Each map is guarded by its own lock, and the
 * mpCurrentData lock also covers mpDataCreationTime.
 */
package com.evnevo.AndroidApp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes data per key, as _AbstractTaker does for one: the held data, its creation time and the
 * request in flight are kept per data key (getDataKeyPrefix of the key, plus the language when
 * isRequiredLang).
 */
public abstract class _AbstractKeyTaker<T, K> {

	protected static final boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;

	protected _AbstractResourceTaker rt;

	private final Map<String, T> mpCurrentData = new HashMap<String, T>();
	private final Map<String, Calendar> mpDataCreationTime = new HashMap<String, Calendar>();
	/** Data keys in flight, with the callbacks waiting on them. */
	private final Map<String, List<BasicCallBack<T>>> mpCallBack = new HashMap<String, List<BasicCallBack<T>>>();

	public _AbstractKeyTaker(_AbstractResourceTaker rt) {
		this.rt = rt;
	}

	protected abstract String getDataKeyPrefix(K objKey);

	protected abstract boolean isRequiredLang();

	protected abstract boolean isExpired(Calendar gcDataCreationTime);

	protected abstract T loadingData(String strLang, K objKey) throws Exception;

	protected String getDataKey(String strLang, K objKey) {
		// With lang "en_US" and prefix "P", the key is "P_en_US" when isRequiredLang, else "P".
		return getDataKeyPrefix(objKey) + (isRequiredLang() ? "_" + strLang : "");
	}

	/**
	 * Gives the data of objKey to cb, at once when valid data is held or cached, else through a
	 * load on a worker thread.
	 * @return whether a request is in flight for cb (false: cb has been answered)
	 */
	public boolean getData(final K objKey, BasicCallBack<T> cb) {
		final String strLang = rt.getCurrentLang();
		final String strKey = getDataKey(strLang, objKey);
		T data = getValidData(strLang, strKey);
		if (data != null) {
			cb.recivedData(data);
			return false;
		}
		synchronized (mpCallBack) {
			List<BasicCallBack<T>> lstCallBack = mpCallBack.get(strKey);
			// A load for this key is already running, so cb waits on it instead of starting
			// another.
			if (lstCallBack != null) {
				lstCallBack.add(cb);
				return true;
			}
			lstCallBack = new ArrayList<BasicCallBack<T>>();
			lstCallBack.add(cb);
			mpCallBack.put(strKey, lstCallBack);
		}
		new Thread() {
			public void run() {
				T data = null;
				Exception exFail = null;
				try {
					data = loadingData(strLang, objKey);
					synchronized (mpCurrentData) {
						// The data and its time are stored before any callback runs, so a callback
						// that asks again is served from memory.
						mpCurrentData.put(strKey, data);
						mpDataCreationTime.put(strKey, Calendar.getInstance());
					}
				} catch (Exception ex) {
					if (ISDEBUG)
						Log.e(_AbstractKeyTaker.this.getClass().getName(), "loading fail: " + strKey, ex);
					rt.setLastError(ex);
					exFail = ex;
				}
				List<BasicCallBack<T>> lstCallBack;
				synchronized (mpCallBack) {
					// The list is removed before the callbacks run, so a callback that calls
					// getData after a failure starts a fresh load.
					lstCallBack = mpCallBack.remove(strKey);
				}
				for (BasicCallBack<T> cbWaiting : lstCallBack) {
					if (exFail == null)
						cbWaiting.recivedData(data);
					else
						cbWaiting.onFail(exFail);
				}
			}
		}.start();
		synchronized (mpCallBack) {
			// Reports whether the key is still in flight at this moment; a load that has already
			// finished gives false.
			return mpCallBack.containsKey(strKey);
		}
	}

	/** The data held for objKey in the current language, valid or not, or null; loads nothing. */
	public T getCurrentData(K objKey) {
		synchronized (mpCurrentData) {
			return mpCurrentData.get(getDataKey(rt.getCurrentLang(), objKey));
		}
	}

	private T getValidData(String strLang, String strKey) {
		synchronized (mpCurrentData) {
			T data = mpCurrentData.get(strKey);
			// A held null counts as absent, as does data whose time isExpired.
			if (data != null && !isExpired(mpDataCreationTime.get(strKey)))
				return data;
		}
		Calendar gcCache = getCacheTime(strKey);
		if (gcCache != null && !isExpired(gcCache)) {
			T data = getCacheData(strLang, strKey);
			if (data != null) {
				synchronized (mpCurrentData) {
					mpCurrentData.put(strKey, data);
					// Cached data keeps the cache's time, so it expires as it would have, not as
					// if it had just been loaded.
					mpDataCreationTime.put(strKey, gcCache);
				}
				return data;
			}
		}
		return null;
	}

	/** Creation time of the data cached under strKey, or null; subclasses that cache override. */
	protected Calendar getCacheTime(String strKey) {
		return null;
	}

	/** The data cached under strKey, or null. */
	protected T getCacheData(String strLang, String strKey) {
		return null;
	}
}
