/*
 * Serves one piece of data through getData. It returns held data whose key matches the current
 * language and whose time has not isExpired, else a subclass's cached copy. Otherwise it queues
 * the callback and, when no load is running, starts loadingData on a worker thread. The worker
 * stores the result and its time, then answers and clears every queued callback; on failure it
 * passes the exception to onError and then to every callback. bnCalling and vtCallBack, under
 * vtCallBack's lock, keep to one load at a time.
 */
package com.evnevo.AndroidApp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Takes one piece of data: served from what is held (or from a subclass's cache) while it has not
 * expired, else loaded by loadingData on a worker thread. Callers asking while a load is in flight
 * are queued onto it. The data key is getDataKeyPrefix, plus the language when isRequiredLang.
 */
public abstract class _AbstractTaker<T> {

	protected static final boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;

	protected _AbstractResourceTaker rt;
	protected volatile boolean bnCalling = false;
	protected Vector<BasicCallBack<T>> vtCallBack = new Vector<BasicCallBack<T>>();
	protected boolean isSetDataCreationTime = false;

	private T objCurrentData = null;
	private String strCurrentDataKey = null;
	private Calendar gcDataCreationTime = null;

	public _AbstractTaker(_AbstractResourceTaker rt) {
		this.rt = rt;
	}

	protected abstract String getDataKeyPrefix();

	/** true: data is kept per language, and data of another language counts as absent. */
	protected abstract boolean isRequiredLang();

	/** true: data created at that time must be loaded again. */
	protected abstract boolean isExpired(Calendar gcDataCreationTime);

	protected abstract T loadingData(String strLang) throws Exception;

	protected String getDataKey(String strLang) {
		return getDataKeyPrefix() + (isRequiredLang() ? "_" + strLang : "");
	}

	/**
	 * Gives the data to cb, at once when valid data is held or cached, else through a load.
	 * @return whether a request is in flight for cb (false: cb has been answered)
	 */
	public boolean getData(BasicCallBack<T> cb) {
		String strLang = rt.getCurrentLang();
		T data = getValidData(strLang);
		if (data != null) {
			cb.recivedData(data);
			return false;
		}
		loadData(cb);
		// bnCalling may already be false when a fast load has answered cb.
		return bnCalling;
	}

	/** The data held, valid or not, or null; loads nothing. */
	public T getCurrentData() {
		return objCurrentData;
	}

	private T getValidData(String strLang) {
		String strKey = getDataKey(strLang);
		// The key check makes data of another language count as absent: under isRequiredLang,
		// switching from "en_US" to "zh_HK" forces a load.
		if (objCurrentData != null && strKey.equals(strCurrentDataKey) && gcDataCreationTime != null
			&& !isExpired(gcDataCreationTime))
			return objCurrentData;
		Calendar gcCache = getCacheTime(strKey);
		if (gcCache != null && !isExpired(gcCache)) {
			T data = getCacheData(strLang, strKey);
			if (data != null) {
				// The cache's own time is kept, so the data expires when it would have, not as if
				// it were loaded now.
				setDataCreationTime(gcCache);
				setCurrentData(data, strKey);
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

	protected void loadData(BasicCallBack<T> cb) {
		synchronized (vtCallBack) {
			vtCallBack.add(cb);
			// A load is already running, and cb is answered with its result.
			if (bnCalling)
				return;
			bnCalling = true;
		}
		// The language is read when the load starts, so the result is stored under that language's
		// key even if the language changes meanwhile.
		final String strLang = rt.getCurrentLang();
		new Thread() {
			public void run() {
				try {
					T data = loadingData(strLang);
					setDataCreationTime(Calendar.getInstance());
					// The data is stored before the callbacks run, so a callback that asks again
					// gets it from memory.
					setCurrentData(data, getDataKey(strLang));
					processCompleted(data);
				} catch (Exception ex) {
					if (ISDEBUG)
						Log.e(_AbstractTaker.this.getClass().getName(), "loading fail", ex);
					rt.setLastError(ex);
					onError(ex);
					processFail(ex);
				}
			}
		}.start();
	}

	protected void setDataCreationTime(Calendar gcTime) {
		gcDataCreationTime = gcTime;
		isSetDataCreationTime = true;
	}

	protected void setCurrentData(T data) {
		setCurrentData(data, getDataKey(rt.getCurrentLang()));
	}

	private void setCurrentData(T data, String strKey) {
		objCurrentData = data;
		strCurrentDataKey = strKey;
	}

	/** Answers every queued callback with data; the taker is free for the next load. */
	protected void processCompleted(T data) {
		for (BasicCallBack<T> cb : takeCallBacks())
			cb.recivedData(data);
	}

	protected void processFail(Exception ex) {
		for (BasicCallBack<T> cb : takeCallBacks())
			cb.onFail(ex);
	}

	/** Called before processFail. */
	protected void onError(Exception ex) {
	}

	private List<BasicCallBack<T>> takeCallBacks() {
		synchronized (vtCallBack) {
			List<BasicCallBack<T>> lst = new ArrayList<BasicCallBack<T>>(vtCallBack);
			vtCallBack.clear();
			// bnCalling is cleared under the same lock that adds callbacks, so a callback added
			// after this point starts a new load rather than being lost.
			bnCalling = false;
			return lst;
		}
	}
}
