/*
 * Loads the signed-in user's friend list from the Facebook Graph "me/friends" edge and turns each
 * entry into a FriendBean. loadingData returns null; the work happens in loadData, which sends one
 * request and queues every caller's callback in vtCallBack while bnCalling is set. The cache key
 * is tied to the active session's access token, and isExpired reports every stored list as
 * expired. Results reach callers through setCurrentData followed by processCompleted, failures
 * through processFail.
 */
package com.evnevo.AndroidApp.FB.Taker;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.FriendBean;
import com.evnevo.AndroidApp.FB._InterfaceFacebookRT;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendListTaker extends _AbstractTaker<List<FriendBean>> {

    _InterfaceFacebookRT         fbt             = null;

    public MyFriendListTaker(_AbstractResourceTaker rt, _InterfaceFacebookRT ft) {
        super(rt);
        this.fbt = ft;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#getDataKeyPrefix()
     */
    @Override
    protected String getDataKeyPrefix() {
        // Needs an active session; putting the token in the key gives each login its own cache
        // entry.
        return "FACEBOOK_MYFRIENDLIST_" + Session.getActiveSession().getAccessToken();
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#isRequiredLang()
     */
    @Override
    protected boolean isRequiredLang() {
        return false;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#loadingData(java.lang.String)
     */
    @Override
    protected List<FriendBean> loadingData(String strLang) throws Exception {
        return null;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#isExpired(java.util.Calendar)
     */
    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        return true;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#loadData(com.evnevo.AndroidApp.BasicCallBack)
     */
    @Override
    protected void loadData(BasicCallBack<List<FriendBean>> cb) {
        // A call made while a request is in flight only adds its callback, so one network request
        // serves all waiting callers.
        if (!this.bnCalling) {
            bnCalling = true;
            vtCallBack.add(cb);

            Bundle params = new Bundle();
            // Only these fields are requested for each friend, and FriendBean is built from the
            // JSON they come back in.
            params.putString("fields", "name, picture, email, birthday, gender");
            Request friendsRequest = new Request(Session.getActiveSession(), "me/friends", params, HttpMethod.GET,
                new Request.Callback() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onCompleted(Response response) {
                        if (response.getGraphObject() != null) {
                            try {
                                GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
                                GraphObjectList<GraphObject> data = multiResult.getData();
                                List<GraphUser> friends = data.castToListOf(GraphUser.class);
                                List<FriendBean> newDataList = new ArrayList<FriendBean>();

                                if (friends != null && friends.size() > 0) {
                                    for (GraphUser user : friends) {
                                        JSONObject jsonobject = user.getInnerJSONObject();
                                        // org.json getString throws JSONException when "id" is
                                        // missing, so one friend without an id fails the whole
                                        // load through the catch below instead of being skipped.
                                        if (jsonobject.getString("id") != null) {
                                            FriendBean bean = new FriendBean(jsonobject);
                                            newDataList.add(bean);

                                        }
                                    }
                                    setCurrentData(newDataList);
                                    processCompleted(newDataList);

                                } else {
                                    // No friends still stores and completes with an empty list, so
                                    // callers get an empty result rather than a failure.
                                    setCurrentData(newDataList);
                                    processCompleted(newDataList);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                processFail(e);
                            }
                        } else {
                            // A null graph object is treated as an error response: the raw
                            // FacebookException goes to rt.setLastError, and a new Exception
                            // carrying the error code and type goes to onError and then
                            // processFail.
                            FacebookException fbe = response.getError().getException();
                            if (ISDEBUG)
                                Log.e(getClass().getName(), "load Facebook data fail", fbe);
                            rt.setLastError(fbe);
                            Exception e = new Exception("Facebook Error: " + response.getError().getErrorCode() + " - "
                                + response.getError().getErrorType(), fbe);
                            onError(e);
                            processFail(e);
                        }
                    }

                });

            try {
                // Runs the request on the calling thread and waits; if that throws, the same
                // request is sent with executeAsync and the callback runs when it finishes.
                Request.executeBatchAndWait(friendsRequest);
            } catch (Exception e) {
                friendsRequest.executeAsync();
            }

        } else {
            vtCallBack.add(cb);
        }
    }

}
