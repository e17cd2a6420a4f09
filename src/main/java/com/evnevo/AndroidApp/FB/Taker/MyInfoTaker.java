/*
 * Fetches the signed-in user's own profile from the Facebook Graph "me" endpoint and wraps it in a
 * MyInfoBean. loadingData returns null; loadData sends a single request and queues further
 * callbacks in vtCallBack while bnCalling is set. The cache key includes the active session's
 * access token, and isExpired always returns false, so a stored profile is never judged too old.
 */
package com.evnevo.AndroidApp.FB.Taker;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB._InterfaceFacebookRT;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp._AbstractTaker;

import java.util.Calendar;

import org.json.JSONException;

public class MyInfoTaker extends _AbstractTaker<MyInfoBean> {

    _InterfaceFacebookRT         fbt             = null;

    public MyInfoTaker(_AbstractResourceTaker rt, _InterfaceFacebookRT ft) {
        super(rt);
        this.fbt = ft;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#getDataKeyPrefix()
     */
    @Override
    protected String getDataKeyPrefix() {
        return "FACEBOOK_MYINFO_" + Session.getActiveSession().getAccessToken();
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
    protected MyInfoBean loadingData(String strLang) throws Exception {
        return null;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#isExpired(java.util.Calendar)
     */
    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        return false;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#loadData(com.evnevo.AndroidApp.BasicCallBack)
     */
    @Override
    protected void loadData(BasicCallBack<MyInfoBean> cb) {
        if (!this.bnCalling) {
            bnCalling = true;
            vtCallBack.add(cb);

            Bundle params = new Bundle();
            // These fields are read by MyInfoBean from the user's inner JSON object.
            params.putString("fields", "id, name, picture, email, birthday, gender, location");
            Request request = new Request(Session.getActiveSession(), "me", params, HttpMethod.GET, new Request.Callback() {

                @Override
                public void onCompleted(Response response) {
                    if (response.getGraphObject() != null) {
                        try {
                            GraphUser user = response.getGraphObjectAs(GraphUser.class);
                            if (ISDEBUG)
                                Log.d(getClass().getName(), "response: " + response);
                            MyInfoBean newData = new MyInfoBean(user.getInnerJSONObject());
                            // The current time is stamped only while isSetDataCreationTime is
                            // false, so an existing creation time is not overwritten.
                            if (!isSetDataCreationTime)
                                setDataCreationTime(Calendar.getInstance());
                            setCurrentData(newData);
                            processCompleted(newData);
                        } catch (JSONException e) {
                            if (ISDEBUG)
                                Log.e(getClass().getName(), "load Facebook data fail", e);
                            rt.setLastError(e);
                            onError(e);
                            processFail(e);
                        } finally {
                            // Clears bnCalling once a graph object has arrived, whether the bean
                            // was built or parsing threw, so the next loadData sends a new
                            // request.
                            bnCalling = false;
                        }
                    } else {
                        // A null graph object means an error response: the raw exception goes to
                        // rt.setLastError, and a wrapped exception with code and type goes to
                        // onError and processFail.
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
                // Blocking batch call first; if it throws, the request is re-sent with
                // executeAsync.
                Request.executeBatchAndWait(request);
            } catch (Exception e) {
                request.executeAsync();
            }

        } else {
            vtCallBack.add(cb);
        }
    }

}
