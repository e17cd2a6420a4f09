/*
 * Keeps one social-network connection for the app and sends the app's social API requests. A
 * successful login or relogin stores the returned connection id, name and picture in a private
 * SharedPreferences file. isLogin, the getters and every later request read that id back. Each
 * request stamps a minute-resolution time string in GMT+8, builds an Encrypter keyed on that
 * string, encrypts the connection id and other sensitive fields, and sends the same string as tm.
 * Network work runs on a new background thread, and the parsed result or the exception reaches the
 * optional BasicCallBack on that thread, not on the caller's.
 */
package com.garnedex.whatscap2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.BackupResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.LoginResponse;
import com.garnedex.whatscap2.bean.RestoreResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.Tools.Net.NetUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialUtil {
	/**
	 * Name of the private preferences file. The keys below live only there, so clearToken wiping
	 * the file removes all of them, the sync flag included.
	 */
	private static final String PREF_SOCIALCONNECT = "SOCIALCONNECT";
	private static final String PREF_SOCIALCONNECT_ENABLESYNC = "SOCIALCONNECT_ENABLESYNC";
	private static final String PREF_SOCIALCONNECT_CONNECTIONID = "SOCIALCONNECT_CONNECTIONID";
	private static final String PREF_SOCIALCONNECT_NAME = "SOCIALCONNECT_NAME";
	private static final String PREF_SOCIALCONNECT_IMG = "SOCIALCONNECT_IMG";

	public static final String TYPE_FACEBOOK = "fb";
	public static int REAUTH_ACTIVITY_CODE = 700;

	/**
	 * Shared instance from getInstance. It is built once, so later context and ResourceTaker
	 * arguments are ignored.
	 */
	private static SocialUtil _self;

	protected SharedPreferences sp;
	/**
	 * Supplies the country, language and device id that fill every request URL and query.
	 */
	protected ResourceTaker rat = null;
	protected Context ctx = null;

	/**
	 * Opens the preferences file through the given context. The constructor is public, so extra
	 * instances can exist beside the singleton, and they all read and write the same file.
	 */
	public SocialUtil(Context context, ResourceTaker mrat) {
		rat = mrat;
		ctx = context;
		sp = context.getSharedPreferences(PREF_SOCIALCONNECT,
				Context.MODE_PRIVATE);
	}

	/**
	 * Lazy creation: the first call's context and ResourceTaker are kept for the rest of the
	 * process.
	 */
	public static SocialUtil getInstance(Context context, ResourceTaker rt) {
		if (_self == null) {
			_self = new SocialUtil(context, rt);
		}
		return _self;
	}

	/**
	 * Counts as logged in only when a non-empty connection id is stored. A missing key returns
	 * null, and null and "" both mean logged out.
	 */
	public boolean isLogin() {
		return !TextUtils.isEmpty(getConnectionId());
	}

	/*
	 * The user information is passed in by the caller and sent encrypted.
	 */
	public void login(String type, String rpuid, String rpat, String nm,
			String em, String t1, String img, String gd,
			final String country, final BasicCallBack<LinkageStatusResponse> bc) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "login: img: " + img);
		// Path template with COUNTRY, LANG and TYPE markers between triple equals signs. The
		// country marker is split into pieces but joins to the same text. Each replace swaps in
		// the live value, so type "fb" becomes the last path segment before .json.
		String strUrl = "http://api.example/java/WhatsCAP/apis/social/login/==="
				+ "COUNTRY"
				+ "===/===LANG===/===TYPE===.json";
		strUrl = strUrl.replace("===" + "COUNTRY"
				+ "===", rat.getUserCountry());
		strUrl = strUrl.replace("===LANG===", rat.getCurrentLang());
		strUrl = strUrl.replace("===TYPE===", type);
		final String url = strUrl;

		Map<String, String> mpPostParameter = new HashMap<String, String>();
		final Map<String, String> mpQueryParameter = new HashMap<String, String>();
		// yyMMddHHmm gives ten digits, two each for year, month, day, hour and minute. Fixing the
		// zone to GMT+8 makes every device produce the same string within the same minute.
		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		final String strTM = tmSDF.format(new Date());
		// The encrypter is keyed on strTM, and that same string is sent below as tm, so the
		// encrypted fields and tm must come from this one call.
		Encrypter encrypter = getEncrypter(strTM);

		mpQueryParameter.put("dt", "android");
		mpQueryParameter.put("tm", strTM);
		mpQueryParameter.put("UDID", rat.getDeviceId());
		try {
			// rpuid, rpat and nm are always encrypted. An exception from any of them skips the
			// request and goes to the outer catch.
			mpPostParameter.put("rpuid", encrypter.encrypt(rpuid));
			mpPostParameter.put("rpat", encrypter.encrypt(rpat));
			mpPostParameter.put("nm", encrypter.encrypt(nm));
			// Optional fields missing from the caller are sent as an empty string rather than
			// encrypted, so the em and t1 keys are always present in the post body.
			if (!TextUtils.isEmpty(em))
				mpPostParameter.put("em", encrypter.encrypt(em));
			else
				mpPostParameter.put("em", "");
			if (!TextUtils.isEmpty(t1))
				mpPostParameter.put("t1", encrypter.encrypt(t1));
			else
				mpPostParameter.put("t1", "");
			// The image value is sent as given, not encrypted. It is also copied onto the result
			// later so it can be stored as the profile picture.
			if (!TextUtils.isEmpty(img))
				mpPostParameter.put("img", img);
			else
				mpPostParameter.put("img", "");
			// Gender maps to one letter: "male" to M, "female" to W, anything else, null included,
			// to an empty string.
			if ("male".equals(gd))
				mpPostParameter.put("gd", "M");
			else if ("female".equals(gd))
				mpPostParameter.put("gd", "W");
			else
				mpPostParameter.put("gd", "");

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "SocialConnect call login: " + url);
				Log.d(getClass().getName(),
						"SocialConnect call login mpQueryParameter: "
								+ mpQueryParameter);
				Log.d(getClass().getName(),
						"SocialConnect call login mpPostParameter: "
								+ mpPostParameter);
			}

			// The request and the callback both run on this new thread. A callback that updates
			// views has to switch to the main thread itself.
			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getPostResult(url,
								mpQueryParameter, mpPostParameter,
								ResourceTaker.HTTP_TIMEOUT);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"FB SocialConnect login result: "
											+ strResult);

						// Gson maps the JSON reply into the response bean. An empty reply body
						// yields null.
						LinkageStatusResponse result = new Gson().fromJson(
								strResult,
								new TypeToken<LinkageStatusResponse>() {
								}.getType());
						// Puts the caller's image on the parsed result so handleLinkageStatus can
						// store it alongside the id and name.
						if (result != null)
							result.img = img;

						// Stored credentials are saved or wiped before the callback runs, so the
						// callback already sees the new isLogin state. Any exception here, parsing
						// included, goes to onFail instead.
						handleLinkageStatus(result);

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}

				}
			}.start();

		} catch (Exception ex) {
			// Setup failures in login clear all stored data before reporting. In the other methods
			// a setup failure only reaches the callback.
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "fail on social connect login", ex);
			clearToken();
			if (bc != null) {
				bc.onFail(ex);
			}
		}
	}

	/**
	 * Refreshes the saved connection with the server. With no stored id it answers at once, on the
	 * caller's thread, with a FAIL response rather than onFail. Otherwise it sends a GET whose
	 * result goes through handleLinkageStatus, as login's does.
	 */
	public void relogin(BasicCallBack<LinkageStatusResponse> bc) {
		String connectionId = getConnectionId();

		if (connectionId == null || connectionId.equals("")) {
			LinkageStatusResponse failResponse = new LinkageStatusResponse();
			failResponse.setReturnStatus("FAIL");

			if (bc != null) {
				bc.recivedData(failResponse);
			}
			return;
		}

		String strUrl = "http://api.example/java/WhatsCAP/apis/social/relogin/==="
				+ "COUNTRY"
				+ "===/===LANG===.json";
		strUrl = strUrl.replace("===" + "COUNTRY"
				+ "===", rat.getUserCountry());
		strUrl = strUrl.replace("===LANG===", rat.getCurrentLang());
		Map<String, String> mpPostParameter = new HashMap<String, String>();
		final Map<String, String> mpQueryParameter = new HashMap<String, String>();
		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		final String strTM = tmSDF.format(new Date());
		Encrypter encrypter = getEncrypter(strTM);

		// Unlike login, the parameters are appended to the URL by hand and sent as a plain GET.
		// The two maps stay empty and are only logged.
		strUrl += "?dt=android";
		strUrl += "&tm=" + strTM;
		strUrl += "&UDID=" + rat.getDeviceId();
		try {
			// The encrypted id is URL-encoded before it is appended, because the query string is
			// assembled by hand.
			strUrl += "&con="
					+ URLEncoder.encode(encrypter.encrypt(connectionId));
			final String url = strUrl;

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"FB SocialConnect call relogin: " + url);
				Log.d(getClass().getName(),
						"FB SocialConnect call relogin mpQueryParameter: "
								+ mpQueryParameter);
				Log.d(getClass().getName(),
						"FB SocialConnect call relogin mpPostParameter: "
								+ mpPostParameter);
			}

			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getResult(url,
								ResourceTaker.HTTP_TIMEOUT);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"FB SocialConnect relogin result: "
											+ strResult);

						LinkageStatusResponse result = new Gson().fromJson(
								strResult,
								new TypeToken<LinkageStatusResponse>() {
								}.getType());

						// A status other than OK clears all stored data here, so a rejected
						// relogin leaves the user logged out.
						handleLinkageStatus(result);

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}

				}
			}.start();

		} catch (Exception ex) {
			if (bc != null) {
				bc.onFail(ex);
			}
		}

	}

	/**
	 * On an OK status the id and name are saved. The picture is only overwritten when the response
	 * carries one, so an earlier picture survives a relogin that brings none. Each value is
	 * committed on its own, synchronously, before the next edit. Any other status, a missing one
	 * included, wipes the whole file through clearToken.
	 */
	private void handleLinkageStatus(LinkageStatusResponse response) {
		if ("OK".equals(response.getReturnStatus())) {
			String strConnectid = response.connectionid;
			String strName = response.name;
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "FB SC strConnectid: " + strConnectid);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(PREF_SOCIALCONNECT_CONNECTIONID, strConnectid);
			editor.commit();

			editor = sp.edit();
			editor.putString(PREF_SOCIALCONNECT_NAME, strName);
			editor.commit();

			if (!TextUtils.isEmpty(response.img)) {
				editor = sp.edit();
				editor.putString(PREF_SOCIALCONNECT_IMG, response.img);
				editor.commit();
			}
		} else {
			clearToken();
		}
	}

	/**
	 * Returns null before the first successful login and after clearToken or logout.
	 */
	public String getConnectionId() {
		String strConnectionId = sp.getString(PREF_SOCIALCONNECT_CONNECTIONID,
				null);
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB SC getConnectionId return: "
					+ strConnectionId);
		return strConnectionId;
	}

	public String getUsername() {
		String strUsername = sp.getString(PREF_SOCIALCONNECT_NAME, null);
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB SC getUsername return: "
					+ strUsername);
		return strUsername;
	}

	/**
	 * Stays null until a login that passed a non-empty img has succeeded.
	 */
	public String getUserProfilePic() {
		String strUserProfilePic = sp.getString(PREF_SOCIALCONNECT_IMG, null);
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB SC getUserProfilePic return: "
					+ strUserProfilePic);
		return strUserProfilePic;
	}

	/**
	 * Shares an ad photo through the server. The photo id fills the path, and the connection id
	 * passed in, not the stored one, is encrypted into the query. The message is added unencrypted
	 * and only when non-empty. The post body is empty, and the ShareResponse goes straight to the
	 * callback without changing stored state.
	 */
	public void shareSocialConnectADPhoto(AdPhotoBean adPhotoBean,
			String strSocialConnectId, String strMessage,
			BasicCallBack<ShareResponse> bc) {
		String strUrl = "http://api.example/java/WhatsCAP/apis/ad/scshared/"
				+ "===COUNTRY===" + "/===LANG===" + "/===PHOTOID===.json";

		strUrl = strUrl.replace("===" + "COUNTRY"
				+ "===", rat.getUserCountry());
		strUrl = strUrl.replace("===LANG===", rat.getCurrentLang());
		strUrl = strUrl.replace("===PHOTOID===", "" + adPhotoBean.photoid);
		final String url = strUrl;

		Map<String, String> mpPostParameter = new HashMap<String, String>();
		final Map<String, String> mpQueryParameter = new HashMap<String, String>();
		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		final String strTM = tmSDF.format(new Date());
		Encrypter encrypter = getEncrypter(strTM);

		mpQueryParameter.put("dt", "android");
		mpQueryParameter.put("tm", strTM);
		mpQueryParameter.put("UDID", rat.getDeviceId());
		try {
			mpQueryParameter.put("con", encrypter.encrypt(strSocialConnectId));
			if (!TextUtils.isEmpty(strMessage))
				mpQueryParameter.put("msg", strMessage);

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"FB SocialConnect call sharephoto: " + url);
				Log.d(getClass().getName(),
						"FB SocialConnect call sharephoto mpQueryParameter: "
								+ mpQueryParameter);
				Log.d(getClass().getName(),
						"FB SocialConnect call sharephoto mpPostParameter: "
								+ mpPostParameter);
			}

			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getPostResult(url,
								mpQueryParameter, mpPostParameter,
								ResourceTaker.HTTP_TIMEOUT);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"shareSocialConnectADPhoto result: "
											+ strResult);

						ShareResponse result = new Gson().fromJson(strResult,
								new TypeToken<ShareResponse>() {
								}.getType());

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}
				}
			}.start();

		} catch (Exception ex) {
			if (bc != null) {
				bc.onFail(ex);
			}
		}
	}

	/**
	 * Requests data tied to the stored connection as a GET, with country in the query rather than
	 * the path. The RestoreResponse is handed to the callback as parsed.
	 */
	public void restore(final BasicCallBack<RestoreResponse> bc) {
		String strUrl = "http://api.example/java/WhatsCAP/apis/social/restore.json";

		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		final String strTM = tmSDF.format(new Date());
		Encrypter encrypter = getEncrypter(strTM);

		String connectionId = getConnectionId();

		strUrl += "?dt=android";
		strUrl += "&tm=" + strTM;
		strUrl += "&UDID=" + rat.getDeviceId();
		strUrl += "&country=" + rat.getUserCountry();
		try {
			// The connection id is read once above and encrypted with this call's tm-keyed
			// encrypter before URL-encoding.
			strUrl += "&con="
					+ URLEncoder.encode(encrypter.encrypt(connectionId));

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"FB SocialConnect call restore url: " + strUrl);
			}

			final String url = strUrl;
			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getResult(url,
								ResourceTaker.HTTP_TIMEOUT);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"FB SocialConnect restore result: "
											+ strResult);

						RestoreResponse result = new Gson().fromJson(
								strResult,
								new TypeToken<RestoreResponse>() {
								}.getType());

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}
				}
			}.start();

		} catch (Exception ex) {
			if (bc != null) {
				bc.onFail(ex);
			}
		}
	}

	/**
	 * Sends two id lists as JSON text, each wrapped as an object with one id array. For example,
	 * photo ids 5 and 9 give {"id":[5,9]} under data, and an empty list gives {"id":[]}.
	 */
	public void backup(List<Long> photoIdList, List<Long> recapPhotoIdList, final BasicCallBack<BackupResponse> bc) {

		// Everything, JSON building included, sits in one try. A null list or an encryption error
		// is reported through onFail and no thread is started.
		try {
			JSONObject jObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			for (Long id : photoIdList) {
				jArray.put(id);
			}
			jObject.put("id", jArray);
			final String jsonData = jObject.toString();

			JSONObject jObject1 = new JSONObject();
			JSONArray jArray1 = new JSONArray();
			for (Long id : recapPhotoIdList) {
				jArray1.put(id);
			}
			jObject1.put("id", jArray1);
			final String jsonRecaptionData = jObject1.toString();

			SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
			tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			final String strTM = tmSDF.format(new Date());
			Encrypter encrypter = getEncrypter(strTM);
			String connectionId = getConnectionId();

			Map<String, String> mpPostParameter = new HashMap<String, String>();
			final Map<String, String> mpQueryParameter = new HashMap<String, String>();

			// The backup URL has no path markers, so language and country travel as query
			// parameters here instead.
			mpQueryParameter.put("UDID", rat.getDeviceId());
			mpQueryParameter.put("dt", "android");
			mpQueryParameter.put("lang", rat.getCurrentLang());
			mpQueryParameter.put("country", rat.getUserCountry());
			mpQueryParameter.put("con", encrypter.encrypt(connectionId));
			mpQueryParameter.put("tm", strTM);
			mpPostParameter.put("data", jsonData);
			mpPostParameter.put("recaptionData", jsonRecaptionData);

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"FB SocialConnect call backup: "
								+ "http://api.example/java/WhatsCAP/apis/social/backup.json");
				Log.d(getClass().getName(),
						"FB SocialConnect call backup mpQueryParameter: "
								+ mpQueryParameter);
				Log.d(getClass().getName(),
						"FB SocialConnect call backup mpPostParameter: "
								+ mpPostParameter);
			}

			new Thread() {
				public void run() {
					try {
						// Sent as a multipart post to the fixed backup URL. The three trailing
						// nulls are passed to NetUtil unchanged.
						String strResult = NetUtil
								.getMultipartPostResult(
										"http://api.example/java/WhatsCAP/apis/social/backup.json",
										mpQueryParameter, mpPostParameter,
										ResourceTaker.HTTP_TIMEOUT, null, null,
										null);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "backup result: "
									+ strResult);

						BackupResponse result = new Gson().fromJson(
								strResult,
								new TypeToken<BackupResponse>() {
								}.getType());

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}
				}
			}.start();

		} catch (Exception ex) {
			if (bc != null) {
				bc.onFail(ex);
			}
		}
	}

	/**
	 * Asks the server to create a publisher account for the stored connection. Device type,
	 * country and language fill the path markers, and the parsed LoginResponse goes to the
	 * callback without touching preferences.
	 */
	public void createPublisher(final BasicCallBack<LoginResponse> bc) {
		String strUrl = "http://api.example/java/WhatsCAP/apis/social/publisher/create"
				+ "/===DT===" + "/===COUNTRY===" + "/===LANG===.json";

		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		final String strTM = tmSDF.format(new Date());
		Encrypter encrypter = getEncrypter(strTM);

		String connectionId = getConnectionId();

		strUrl = strUrl.replace("===DT===", "android");
		strUrl = strUrl.replace("===COUNTRY===", rat.getUserCountry());
		strUrl = strUrl.replace("===LANG===",
				rat.getCurrentLang());
		Map<String, String> mpPostParameter = new HashMap<String, String>();
		final Map<String, String> mpQueryParameter = new HashMap<String, String>();
		mpQueryParameter.put("tm", strTM);
		mpQueryParameter.put("UDID", rat.getDeviceId());
		mpQueryParameter.put("con", connectionId);
		try {
			// put on the same key replaces the value stored just above, so only the encrypted id
			// is sent as con.
			mpQueryParameter.put("con", encrypter.encrypt(connectionId));

			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"FB SocialConnect create publisher url: " + strUrl);
				Log.d(getClass().getName(),
						"FB SocialConnect create publisher mpQueryParameter: "
								+ mpQueryParameter);
				Log.d(getClass().getName(),
						"FB SocialConnect create publisher mpPostParameter: "
								+ mpPostParameter);
			}

			final String url = strUrl;
			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getPostResult(url,
								mpQueryParameter, mpPostParameter,
								ResourceTaker.HTTP_TIMEOUT);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"SocialConnect create publisher result: "
											+ strResult);

						LoginResponse result = new Gson().fromJson(strResult,
								new TypeToken<LoginResponse>() {
								}.getType());

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}

				}
			}.start();

		} catch (Exception ex) {
			if (bc != null) {
				bc.onFail(ex);
			}
		}
	}

	/**
	 * Links an existing publisher account to the stored connection. Username and password are
	 * encrypted with the same tm-keyed encrypter as the connection id and posted in the body. The
	 * LoginResponse reaches the callback, and stored state is left as it was.
	 */
	public void linkupPublisher(final String username, final String password,
			final BasicCallBack<LoginResponse> bc) {
		String strUrl = "http://api.example/java/WhatsCAP/apis/social/publisher/link/"
				+ "===DT===" + "/===COUNTRY===" + "/===LANG===.json";
		SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
		tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		final String strTM = tmSDF.format(new Date());
		Encrypter encrypter = getEncrypter(strTM);

		String connectionId = getConnectionId();

		strUrl = strUrl.replace("===DT===", "android");
		strUrl = strUrl.replace("===COUNTRY===", rat.getUserCountry());
		strUrl = strUrl.replace("===LANG===",
				rat.getCurrentLang());
		Map<String, String> mpPostParameter = new HashMap<String, String>();
		final Map<String, String> mpQueryParameter = new HashMap<String, String>();

		mpQueryParameter.put("dt", "android");
		mpQueryParameter.put("tm", strTM);
		mpQueryParameter.put("UDID", rat.getDeviceId());
		try {
			mpQueryParameter.put("con", encrypter.encrypt(connectionId));

			mpPostParameter.put("username", encrypter.encrypt(username));
			mpPostParameter.put("password", encrypter.encrypt(password));

			final String url = strUrl;
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(),
						"FB SocialConnect call link publisher: " + url);
				Log.d(getClass().getName(),
						"FB SocialConnect call link publisher mpQueryParameter: "
								+ mpQueryParameter);
				Log.d(getClass().getName(),
						"FB SocialConnect call link publisher mpPostParameter: "
								+ mpPostParameter);
			}

			new Thread() {
				public void run() {
					try {
						String strResult = NetUtil.getPostResult(url,
								mpQueryParameter, mpPostParameter,
								ResourceTaker.HTTP_TIMEOUT);

						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"SocialConnect link publisher result: "
											+ strResult);

						LoginResponse result = new Gson().fromJson(strResult,
								new TypeToken<LoginResponse>() {
								}.getType());

						if (bc != null) {
							bc.recivedData(result);
						}

					} catch (Exception ex) {
						if (bc != null) {
							bc.onFail(ex);
						}
					}
				}
			}.start();

		} catch (Exception ex) {
			if (bc != null) {
				bc.onFail(ex);
			}
		}
	}

	/**
	 * Local only: no server call is made, and the preferences file is emptied.
	 */
	public void logout() {

		clearToken();
	}

	/**
	 * clear() removes every key in the file, not only the connection id. Name, picture and the
	 * sync flag go too.
	 */
	private void clearToken() {
		sp.edit().clear().commit();
	}

	public void setEnableSync(boolean enable) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PREF_SOCIALCONNECT_ENABLESYNC, enable);
		editor.commit();
	}

	/**
	 * Defaults to false when it was never set or after logout, because clearToken erases this key
	 * as well.
	 */
	public boolean isEnableSync() {
		return sp.getBoolean(PREF_SOCIALCONNECT_ENABLESYNC, false);
	}

	public void syncWithFacebook() {

	}

	/**
	 * Static, so code without an instance can build an encrypter. Each call returns a new one
	 * bound to the given token, and every caller in this class passes its tm string.
	 */
	public static Encrypter getEncrypter(String strToken) {
		return new Encrypter("ENCRYPTION_KEY_PLACEHOLDER", strToken);
	}

	// Builds the "tm=...&con=..." query string, or null when not connected
	public String getEncryptedParameter() {
		String s = null;
		// The id is read again inside, so the value encrypted is a fresh read of the same
		// preference.
		if (!TextUtils.isEmpty(getConnectionId())) {
			try {
				SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
				tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				// Same ten-digit GMT+8 stamp as the requests above. It keys the encrypter and is
				// echoed as tm, so the two always match.
				final String strTM = tmSDF.format(new Date());
				Encrypter encrypter = getEncrypter(strTM);
				// Any exception from encryption or encoding is swallowed, so a null return can
				// also mean the encryption failed while a connection exists.
				s = "tm=" + strTM + "&con="
						+ URLEncoder.encode(encrypter.encrypt(getConnectionId()));
			} catch (Exception ex) {

			}
		}

		return s;
	}
}
