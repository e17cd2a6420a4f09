/*
 * Requests a forgotten-password action for one user from the caption API and parses the JSON reply
 * into a ForgetPasswordResponse. The hooks give the request URL, the Gson parse, an expiry rule
 * that reports every stored result as stale, and a key prefix built from the request's tm and
 * username.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.bean.ForgetPasswordKeyBean;
import com.garnedex.whatscap2.bean.ForgetPasswordResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.URLEncoder;
import java.util.Calendar;

public class ForgetPasswordTaker extends _AbstractHTTPKeyTaker<ForgetPasswordResponse, ForgetPasswordKeyBean> {

	public ForgetPasswordTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}

	@Override
	protected String getHTTPUrl(String strLang, ForgetPasswordKeyBean objKey) {
		// Only the username goes through URLEncoder.encode, so characters such as '+' or '&' in it
		// cannot split the query string; strTM is appended as it is.
		String strTargetURL = "http://api.captionapp.example/java/CaptionApp/apis/user/forget.json?tm=" + objKey.strTM + "&username=" + URLEncoder.encode(objKey.strEncryptedUserName) + "&" + rt.getCommonParameter();
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "call url: " + strTargetURL);
		}

		return strTargetURL;
	}

	@Override
	protected ForgetPasswordResponse dataProcess(String strLang, ForgetPasswordKeyBean objKey, String strData) throws Exception {
		ForgetPasswordResponse response = new Gson().fromJson(strData, new TypeToken<ForgetPasswordResponse>() {
		}.getType());
		return response;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		return true;
	}

	@Override
	protected String getDataKeyPrefix(ForgetPasswordKeyBean objKey) {
		return "FORGETPASSWORD_" + objKey.strTM + "_" + objKey.strEncryptedUserName;
	}

}
