/*
 * Hosts one banner at a time from one of several ad sources, chosen by a string key such as
 * "DOUBLECLICK", "ADMOB", "MTELAD" or "NOAD". switchADSource checks the key, stores the matching
 * id and an optional width and height from a JSON setting, and then calls buildLayout. buildLayout
 * removes all children, creates the SDK view for that source on first use, re-adds it, and hides
 * the other views through setVisibleForADSource. Static fields keep the last accepted source, the
 * ids and the taker, so a new instance can rebuild the same layout from its constructor when
 * sharing is on. A timer task started by startAD rotates "MTELAD" image items fetched from an
 * ADTaker, while refresh, pauseAD, resumeAD, stopAD and destroy pass lifecycle calls to whichever
 * SDK views exist.
 */
package com.evnevo.AndroidApp.AD;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amaze.ad.ABNPView;
import com.amaze.ad.AmazeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.hotmob.android.view.HotmobInAppBanner;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.pixelad.AdControl;
import com.vpadn.ads.VpadnAdRequest;
import com.vpadn.ads.VpadnAdSize;
import com.vpadn.ads.VpadnBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * ADView - Banner AD
 */
@SuppressLint("Instantiatable")
public class ADView extends LinearLayout {
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getName();
	private static final boolean ISDEBUG = _AbstractResourceTaker.ISDEBUG;
	/**
	 * Period of adFlipperTimeTask in milliseconds; startAD also delays the first run by 1000 ms.
	 */
	protected static final int ADTIMER_PERIOD = 1000;

	/**
	 * Called when a list-mode "AMAZE" banner reports a new height, with this view's current width
	 * and that height.
	 */
	public interface OnMegaAdSizeChangedListener {
		public void onSizeChanged(int width, int height);
	}
	
	// Config
	private static boolean ADSHARE = false;

	/**
	 * Last source key accepted by switchADSource on any instance; startAD and refresh also rebuild
	 * from it.
	 */
	private static String	_strSharedADS = null;
	private static String	_strSharedMTelADId = null;			//Server,M-Tel,Configured Ad Id
	/**
	 * Set by setADTaker and handed to new instances during a shared build.
	 */
	private static ADTaker _sharedADTaker = null;

	/**
	 * The shared ids below are each written by the matching setter; all but the "MTELAD" id are
	 * written only the first time.
	 */
	private static String	_strSharedADMobId = null;			//M-Tel's ADMob ID
	private static String	_strSharedAmazeId = null;
	private static String	_strSharePixelAdCode = null;
	private static String	_strShareHotmodAdCode = null;
	private static String	_strShareVponId = null;
	private static String	_strShareDoubleClickId = null;

	/**
	 * Gives each instance a distinct log id, e.g. the first is "ADView-1" and the second
	 * "ADView-2".
	 */
	private static int intADViewSeq = 0;
	/**
	 * -1 means unset. Both are filled from the JSON "height"/"width" in switchADSource and used
	 * only for the "DOUBLECLICK" size: 300x250 gives a fixed size, while -1 or 320x50 gives a
	 * smart banner.
	 */
	protected int adTargetHeight = -1;
	protected int adTargetWidth = -1;
	
	/**
	 * Used only by the list-mode "AMAZE" size callback.
	 */
	protected OnMegaAdSizeChangedListener megaAdSizeChangedListener; 
	
	/**
	 * Bound to the thread that constructs the view; timer and SDK callbacks post view changes
	 * through it.
	 */
	private Handler _Handler = new Handler();
	
	/**
	 * Supplies the app name and version for "HOTMOB" and is passed to item downloads. It stays
	 * null if getRunningInstance throws.
	 */
	private _AbstractResourceTaker rat = null;
	protected Context ctx = null;

	private ADTaker adTaker = null;
	/**
	 * Current source key; both buildLayout and switchADSource write it.
	 */
	private String strADSource = "DOUBLECLICK";				//The AD Source that will be used, default as DOUBLECLICK.
	//M-Tel's AD instances
	private ImageView vwMTelAD = null;
	private String strMTelADId = null;					//Server,M-Tel,Configured Ad Id
	
	//Hotmob instances
	private boolean isADMobInited = false;
	private HotmobInAppBanner vwHotmob = null;
	private boolean isHotmobInited = false;
	private String strHotmobAdCode = null;
	
	
	//ADMob instances
	private com.google.android.gms.ads.AdView vwADMob = null;
	private String strADMobId = null;					//Server,M-Tel,configured AdMob Id
	
	//Amaze instances
	private boolean isAmazeInited = false;
	/**
	 * Set by stopAD and destroy. It makes buildLayout create a new banner and makes
	 * setVisibleForADSource skip the torn-down view.
	 */
	private boolean isAmazeBannerDestory = false;
	private ABNPView vwAmaze = null;
	private String strAmazeId = null;
	
	//PixelAdContorl instances
	AdControl pixelAdControl = null;
	/**
	 * True once setSID has been issued for the current session; pauseAD clears it so that startAD
	 * issues setSID again.
	 */
	private boolean isPixelAdControlInited = false;
	private String strPixelAdControlId = null;
	/**
	 * Set on the first completed load outside list mode. After that, this view's height is pinned
	 * to the banner, and buildLayout may re-attach the control.
	 */
	private boolean isPixelAdFixedHeight = false;
	
