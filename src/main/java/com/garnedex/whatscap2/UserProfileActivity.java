/*
 * Shows a user's profile screen: it loads the user's info and hot photo list in parallel, then
 * fills in the title, badge, total share count and a faded cover image, and builds a two-tab pager
 * of that user's latest and most-shared photos. The two loads report into isCalling and isCalled,
 * and checkCompleted builds the screen only once both have finished. The activity also runs a
 * Facebook share flow for ad photos. publishSCADPhoto opens a session; onSessionStateChange and
 * the two status callbacks loop back into it; requestNewPermissions asks for publish rights;
 * socialConnect hands the Facebook profile to socialUtil.login; and the private publishSCADPhoto
 * shares the photo. The flags requestingFBPermission and requestedFBPermission keep that loop from
 * asking for permissions again until logout clears them.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.Widget.CommentDialog;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.LoginResponse;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.UserInfoResponse;
import com.garnedex.whatscap2.bean.UserPhotoKeyBean;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class UserProfileActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin, _InterfacePhotoCommentDialog {
    /**
     * Static so that the static logFlurry, which the static TabsAdapter also calls, can read it.
     * onCreate sets it on every launch: true only when the intent's user id equals
     * rat.getUserId().
     */
    private static boolean isOwnProfile = true;
    /**
     * Index 0 tracks the user info request and index 1 the hot photo list request. Each slot first
     * holds whatever the taker's getData returns, and its callback sets it back to false.
     */
    private boolean[] isCalling = new boolean[] {false, false};
    /**
     * Set per request when its result (or, for the photo list, its failure) has arrived.
     * checkCompleted waits until both slots are true.
     */
    private boolean[] isCalled = new boolean[] {false, false};
    
    String strCurrentType = "OTHER";
    String strCurrentUserId;
    
    /**
     * Key for the profile owner's id, both in the launching intent and in each tab fragment's
     * argument Bundle.
     */
    public static final String EXTRA_USERID = "EXTRA_USERID";
    /**
     * Fragment argument key whose value buildPhotoFragment sets to "TYPE_NEW" or "TYPE_HOT";
     * getItem logs it.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRADATA_OTHER = "OTHER";
    public static final String EXTRADATA_OWN = "OWN";
    
    TextView txtTotalPoint;
    
    /**
     * Filled by the hot photo request; it may be null. Only its first photo is used, as the cover
     * image.
     */
    PhotoListResponse photoListResponse;
    /**
     * Set only when the server answered with return status "OK", so every later read of
     * userInfo.name, level and totalShare depends on that success path.
     */
    UserInfoResponse userInfoResponse;
    LoginResponse loginResponse;
    LayoutInflater inflater;
    PagerSlidingTabStrip tabs;
    ViewPager viewPager;    
    /**
     * Position of the selected pager page, where 0 is the latest-upload tab and 1 the most-share
     * tab. logFlurry picks its event name from it.
     */
    private static int intCurrentViewPagerItem = 0; 
        
    ImageView imgBadge;
    View btnRankTable;
    ImageView imgCover;
    
    SocialUtil socialUtil;
    
    /**
     * Set when onSessionStateChange starts a publish-permission request, so that repeated state
     * changes don't start another one. Only logout resets it.
     */
    boolean requestingFBPermission = false;
    /**
     * Set by NewPermissionsCallBack once every publish permission was granted. While true, neither
     * onSessionStateChange nor the callback asks again.
     */
    boolean requestedFBPermission = false;
    boolean requestingSocialConnect = false;
    
    /**
     * Pager adapter for the profile's photo tabs. The constructor attaches it to the ViewPager,
     * and every addTab grows the page count. It also serves as the page listener, which refreshes
     * the image list fragments and logs the view when the page changes.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        FragmentManager fm;
        private final UserInfoResponse userInfoResponse;
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        /**
         * Pages in insertion order: list index equals pager position, which onTabSelected and
         * getPageTitle rely on.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Immutable description of one page: the fragment class to instantiate, its arguments, an
         * icon resource and the title the tab strip shows.
         */
        static final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;    
            private final int res_icon;
            private final String title;    

            TabInfo(Class<?> clss, Bundle args, int resIcon, String title) {
                this.clss = clss;
                this.args = args;    
                this.res_icon = resIcon;
                this.title = title;
            }
        }    

        /**
         * Must be given a ViewPager. The constructor sets itself as that pager's adapter and page
         * listener right away, so the pager is already bound before any tab is added.
         */
        public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fragmentManager, UserInfoResponse userInfoResponse) {
            super(fragmentManager);
            this.fm = fragmentManager;
            mContext = activity;
            mActionBar = activity.getSupportActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);            
            this.userInfoResponse = userInfoResponse;
        }

        /**
         * The TabInfo is stored as the ActionBar tab's tag, so onTabSelected can map a tab back to
         * its position. notifyDataSetChanged makes the pager pick up the new page count.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int icon_res, String title) {
            TabInfo info = new TabInfo(clss, args, icon_res, title);
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            notifyDataSetChanged();
        }      
        
        public void setCat(String strCat) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            if(ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "onPageScrollStateChanged: " + position);
            }            
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {            
            if(ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "onPageScrolled: " + position);
            }
        }        
        /**
         * Besides logging, this records the new position in the static field and sends a Flurry
         * event. For example, swiping to the second page stores 1, and logFlurry then logs a "Most
         * Share" event.
         */
        @Override
        public void onPageSelected(int position) {
            if(ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "onPageSelected: " + position);
            }
            
            // getFragments can return null before any fragment has been added, hence the guard.
            // Every UserImageListFragment attached to this manager is told to update, not only the
            // page just selected.
            List<Fragment> flist = fm.getFragments();            
            if(flist != null) {
                for(Fragment f : flist) {
                    if(f instanceof UserImageListFragment) {                        
                        ((UserImageListFragment)f).dataSetUpdate();
                    }
                }
            }
            
            UserProfileActivity.intCurrentViewPagerItem = position;
            UserProfileActivity.logFlurry(userInfoResponse);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {            
        }

        /**
         * Matches by reference against the stored TabInfo tags, then moves the pager to that
         * index.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {     
            Object tag = tab.getTag();
            for (int i=0; i<mTabs.size(); i++) {
                if (mTabs.get(i) == tag) {
                    mViewPager.setCurrentItem(i);
                }       
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {                 
        }        
        
        /**
         * FragmentPagerAdapter calls this only when the fragment manager has no fragment for the
         * position yet. Each call builds a fresh fragment from the stored class name and argument
         * Bundle.
         */
        @Override
        public Fragment getItem(int position) {            
            TabInfo info = mTabs.get(position);
            Log.d(getClass().getName(), "getItem: " + info.args.getString(EXTRA_TYPE)+ "/"
             + info.args.getString(EXTRA_USERID));
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        /**
         * The tab strip uses this text as the label for each page.
         */
        @Override
        public CharSequence getPageTitle(int position) {            
            TabInfo info = mTabs.get(position);            
            return info.title;
        }

        /**
         * Asks every UserImageListFragment held by the fragment manager to reload. The tag and
         * category arguments are not read.
         */
        public void reload(String tagId, String catId, String tagNatureId) {
            for(int position =0;position<getCount();++position) {
            }
            
            List<Fragment> flist = fm.getFragments();
            for(Fragment f : flist) {
                if(f instanceof UserImageListFragment) {
                    ((UserImageListFragment)f).reload();
                }
            }
        }        
    }
    
    /**
     * Stores the active Facebook session in the saved state, so onCreate can restore it with
     * Session.restoreSession after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if(ResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(), "onActivityResult "+requestCode+" / "+ resultCode);
        }
        
        // Marks results from the Facebook login and re-authorization screens. REAUTH_ACTIVITY_CODE
        // is the request code requestNewPermissions uses for the publish-permission request.
        if(requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE || 
           requestCode == SocialUtil.REAUTH_ACTIVITY_CODE) {
            bnFromFacebook = true;
        } else {
            bnFromFacebook = false;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
        // The active session has to receive the result to finish a login or permission request.
        // Without this, the status callbacks would never learn the outcome.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
        }
    }
    
    /**
     * Re-runs the session handler with no ad photo and no callback whenever the session is opened
     * or closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        // Trace for an open session that already has publish rights, with socialUtil not logged
        // in: the call leads to publishSCADPhoto("fb", null, null), then to socialConnect with the
        // fallback callback. That callback logs out on a non-OK answer and shares nothing, because
        // there is no photo.
        if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null, null, null);
        }
    }
    
    /**
     * Callback with no photo or caller callback attached, used only when a saved session is
     * restored in onCreate.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Order matters. The Facebook session must be active before onResume inspects it, isOwnProfile
     * must be set before any Flurry logging, and buildLayout must find the views before initData's
     * results are drawn into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {           
        super.onCreate(savedInstanceState);
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        socialUtil = SocialUtil.getInstance(_self, rat);
        
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);        
        
        // Reuses an existing active session. Otherwise it restores one from saved state, or falls
        // back to a new one, and makes it the active session.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
             session = Session.restoreSession(_self, null, 
                 statusCallback, savedInstanceState);
            }
            if (session == null) {
             session = new Session(_self);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            }
        }
        
        if(session != null) {
            if(ResourceTaker.ISDEBUG) {
                Log.d(getClass().getName(), "fb token: "+ session.getAccessToken());
            }
        } 
        
        // With no extras, strCurrentUserId stays null, and the profile then counts as another
        // user's.
        if(getIntent().getExtras() != null) {
            strCurrentUserId = getIntent().getExtras().getString(EXTRA_USERID);
        }
        
        // check own profile or not
        if(strCurrentUserId != null && strCurrentUserId.equals(rat.getUserId())) {
            isOwnProfile = true;
        } else {
            isOwnProfile = false;
        }
        
        if(ResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(), "user id: "+ strCurrentUserId);
        }
        
        // Views first, then the network loads whose completion fills them.
        buildLayout();
        initData();
    }
    
    /**
     * The account menu, which holds the edit action, only appears on the signed-in user's own
     * profile.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(strCurrentUserId != null && strCurrentUserId.equals(rat.getUserId())) {
            getMenuInflater().inflate(R.menu.account, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bnReturn = false;
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            bnReturn = true;
        }
        else if(item.getItemId() == R.id.action_edit)
        {
            if(strCurrentUserId != null && strCurrentUserId.equals(rat.getUserId())) {                
                Intent intent = new Intent(_self, EditProfileActivity.class);
                startActivity(intent);
            }
            bnReturn = true;
        }
        else
        {
            bnReturn = super.onOptionsItemSelected(item);
        }
        return bnReturn;
    }
    
    /**
     * Inflates the layout and caches the views that checkCompleted fills later. The pager gets no
     * adapter here; buildPhotoFragment attaches it after the data arrives.
     */
    @Override
    protected void buildLayout() {
        setContentView(R.layout.activity_userprofile);
        
        // Shows a generic "user profile" title until checkCompleted replaces it with the user's
        // name.
        if(actionBar != null) { 
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP  | ActionBar.DISPLAY_SHOW_CUSTOM);
            View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            ((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.user_profile));
           
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(vwCustom, params);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.transparent_icon);
        }       
        
        imgBadge = (ImageView) findViewById(R.id.imgBadge);
        btnRankTable = findViewById(R.id.btnRankTable);
        btnRankTable.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(_self, RankTableActivity.class);
                startActivity(intent);
            }
        });
        
        txtTotalPoint = (TextView) findViewById(R.id.txtTotalPoint);
        
        imgCover = (ImageView)findViewById(R.id.imgCover);
        
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The fragment manager is needed by the TabsAdapter and by showCommentDialog, so it is
        // taken from the support library if none is set yet.
        if(fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        
        tabs.invalidate();
    }
    
    /**
     * Starts the user info and hot photo requests one after the other without waiting, and shows a
     * loading dialog. Completion is joined in checkCompleted through the isCalled flags.
     */
    @Override
    protected void initData() {
        // get user info and hot photo list
        this.showLoading(getResources().getString(R.string.loading_win_title),
            getResources().getString(R.string.loading_msg_downloadserver), null);
            
        // Slot 0. Only a non-null response with return status "OK" marks the slot done. Any other
        // answer shows an error whose cancel finishes the activity, so checkCompleted never builds
        // the screen in that case.
        isCalling[0] = rat.getUserInfoTaker().getData(strCurrentUserId, new BasicCallBack<UserInfoResponse>(){
            @Override
            public void recivedData(UserInfoResponse data){
                
                if(data != null && data.getReturnStatus() != null && data.getReturnStatus().equals("OK")){                
                    // record userInfo Response
                    
                    userInfoResponse = data;
                    isCalling[0] = false;
                    isCalled[0] = true;
                    checkCompleted();
                    
                }else{
                    // A null response has no reason to show, so the generic unknown-error text is
                    // used.
                    String strMessage = data != null ? data.getReason() : getResources().getString(R.string.error_unknown);
                    showError("", strMessage, new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }

            // The exception type picks the message: a timeout maps to the timeout text and an
            // unknown host to the no-network text, and anything unmatched keeps the unknown-error
            // text. Closing the dialog finishes the activity.
            @Override
            public void onFail(final Exception ex) {
                if(_AbstractResourceTaker.ISDEBUG) {
                    Log.d(getClass().getName(), "MiscItem fail", ex);
                }                
                String strMessage = getResources().getString(R.string.error_unknown);
                if(ex instanceof SocketTimeoutException) {
                    strMessage = getResources().getString(R.string.error_network_timeout);
                } else if(ex instanceof UnknownHostException) {
                    strMessage = getResources().getString(R.string.error_no_network);
                } else if(ex instanceof SocketException) {
                    strMessage = getResources().getString(R.string.error_network_timeout);
                } else if (ex instanceof HttpHostConnectException) { 
                    strMessage = getResources().getString(R.string.error_server_maintain);
                }
                
                dismissLoading();
                
                showError("", strMessage, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        });
        
        // Slot 1, asking for the user's hot photos starting at 0. The photo list is only needed
        // for the cover image, so any response is accepted, including null.
        isCalling[1] = rat.getUserHotPhotoListTaker().getData(new UserPhotoKeyBean(strCurrentUserId, 0), new BasicCallBack<PhotoListResponse>(){
            @Override
            public void recivedData(PhotoListResponse  data){
                // record photo list Response
                photoListResponse = data;
                                
                isCalling[1] = false;
                isCalled[1] = true;
                checkCompleted();
                
            }

            // A failure still marks the slot done, so the profile loads without a cover image
            // instead of stalling on the loading dialog.
            @Override
            public void onFail(final Exception ex) {
                isCalling[1] = false;
                isCalled[1] = true;
                checkCompleted();
            }
        });
    }
    
    /**
     * Both callbacks call this, possibly on different threads. The screen is built only when both
     * slots are done, and the UI work is posted to _Handler, not run on the calling thread.
     */
    @Override
    protected void checkCompleted(){
        if(isCalled[0]&& isCalled[1]) {
            // Reaching here means the user info request succeeded, because slot 0 is only marked
            // done on an "OK" response. That is why userInfoResponse is read without a null check.
            this._Handler.post(new Runnable(){
                @Override
                public void run(){
                    // set title
                    if(actionBar != null) { 
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP  | ActionBar.DISPLAY_SHOW_CUSTOM);
                        View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
                        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                        ((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(userInfoResponse.userInfo.name);
                       
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setCustomView(vwCustom, params);
                        actionBar.show();
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                        actionBar.setIcon(R.drawable.transparent_icon);
                    }       
                    
                    // The profile view event is split between own and other users. Only another
                    // user's profile records the name as an event parameter.
                    if(strCurrentUserId !=null &&
                            strCurrentUserId.equals(rat.getUserId())) {
                        FlurryAgent.logEvent("Own Profile");
                    } else {
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("User Name", userInfoResponse.userInfo.name);
                        FlurryAgent.logEvent("Other User Profile", param);                        
                    }
                    
                    // set badge
                    switch(userInfoResponse.userInfo.level){
                        // Levels 1 to 5 each map to a badge drawable. Any other level leaves the
                        // badge image as the layout set it.
                        case 1:
                            imgBadge.setImageResource(R.drawable.badge1);
                            break;
                        case 2:
                            imgBadge.setImageResource(R.drawable.badge2);
                            break;
                        case 3:
                            imgBadge.setImageResource(R.drawable.badge3);
                            break;
                        case 4:
                            imgBadge.setImageResource(R.drawable.badge4);
                            break;
                        case 5:
                            imgBadge.setImageResource(R.drawable.badge5);
                            break;
                    }
                    
                    // set Total Point
                    txtTotalPoint.setText(userInfoResponse.userInfo.totalShare+"");
                    
                    // imgCover
                    if(photoListResponse != null &&
                        photoListResponse.photoList != null &&
                        photoListResponse.photoList.size()>0) {
                        
                        // The cover image is the HD version of the first photo in the hot list.
                        PhotoBean photoBean = photoListResponse.photoList.get(0);
                        
                        AQuery aqLoadImage = new AQuery(imgCover);
                        
                        // Runs after AQuery has downloaded the image. It fades the left half of
                        // the cover into transparency before showing it, and leaves the ImageView
                        // untouched if the status or bitmap is bad.
                        BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                            @Override
                            public void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {  
                                // Only an HTTP 200 with a decoded bitmap is drawn; any other
                                // status shows nothing.
                                if(status.getCode() == 200) {
                                    if(bitmap != null) {
                                        // A mutable bitmap can be drawn into directly. An
                                        // immutable one has to be copied first, as the other
                                        // branch does.
                                        if(bitmap.isMutable()){
                                            int intWidth = bitmap.getWidth();
                                            int intHeight = bitmap.getHeight();                            
                                            
                                            Canvas bigCanvas = new Canvas(bitmap);
                                            bigCanvas.drawBitmap(bitmap, 0, 0, null);     
                                                                                        
                                            Paint paint = new Paint();                            
                                            // The gradient runs from fully transparent white at
                                            // x=0 to opaque white at x=width/2, and CLAMP keeps it
                                            // opaque beyond that. For an 800 px wide image, alpha
                                            // rises from 0 at x=0 to about half at x=200 and full
                                            // from x=400 on.
                                            Shader shader = new LinearGradient (0,0,intWidth/2,0, 0x00FFFFFF,0xFFFFFFFF, Shader.TileMode.CLAMP);
                                            paint.setShader(shader);
                                            // DST_IN keeps the image's colors and multiplies its
                                            // alpha by the gradient's alpha, so only transparency
                                            // changes. The rectangle covers the whole bitmap.
                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));                            
                                            bigCanvas.drawRect(0,0, intWidth,bitmap.getHeight(), paint);
                                            
                                            iv.setImageBitmap(bitmap);
                                        }else{
                                            // An ARGB_8888 copy that can take the alpha mask,
                                            // since the downloaded bitmap can't be changed.
                                            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                            int intWidth = mutableBitmap.getWidth();
                                            int intHeight = mutableBitmap.getHeight();
                                            
                                            if(ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "ImageBannerProcesser transform: bitmap size:"+intWidth+" x "+intHeight);}
                                            // A fresh bitmap of the same size becomes the shown
                                            // image. The intermediate copy is drawn into it and
                                            // then recycled to free its pixels at once.
                                            Bitmap b = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
                                            
                                            Canvas bigCanvas = new Canvas(b);
                                            bigCanvas.drawBitmap(mutableBitmap, 0, 0, null);                                    
                                            mutableBitmap.recycle();
                                            
                                            Paint paint = new Paint();                            
                                            Shader shader = new LinearGradient (0,0,intWidth/2,0, 0x00FFFFFF,0xFFFFFFFF, Shader.TileMode.CLAMP);
                                            paint.setShader(shader);
                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));                            
                                            bigCanvas.drawRect(0,0, intWidth,bitmap.getHeight(), paint);
                                            
                                            iv.setImageBitmap(b);
                                        }
                                    }
                                }
                            }
                        };
                        // Setting the URL on the callback lets AQuery load it into the ImageView
                        // given when the AQuery was created.
                        cb.url(photoBean.imageHDUri);
                        
                        aqLoadImage.image(cb);
                    }
                    
                    // The pager is built only now, after userInfoResponse is set, because the
                    // adapter and logFlurry read the user's name from it.
                    buildPhotoFragment();                    
                    
                    // Hides the dialog shown by initData, once the title, badge and points are set
                    // and the cover load has started.
                    dismissLoading();
                }
            });
        }
    }
    
    /**
     * Posted to _Handler, so the tabs are built after the current run finishes. The adapter
     * constructor already binds the ViewPager, and the two addTab calls define page 0 (latest
     * uploads) and page 1 (most shares), the order logFlurry assumes.
     */
    void buildPhotoFragment(){
        _Handler.post(new Runnable(){
            public void run() {
                // The adapter keeps userInfoResponse to pass to logFlurry on each page change.
                TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager, userInfoResponse);
                Bundle t1 = new Bundle();
                // Each tab gets its own Bundle, so both pages share the fragment class but differ
                // by type and carry the same user id.
                t1.putString(EXTRA_TYPE, "TYPE_NEW");
                t1.putString(EXTRA_USERID, strCurrentUserId);
                tabAdapter.addTab(
                        actionBar.newTab()
                                        .setText(getResources().getString(R.string.user_latest_upload))
                                        .setIcon(R.drawable.rating_important),
                        UserImageListFragment.class, t1,R.drawable.rating_important,getResources().getString(R.string.user_latest_upload));
                    
                Bundle t2 = new Bundle();         
                t2.putString(EXTRA_TYPE, "TYPE_HOT");
                t2.putString(EXTRA_USERID, strCurrentUserId);
                tabAdapter.addTab(
                        actionBar.newTab()
                                        .setText(getResources().getString(R.string.user_most_share))
                                        .setIcon(R.drawable.rating_good),
                        UserImageListFragment.class, t2,R.drawable.rating_good,getResources().getString(R.string.user_most_share));                
                
                // setAdapter was already done in the TabsAdapter constructor, so this binds the
                // same adapter again.
                viewPager.setAdapter(tabAdapter);
                // setViewPager makes the strip the pager's page listener. Handing the adapter to
                // the strip as its listener keeps onPageSelected reaching the adapter.
                tabs.setViewPager(viewPager);
                tabs.setOnPageChangeListener(tabAdapter);
                // Each rebuild starts on the first page, and the static position is reset to match
                // before logging.
                intCurrentViewPagerItem = 0;
                viewPager.setCurrentItem(intCurrentViewPagerItem);
                
                logFlurry(userInfoResponse);
            }
        });
    }
    
    /**
     * Picks one of four Flurry events from isOwnProfile and the current page. Example: another
     * user's profile on page 1 logs "Other User Most Share Photo List" with that user's name. On
     * the own profile no parameters are sent.
     */
    private static void logFlurry(UserInfoResponse userInfoResponse) {
        if(isOwnProfile) {
            if(intCurrentViewPagerItem == 0) {
                FlurryAgent.logEvent("Own Latest Submit Photo List");
            } else {
                FlurryAgent.logEvent("Own Most Share Photo List");
            }
        } else {
            Map<String, String> parameter = new HashMap<String, String>();
            parameter.put("User Name", userInfoResponse.userInfo.name);
            
            if(intCurrentViewPagerItem == 0) {
                FlurryAgent.logEvent("Other User Latest Submit Photo List", parameter);
            } else {
                FlurryAgent.logEvent("Other User Most Share Photo List", parameter);
            }
        }
    }
    
    /**
     * Only the "fb" type starts any work. It loads the signed-in Facebook profile through
     * MyInfoTaker, then passes its id, name, e-mail, image URL and gender, with the active
     * session's token and the user's country, to socialUtil.login. Every outcome of that path is
     * posted to _Handler, dismisses the loading dialog and then reaches the callback argument,
     * which must not be null.
     */
    @Override
    public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc){
        if(ResourceTaker.ISDEBUG) {
            Log.d(getClass().getName(), "FB get user info form facebook");
        }            
        showLoading(getResources().getString(R.string.loading_win_title),
            getResources().getString(R.string.loading_msg_downloadserver), null);            
        
        // Cleared so a later activity result is not taken as coming from Facebook unless
        // onActivityResult sets it again.
        bnFromFacebook = false;
        // facebookconnect
        if("fb".equals(type)) {
            MyInfoTaker taker = new MyInfoTaker(rat, null);
            taker.getData(new BasicCallBack<MyInfoBean>(){
                @Override
                public void recivedData(MyInfoBean data) {
                    if(data != null) {
                        if(ResourceTaker.ISDEBUG) {
                            Log.d(getClass().getName(), "FB login to whatscap social connect");
                        }
                        // The access token is read from the active session at this moment, so the
                        // session must still be open when the profile answer arrives.
                        socialUtil.login(type, data.strId, Session.getActiveSession().getAccessToken(), data.strName, data.strEMail, null, data.strImageURL, data.strGender,
                            rat.getUserCountry(),
                            new BasicCallBack<LinkageStatusResponse>() {
                                @Override
                                public void recivedData(final LinkageStatusResponse response) {
                                    // The response goes to the caller unchanged, whatever its
                                    // return status; the caller decides what a non-OK status
                                    // means.
                                    _Handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            bc.recivedData(response);
                                        }});
                                }
    
                                @Override
                                public void onFail(final Exception ex) { 
                                    // The caller is told about the failure first, then a dialog
                                    // shows a network-specific message. Closing that dialog does
                                    // nothing further.
                                    _Handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            bc.onFail(ex);
                                            // show error
                                            String strMessage = getResources().getString(R.string.error_unknown);
                                                                                    
                                            if(ex instanceof SocketTimeoutException) {
                                                strMessage = getResources().getString(R.string.error_network_timeout);
                                            } else if(ex instanceof UnknownHostException) {
                                                strMessage = getResources().getString(R.string.error_no_network);
                                            } else if(ex instanceof SocketException) {
                                                strMessage = getResources().getString(R.string.error_network_timeout);
                                            } else if (ex instanceof HttpHostConnectException) { 
                                                strMessage = getResources().getString(R.string.error_server_maintain);
                                            }
                                            
                                            showError("", strMessage, new DialogInterface.OnCancelListener(){
                                                @Override
                                                public void onCancel(DialogInterface dialog) {                                                
                                                }
                                            });
                                        }});
                                }});
                    } else {
                        // A null profile is reported as a failure with a plain Exception, and no
                        // error dialog is shown.
                        _Handler.post(new Runnable(){
                            @Override
                            public void run() {
                                dismissLoading();
                                bc.onFail(new Exception("empty profile data"));
                            }});
                    }
                }
    
                @Override
                public void onFail(final Exception ex) {
                    if(ResourceTaker.ISDEBUG) {
                        Log.d(getClass().getName(), "fail to get fb my info", ex);
                    }
                    // Same handling as a failed login: dismiss the loading dialog, notify the
                    // caller, then map the exception type to a message and show it.
                    _Handler.post(new Runnable(){
                        @Override
                        public void run() {
                            dismissLoading();
                            bc.onFail(ex);
                            // show error
                            String strMessage = getResources().getString(R.string.error_unknown);
                                                                    
                            if(ex instanceof SocketTimeoutException) {
                                strMessage = getResources().getString(R.string.error_network_timeout);
                            } else if(ex instanceof UnknownHostException) {
                                strMessage = getResources().getString(R.string.error_no_network);
                            } else if(ex instanceof SocketException) {
                                strMessage = getResources().getString(R.string.error_network_timeout);
                            } else if (ex instanceof HttpHostConnectException) { 
                                strMessage = getResources().getString(R.string.error_server_maintain);
                            }
                            
                            showError("", strMessage, new DialogInterface.OnCancelListener(){
                                @Override
                                public void onCancel(DialogInterface dialog) {                                                
                                }
                            });
                        }});
                }
            });
        }        
    }
    
    /**
     * Moves the Facebook share flow one step forward, depending on the session's state. With no
     * open session it opens one, asking the user first when there is a photo. With an open session
     * lacking publish rights it requests them. With publish rights it shares if socialUtil is
     * logged in, and otherwise connects first. The session callbacks call back into here, so this
     * runs again once each step completes.
     */
    @Override
    public void publishSCADPhoto(String type, AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {        
        if("fb".equals(type)) {
            // login FB Facebook
            if(Session.getActiveSession() == null || !Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()) {
                // A confirmation dialog appears only when there is a photo to share. With no
                // photo, the session is opened at once.
                if(photoBean != null) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(_self);
                    ab.setMessage(getResources().getString(R.string.fb_login_msg));
                    ab.setPositiveButton(getResources().getString(R.string.fb_login_join), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Session session = Session.getActiveSession();
                            // The status callback carries the photo and the caller's callback
                            // through the login, so onSessionStateChange can continue the share
                            // once the session opens.
                            SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
                            // A session that exists but was never opened is opened for read with
                            // the app's read permissions. Otherwise openActiveSession builds and
                            // opens a new one, with the login UI allowed.
                            if (session != null && !session.isOpened() && !session.isClosed()) {
                                if(ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openForRead");}
                                Session.OpenRequest request = new Session.OpenRequest(_self)
                                    .setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
                                    .setDefaultAudience(SessionDefaultAudience.EVERYONE);
                                    request.setCallback(statusCallback);
                                    session.openForRead(request);
                            } else {
                                if(ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openActiveSession with callback");}
                                Session.openActiveSession(_self, true, statusCallback);
                            }
                            dialog.dismiss();
                        }});
                    // Cancelling only closes the dialog; the share is dropped and no callback is
                    // told.
                    ab.setNegativeButton(getResources().getString(R.string.fb_login_cancel), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }});
                    ab.show();
                } else {                    
                    // Same opening logic as the dialog's positive button, without asking the user.
                    Session session = Session.getActiveSession();
                    SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
                    if (session != null && !session.isOpened() && !session.isClosed()) {
                        if(ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openForRead");}
                        Session.OpenRequest request = new Session.OpenRequest(_self)
                            .setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
                            .setDefaultAudience(SessionDefaultAudience.EVERYONE);
                            request.setCallback(statusCallback);
                            session.openForRead(request);
                    } else {
                        if(ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openActiveSession with callback");}
                        Session.openActiveSession(_self, true, statusCallback);
                    }
                }

            } else if(!canPublish()) {
                // grant permission
                requestNewPermissions(photoBean, bc);
            } else {
                // When socialUtil already has a login, the share goes ahead at once. Without a
                // photo, nothing further happens on this branch.
                if(socialUtil.isLogin()) {
                    if(photoBean != null){ 
                        publishSCADPhoto(photoBean);
                    }
                } else {
                    // With no caller callback, a fallback is used: it shares on an "OK" linkage
                    // answer and logs out on any other answer or failure. With a callback given,
                    // the caller gets the answer instead, and no photo is shared here.
                    if(bc == null) {
                        socialConnect(type, new BasicCallBack<LinkageStatusResponse> () {
                            @Override
                            public void recivedData(
                                    LinkageStatusResponse response) {
                                if("OK".equals(response.getReturnStatus())) {
                                    if(photoBean != null){ 
                                        publishSCADPhoto(photoBean);
                                    }
                                } else {
                                    logout();
                                }
                            }

                            @Override
                            public void onFail(Exception ex) {
                                logout();
                            }});
                    } else {
                        socialConnect(type, bc);
                    }
                }
            }
        }
    }
    
    /**
     * Shares through the connection id held by rat.getSocialUtil(); the local variable shadows the
     * socialUtil field. Without a connection id, it connects first and calls itself again after an
     * "OK" answer.
     */
    private void publishSCADPhoto(AdPhotoBean photoBean) {
        SocialUtil socialUtil = rat.getSocialUtil(); 
        String strConnectionId = socialUtil.getConnectionId();
        
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB strConnectionId: "+strConnectionId);}
        // A null or empty connection id means the Facebook link is not set up yet, so the else
        // branch connects first.
        if(!TextUtils.isEmpty(strConnectionId)) {
            socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>() {
                @Override
                public void recivedData(final ShareResponse data) {
                    _Handler.post(new Runnable(){
                        public void run(){
                            // Only an "OK" share result shows a toast. A failed or non-OK share
                            // gives the user no message.
                            if(data != null && "OK".equals(data.getReturnStatus())) {
                                Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
                            }
                        }});
                }

                @Override
                public void onFail(final Exception ex) {
                    _Handler.post(new Runnable(){
                        public void run(){                                    
                        }});
                }});
        } else {
            // On an "OK" linkage answer this method runs again for the same photo. Any other
            // answer or a failure logs out of Facebook and socialUtil and resets the permission
            // flags.
            socialConnect("fb", new BasicCallBack<LinkageStatusResponse>() {
                @Override
                public void recivedData(LinkageStatusResponse response) {                    
                    if("OK".equals(response.getReturnStatus())) {
                        if(photoBean != null){ 
                            publishSCADPhoto(photoBean);
                        }
                    } else {
                        logout();
                    }
                }

                @Override
                public void onFail(Exception ex) {
                    logout();
                }});
        }
    } 
    
    /**
     * Called by both status callbacks and by onResume. Nothing happens unless the session is open.
     * An open session with publish rights continues the share. One without them triggers at most
     * one permission request, until logout clears the flags.
     */
    @Override
    public void onSessionStateChange(Session session, SessionState state,
        Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : "+ state.isOpened());}
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : "+ session.isOpened());}
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : "+ session.isClosed());}
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : "+ (adPhoto == null ? "null": "not null"));}
        
        if(session != null && session.isOpened()) {
            // With publish rights granted, control goes back to the public publishSCADPhoto, which
            // then takes its shared or connect branch.
            if(canPublish()) {
                UserProfileActivity.this.publishSCADPhoto("fb", adPhoto, bc);
            } else if(!requestingFBPermission && !requestedFBPermission){
                requestingFBPermission = true;
                if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");}
                requestNewPermissions(adPhoto, bc);
            }
        }
    }
    
    /**
     * Adapts Session.StatusCallback to onSessionStateChange, passing along the photo and caller
     * callback captured when the login started.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        private AdPhotoBean photoBean = null;
        private BasicCallBack<LinkageStatusResponse> bc;
        
        /**
         * Leaves the photo and callback null. This form is used for the restored session in
         * onCreate.
         */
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
     * Asks the open session for the publish permissions, using SocialUtil.REAUTH_ACTIVITY_CODE as
     * the request code. The result comes back through onActivityResult and then
     * NewPermissionsCallBack, which carries the photo and callback. A closed or missing session
     * makes this a no-op.
     */
    @Override
    public void requestNewPermissions(final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
        Session session = Session.getActiveSession();
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB requestNewPermissions: photoBean is "+(photoBean == null ? "null" : "not null")+ " going to call? " + (session != null && session.isOpened() && !session.isClosed()));}        
        if (session != null && session.isOpened() && !session.isClosed()) {
            try {
                Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
                Session.NewPermissionsRequest newPermissionsRequest = 
                        new Session.NewPermissionsRequest(_self,
                            ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
                            .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                            .setCallback(newPermissionCallBack).setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }catch(UnsupportedOperationException e){
                if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB requestNewPermissions fail: "+e.toString(), e);}
            }
        }
    }

    /**
     * Handles the result of one publish-permission request. It acts at most once per instance, and
     * only when every publish permission was granted, then connects the Facebook account to
     * continue the share.
     */
    private class NewPermissionsCallBack implements Session.StatusCallback {
        private AdPhotoBean photoBean;
        private BasicCallBack<LinkageStatusResponse> bc;
        /**
         * The SDK may deliver more than one state change for a single request. This flag makes
         * only the first one count.
         */
        private boolean called = false;
        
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
            if(!called) {
                called = true;
                if(session != null) {
                    List<String> permissions = session.getPermissions();
                    boolean allowPermission = checkPermissionGrant(permissions);
                    if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: "+ allowPermission);}                      
                    // Continues only if the request succeeded and granted every publish
                    // permission, and no earlier callback has already done so. Setting
                    // requestedFBPermission here blocks any later request.
                    if(exception == null && session != null && session.isOpened() && allowPermission && !requestedFBPermission) {
                        requestedFBPermission = allowPermission;
                        // Without a caller callback, a fallback shares the photo on an "OK"
                        // linkage answer and logs out otherwise.
                        if(bc == null) {
                            bc = new BasicCallBack<LinkageStatusResponse>(){
                                @Override
                                public void recivedData(LinkageStatusResponse response) {
                                    if("OK".equals(response.getReturnStatus())) {
                                        if(photoBean != null){ 
                                            publishSCADPhoto(photoBean);
                                        }
                                    } else {
                                        logout();
                                    }
                                }

                                @Override
                                public void onFail(Exception ex) {
                                    logout();
                                }
                                
                            };
                        }                    
                        // The loading dialog and result handling happen inside socialConnect. This
                        // only starts it.
                        UserProfileActivity.this.socialConnect("fb", bc);
                    }
                }
            }
        }        
    }
    
    /**
     * True only for an open active session that holds every permission in
     * FACEBOOKAPP_PUBLISH_PERMISSION_LIST. With no session, or a session that is not open, it
     * returns false.
     */
    @Override
    public boolean canPublish() {
        boolean bnCanPublish = false;
        Session session = Session.getActiveSession();
        if(session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();            
            bnCanPublish = checkPermissionGrant(permissions);
        }
        return bnCanPublish;
    }
    
    /**
     * Checks that the list holds every required publish permission. It stops at the first missing
     * one. The list must not be null.
     */
    @Override
    public boolean checkPermissionGrant(List<String> permissions) {
        // Starts as true, so if the required list were empty, any permission list would pass.
        boolean allowPermission = true; 
        
        if(ResourceTaker.ISDEBUG){Log.d(getClass().getName(), "FB PermissionGrant: "+permissions);}
        // Example: if the required list holds two permissions and the session has only the first,
        // the second check fails and the result is false.
        for(String p: ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
            if(!permissions.contains(p)) {
                allowPermission = false;
                break;
            }
        }
        
        return allowPermission;
    } 
    
    /**
     * Closes the Facebook session and clears its cached token, then detaches it as the active
     * session. It resets all three request flags, so the next open session can ask for permissions
     * again, and logs out of socialUtil.
     */
    @Override
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        }
        // Cleared even if there was no session, so the next publishSCADPhoto always takes the
        // open-session branch.
        Session.setActiveSession(null);
        
        requestingFBPermission = false;
        requestedFBPermission = false;
        
        requestingSocialConnect = false;
        
        socialUtil.logout();
    }

    /**
     * Opens the comment dialog for one photo. The id goes in the arguments under "EXTRA_PHOTOID",
     * the key CommentDialog reads back.
     */
    @Override
    public void showCommentDialog(long photoId) {
        CommentDialog dialog = new CommentDialog();
        Bundle args = new Bundle();
        args.putLong("EXTRA_PHOTOID", photoId);
        dialog.setArguments(args);
        
        // Uses the fragment manager set in buildLayout, so this must not be called before onCreate
        // has run it.
        dialog.show(fragmentManager, "CommentDialog");
    }
    
}
