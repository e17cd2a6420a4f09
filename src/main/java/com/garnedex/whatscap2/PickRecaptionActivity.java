/*
 * Shows a four-page tabbed pager of image-list fragments (hot, new, publish, fav) for one category
 * taken from the launching intent, and passes a pick made in a child screen back to its own
 * caller. It also runs a Facebook flow for sharing an ad photo. The public publishSCADPhoto opens
 * a session if needed, and the session callback goes through onSessionStateChange. That step
 * either publishes at once or asks for publish permissions, whose callback then does a social
 * login through socialConnect before the private publishSCADPhoto shares the photo. The flags
 * requestingFBPermission and requestedFBPermission keep permission prompts from repeating, and
 * logout resets them.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.SocialUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Picture Recaption Activity
 */
public class PickRecaptionActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin, _InterfaceAdToSection{
	/**
	 * Assigned in onCreate before buildLayout runs, because buildLayout inflates the centred
	 * action-bar title with it.
	 */
	LayoutInflater inflater;
	
	ViewPager viewPager;
	PagerSlidingTabStrip tabs;
	
	AdPhotoListResponse adPhotoListResponse;
	SettingResponse settingResponse;
	
	final static public String EXTRA_CAT = "EXTRA_CAT";
	final static public String EXTRA_ISFROMPHOTOCOMMENT = "EXTRA_ISFROMPHOTOCOMMENT";

	String strCurrentCatId;
	/**
	 * Index of the visible page. onPageSelected updates it, buildPhotoFragment resets it to 0, and
	 * onTabClick compares against it to tell a re-tap from a switch.
	 */
	int intCurrentViewPagerItem;
	
	boolean[] isCalling = { false, false, false };
	/**
	 * checkCompleted acts only when all three entries are true.
	 */
	boolean[] isCalled = { false, false, false };
	
	private boolean isFromPhotoComment = false;
	
	/** Call back */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Set just before onSessionStateChange asks for publish permissions and left set until logout,
	 * so later state changes do not prompt again.
	 */
	boolean requestingFBPermission = false;
	/**
	 * Set by NewPermissionsCallBack once every publish permission is granted, which stops a second
	 * social connect for the same grant.
	 */
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	
	SocialUtil socialUtil;
	
	/**
	 * Keyed by page position: instantiateItem adds each attached fragment and destroyItem removes
	 * it, so onTabClick can reach the live fragment of a page.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the child picker returns OK, its data intent is handed unchanged to this activity's
		// caller and this screen closes, so the pick travels back two levels.
		if(requestCode==Consts.REQUESTCODE_PICK_RECAPTION && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Facebook login and reauthorization screens report back here, and the active session
		// needs the result to finish opening or granting permissions.
		if( Session.getActiveSession() != null ){
			Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
		}
	}

	
	@Override
	public void onResume(){
		super.onResume();
		
		if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onResume");
		
		// Replays the state with no photo and no callback, so onSessionStateChange only logs here
		// and publishes nothing.
		Session session = Session.getActiveSession();
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null, null, null);
		}
	}
    
    @Override
    public void onPause(){
    	super.onPause();
    }
    
    @Override
	public void onStop(){
		super.onStop();
	}
    

	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		socialUtil = SocialUtil.getInstance(_self, rat);
		
		// FB initial, check on onResume
		Session session = Session.getActiveSession();
		// A saved session is restored first, otherwise a new one is made. Either way it becomes
		// the active session, which every later Session.getActiveSession call in this class reads.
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
		
		// Without extras the category is the empty string and the photo-comment flag stays false.
		// Every tab fragment receives these two values.
		if(getIntent().getExtras()!=null){
			Bundle b = getIntent().getExtras();
			strCurrentCatId = CommonUtil.checkStringNull(b.getString(EXTRA_CAT), "");
			isFromPhotoComment = b.getBoolean(EXTRA_ISFROMPHOTOCOMMENT, false);
		}else{
			strCurrentCatId = "";
		}
		// Must come before buildLayout, which uses the inflater.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up button closes the screen without setting a result.
        case android.R.id.home:
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_recaption);

		if(actionBar!=null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams( ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.strAskCaption));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(vwCustom, layoutParams);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            
            actionBar.setIcon(R.drawable.transparent_icon);
		}
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		
		// Get the view pager.
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The limit of 6 is above the four tabs, so once created every page stays attached while
		// swiping and destroyItem is not called by page changes.
		viewPager.setOffscreenPageLimit(6);
		
		// Keeps a manager already set by the base activity and falls back to the support fragment
		// manager otherwise.
		if(fragmentManager==null) fragmentManager = getSupportFragmentManager();
	}
	
	@Override
	protected void initData() {
		buildPhotoFragment();
	}

	@Override
	protected void checkCompleted() {
		// Needs all three loads flagged done. The rebuild is posted to _Handler, and
		// buildPhotoFragment posts its own work again.
		if(isCalled[0] && isCalled[1] && isCalled[2]){
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					buildPhotoFragment();
					dismissLoading();
				}
			});
		}
	}
	
	/**
	 * Builds the adapter only while the pager has none, so a repeat call just returns to the first
	 * page. Each tab gets a fresh Bundle holding its type key, the category and the photo-comment
	 * flag.
	 */
	void buildPhotoFragment(){
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "buildPhotoFragment");
				if(viewPager.getAdapter()==null){
					viewPager.setAdapter(null);
					tabs.invalidate();
					
					// The TabsAdapter constructor sets itself as the pager's adapter and page
					// listener, and each addTab below calls notifyDataSetChanged so the pager sees
					// the new count.
					final TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);