	//Vpadn instances
	private VpadnBanner vpadnBanner = null;
	private String strVponId = null;
	private boolean isVponInited = false;
	/**
	 * Set by destroy once the banner is torn down, so buildLayout creates a new one and
	 * setVisibleForADSource leaves the old one alone.
	 */
	private boolean isVponBannerDestory = false;
	
	//DoubleClick instances
	private PublisherAdView doubleClickADView = null;
	private String strDoubleClickId = null;
	private boolean isDoubleClickInited = false;
	/**
	 * Same role as the Vpon flag, for the DoubleClick view.
	 */
	private boolean isDoubleClickDestory = false;
	
	/**
	 * List mode, set through setBannerInList. It changes how "AMAZE" and "PIXELAD" views are
	 * created and attached, so it must be set before buildLayout runs.
	 */
	private boolean bnInList = false;

	Map<String, String> mpAD = new HashMap<String, String>();

	/**
	 * Latest "MTELAD" items from adTaker. intAdIndex modulo its size picks the item that is shown
	 * and that opens on click.
	 */
	List<ADBean> adItems = new ArrayList<ADBean>();

	/* Constructor override */
	public ADView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public ADView(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Cancels the timer and its task so the timer's background thread does not keep running; any
	 * exception is ignored.
	 */
	@Override
	public void finalize() {
		try {
			adFlipperTimer.cancel();
			adFlipperTimeTask.cancel();
		} catch (Exception ex) {}
	}

	/**
	 * Prefixed to every log line; initView assigns it once if it is still null.
	 */
	protected String strADViewId = null;							//ID of this ADView, used in logs

	
	/**
	 * Records the refresh time, assigns the log id and fetches the resource taker, then calls
	 * buildLayout(Context). That call builds something only when sharing is on; otherwise the view
	 * stays empty until switchADSource.
	 */
	public void initView(Context context) {
		// lngLastRefresh is static, so this resets the time shared by all instances.
		lngLastRefresh = System.currentTimeMillis() ;
		if(strADViewId == null) {
			strADViewId = "ADView-" + (++intADViewSeq) ;				// Initing default ADView id
		}
		
		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": initing...");
		
		ctx = context;
		try {
			rat = _AbstractResourceTaker.getRunningInstance();
		} catch (Exception e) {
			Log.e(TAG, strADViewId + ": Error while get running RAT");
		}
		setOrientation(LinearLayout.VERTICAL);
		buildLayout(context);
		
		if(ISDEBUG)		
			Log.d(TAG, strADViewId + ": inited.");
	}

