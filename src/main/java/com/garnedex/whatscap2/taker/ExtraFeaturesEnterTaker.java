package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureKeyBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Tells the server of the user entering of an extra feature; never cached.
 */
public class ExtraFeaturesEnterTaker extends _AbstractHTTPKeyTaker<BasicResponse, ExtraFeatureKeyBean> {
	ResourceTaker rat;

	public ExtraFeaturesEnterTaker(ResourceTaker rt) {
		super(rt);
		rat = rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, ExtraFeatureKeyBean key) {
		String strTargetUrl = ResourceTaker.HTTP_MTEL_EXTRAFEATURES_ENTER;
		strTargetUrl = strTargetUrl.replace("===FEATUREID===", "" + key.id);
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_COUNTRY, rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_LANG, strLang);
		strTargetUrl += "?tm=" + key.tm
				+ (key.con != null ? "&con=" + URLEncoder.encode(key.con) : "")
				+ (key.target != null ? "&target=" + URLEncoder.encode(key.target) : "")
				+ "&" + rat.getCommonParameter();
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}
		return strTargetUrl;
	}

	@Override
	protected BasicResponse dataProcess(String strLang, ExtraFeatureKeyBean key, String strData) throws Exception {
		Gson gson = new Gson();
		BasicResponse data = gson.fromJson(strData, new TypeToken<BasicResponse>(){}.getType());
		return data;
	}

	@Override
	protected String getDataKeyPrefix(ExtraFeatureKeyBean key) {
		return "EXTRAFEATURE_ENTER-" + key.id + "-" + key.tm + (key.target != null ? "-" + key.target : "");
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		return true;
	}
}
