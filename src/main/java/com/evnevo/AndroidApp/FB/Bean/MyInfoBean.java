/*
 * Copies the profile fields from a Graph user object. Only id is required; every other field falls
 * back to an empty string when it is absent.
 */
package com.evnevo.AndroidApp.FB.Bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own profile from the Graph "me" request (fields id, name, picture, email, gender).
 */
public class MyInfoBean {

	public String strId;
	public String strName;
	public String strEMail;
	public String strImageURL;
	public String strGender;

	public MyInfoBean(JSONObject jsonUser) throws JSONException {
		strId = jsonUser.getString("id");
		strName = jsonUser.optString("name", "");
		strEMail = jsonUser.optString("email", "");
		strGender = jsonUser.optString("gender", "");
		JSONObject jsonPicture = jsonUser.optJSONObject("picture");
		// The url sits two levels down, as {"picture":{"data":{"url":...}}}; a missing picture or
		// data object gives "".
		strImageURL = jsonPicture != null && jsonPicture.optJSONObject("data") != null
			? jsonPicture.getJSONObject("data").optString("url", "") : "";
	}
}
