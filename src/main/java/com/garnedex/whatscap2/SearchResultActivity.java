/*
 * Hosts a search screen: the action-bar search box drives a list fragment of image results, a
 * bottom banner ad is loaded once its source settings arrive, and a Facebook sign-in and
 * publish-permission flow is used to share ad photos. onCreate restores or creates the active
 * Facebook session, reads the query and the opener from the intent, then buildLayout adds the
 * results fragment and initData starts the ad-source request. Sharing enters through
 * publishSCADPhoto(type, photo, callback), which opens the session, asks for publish permission or
 * connects the account as needed. Session callbacks route back through onSessionStateChange. The
 * requestingFBPermission and requestedFBPermission flags stop repeat permission prompts until
 * logout resets them.
 */
package com.garnedex.whatscap2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garnedex.whatscap2.Widget.CommentDialog;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class SearchResultActivity extends _AbstractMenuActivity implements _InterfaceAdToSection, _InterfaceSocialConnectLogin, _InterfacePhotoCommentDialog{

    /**
     * Intent extra key naming the screen that opened this one. Only FROM_PICK is compared in this
     * class: it selects PickImageListFragment, and any other value or missing extras gives
     * ImageListFragment.
     */
    public static final String EXTRA_FROM = "EXTRA_FROM";
    public static final String FROM_MAIN = "MAIN";
    public static final String FROM_PICK = "PICK";

    /**
     * Boolean extra read in onCreate and copied unchanged into the arguments of every results
     * fragment built by buildLayout or query.
     */
    public static final String EXTRA_ISFROMPHOTOCOMMENT = "EXTRA_ISFROMPHOTOCOMMENT";

    FrameLayout flContent;
    PullToRefreshListView pullToRefreshView;
    ListView listView;

    String strQuery;
    String strQueryFrom;

    private boolean isFromPhotoComment = false;

    /**
     * Single-element arrays holding the ad-request state. isCalling takes the return value of
     * getData and is cleared in either callback branch. isCalled becomes true in both branches,
     * and that is what lets checkCompleted post the banner setup.
     */
    private boolean[] isCalling = {false};
    private boolean[] isCalled = {false};

    List<Long> ltPhotoIds = new ArrayList<Long>();

    /**
     * Ad source settings delivered by initData. It is set to null when the request fails, and
     * initBottomBannerAd then skips the banner entirely.
     */
    Map<String, String> adBottomBannerMap = new HashMap<String, String>();

    /**
     * requestingFBPermission is set when onSessionStateChange starts a publish-permission request.
     * requestedFBPermission is set once NewPermissionsCallBack sees the permissions granted.
     * Either one blocks further automatic requests, and only logout clears them.
     */
    boolean requestingFBPermission = false;
    boolean requestedFBPermission = false;
    boolean requestingSocialConnect = false;

    SocialUtil socialUtil;

    /**
     * Default callback carrying no photo and no caller callback; onCreate passes it when restoring
     * a saved session.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the active Facebook session in the bundle so that onCreate can rebuild it with
        // Session.restoreSession when the activity is recreated.
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (rat.ISDEBUG) Log.d(getClass().getName(), "onActivityResult " + requestCode + " / " + resultCode);

        // Marks whether this result answers a Facebook login or the re-authorisation request code
        // that requestNewPermissions sets. Any other request code clears the flag.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE || requestCode == SocialUtil.REAUTH_ACTIVITY_CODE)
            bnFromFacebook = true;
        else
            bnFromFacebook = false;
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the active session so it can finish login or the permission
        // request and fire SessionStatusCallback or NewPermissionsCallBack.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);

    }

    SearchView searchView;
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // MenuItemCompat is needed to reach the support-library SearchView that the menu resource
        // attaches to the action item.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Links the view to this activity's searchable configuration, which is what supplies the
        // suggestions adapter that getSuggestion reads.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public boolean onQueryTextSubmit(String query) {
                // query() rebuilds the results fragment inside this activity, so a new search
                // never opens a second copy of the screen.
                query(query);
                return true;    //handled here, so SearchView does not launch the search itself
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Consuming each keystroke means results change only on submit; there is no live
                // filtering.
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false keeps the default behaviour when a suggestion merely gains
                // focus.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int positon) {
                // A tapped suggestion is submitted with setQuery(text, true), which calls
                // onQueryTextSubmit and so runs query() with the suggestion text.
                String suggestion = getSuggestion(positon);
                searchView.setQuery(suggestion, true);
                return true;
            }
        });

        // Pre-fills the box with the current query without submitting it. clearFocus keeps the
        // keyboard down even though setIconified(false) has just expanded the view.
        searchView.setQuery(strQuery, false);
        searchView.clearFocus();

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Reads the tapped row from the suggestions adapter's cursor. The cursor must contain the
     * standard "suggest_text_1" column, because getColumnIndex returns -1 when it is absent.
     */
    private String getSuggestion(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);

        String suggest1 = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
        return suggest1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bnResult = false;
        // The home/up arrow simply finishes this activity instead of navigating to a parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            bnResult = true;
        }else {
            bnResult = super.onOptionsItemSelected(item);
        }
        return bnResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        socialUtil = SocialUtil.getInstance(_self, rat);

        // Adds access-token logging to the Facebook SDK's logging behaviours.
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // Reuses an existing active session; otherwise it restores one from saved state or creates
        // a new, unopened one and makes it active. Later Session.getActiveSession() calls here
        // then return non-null until logout sets it to null.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(_self, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(_self);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            }
        }
        // Logs only whether a token exists, never the token itself.
        if (session != null && rat.ISDEBUG) Log.d(getClass().getName(), "fb token: " + (TextUtils.isEmpty(session.getAccessToken()) ? "none" : "present"));


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // A system search intent carries the text under SearchManager.QUERY; other launches use
        // the "query" extra. Either may be null.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            strQuery = intent.getStringExtra(SearchManager.QUERY);
        } else {
            strQuery = intent.getStringExtra("query");
        }

        // Without extras the opener becomes "", which falls through to the ImageListFragment
        // branch.
        strQueryFrom = extras != null ? extras.getString(EXTRA_FROM) : "";

        isFromPhotoComment = extras != null ? extras.getBoolean(EXTRA_ISFROMPHOTOCOMMENT, false) : false;

        ltPhotoIds = rat.getFavPhotoId();

        // buildLayout must run after strQuery, strQueryFrom and isFromPhotoComment are read,
        // because it copies them into the fragment arguments. initData comes after it because the
        // banner setup later uses the adView that buildLayout finds.
        buildLayout();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The ad view's start, resume, pause, stop and destroy calls mirror the activity lifecycle
        // one for one.
        if (adView != null) adView.startAD();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rat.ISDEBUG) Log.d(getClass().getName(), "onResume");

        if (adView != null) {
            adView.resumeAD();//onResume
        }

        // Replays the current state of an opened session, so a login finished while away continues
        // the flow. It passes no photo and no callback, so at most the account is connected or
        // permission is requested, and nothing is shared. A closed session reaches
        // onSessionStateChange but does nothing there.
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null, null, null);
        }
    }

    @Override
    public void onPause() {

        if (adView != null) adView.pauseAD();//onPause

        super.onPause();
    }

    @Override
    public void onStop() {

        if (adView != null) adView.stopAD();//onStop

        // The shared ad taker's memory is freed on both stop and destroy.
        rat.getADTaker().freeMemory();
        super.onStop();
    }

    public void onDestroy() {

        if (adView != null) adView.destroy();//onDestroy

        rat.getADTaker().freeMemory();
        super.onDestroy();

        // Runs after super.onDestroy, clearing the suggested-search source kept by rat.
        rat.clearSuggestedSearchFrom();
    }

    ActionBar actionBar;
    ADView adView;
    FrameLayout fmLayout;

    /**
     * Current results fragment; query() removes it and replaces it with a new one.
     */
    _AbstractFragment listFragment;
    @Override
    protected void buildLayout() {

        setContentView(R.layout.activity_searchresult);

        // actionBar stays null when there is no support action bar, which is why query() checks it
        // before setting the title.
        if (getSupportActionBar() != null) {
            actionBar = getSupportActionBar();
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.transparent_icon);
            actionBar.setTitle(strQuery);
        }

        // The layout must contain R.id.adView. The taker is attached here, before
        // initBottomBannerAd can call switchADSource on it.
        adView = (ADView) findViewById(R.id.adView);
        adView.setADTaker(rat.getADTaker());

        fmLayout = (FrameLayout) findViewById(R.id.content_frame);

        FragmentTransaction fmTran;
        fmTran = fragmentManager.beginTransaction();

        // Both fragment types get the same arguments: EXTRA_TYPE "TYPE_SEARCH", EXTRA_SEARCH with
        // the query, and the photo-comment flag. Only the class differs.
        if (FROM_PICK.equals(strQueryFrom)) {
            listFragment = new PickImageListFragment();
            Bundle bd = new Bundle();
            bd.putString("EXTRA_TYPE", "TYPE_SEARCH");
            bd.putString("EXTRA_SEARCH", strQuery);
            bd.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
            listFragment.setArguments(bd);

            fmTran.add(R.id.content_frame, listFragment);
            fmTran.commit();
        } else {
            listFragment = new ImageListFragment();
            Bundle bd = new Bundle();
            bd.putString("EXTRA_TYPE", "TYPE_SEARCH");
            bd.putString("EXTRA_SEARCH", strQuery);
            bd.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
            listFragment.setArguments(bd);


            fmTran.add(R.id.content_frame, listFragment);
            fmTran.commit();
        }
    }

    /**
     * The parameter shadows the field, so the first line updates the field that
     * onCreateOptionsMenu uses to pre-fill the box.
     */
    private void query(String strQuery){
        this.strQuery = strQuery;

        if (actionBar != null) {
            actionBar.setTitle(strQuery);
        }

        // searchView is non-null here because query() is only called from the submit listener
        // installed in onCreateOptionsMenu.
        searchView.clearFocus();

        FragmentTransaction fmTran;
        fmTran = fragmentManager.beginTransaction();
        // The old fragment is removed in one committed transaction and the new one is added in a
        // second. Both commits run asynchronously in that order, so the container never holds two
        // result lists.
        fmTran.remove(listFragment);
        fmTran.commit();

        fmTran = fragmentManager.beginTransaction();

        // Same choice of fragment and argument set as in buildLayout, now built with the new
        // query.
        if (FROM_PICK.equals(strQueryFrom)) {
            listFragment = new PickImageListFragment();
            Bundle bd = new Bundle();
            bd.putString("EXTRA_TYPE", "TYPE_SEARCH");
            bd.putString("EXTRA_SEARCH", strQuery);
            bd.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
            listFragment.setArguments(bd);

            fmTran.add(R.id.content_frame, listFragment);
            fmTran.commit();
        } else {

            listFragment = new ImageListFragment();
            Bundle bd = new Bundle();
            bd.putString("EXTRA_TYPE", "TYPE_SEARCH");
            bd.putString("EXTRA_SEARCH", strQuery);
            bd.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
            listFragment.setArguments(bd);

            fmTran.add(R.id.content_frame, listFragment);
            fmTran.commit();
        }
    }

    @Override
    protected void initData() {

        // Starts the bottom-banner source request. Both callback branches set the flags and the
        // map before calling checkCompleted, which moves the ad-view work onto _Handler.
        isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
            @Override
            public void recivedData(Map<String, String> adData) {
                String source = adData.get("ADSOURCE");
                // For these four sources, the ADSETTING JSON decides the mediation location. For
                // example, a country value "tw" becomes "TW", and an empty value falls back to
                // "TW".
                if (source != null && (source.equals("VPON") || source.equals("DOUBLECLICK") || source.equals("ADMOBMED") || source.equals("ADMOB")) ) {
                    String setting = adData.get("ADSETTING");
                    try {
                        // A null or malformed setting, or a missing country key, throws into the
                        // catch, which only logs. The location is then left as it was, and the map
                        // is still stored below.
                        JSONObject job = new JSONObject(setting);
                        String strVponCountry = job.getString("vpon_country");
                        if (rat.ISDEBUG) Log.d(getClass().getName(), "strVponCountry: " + strVponCountry);
                        if (strVponCountry != null && !strVponCountry.equals(""))
                            com.evnevo.AndroidApp.AD.VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
                        else
                            com.evnevo.AndroidApp.AD.VponMeditaionAD.setLocation("TW");
                    }
                    catch (Exception se) {
                        if (rat.ISDEBUG) Log.d(getClass().getName(), "fail to get vpon setting: " + setting);
                    }
                }
                adBottomBannerMap = adData;
                isCalled[0] = true;
                isCalling[0] = false;
                checkCompleted();
            }

            @Override
            public void onFail(Exception ex) {
                // A null map makes initBottomBannerAd skip the banner, so a failed request leaves
                // the ad view unconfigured.
                adBottomBannerMap = null;
                isCalled[0] = true;
                isCalling[0] = false;
                checkCompleted();
            }
        });
    }

    @Override
    protected void checkCompleted(){
        // Acts only after one of the callbacks has run. Posting to _Handler moves
        // adView.switchADSource onto the handler's thread instead of the callback's thread.
        if (isCalled[0]){
            _Handler.post(new Runnable() {
                @Override
                public void run() {
                    initBottomBannerAd();

                }
            });
        }
    }

    void initBottomBannerAd() {

        // Passes the source name and its parameter to the ad view, which selects the ad
        // implementation from them. Either value may be null if the map lacks the key.
        if (adBottomBannerMap != null) {
            String s = adBottomBannerMap.get("ADSOURCE");
            String s1 = adBottomBannerMap.get("ADPARAM");
            adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
        }
    }


    /**
     * Only the category type does anything. It hands the type, id and name back to the caller as a
     * result with EXTRA_FROM "ADPHOTO", then closes this screen; any other type is ignored.
     */
    @Override
    public void goToTargetSection(String strType, String strId, String name) {
        if (rat.ISDEBUG) Log.d(getClass().getName(), "goToTargetSection: " + strType + "/" + strId + "/" + name);

        if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)) {
            Intent data = new Intent();
            data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
            data.putExtra("EXTRA_ID", strId);
            data.putExtra("EXTRA_NAME", name);
            data.putExtra(EXTRA_FROM, "ADPHOTO");
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        }

    }

    /**
     * Shows a loading dialog, then, for "fb" only, fetches the signed-in profile and logs into the
     * social service with its id, the session token, name, email, image, gender and the user's
     * country. Every outcome is posted to _Handler, which dismisses the loading dialog before
     * calling bc.
     */
    @Override
    public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc){

        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB get user info form facebook");
        showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
        bnFromFacebook = false;

        if ("fb".equals(type)) {
            // Fetches the current Facebook user's profile as a MyInfoBean.
            MyInfoTaker taker = new MyInfoTaker(rat, null);
            taker.getData(new BasicCallBack<MyInfoBean>() {
                @Override
                public void recivedData(final MyInfoBean infoBean) {
                    if (infoBean != null) {

                        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB login to whatscap social connect");

                        // Reads the token from the active session, so a session must be active
                        // when the profile arrives.
                        socialUtil.login(
                                type, infoBean.strId , Session.getActiveSession().getAccessToken(), infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(),
                                new BasicCallBack<LinkageStatusResponse>() {
                                    @Override
                                    public void recivedData(final LinkageStatusResponse response) {
                                        _Handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                                bc.recivedData(response);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail(final Exception ex) {
                                        _Handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                                bc.onFail(ex);
                                                String strMessage = getResources().getString(R.string.error_unknown);
                                                // Maps the failure to a message. Timeouts and other
                                                // socket errors give the timeout text, an unknown
                                                // host gives the no-network text, a host-connect
                                                // failure gives the server-maintenance text, and
                                                // anything else gives the generic text.
                                                if (ex instanceof SocketTimeoutException)
                                                    strMessage = getResources().getString(R.string.error_network_timeout);
                                                else if (ex instanceof UnknownHostException)
                                                    strMessage = getResources().getString(R.string.error_no_network);
                                                else if (ex instanceof SocketException)
                                                    strMessage = getResources().getString(R.string.error_network_timeout);
                                                else if (ex instanceof HttpHostConnectException)
                                                    strMessage = getResources().getString(R.string.error_server_maintain);
                                                showError("", strMessage, new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dialogInterface) {
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });


                    } else {
                        // A null profile fails bc with "no fb user info" but, unlike the other
                        // failures, shows no error dialog.
                        _Handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                bc.onFail(new Exception("no fb user info"));
                            }
                        });
                    }
                }

                @Override
                public void onFail(final Exception ex) {
                    // A profile-fetch failure is reported to bc and shown with the same
                    // exception-to-message mapping as a login failure.
                    if (rat.ISDEBUG) Log.d(getClass().getName(), "fail to get fb my info", ex);

                    _Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            bc.onFail(ex);
                            String strMessage = getResources().getString(R.string.error_unknown);
                            if (ex instanceof SocketTimeoutException)
                                strMessage = getResources().getString(R.string.error_network_timeout);
                            else if (ex instanceof UnknownHostException)
                                strMessage = getResources().getString(R.string.error_no_network);
                            else if (ex instanceof SocketException)
                                strMessage = getResources().getString(R.string.error_network_timeout);
                            else if (ex instanceof HttpHostConnectException)
                                strMessage = getResources().getString(R.string.error_server_maintain);
                            showError("", strMessage, new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialogInterface) {
                                }
                            });
                        }
                    });
                }
            });
        }//if

    }

    /**
     * For "fb": if no session is open, one is opened (after a confirmation dialog when a photo is
     * given), and the callback carries the photo and bc so onSessionStateChange resumes the flow.
     * With publish permission, it shares if already logged into the social service and connects
     * first otherwise. Without permission, it requests it.
     */
    @Override
    public void publishSCADPhoto(final String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
        if ("fb".equals(type)) {

            if (Session.getActiveSession() == null
                    || !Session.getActiveSession().isOpened()
                    || Session.getActiveSession().isClosed()) {


                if (photoBean != null) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(_self);
                    ab.setMessage(getResources().getString(R.string.fb_login_msg));
                    ab.setPositiveButton(getResources().getString(R.string.fb_login_join), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Session session = Session.getActiveSession();
                            SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
                            // A session that exists but was never opened is opened for read with
                            // the read permissions. Otherwise openActiveSession creates and opens
                            // a fresh one and may show the login UI.
                            if (session != null && !session.isOpened() && !session.isClosed()) {
                                if (rat.ISDEBUG) Log.d(getClass().getName(), "FB openForRead");
                                Session.OpenRequest request = new Session.OpenRequest(_self).setPermissions(rat.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
                                request.setCallback(statusCallback);
                                session.openForRead(request);
                            } else {
                                if (rat.ISDEBUG)
                                    Log.d(getClass().getName(), "FB openActiveSession with callback");
                                Session.openActiveSession(_self, true, statusCallback);
                            }

                            dialog.dismiss();
                        }
                    });
                    ab.setNegativeButton(getResources().getString(R.string.fb_login_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ab.show();

                } else {
                    // Without a photo there is nothing to confirm, so the same open logic runs
                    // directly.
                    Session session = Session.getActiveSession();
                    SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
                    if (session != null && !session.isOpened() && !session.isClosed()) {
                        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB openForRead");
                        Session.OpenRequest request = new Session.OpenRequest(_self).setPermissions(rat.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
                        request.setCallback(statusCallback);
                        session.openForRead(request);
                    } else {
                        if (rat.ISDEBUG)
                            Log.d(getClass().getName(), "FB openActiveSession with callback");
                        Session.openActiveSession(_self, true, statusCallback);
                    }
                }

            } else if (canPublish()) {
                if (socialUtil.isLogin()) {
                    if (photoBean != null) {
                        publishSCADPhoto(photoBean);
                    }
                } else {
                    // With no caller callback, a default one is supplied: on status "OK" it shares
                    // the photo, if any, and on any other status or failure it logs out. A
                    // caller's callback receives the result instead and no share follows here.
                    if (bc == null)
                        socialConnect(type, new BasicCallBack<LinkageStatusResponse>() {
                            @Override
                            public void recivedData(LinkageStatusResponse response) {
                                if ("OK".equals(response.getReturnStatus())) {
                                    if (photoBean != null)
                                        publishSCADPhoto(photoBean);
                                } else {
                                    logout();
                                }
                            }

                            @Override
                            public void onFail(Exception ex) {
                                logout();
                            }
                        });
                    else
                        socialConnect(type, bc);
                }

            } else {
                // The session is open but lacks at least one publish permission, so it is
                // requested with the same photo and callback.
                requestNewPermissions(photoBean, bc);
            }

        }

    }

    /**
     * Sharing needs a connection id from the social utility. When that id is empty, it connects
     * first and calls itself again on status "OK", or logs out otherwise.
     */
    private void publishSCADPhoto(final AdPhotoBean photoBean) {

        SocialUtil socialUtil = rat.getSocialUtil();
        String strConnectionId = socialUtil.getConnectionId();

        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB strConnectionId: " + strConnectionId);

        if (!TextUtils.isEmpty(strConnectionId)) {
            socialUtil.shareSocialConnectADPhoto(
                    photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>() {
                        @Override
                        public void recivedData(final ShareResponse response) {
                            _Handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Only status "OK" shows the success toast. Other statuses and
                                    // failures end silently.
                                    if (response != null) {
                                        if ("OK".equals(response.getReturnStatus())) {
                                            Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(final Exception ex) {
                            _Handler.post(new Runnable() {

                                @Override
                                public void run() {

                                }
                            });
                        }
                    });
        } else {
            socialConnect("fb", new BasicCallBack<LinkageStatusResponse>() {
                @Override
                public void recivedData(LinkageStatusResponse response) {
                    if ("OK".equals(response.getReturnStatus())) {
                        if (photoBean != null)
                            publishSCADPhoto(photoBean);
                    } else {
                        logout();
                    }
                }

                @Override
                public void onFail(Exception ex) {
                    logout();
                }
            });
        }
    }

    /**
     * Central handler for session changes; only an opened session triggers anything. With publish
     * permission it re-enters publishSCADPhoto with the carried photo and callback. Otherwise it
     * requests permission at most once, because requestingFBPermission stays true until logout.
     */
    @Override
    public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {
        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : " + state.isOpened());
        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : " + session.isOpened());
        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : " + session.isClosed());
        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : " + (adPhoto == null ? "null" : "not null"));
        if (session != null && session.isOpened()) {

            if (canPublish()) {
                publishSCADPhoto("fb", adPhoto, bc);
            } else {
                if (!requestingFBPermission && !requestedFBPermission) {
                    requestingFBPermission = true;
                    if (rat.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");
                    requestNewPermissions(adPhoto, bc);
                }
            }
        }
    }

    /**
     * Acts only on an opened session. The request code REAUTH_ACTIVITY_CODE makes onActivityResult
     * set bnFromFacebook and forward the result, which then reaches NewPermissionsCallBack with
     * the same photo and callback.
     */
    @Override
    public void requestNewPermissions(AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
        Session session = Session.getActiveSession();
        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions: photoBean is " + (photoBean == null ? "null" : "not null") + " going to call? " + (session != null && session.isOpened() && !session.isClosed()));
        if (session != null && session.isOpened() && !session.isClosed()) {
            try {
                Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
                Session.NewPermissionsRequest newPermissionsRequest =
                        new Session.NewPermissionsRequest(_self, rat.FACEBOOKAPP_PUBLISH_PERMISSION)
                                .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                                .setCallback(newPermissionCallBack)
                                .setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);

                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (UnsupportedOperationException e) {
                // An UnsupportedOperationException from the SDK is only logged, and the permission
                // flags are left as they were.
                if (rat.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions fail: " + e.toString(), e);
            }
        }

    }

    /**
     * False when there is no session or it is not opened; otherwise it is true only if every
     * required publish permission has been granted.
     */
    @Override
    public boolean canPublish() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            return checkPermissionGrant(permissions);
        }
        return false;
    }
    @Override
    public boolean checkPermissionGrant(List<String> permissions) {
        boolean allowPermission = true;
        if (rat.ISDEBUG) Log.d(getClass().getName(), "FB PermissionGrant: " + permissions);
        for (String p: rat.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
            if (!permissions.contains(p)) {
                allowPermission = false;
                break;
            }
        }
        return allowPermission;
    }

    /**
     * Carries the photo and caller callback captured when a login starts into
     * onSessionStateChange. The no-argument form carries nulls.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        private AdPhotoBean photoBean = null;
        private BasicCallBack<LinkageStatusResponse> bc;

        private SessionStatusCallback() {
        }

        private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
            this();
            this.photoBean = photoBean;
            this.bc = bc;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception, photoBean, bc);
        }
    }

    /**
     * Permission-request callback that acts on its first invocation only; the called flag makes
     * every later invocation a no-op.
     */
    private class NewPermissionsCallBack implements Session.StatusCallback {

        private boolean called = false;

        private AdPhotoBean photoBean;
        private BasicCallBack<LinkageStatusResponse> bc;

        private NewPermissionsCallBack() {
        }

        private NewPermissionsCallBack(AdPhotoBean photoBean) {
            this(photoBean, null);
        }

        private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
            this();
            this.photoBean = photoBean;
            this.bc = bc;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (!called) {
                called = true;

                if (session != null) {
                    List<String> permissions = session.getPermissions();
                    boolean allowPermission = checkPermissionGrant(permissions);
                    if (rat.ISDEBUG) Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: " + allowPermission);
                    // Proceeds only with no error, an opened session, all publish permissions
                    // granted, and no earlier grant in this activity. It then marks the grant and
                    // connects the account, and the default callback shares the photo on "OK" or
                    // logs out otherwise.
                    if (exception == null && session != null && session.isOpened() && allowPermission
                            && !requestedFBPermission) {
                        requestedFBPermission = allowPermission;
                        if (bc == null) bc = new BasicCallBack<LinkageStatusResponse>(){
                            @Override
                            public void recivedData(LinkageStatusResponse response) {
                                if ("OK".equals(response.getReturnStatus())) {
                                    if (photoBean != null)
                                        publishSCADPhoto(photoBean);
                                } else {
                                    logout();
                                }
                            }

                            @Override
                            public void onFail(Exception ex) {
                                logout();
                            }
                        };



                        socialConnect("fb", bc);
                    }
                }


            }
        }
    }

    /**
     * Closes the session, clears its token and the active session, resets the three flags, and
     * logs out of the social service. A later publish attempt therefore starts over with
     * openActiveSession.
     */
    @Override
    public void logout(){
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);

        requestingFBPermission = false;
        requestedFBPermission = false;
        requestingSocialConnect = false;
        socialUtil.logout();
    }



    /**
     * Opens CommentDialog for the given photo id under the tag "CommentDialog".
     */
    @Override
    public void showCommentDialog(long photoId){
        CommentDialog dialog = new CommentDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_PHOTOID", photoId);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "CommentDialog");
    }
}
