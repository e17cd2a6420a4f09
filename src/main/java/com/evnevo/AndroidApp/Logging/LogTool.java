/*
 * Counts app starts per day in a private preference file and sends the finished day's counts once
 * a later day begins. The constructor does this in order: it compares the saved day with today,
 * hands a copy of the old counts to sendReport and clears the file, then saves today and adds one
 * to each of four counters. sendReport groups the keys into JSON by the text before '|', encrypts
 * the result and posts it on a worker thread.
 */
package com.evnevo.AndroidApp.Logging;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.encrypt.AesEcbEncrypt;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The daily usage report. Each start counts, for the day, the app start (feature "appstart") and
 * the app version, language and OS version in use, in sp as "<category>|<value>". The first start
 * of a later day sends the last day's counts to the report API, as
 * data = {"<category>":{"<value>":count,...},...} encrypted with the report key (AesEcbEncrypt),
 * and starts the new day's.
 */
public class LogTool {

	protected static final String PREF_DAY = "LOGTOOL_DAY";

	protected _AbstractResourceTaker rt;
	protected SharedPreferences sp;
	protected String strReportApi;
	protected String strAppId;
	protected String strEncKey;

	public LogTool(_AbstractResourceTaker rt, SharedPreferences sp, String strReportApi, String strAppId, String strEncKey) {
		this.rt = rt;
		this.sp = sp;
		this.strReportApi = strReportApi;
		this.strAppId = strAppId;
		this.strEncKey = strEncKey;

		String strToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// With no saved day the default is today, so the very first start sends nothing.
		String strDay = sp.getString(PREF_DAY, strToday);
		if (!strDay.equals(strToday)) {
			// The map is copied before the clear, so the worker thread still sees the old day's
			// counts. The clear also drops LOGTOOL_DAY, which is written again below.
			sendReport(strDay, new HashMap<String, Object>(sp.getAll()));
			sp.edit().clear().commit();
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_DAY, strToday);
		count(editor, "feature|appstart");
		count(editor, "appver|" + rt.getApplicationVersion());
		count(editor, "applang|" + rt.getCurrentLang());
		count(editor, "osver|" + Build.VERSION.RELEASE);
		editor.commit();
	}

	private void count(SharedPreferences.Editor editor, String strKey) {
		// Reads the committed count, not the editor's, so each key is counted once per start; for
		// example, "feature|appstart" at 2 becomes 3.
		editor.putInt(strKey, sp.getInt(strKey, 0) + 1);
	}

	protected void sendReport(final String strDay, final Map<String, Object> mpCount) {
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject();
					for (Map.Entry<String, Object> entry : mpCount.entrySet()) {
						int intSplit = entry.getKey().indexOf('|');
						// Keys without '|', such as LOGTOOL_DAY, are left out of the report.
						if (intSplit < 0)
							continue;
						String strCat = entry.getKey().substring(0, intSplit);
						if (!json.has(strCat))
							json.put(strCat, new JSONObject());
						// The key splits at its first '|', so "applang|zh_HK" with a count of 4
						// becomes {"applang":{"zh_HK":4}}.
						json.getJSONObject(strCat).put(entry.getKey().substring(intSplit + 1), entry.getValue());
					}
					AesEcbEncrypt aes = new AesEcbEncrypt();
					aes.setKey(strEncKey.getBytes("UTF-8"));
					Map<String, String> mpQuery = new HashMap<String, String>();
					mpQuery.put("appid", strAppId);
					mpQuery.put("dt", "android");
					mpQuery.put("UDID", rt.getDeviceId());
					Map<String, String> mpPost = new HashMap<String, String>();
					mpPost.put("date", strDay);
					mpPost.put("data", aes.encrypt(json.toString()));
					NetUtil.getPostResult(strReportApi, mpQuery, mpPost, _AbstractResourceTaker.HTTP_TIMEOUT);
				} catch (Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(LogTool.class.getName(), "daily report fail", ex);
				}
			}
		}.start();
	}
}