					Bundle b = new Bundle();
					b.putString("EXTRA_TYPE", "TYPE_HOT");
					b.putString("EXTRA_CAT", strCurrentCatId);
					b.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_hot)).setIcon(R.drawable.rating_important), PickRecaptionImageListFragment.class,
							b, getString(R.string.type_hot));

					b = new Bundle();
					b.putString("EXTRA_TYPE", "TYPE_NEW");
					b.putString("EXTRA_CAT", strCurrentCatId);
					b.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_new)).setIcon(R.drawable.rating_good), PickRecaptionImageListFragment.class,
							b, getString(R.string.type_new));

					b = new Bundle();
					b.putString("EXTRA_TYPE", "TYPE_PUBLISH");
					b.putString("EXTRA_CAT", strCurrentCatId);
					b.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_publish)).setIcon(R.drawable.rating_favorite), PickRecaptionImageListFragment.class,
							b, getString(R.string.type_publish));

					b = new Bundle();
					b.putString("EXTRA_TYPE", "TYPE_FAV");
					b.putString("EXTRA_CAT", strCurrentCatId);
					b.putBoolean(EXTRA_ISFROMPHOTOCOMMENT, isFromPhotoComment);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_fav)).setIcon(R.drawable.rating_favorite), PickRecaptionImageListFragment.class,
							b, getString(R.string.type_fav));
					
					// Attached only after all four tabs exist, so the strip reads four titles from
					// getPageTitle. Binding the strip makes it the pager's listener, so the
					// adapter is handed to the strip as a delegate to keep receiving
					// onPageSelected.
					tabs.setViewPager(viewPager);
					tabs.setOnPageChangeListener(tabAdapter);
				}
				// Both a first build and a rebuild start on the hot tab, and the tracked index is
				// kept in step with it.
				viewPager.setCurrentItem(0);
				intCurrentViewPagerItem = 0;
			}
		});
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Logs one analytics event on each start of the activity, including returns from other
	    // screens.
	    FlurryAgent.logEvent("Pick Recaption Image");
	}

	/**
	 * Pager adapter over an ordered TabInfo list, where list position is page index and tab
	 * identity. It also listens for action-bar tab selection, page changes and strip tab clicks,
	 * mapping each back to a page index.
	 */
	public class TabsAdapter extends FragmentPagerAdapter
	        implements ActionBar.TabListener, ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener {
	    private final Context mContext;
	    private final ViewPager mViewPager;
	    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	    FragmentManager fm;
	    

	    final class TabInfo {
	        private final Class<?> clss;
	        private final Bundle args;
	        private final String title;

	        TabInfo(Class<?> _class, Bundle _args, String _title) {
	            clss = _class;
	            args = _args;
	            title = _title;
	        }
	    }

	    public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fragmentManager) {
	        super(fragmentManager);
	        fm = fragmentManager;
	        mContext = activity;
	        mViewPager = pager;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	    }

	    /**
	     * The tab's tag is the same TabInfo object stored in mTabs, which lets onTabSelected find
	     * its page by reference.
	     */
	    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String title) {
	        TabInfo info = new TabInfo(clss, args, title);
	        tab.setTag(info);
	        tab.setTabListener(this);
			mTabs.add(info);
	        notifyDataSetChanged();
	    }

		@Override
		public void onPageScrollStateChanged(int state) {
		    if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPageScrollStateChanged: " + state);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		    if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPageScrolled: " + position);
		}
		
		@Override
		public void onPageSelected(int position) {
		    if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPageSelected: " + position);
		    intCurrentViewPagerItem = position;
		}
	
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		    // Compares by reference with the stored TabInfo objects. With tags [hot, new, publish,
		    // fav], selecting the tab tagged new moves the pager to index 1.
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
	
		@Override
		public Fragment getItem(int position) {
	        // FragmentPagerAdapter calls this only when its fragment manager holds no fragment for
	        // the position. A new instance is built from the tab's class name with that tab's
	        // arguments.
	        TabInfo info = mTabs.get(position);
	        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "getItem: " + info.args.getString("EXTRA_TYPE") + "/" + info.args.getString("EXTRA_CAT"));
	        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}
	
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "instantiateItem: " + position);
			// The base class returns either an existing fragment or one made by getItem.
			// Registering here covers both, so the map holds the same instance the pager shows.
			Fragment fragment = (Fragment)super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "destroyItem: " + position);
			// Dropping the entry first means onTabClick never reaches a fragment the pager is
			// detaching.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
	
		/**
		 * Returns null for a position with no attached fragment.
		 */
		public Fragment getRegisteredFragment(int position) {
		    return registeredFragments.get(position);
		}
		
		@Override
		public int getCount() {
		    // One page per addTab call, so the count is 4 after buildPhotoFragment.
		    return mTabs.size();
		}
	
		/**
		 * This method may be called by the ViewPager to obtain a title string to describe the specified page. This method may return null indicating no title for this page.
		 * @return CharSequence: title
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			TabInfo info = mTabs.get(position);
	        return info.title;
		}
		
		/**
		 * A callback to be invoked when a tab has been clicked.
		 * @param position: Clicked tab position.
		 */
		@Override
		public void onTabClick(int position) {
		    if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onTabClick: " + position + "/ intCurrentViewPagerItem: " + intCurrentViewPagerItem);
		    // Only a tap on the tab already shown acts here. With page 1 visible, tapping tab 1
		    // scrolls that list to the top, while tapping tab 2 does nothing in this method and
		    // the page switch is left to the strip.
		    if(intCurrentViewPagerItem==position){
		        Fragment f = (Fragment)registeredFragments.get(intCurrentViewPagerItem);
		        // The instanceof test also skips a null entry for an unregistered position.
		        if(f instanceof _InterfaceImageListFragment) ((_InterfaceImageListFragment)f).scrollToTop();
		    }
		}
	}
	
	@Override
	public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc) {
		// Shows a loading dialog, then handles only the "fb" type: it fetches the Facebook
		// profile, then logs in to the app's service with that profile and the session token.
		// Every outcome is posted to _Handler, which dismisses the loading dialog before calling
		// bc.
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB get user info form facebook");

		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);

		if("fb".equals(type)){
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>() {

				@Override
				public void recivedData(MyInfoBean infoBean) {
					if(infoBean!=null){

						if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB login to whatscap social connect");
						// Birthday is sent as null, and the country comes from the shared resource
						// object, not from Facebook.
						socialUtil.login(
								type, infoBean.strId,
								Session.getActiveSession().getAccessToken(),
								infoBean.strName,
								infoBean.strEMail,
								null,//birthday,
								infoBean.strImageURL, 
								infoBean.strGender, 
								rat.getUserCountry(), new BasicCallBack<LinkageStatusResponse>() {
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
												
												// Picks the dialog text from the exception type:
												// timeouts and other socket errors use the timeout
												// text, an unresolved host uses the no-network text,
												// and anything else falls back to the unknown-error
												// text. bc.onFail runs before the dialog opens.
												String strMessage = getResources().getString(R.string.error_unknown);
												if(ex instanceof SocketTimeoutException){
													strMessage = getResources().getString(R.string.error_network_timeout);
												}else if(ex instanceof UnknownHostException){
													strMessage = getResources().getString(R.string.error_no_network);
												}else if(ex instanceof SocketException){
													strMessage = getResources().getString(R.string.error_network_timeout);
												}else if(ex instanceof HttpHostConnectException){
													strMessage = getResources().getString(R.string.error_server_maintain);
												}
												showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface arg0) {
												}
												});
											}
										});
									}
						});
					}else{
						// A null profile counts as a failure, so bc always gets exactly one
						// answer.
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								bc.onFail(new Exception("No profile data received"));
							}
						});
					}
				}

				@Override
				public void onFail(final Exception ex) {
					if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							bc.onFail(ex);
							// Same exception-to-message mapping as the login failure above, here
							// used for a failed profile fetch.
							String strMessage = getResources().getString(R.string.error_unknown);
							if(ex instanceof SocketTimeoutException){
								strMessage = getResources().getString(R.string.error_network_timeout);
							}else if(ex instanceof UnknownHostException){
								strMessage = getResources().getString(R.string.error_no_network);
							}else if(ex instanceof SocketException){
								strMessage = getResources().getString(R.string.error_network_timeout);
							}else if(ex instanceof HttpHostConnectException){
								strMessage = getResources().getString(R.string.error_server_maintain);
							}
							showError("", strMessage, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
						}
					});
				}
			});
		}
	}

	@Override
	public void publishSCADPhoto(final String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
		// Only the "fb" type is handled. Without an open session, one is opened with a
		// SessionStatusCallback that carries this photo and bc, so the flow continues in
		// onSessionStateChange once the session opens.
		if("fb".equals(type)){
			if(Session.getActiveSession()==null || !Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()){
				Session session = Session.getActiveSession();
				SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
				if (session != null && session.isOpened() && !session.isClosed()) {
					if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openForRead");
					Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
					request.setCallback(statusCallback);
					session.openForRead(request);
				}else {
					if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openActiveSession with callback");
					Session.openActiveSession(_self, true, statusCallback);
				}
			}else if(canPublish()){
				// publish photo
				if(socialUtil.isLogin()){
					publishSCADPhoto(photoBean);
				}else if(bc==null){
					socialConnect(type, new BasicCallBack<LinkageStatusResponse>() {
						@Override
						public void recivedData(final LinkageStatusResponse response) {
							if("OK".equals(response.getReturnStatus())){
								if(photoBean!=null) publishSCADPhoto(photoBean);
							}else{
								logout();
							}
						}

						@Override
						public void onFail(final Exception ex) {
							logout();
						}
					});
				}else{
					socialConnect(type, bc);
				}
			}else{
				// Request new permission
				requestNewPermissions(photoBean, bc);
			}
		}
	}
	
	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
		Session session = Session.getActiveSession();
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions: photoBean is " + ((photoBean==null)?"null":"not null") + " going to call? " + ((session!=null && session.isOpened() && !session.isClosed())?true:false));
		// Asks only on an open session. If the SDK refuses with UnsupportedOperationException, the
		// failure is only logged and neither bc nor the photo gets a callback.
		if(session!=null && session.isOpened() && !session.isClosed()){
			try{
				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
				// The reauthorization result comes back through onActivityResult, which forwards
				// it to the active session, and the session then calls this callback.
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
						.setDefaultAudience(SessionDefaultAudience.EVERYONE).setCallback(newPermissionCallBack).setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}catch(UnsupportedOperationException e){
				if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions fail: " + e.toString(), e);
			}
		}
		
	}
	
	/**
	 * FB call back for permission request
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback{
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;

		private NewPermissionsCallBack(){super();}
		
		private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
		
		private boolean called = false;
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			if(!called){
				called = true;
				if(session!=null){
					List<String> permissions = session.getPermissions();
					boolean allowPermission = checkPermissionGrant(permissions);
					if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: " + allowPermission);
					
					if (exception == null) {
						// allowPermission is true at this point, so this marks the grant as
						// handled.
						if(session!=null && session.isOpened() && allowPermission && !requestedFBPermission){
							requestedFBPermission = allowPermission;
							// Publish it
							if(bc==null){
								bc = new BasicCallBack<LinkageStatusResponse>() {
									@Override
									public void recivedData(final LinkageStatusResponse response) {
										if("OK".equals(response.getReturnStatus())){
											if(photoBean!=null) publishSCADPhoto(photoBean);
										}else{
											logout();
										}
									}
				
									@Override
									public void onFail(final Exception ex) {
										logout();
									}
								};
							}
							socialConnect("fb", bc);
						}
					}
				}
			}
		}
	}

	/**
	 * FB call back
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;

		private SessionStatusCallback(){super();}
		
		private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception, photoBean, bc);
		}
	}

	@Override
	public void onSessionStateChange(final Session session, SessionState state, Exception exception, final AdPhotoBean adPhoto, final BasicCallBack<LinkageStatusResponse> bc) {
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : " + state.isOpened());
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : " + session.isOpened());
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : " + session.isClosed());
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : " + ((adPhoto==null)?"null":"not null"));
		// Acts only when the session is open and a photo is waiting. It publishes if the rights
		// are present, otherwise it asks for permissions once, because requestingFBPermission
		// stays true until logout.
		if(session!=null && session.isOpened() && adPhoto!=null){
			if(canPublish()){
				publishSCADPhoto(adPhoto);
			}else if(!requestingFBPermission && !requestedFBPermission){
				requestingFBPermission = true;
				if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");
				requestNewPermissions(adPhoto, bc);
			}
		}
	}
	
	@Override
	public boolean canPublish() {
		Session session = Session.getActiveSession();
		boolean allowPermission = false;
		if(session!=null && session.isOpened()){
			List<String> permissions = session.getPermissions();
			allowPermission = checkPermissionGrant(permissions);
		}
		return allowPermission;
	}
	
	@Override
	public boolean checkPermissionGrant(List<String> permissions) {
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB PermissionGrant: " + permissions);
		boolean allowPermission = true;
		for(String p:ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST){
			if(!permissions.contains(p)){
				allowPermission=false;
				break;
			}
		}
		return allowPermission;
	}

	@Override
	public void logout() {
		Session session = Session.getActiveSession();
		if(session!=null && !session.isClosed()){
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		
		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;
		
		socialUtil.logout();
	}
	
	/**
	 * Shares only when the social helper holds a non-empty connection id. The result is posted to
	 * _Handler so the toast runs there, success shows only on an "OK" status, and failures show
	 * nothing.
	 */
	private void publishSCADPhoto(final AdPhotoBean photoBean){
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB strConnectionId: " + strConnectionId);
		if(!TextUtils.isEmpty(strConnectionId)){
			socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>() {

				@Override
				public void recivedData(final ShareResponse response) {
					_Handler.post(new Runnable() {

						@Override
						public void run() {
							if(response!=null && "OK".equals(response.getReturnStatus())){
								Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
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
				}});
		}
	}
	
	@Override
	public void goToTargetSection(String strType, String strId, String name){
		if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "goToTargetSection: " + strType + "/" + strId + "/" + name);
		if(strType!=null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		}
	}
}
