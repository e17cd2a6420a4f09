/*
 * Reads id, which must be present or the constructor throws JSONException, and name, which falls
 * back to an empty string.
 */
package com.evnevo.AndroidApp.FB.Bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One friend from the Graph "me/friends" request.
 */
public class FriendBean {

	public String strId;
	public String strName;

	public FriendBean(JSONObject jsonFriend) throws JSONException {
		strId = jsonFriend.getString("id");
		strName = jsonFriend.optString("name", "");
	}
}
