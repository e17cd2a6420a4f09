/*
 * Holds the app's Context and two private preference files, one for settings and one for LogTool,
 * and registers itself as the running instance when constructed. It picks the current language
 * from a saved choice, else the device locale, else the default, and pushes it into the resources'
 * configuration. It also makes and keeps a random device id, builds the shared query string and
 * user agent, and offers typed getters and setters over the settings file.
 */
package com.evnevo.AndroidApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The app-wide resource taker: one running instance that holds the context, the settings store,
 * the device id, the current language and the common request parameters.
 */
public abstract class _AbstractResourceTaker {

	public static final boolean ISDEBUG = false;
	/** Timeout in ms of every HTTP call. */
	public static final int HTTP_TIMEOUT = 30000;

	protected static final String PREFS_SETTING = "setting";
	protected static final String PREFS_LOGTOOL = "logtool";
	protected static final String PREF_CURRENTLANG = "PREF_CURRENTLANG";
	protected static final String PREF_DEVICEID = "PREF_DEVICEID";

	/**
	 * The last instance constructed; getRunningInstance returns null before any exists.
	 */
	protected static _AbstractResourceTaker _self = null;

	protected Context ctx;
	protected SharedPreferences setting;
	protected SharedPreferences logtoolsp;
	protected Throwable thrLastError = null;
	protected String strCurrentLang = null;

	protected _AbstractResourceTaker(Context ctx) {
		this.ctx = ctx;
		setting = ctx.getSharedPreferences(PREFS_SETTING, Context.MODE_PRIVATE);
		logtoolsp = ctx.getSharedPreferences(PREFS_LOGTOOL, Context.MODE_PRIVATE);
		_self = this;
		// A language saved by the user applies to the resources from the start.
		if (!getSetting(PREF_CURRENTLANG, "").equals(""))
			setCurrentLang(getSetting(PREF_CURRENTLANG, ""));
	}

	public static _AbstractResourceTaker getRunningInstance() {
		return _self;
	}

	public abstract String getApplicationName();

	public abstract String getApplicationVersion();

	public abstract String[] getSupportedLanguage();

	public abstract String getDefaultLanguage();

	public Resources getResources() {
		return ctx.getResources();
	}

	/**
	 * The language in use, such as "zh_HK": the one set, else the device's own when supported
	 * (same language and country, else same language), else the default.
	 */
	public String getCurrentLang() {
		if (strCurrentLang == null) {
			// Example: a device locale of zh_TW, with zh_HK and en_US supported, finds no exact
			// match and then zh_HK by language. The result is kept, so a later change of device
			// locale is not seen.
			Locale lc = Locale.getDefault();
			String strDevice = lc.getLanguage() + "_" + lc.getCountry();
			for (String strLang : getSupportedLanguage())
				if (strLang.equals(strDevice))
					return strCurrentLang = strLang;
			for (String strLang : getSupportedLanguage())
				if (strLang.startsWith(lc.getLanguage() + "_"))
					return strCurrentLang = strLang;
			strCurrentLang = getDefaultLanguage();
		}
		return strCurrentLang;
	}

	/** Sets the language for this run and the resources' locale; saveCurrentLanguageAsDefault keeps it. */
	@SuppressWarnings("deprecation")
	public void setCurrentLang(String strLang) {
		strCurrentLang = strLang;
		String[] strParts = strLang.split("_");
		// "zh_HK" gives Locale("zh","HK"); a value without '_' gives a language-only Locale.
		Locale lc = strParts.length > 1 ? new Locale(strParts[0], strParts[1]) : new Locale(strParts[0]);
		Resources res = ctx.getResources();
		Configuration conf = res.getConfiguration();
		conf.locale = lc;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public void saveCurrentLanguageAsDefault() {
		setSetting(PREF_CURRENTLANG, getCurrentLang());
	}

	/** The country of the current language, such as "HK". */
	public String getUserCountry() {
		String strLang = getCurrentLang();
		// "zh_HK" gives "HK"; a language with no '_' gives "".
		return strLang.indexOf('_') >= 0 ? strLang.substring(strLang.indexOf('_') + 1) : "";
	}

	public String getCommonParameter() {
		// Gives "lang=<current language>&UDID=<device id>", with no leading '&'.
		return "lang=" + getCurrentLang() + "&UDID=" + getDeviceId();
	}

	/** A random id made on the first run and kept in the settings. */
	public String getDeviceId() {
		String strId = getSetting(PREF_DEVICEID, "");
		// When no id is stored, a new random UUID is made and saved once; later calls return that
		// same id.
		if (strId.equals("")) {
			strId = UUID.randomUUID().toString();
			setSetting(PREF_DEVICEID, strId);
		}
		return strId;
	}

	/** ASCII only, as HTTP headers must be: the package name, not the application's name. */
	public String getUserAgent() {
		// The result looks like "<package>/<version name> (Linux; Android <release>; <model>)".
		return ctx.getPackageName() + "/" + getAppVersionName() + " (Linux; Android " + Build.VERSION.RELEASE + "; "
			+ Build.MODEL + ")";
	}

	public int getScreenWidth() {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/** The private folder of a data area, made when absent. Callers keep their files below it. */
	public File getDataDir(String strName) {
		return ctx.getDir(strName, Context.MODE_PRIVATE);
	}

	public TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	@SuppressWarnings("deprecation")
	public int getAppVersion() {
		PackageInfo pi = getPackageInfo();
		// 0 when the package info cannot be read.
		return pi != null ? pi.versionCode : 0;
	}

	public String getAppVersionName() {
		PackageInfo pi = getPackageInfo();
		// Falls back to getApplicationVersion when the package or its version name cannot be read.
		return pi != null && pi.versionName != null ? pi.versionName : getApplicationVersion();
	}

	private PackageInfo getPackageInfo() {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception ex) {
			// Any lookup error gives null, which both version getters handle.
			return null;
		}
	}

	/** Kept until the next common parameters report it to the server. */
	public void setLastError(Throwable thr) {
		// Only the latest error is held; each call replaces the one before.
		thrLastError = thr;
	}

	public String getSetting(String strKey, String strDefault) {
		return setting.getString(strKey, strDefault);
	}

	public boolean getSetting(String strKey, boolean bnDefault) {
		return setting.getBoolean(strKey, bnDefault);
	}

	public long getSetting(String strKey, long lngDefault) {
		return setting.getLong(strKey, lngDefault);
	}

	public void setSetting(String strKey, String strValue) {
		// commit writes at once, and each setter commits its own edit.
		setting.edit().putString(strKey, strValue).commit();
	}

	public void setSetting(String strKey, boolean bnValue) {
		setting.edit().putBoolean(strKey, bnValue).commit();
	}

	public void setSetting(String strKey, long lngValue) {
		setting.edit().putLong(strKey, lngValue).commit();
	}
}