	/**
	 * Rebuild the layout with the shared AD source and IDs when AD sharing is enabled.
	 */
	public void buildLayout(Context context) {
		// _strSharedADS is non-null only after some instance accepted a source. The cast requires
		// this view's context to be an Activity.
		if(_strSharedADS != null && ADSHARE) {
			adTaker = _sharedADTaker;
			strMTelADId = _strSharedMTelADId;
			strADMobId = _strSharedADMobId;
			strAmazeId = _strSharedAmazeId;
			strPixelAdControlId = _strSharePixelAdCode;
			strVponId = _strShareVponId;
			strDoubleClickId = _strShareDoubleClickId;
			buildLayout((Activity)ctx,_strSharedADS);
		}
	}

	
	/**
	 * Switch ADSource and build the AD View layout.
	 * @param strADSource
	 */
	public void buildLayout(Activity activiy , String strADSource) {
		if(ISDEBUG)
			Log.i(TAG, strADViewId + ": switching ADSource: " + strADSource + "/h: " + adTargetHeight + "/w: " + adTargetWidth);
		
		this.strADSource = strADSource;
		
		// Detaches every child, but the SDK views stay in their fields. Later branches therefore
		// re-add an existing view when getParent() is null instead of creating it again.
		this.removeAllViews();
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT));

		// "NOAD" only hides every child view and this view itself.
		if(strADSource.equals("NOAD")) {
			setVisibleForADSource(strADSource);
		} else if(strADSource.equals("MTELAD")) {
			setVisibleForADSource(strADSource);
			if(vwMTelAD == null) {
				vwMTelAD = new com.garnedex.whatscap2.Widget.ImageView(activiy); 
				vwMTelAD.setScaleType(ImageView.ScaleType.FIT_CENTER);
				vwMTelAD.setAdjustViewBounds(true);
				
				vwMTelAD.setOnClickListener(new OnClickListener () {
					public void onClick(View view) {
						// Clicks use the same index as the timer; for example, intAdIndex 5 with 3
						// items opens item 2. "BROWSER" mode opens the URL with ACTION_VIEW, and
						// any other mode passes it to ADActivity as the "url" extra.
						if(adItems != null && adItems.size() > 0 && adItems.get(intAdIndex%adItems.size()) != null) {
							ADBean adBean = adItems.get(intAdIndex%adItems.size()) ;
							if(adBean.strUrlMode.equals("BROWSER")) {
								Uri uri = Uri.parse(adBean.strUrl);
								Intent target = new Intent(Intent.ACTION_VIEW, uri);
								ctx.startActivity(target);
							} else {
								Intent in = new Intent(view.getContext(), ADActivity.class);
								in.putExtra("url" , adBean.strUrl);
								view.getContext().startActivity(in);
							}
						}
					}
				});
				// Only the first build uses full-size params; later re-adds use defaults.
				addView(vwMTelAD, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else if(vwMTelAD.getParent() == null) {
				addView(vwMTelAD);
			}
		} else if(strADSource.equals("ADMOB") || strADSource.equals("ADMOBMED")) {
			setVisibleForADSource(strADSource);
			if(vwADMob == null) {
				if(ISDEBUG)
					Log.i(TAG, strADViewId + ": Loading ADMob ADView, id: " + strADMobId);
				
				vwADMob = new com.google.android.gms.ads.AdView(activiy);
				vwADMob.setAdUnitId(strADMobId);
				// SMART_BANNER lets the SDK size the banner to the screen width.
				vwADMob.setAdSize(AdSize.SMART_BANNER);
				vwADMob.setAdListener(new AdListener() {

					@Override
					public void onAdFailedToLoad(int errorCode) {
						if(ISDEBUG)
							Log.e(TAG, strADViewId + ": ADMod failed: " + errorCode);
					}

					@Override
					public void onAdLoaded() {
						isADMobInited = true;
						if(!isADMobInited)
							if(ISDEBUG)
								Log.d(TAG, strADViewId + ": ADMod inited, AD got");
					}
					
				});
				addView(vwADMob, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// An ad loads here only when the view is first created; later loads come from
				// refresh.
				AdRequest adRequest = new AdRequest.Builder().build();
				vwADMob.loadAd(adRequest);
			}
			
			// Re-attaches an existing view that removeAllViews detached; a view that was just
			// created already has a parent.
			if(vwADMob.getParent() == null)
				addView(vwADMob);
			Log.d(TAG, "vwADMob VISIBLE: " + (vwADMob.getVisibility() == View.VISIBLE));
		} else if(strADSource.equals("HOTMOB")) {
			Log.d(TAG, "ADView build for HOTMOB");
			setVisibleForADSource(strADSource);
			if(vwHotmob == null) {
				Context ctx = activiy.getApplicationContext();

				// The banner width is the screen width in pixels. rat must be non-null here to
				// build the app name/version string.
				int width = ctx.getResources().getDisplayMetrics().widthPixels;
				vwHotmob = new HotmobInAppBanner(activiy, new Handler(), width , rat.getApplicationName() + "_" + rat.getApplicationVersion(), strHotmobAdCode, HotmobInAppBanner.FADE_OUT_DIRECTION.OUT_TO_TOP);
				addView(vwHotmob, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else if(vwHotmob.getParent() == null) {
				addView(vwHotmob);
			}
		} else if(strADSource.equals("AMAZE")) {
			setVisibleForADSource(strADSource);
			// Also rebuilds after stopAD or destroy has torn the banner down.
			if(vwAmaze == null || isAmazeBannerDestory) {
				if(ISDEBUG)
					Log.i(TAG, strADViewId + ": Loading Amaze AdView, ID: " + strAmazeId);
				isAmazeBannerDestory = false;

				// The global PID is set before the instance for this id is fetched.
				AmazeAd.setAmazePID(strAmazeId);

				AmazeAd	amazeAdViewXML = AmazeExtend.getAmazeInstance(activiy, strAmazeId);

				// In list mode this placeholder is replaced by the view from commitListAd. That
				// view's callback sets its own height and forwards width and height to
				// megaAdSizeChangedListener. Otherwise commitABNPBanner fills the placeholder.
				vwAmaze = new ABNPView(this.ctx);
				if(bnInList)
				{
					vwAmaze = amazeAdViewXML.commitListAd("A", this.getWidth(), new ABNPView.OnBannerSizeChangeListener(){
						@Override
						public void onSizeChange(int sizeHeight, ABNPView absnpview) {
							absnpview.getLayoutParams().height = sizeHeight;
							if(megaAdSizeChangedListener != null)
								megaAdSizeChangedListener.onSizeChanged(ADView.this.getWidth(), sizeHeight);
						}
					});
				}
				else
				{
					amazeAdViewXML.commitABNPBanner("A", vwAmaze, false);
				}				

				// Height is scaled from a 320x50 banner to the current width. For example, 640 px
				// gives ratio 2.0 and a height of 100. Before layout, getWidth() is 0 and the
				// screen width is used instead.
				int sw = this.getWidth();
				if(sw == 0)
					sw = getResources().getDisplayMetrics().widthPixels;
				float ratio = sw/320f;
				float fh = 50*ratio;
				// The width is sw and the height is (int)fh, e.g. 720 px wide gives ratio 2.25 and
				// a height of 112; the banner is centred.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sw,(int)fh);// Layout
				lp.gravity = Gravity.CENTER;// Center It
				if(ISDEBUG)
					Log.d(TAG, strADViewId + ": " + sw + ", " + fh + ", " + ratio);	
				addView(vwAmaze, lp);
			} else if(vwAmaze.getParent() == null) {
				addView(vwAmaze);
			}
		} else if(strADSource.equals("PIXELAD")) {
			setVisibleForADSource(strADSource);
			if(pixelAdControl == null) {
				if(ISDEBUG)
					Log.i(TAG, strADViewId + ": Loading Pixel AdView, ID: " + strPixelAdControlId);
				
				// Marked inited at once because setSID is called below in the same build.
				isPixelAdControlInited = true;
				pixelAdControl = new AdControl(activiy);
				pixelAdControl.setVisibility(View.VISIBLE);
				pixelAdControl.setOnPMAdListener(new com.pixelad.AdControl.OnPMAdListener() {
					
					@Override
					public void onFeedCompleted() {
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": pixelAdControl onFeedCompleted");
							
					}
					
					@Override
					public void onFailedToLoad(Exception exception) {
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": pixelAdControl onFailedToLoad(id:" + strPixelAdControlId + "): " + exception.toString());
					}
					
					@Override
					public void onBrowserClosed() {
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": pixelAdControl OnBrowserClose");
					}
					
					@Override
					public void onAdLoadCompleted() {
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": pixelAdControl OnAdCompleted");
						
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": pixelAdControl Pixel AdView addView:/ in list:" + bnInList + "/ isPixelAdFixedHeight: " + isPixelAdFixedHeight + "/ parent is null: " + (pixelAdControl.getParent() == null));
						// Outside list mode the control is not added at creation, only here after
						// an ad completes. The add is posted to the handler, and the parent is
						// checked again inside the runnable because an earlier post may already
						// have added it.
						if(!bnInList ) {
							if(pixelAdControl.getParent() == null) {
								_Handler.post(new Runnable() {
									public void run() {
										if(pixelAdControl.getParent() == null) {
											LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
											addView(pixelAdControl, rParams);
										}
									}
								});
							}

							if(!isPixelAdFixedHeight) {
								isPixelAdFixedHeight = true;
								// Runs once, 500 ms after the first load, and replaces this view's
								// layout params with the control's measured height. For example, a
								// 150 px banner makes this view 150 px tall. It returns early if
								// destroy has already cleared the field.
								postDelayed(new Runnable() {
									public void run() {
										if(pixelAdControl == null)
											return;
										int AdbannerHeight = pixelAdControl.getHeight();
										if(ISDEBUG)
											Log.d(TAG, strADViewId + ": pixelAdControl OnAdCompleted adbannerHeight: " + AdbannerHeight);
										LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdbannerHeight);
										setLayoutParams(rParams);
									}
								}, 500);		

							}
						}
					}
				});
				
				pixelAdControl.setSID(strPixelAdControlId);
				// List mode attaches the control at once with wrap-content height.
				if(bnInList) {
					addView(pixelAdControl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					if(ISDEBUG)
						Log.i(TAG, strADViewId + ": pixelAdControl Pixel AdView addView: " + bnInList);
				}
			} else if(pixelAdControl.getParent() == null && (bnInList || isPixelAdFixedHeight)) {
				addView(pixelAdControl);
			}
		}else if(strADSource.equals("VPON")) {
			setVisibleForADSource(strADSource);
			if(vpadnBanner == null || isVponBannerDestory ) {
				// Auto refresh is enabled on the request, and a new banner is made after destroy.
				vpadnBanner = new VpadnBanner(activiy, strVponId , VpadnAdSize.SMART_BANNER, "TW");
				isVponBannerDestory = false;
				VpadnAdRequest adRequest = new VpadnAdRequest();
				adRequest.setEnableAutoRefresh(true);
				vpadnBanner.loadAd(adRequest);
				addView(vpadnBanner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else if(vpadnBanner.getParent() == null) {
				addView(vpadnBanner);
			}
		}else if(strADSource.equals("DOUBLECLICK")) {
			setVisibleForADSource(strADSource);
			//Create adView
			if(doubleClickADView == null || isDoubleClickDestory) {
				doubleClickADView = new PublisherAdView(activiy);
				doubleClickADView.setAdUnitId(strDoubleClickId);
				// For example, targets (-1,-1) or 320x50 use a smart banner; one brand/model pair
				// gets the fixed BANNER size instead.
				if(isTargetSizeIsSmartBanner(adTargetWidth,adTargetHeight)){
					if("Sony".equals(Build.BRAND) && "C6833".equals(Build.MODEL)){
						doubleClickADView.setAdSizes(AdSize.BANNER);
					}else{
						doubleClickADView.setAdSizes(AdSize.SMART_BANNER);
					}
				}else{
					// For example, width 300 and height 250 become new AdSize(300, 250).
					doubleClickADView.setAdSizes(new AdSize(adTargetWidth, adTargetHeight));
				}

				doubleClickADView.setAdListener(new AdListener () {
					@Override
					public void onAdLoaded() {
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": ADView DoubleClick onAdLoaded, AD got");
						isDoubleClickInited = true;
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						if(ISDEBUG)
							Log.e(TAG, strADViewId + ": ADView DoubleClick onAdFailedToLoad: " + errorCode + ": " + getADModErrorReason(errorCode));
					}
				});
							
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				addView ( doubleClickADView,lp);
				
				//Initiate a new ad.
				PublisherAdRequest adResquest = new PublisherAdRequest.Builder().build();
				doubleClickADView.loadAd(adResquest);
			}
			// Re-attaches a view that removeAllViews detached.
			if(doubleClickADView.getParent() == null)
				addView(doubleClickADView);
			Log.d(TAG, "doubleClickADView VISIBLE: " + (doubleClickADView.getVisibility() == View.VISIBLE));
		}
	}
	
	
	/* Ignore errors thrown while drawing */
	@Override
    protected void onDraw(Canvas canvas) {
        try {
        	// Exceptions thrown while drawing are caught and logged in debug builds rather than
        	// passed to the caller.
        	super.onDraw(canvas);
        } catch(Exception ex) {
        	if(ISDEBUG) {
        		Log.d(TAG, strADViewId + ": onDraw error" , ex);
        	}
        }
    }

	
	/**
	 * Start showing the ADView
	 */
	public void startAD() {
			
			// Rebuilds from the shared source when the Amaze view is visible but marked as torn
			// down.
			if(vwAmaze != null && vwAmaze.getVisibility() == View.VISIBLE && isAmazeBannerDestory){
				
				buildLayout((Activity)ctx, _strSharedADS);
				
				
			} 

			// A TimerTask can be scheduled only once, and scheduling it again throws
			// IllegalStateException; this flag prevents that. After destroy has cancelled the
			// timer, the flag stays true, so no reschedule is attempted.
			if(!bnADStarted) {
				
				if(ISDEBUG)
					Log.d(TAG, strADViewId + ": Setting Timer");
				adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 1000, ADTIMER_PERIOD);
				bnADStarted = true;
			}
			
			
			// Issues setSID again after pauseAD cleared the flag.
			if(pixelAdControl != null && pixelAdControl.getVisibility() == View.VISIBLE && !isPixelAdControlInited) {
				isPixelAdControlInited = true;
				pixelAdControl.setSID(strPixelAdControlId);
			}

	}
	
	
	/**
	 * Freeze AD
	 */
	protected boolean bnFreezeAD = false;
	
	
	/**
	 * Time while the AD Item is showed, in milliseconds
	 */
	protected long intAdStartTime = 0;
	
	/**
	 * The index of the item is showed, should use % to make one
	 */
	protected int intAdIndex = 0;
	
	/**
	 * The period of the current showing AD item index.
	 */
	protected int intCurrentAdItemTiming = 0;
	
	/**
	 * Is the AD Timer task started
	 */
	protected boolean bnADStarted = false;
	
	/**
	 * True from picking the next item until its image is shown or the download fails, so ticks
	 * during a download return early.
	 */
	protected boolean bnADSwitching = false;
	/**
	 * Makes the empty-list message log only once until items appear again.
	 */
	protected boolean bnADNoItemFound = false;
	
	/* Flipper Timer */
	protected java.util.Timer adFlipperTimer = new java.util.Timer();
	protected TimerTask adFlipperTimeTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer thread every period; only the first visible source in the chain
			// below is handled.
			if (bnADSwitching || bnFreezeAD) 
				return;

			if (vwMTelAD != null && vwMTelAD.getVisibility() == View.VISIBLE) {
				/* 顯示M-Tel AD現況 */
				if (ISDEBUG && intAdStartTime == 0)
					Log.d(TAG, strADViewId + ": Size: " + getWidth() + "x" + getHeight()) ;

				// For example, if the item's timing is 5000 ms and it started 6000 ms ago, the
				// next item is fetched.
				long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
				if (intCurrentAdItemTiming < intTimeDiff) { // Time to switch AD Item
					if(adTaker != null) {
						
						// The item list is fetched again on every due tick.
						adTaker.getData(new BasicCallBack<List<ADBean>>() {
							public void recivedData(List<ADBean> items) {
								adItems = items;
			
								if(adItems != null && adItems.size() > 0) {
									bnADNoItemFound = false;
									bnADSwitching = true;
									
									// The next item is (intAdIndex + 1) % size; for example, index
									// 2 with 3 items gives item 0. The index itself moves only
									// after the image arrives.
									final ADBean currentItem = adItems.get((intAdIndex + 1) % adItems.size());
									
									currentItem.downloadBanner(rat, new BasicCallBack<Drawable>() {
										public void recivedData(Drawable image) {
											final Drawable dwImage = image;
											// View updates are posted to the handler rather than
											// made on the timer or download thread.
											_Handler.post(new Runnable() {
												public void run() {
													intAdIndex++;
													// intAdIndex now points at currentItem, so logFig is
													// called on the item just shown.
													adItems.get(intAdIndex%adItems.size()).logFig();
													if(dwImage != null)
														((BitmapDrawable)dwImage).setAntiAlias(true);
													vwMTelAD.setImageDrawable(dwImage);
													// Slides the new image up from 100 px below over 300
													// ms.
													Animation ani = new TranslateAnimation(0, 0, 100, 0);
													ani.setDuration(300);
													vwMTelAD.startAnimation(ani);
													bnADSwitching = false;
													intAdStartTime = System.currentTimeMillis();
													intCurrentAdItemTiming = currentItem.intTiming;
													
													if(ISDEBUG)
														Log.d(TAG, strADViewId + ": MTELAD: ADItem showed Index: " + intAdIndex + " ID: " + currentItem.strId + " for " + intCurrentAdItemTiming + " ms ");

													// Frees the previous slot, e.g. index 4 with 3 items
													// frees item 0. This is skipped for a single item,
													// which is also the one being shown.
													if(adItems.size() > 1) {
														adItems.get((intAdIndex - 1)%adItems.size()).freeMemory();
													}
												}
											});
										}

										// Clears the switching flag and zeroes the start time, so
										// the next tick tries again at once.
										public void onFail(Exception ex) {
											Log.e(TAG, strADViewId + ": MTELAD: Fail to download image", ex);
											bnADSwitching = false;
											intAdStartTime = 0;
										}
										
									});
								} else {
									if(!bnADNoItemFound) {
										bnADNoItemFound = true;
										if(ISDEBUG)
											Log.d(TAG, strADViewId + ": MTELAD: No ADItem found on Timer");
									}
								}
							}

							// bnADSwitching was not set on this path, so the next due tick fetches
							// again.
							public void onFail(Exception ex) {
								if(ISDEBUG)
									Log.d(TAG, strADViewId + ": MTELAD: ADItem on Timer fail", ex);
							}
							
						});
					} else {
						if(ISDEBUG) 
							Log.d(TAG, strADViewId + ": MTELAD: Taker is missing");
					}
				}

			} else if (vwADMob  != null && vwADMob.getVisibility() == View.VISIBLE) {
				/* ADMob */
				if (!isADMobInited) {
					isADMobInited = true;
					if (ISDEBUG)
						Log.d(TAG, strADViewId + ": ADMob: Ready");
				} else if (!isADMobInited) {
					if (ISDEBUG)
						Log.d(TAG, strADViewId + ": ADMob: Need to recover from failed");
				}
			} else if (vwAmaze != null && vwAmaze.getVisibility() == View.VISIBLE) {
				/* Amaze */
				if(!isAmazeInited) {
				}
			} else if (pixelAdControl != null) {
				/* Pixel AD Control */
				_Handler.post(new Runnable() {
					public void run() {
						pixelAdControl.setVisibility(View.VISIBLE);
					}
				});

			}else if ((doubleClickADView  != null && doubleClickADView.getVisibility() == View.VISIBLE)
					|| (vpadnBanner  != null && vpadnBanner.getVisibility() == View.VISIBLE)){
				/* Double Click */

			}
		}
	}; 
	
	/**
	 * Last time the AD was launched or refreshed.
	 */
	private static long lngLastRefresh = 0;

	/**
	 * Reload the AD of the currently shown AD source
	 */
	public void refresh() {
		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": refresh for " + "_strSharedADS: " + _strSharedADS + "/ strADSource: " + strADSource + " / bnInList? " + bnInList);
		
		if(System.currentTimeMillis() - lngLastRefresh > 2000) {

		}
		
		if(vwMTelAD != null && vwMTelAD.getVisibility() == View.VISIBLE) {
			/* Refresh M-Tel AD */
			intAdStartTime = 0;
			// Runs the timer task once on a new thread. intAdStartTime is 0, so that run switches
			// items at once unless a switch is in progress or the view is frozen.
			new Thread() {
				public void run() {
					adFlipperTimeTask.run();
				}
			}.start();
		} else if(vwADMob != null && vwADMob.getVisibility() == View.VISIBLE) {
			/* Refresh ADMob */
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": ADMob: AD Refresh");
			
			
			// A fresh listener is attached before each load.
			vwADMob.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(ISDEBUG)
						Log.e(TAG, strADViewId + ": ADMod failed: " + errorCode);
				}

				@Override
				public void onAdLoaded() {
					isADMobInited = true;
					if(!isADMobInited)
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": ADMod inited, AD got");
				}
				
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			vwADMob.loadAd(adRequest);		
		} else if(vwAmaze != null && vwAmaze.getVisibility() == View.VISIBLE) {
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": vwAmaze: AD Refresh");
			// destroy also destroys every other SDK view and cancels the flipper timer, not only
			// the Amaze banner.
			destroy();
			buildLayout((Activity)ctx, _strSharedADS);
		} else if(vwHotmob != null && vwHotmob.getVisibility() == View.VISIBLE) {
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": vwHotmob: AD Refresh");
			vwHotmob.manualRefresh(strHotmobAdCode);
		} else if((pixelAdControl != null && pixelAdControl.getVisibility() == View.VISIBLE) || ("PIXELAD".equals(_strSharedADS) && strPixelAdControlId != null)) {
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": pixelAdControl: AD Refresh");
			if(pixelAdControl != null)
				pixelAdControl.setSID(strPixelAdControlId);

		} else if(doubleClickADView != null) {
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": DOUBLE CLICK: AD Refresh");
			if(!isDoubleClickInited)
				if(ISDEBUG)
					Log.d(TAG, strADViewId + ": ADMod inited, AD got");
			
			doubleClickADView.setAdListener(new AdListener () {
				@Override
				public void onAdLoaded() {
					if(!isDoubleClickInited)
						if(ISDEBUG)
							Log.d(TAG, strADViewId + ": doubleClickADView inited, AD got");
					isDoubleClickInited = true;
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(ISDEBUG)
						Log.e(TAG, "doubleClickADView failed: " + errorCode);
				}
			});
			
			//Initiate a new ad.
			PublisherAdRequest adResquest = new PublisherAdRequest.Builder().build();
			doubleClickADView.loadAd(adResquest);		
		}
		
		// Stamps the static time shared by all instances.
		lngLastRefresh = System.currentTimeMillis() ;
	}

	/**
	 * Resume the ADView
	 */
	public void resumeAD() {
		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": resumeAD...");
		if(vwADMob != null)
			vwADMob.resume();
		
		if(doubleClickADView != null)
			doubleClickADView.resume();
	}
	
	public void pauseAD() {
		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": pauseAD...");
		if(vwADMob != null)
			vwADMob.pause();
		
		if(doubleClickADView != null){
			doubleClickADView.pause();
		}
		
		// Clearing the flag makes the next startAD issue setSID again.
		if(pixelAdControl != null && pixelAdControl.getVisibility() == View.VISIBLE && isPixelAdControlInited) {
			isPixelAdControlInited = false;
		}
	}
	
	/**
	 * Only the Amaze banner is torn down; the flag makes the next buildLayout create a new one.
	 */
	public void stopAD() {
		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": stopAD...");
		
		if(vwAmaze != null){
			vwAmaze.setVisibility(View.GONE);	
			vwAmaze.destoryBanner();
			isAmazeBannerDestory = true;
		}
	}
	
	/**
	 * Tears down in order: SDK views, then the timer, then the children. ADMob, Vpon, DoubleClick
	 * and Pixel fields are nulled so a later build recreates them, while Amaze and Hotmob views
	 * stay in their fields.
	 */
	public void destroy() {
		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": Destroying...");
		
		
		/* 1st: Destroy the ADView */
		if(vwADMob != null) {
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": Destroying ADMob");
			vwADMob.destroy();
			vwADMob.setVisibility(View.GONE);
			vwADMob = null;
			if(ISDEBUG)
				Log.d(TAG, strADViewId + ": Destroyed ADMob");
		} 
		
		if(vwAmaze != null){
			vwAmaze.destoryBanner();
			vwAmaze.setVisibility(View.GONE);	
			isAmazeBannerDestory = true;
		}
		if(vwHotmob != null) {
			vwHotmob.destoryBanner();
			vwHotmob.setVisibility(View.GONE);	
		}
		if(vpadnBanner != null) {
			vpadnBanner.destroy();
			vpadnBanner.setVisibility(View.GONE);	
			vpadnBanner = null;
			isVponBannerDestory = true;
		}
		if(doubleClickADView != null) {
			doubleClickADView.destroy();
			doubleClickADView.setVisibility(View.GONE);	
			doubleClickADView = null;
			isDoubleClickDestory = true;
		}
		if(pixelAdControl != null) {
			pixelAdControl.setVisibility(View.GONE);
			pixelAdControl = null;
		}
		
		/* 2nd: Destroy the timer and task */
		try {
			adFlipperTimeTask.cancel();
		} catch (Exception e) {
			if(ISDEBUG)
				Log.e(TAG, strADViewId + ": Error while destroying timer", e);
		}

		try {
			adFlipperTimer.cancel();
			// purge drops the cancelled task from the timer's queue.
			adFlipperTimer.purge();
		} catch (Exception e) {
			if(ISDEBUG)
				Log.e(TAG, strADViewId + ": Error while destroying timer", e);
		}
		
		this.removeAllViews();

		if(ISDEBUG)
			Log.d(TAG, strADViewId + ": Destroyed");
	}
	
	/**
	 * Also becomes the shared taker for instances built later with sharing on.
	 */
	public void setADTaker(ADTaker adTaker) {
		this.adTaker = adTaker;
		_sharedADTaker = adTaker;
	}
	
	public ADTaker getADTaker() {
		return this.adTaker;
	}
	
	public String getADSource() {
		return strADSource;
	}
	
	/**
	 * Change the ADView to another supported ADSource. If the ID is not null, change ADID for this ADSouce
	 * @param strADSource
	 * @param strADId
	 * @return true for the ADSource, false for not support
	 */
	public boolean switchADSource(Activity activiy, String strADSource , String strADId) {
		// Passes a null setting, so the JSON parse below fails and the target size is left as it
		// was.
		return switchADSource(activiy, strADSource, strADId,null);
	}
		
	public boolean switchADSource(Activity activiy, String strADSource , String strADId , String adSetting) {
		// A null or malformed setting, or a missing "height", leaves both target sizes unchanged;
		// if only "width" is missing, the height is still set. A non-numeric value such as "abc"
		// becomes -1.
		try {
			JSONObject jsetting = new JSONObject(adSetting);
			adTargetHeight = parseInt(jsetting.getString("height"),-1);
			adTargetWidth = parseInt(jsetting.getString("width"),-1);
		}catch(Exception ex){}
		
		boolean result = false;
		
		// Any other key returns false and changes nothing.
		if(strADSource != null && (strADSource.equals("MTELAD") || 
									strADSource.equals("ADMOB") ||
									strADSource.equals("ADMOBMED") ||
									strADSource.equals("AMAZE") ||
									strADSource.equals("HOTMOB") ||
									strADSource.equals("PIXELAD") ||
									strADSource.equals("VPON") ||
									strADSource.equals("DOUBLECLICK") ||
									strADSource.equals("NOAD"))) {
			result = true;

			// A null id keeps the id already stored for that source.
			if(strADId != null) {
				if(strADSource.equals("MTELAD")) {
					//Set M-Tel's AD
					setMTelADId(strADId);
				} else if(strADSource.equals("ADMOB") || strADSource.equals("ADMOBMED")) {
					setADMobId(strADId);
				} else if(strADSource.equals("AMAZE")) {
					setAmazeId(strADId);
				}else if(strADSource.equals("HOTMOB")) {
					setHotmodId(strADId);
				}else if(strADSource.equals("PIXELAD")) {
					setPixelId(strADId);
				}else if(strADSource.equals("VPON")) {
					setVponId(strADId);
				}else if(strADSource.equals("DOUBLECLICK")) {
					setDoubleClickId(strADId);
				}
			}
			
			// The layout is built first; only then is the key recorded as the shared source.
			buildLayout(activiy, strADSource);
			this.strADSource = strADSource;
			_strSharedADS = strADSource;
		}
		
		return result;
	}
	
	protected void setMTelADId(String strId) {
		// The "MTELAD" id is replaced whenever it differs, while each setter below only fills an
		// empty id. Later ids for those sources are therefore ignored.
		if(strMTelADId == null || !strMTelADId.equals(strId)) {
			strMTelADId = strId;
			_strSharedMTelADId = strId;
		}
	}
	
	protected void setADMobId(String strId) {
		if(strADMobId == null) {
			strADMobId = strId;
			_strSharedADMobId = strId;
		}
	}
	
	protected void setAmazeId(String strId) {
		if(strAmazeId == null) {
			strAmazeId = strId;
			_strSharedAmazeId = strId;
		}
	}
	
	protected void setHotmodId(String strId) {
		if(strHotmobAdCode == null){
			strHotmobAdCode = strId;
			_strShareHotmodAdCode = strId;
		}
	}
	
	protected void setVponId(String strId) {
		if(strVponId == null){
			strVponId = strId;
			_strShareVponId = strId;
		}
	}
	
	protected void setPixelId(String strId) {
		if(strPixelAdControlId == null){
			strPixelAdControlId = strId;
			_strSharePixelAdCode = strId;
		}
	}
	
	protected void setDoubleClickId(String strId) {
		if(strDoubleClickId == null){
			strDoubleClickId = strId;
			_strShareDoubleClickId = strId;
		}
	}
	
	
	/**
	 * Takes effect only for views that buildLayout creates after this call.
	 */
	public void setBannerInList(boolean inlist){
		bnInList = inlist;
	}
	
	/**
	 * Set View Visblie for the ADSource
	 */
	private void setVisibleForADSource(String strADSource) {
		// "NOAD" hides every view and this container. Any other key shows only its own view and
		// the container, and views marked as torn down are skipped.
		if(strADSource.equals("NOAD")) {
			//All of the Ads
			if(vwMTelAD!= null)
				vwMTelAD.setVisibility(View.GONE);
			
			if(vwADMob != null)
				vwADMob.setVisibility(View.GONE);
			
			if(vwAmaze != null)
				vwAmaze.setVisibility(View.GONE);
			if(vwHotmob != null)
				vwHotmob.setVisibility(View.GONE);
			if(pixelAdControl != null)
				pixelAdControl.setVisibility(View.GONE);
			if(vpadnBanner != null)
				vpadnBanner.setVisibility(View.GONE);
			if(doubleClickADView != null)
				doubleClickADView.setVisibility(View.GONE);
			
			setVisibility(View.GONE);
		} else {
			if(vwMTelAD!= null)
				vwMTelAD.setVisibility(strADSource.equals("MTELAD") ? View.VISIBLE : View.GONE);
			if(vwADMob != null)
				vwADMob.setVisibility((strADSource.equals("ADMOB") || strADSource.equals("ADMOBMED")) ? View.VISIBLE : View.GONE);
			if(vwAmaze != null && !isAmazeBannerDestory)
				vwAmaze.setVisibility(strADSource.equals("AMAZE") ? View.VISIBLE : View.GONE);
			if(vwHotmob != null)
				vwHotmob.setVisibility(strADSource.equals("HOTMOB") ? View.VISIBLE : View.GONE);
			if(pixelAdControl!= null)
				pixelAdControl.setVisibility(strADSource.equals("PIXELAD") ? View.VISIBLE : View.GONE);
			if(vpadnBanner != null && !isVponBannerDestory)
				vpadnBanner.setVisibility(strADSource.equals("VPON") ? View.VISIBLE : View.GONE);
			if(doubleClickADView != null && !isDoubleClickDestory)
				doubleClickADView.setVisibility(strADSource.equals("DOUBLECLICK") ? View.VISIBLE : View.GONE);
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the four AdRequest error codes to text for logs; any other code gives an empty string.
	 */
	private String getADModErrorReason(int errorCode) {
		String errorReason = "";
		switch(errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
		}
		return errorReason;
	}



    /**
     * Check if the target size is a smartBanner
     */
    private boolean isTargetSizeIsSmartBanner(int w , int h) {
   	 	// For example, (320, 50) and (-1, 250) give true, while (300, 250) gives false.
   	 	return (w == 320 && h == 50) || w == -1 || h == -1;
    }

    /**
     * Returns the default on null or non-numeric input, e.g. "250" gives 250 and "abc" gives the
     * default.
     */
    private int parseInt(String strData , int intDef) {
		try {
			intDef = Integer.parseInt(strData) ;
		} catch(Exception ex) {
			
		}
		return intDef;
	}
    
    public void setOnMegaAdSizeChangedListener(OnMegaAdSizeChangedListener megaAdSizeChangedListener) {
    	this.megaAdSizeChangedListener = megaAdSizeChangedListener;
    }
	
}
