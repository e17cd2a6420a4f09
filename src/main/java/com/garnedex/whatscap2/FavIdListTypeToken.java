/*
 * Gson type token whose getType() yields FavIdListBean, also holding the listener that created it.
 */
package com.garnedex.whatscap2;

import com.garnedex.whatscap2.bean.FavIdListBean;
import com.google.gson.reflect.TypeToken;

class FavIdListTypeToken extends TypeToken<FavIdListBean>
{
	final FavIdSyncListener listener;
	
	FavIdListTypeToken(FavIdSyncListener listener)
	{
		super();
		this.listener = listener;
	}
}
