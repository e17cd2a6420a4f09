/*
 * On click, reads the favourite photo ids from activity.rat, wraps them as a JSON object with an
 * "id" array, parses that text back into a FavIdListBean through Gson and FavIdListTypeToken,
 * saves the parsed list through rat and reads it again. Each step is logged only when ISDEBUG is
 * set, and any exception stops the round trip and is logged the same way.
 */
package com.garnedex.whatscap2;

import android.util.Log;
import android.view.View;

import com.garnedex.whatscap2.bean.FavIdListBean;
import com.google.gson.Gson;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FavIdSyncListener implements View.OnClickListener
{
	final SettingActivity activity;
	
	FavIdSyncListener(SettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		try
		{
			String json;
			List<Long> ltFavId = activity.rat.getFavPhotoId();
			JSONObject jObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			for (Long id : ltFavId)
			{
				jArray.put(id);
			}
			jObject.put("id", jArray);
			json = jObject.toString();
			
			if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "fav json: " + json);
			
			FavIdListBean favIdList = new FavIdListBean();
			// Example: stored ids 3 and 7 give {"id":[3,7]}, so favIdList.id holds 3 and 7 before
			// it is saved again.
			favIdList = new Gson().fromJson(json, new FavIdListTypeToken(this).getType());
			if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "fav json list: " + favIdList.id);
			activity.rat.saveFavPhotoId(favIdList.id);
			
			if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "fav json list saved");
			
			List<Long> savedFavIds = activity.rat.getFavPhotoId();
			if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "saved fav json list: " + savedFavIds);
		}
		catch (Exception ex)
		{
			if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "fav json error: ", ex);
		}
	}
}
