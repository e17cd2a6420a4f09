/*
 * Loads a paged list of captioned photos of one kind (hot, new, bookmarked, the user's published
 * ones, ones made from a given photo, or a search), picking the request taker and key from the
 * current type, and mixes ad photo and ad banner rows into it at positions set by server ad
 * settings. onCreate reads the type and filters; onStart calls initData once, and its callback
 * stores the response and goes through checkCompleted to processData, which builds the
 * ImageAdaptor on _Handler. The adapter asks for the next page when its trailing load-more row is
 * drawn and grows the shared photo list and visibility array. isADView, getRealListSize,
 * getPhotoRealPosition, getAdPhotoPosition and getAdPhotoRealPosition all read the same ad fields,
 * so they must change together. Picking an ad photo, or an OK result from the create screen, sets
 * the host activity's result and finishes it.
 */
package com.garnedex.whatscap2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoFavKeyBean;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.PhotoSearchKeyBean;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.AD.ADView.OnMegaAdSizeChangedListener;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Retained fragment whose fields hold the loaded list, the paging state and the ad layout
 * settings, shared by the lifecycle methods, the load callbacks and the inner adapter; most view
 * changes are posted to _Handler.
 */
public class PickFootballRecaptionImageListFragment extends _AbstractFragment {

	/**
	 * These keys are read from the fragment arguments and also used for the saved state;
	 * EXTRA_PHOTOBEAN and EXTRA_PHOTOID are also put on the intents for the create and report
	 * screens.
	 */
	public static final String				EXTRA_TYPE									= "EXTRA_TYPE";
	public static final String				EXTRA_LAYOUTTYPE							= "EXTRA_LAYOUTTYPE";
	public static final String				EXTRA_CAT									= "EXTRA_CAT";
	public static final String				EXTRA_SEARCH								= "EXTRA_SEARCH";
	public static final String				EXTRA_PHOTOID								= "EXTRA_PHOTOID";
	public static final String				EXTRA_PHOTOBEAN								= "EXTRA_PHOTOBEAN";
	public static final String				EXTRA_PUBLISH_COUNT							= "EXTRA_PUBLISH_COUNT";

	/**
	 * Values for strCurrentType. getTaker gives HOT, NEW and FAV their own takers and sends every
	 * other value to the search taker, while getKeyBean builds a different key for each value.
	 */
	public static final String				TYPE_HOT									= "TYPE_HOT";
	public static final String				TYPE_NEW									= "TYPE_NEW";
	public static final String				TYPE_FAV									= "TYPE_FAV";
	public static final String				TYPE_PUBLISH								= "TYPE_PUBLISH";
	public static final String				TYPE_CREATION								= "TYPE_CREATION";

	public static final String				LAYOUTTYPE_GRID								= "LAYOUTTYPE_GRID";
	public static final String				LAYOUTTYPE_LIST								= "LAYOUTTYPE_LIST";

	public static final int					REQUEST_CODE_CREATION						= 6008;

	/**
	 * Kept from onCreateView so the adapter can inflate row layouts later.
	 */
	LayoutInflater							inflater;

	PullToRefreshListView					pullToRefreshView;
	ListView								listView;
	GridView								gvImagesList;
	View									txtGridRemind;
	ImageView								ivViewType;

	View									llErrorView;
	TextView								txtErrorTitle;
	TextView								txtErrorDesc;
	Button									btnErrorRetry;

	/**
	 * Holds every photo loaded so far across pages; null means nothing is loaded yet, and
	 * pullDownToReload sets it back to null to force a new first page.
	 */
	PhotoListResponse						photoListResponse;
	/**
	 * True from the start of initData's request until either callback runs, so onStart does not
	 * start a second first-page load.
	 */
	private boolean							bnInitLoading	= false;
	SettingResponse							settingResponse;

	/**
	 * Page number that getKeyBean puts into each request; set to 1 by onCreate and
	 * pullDownToReload and moved forward by the adapter when it loads more.
	 */
	int										intCurrentPage;
	/**
	 * Copied from itemperpage of the first response.
	 */
	int										intPageSize;
	/**
	 * One flag per adapter row (photos and ads, not the load-more row) for whether that row's
	 * llMore panel is open. It is indexed by row position, and whenever the row count grows a
	 * larger array is made with the old flags copied in.
	 */
	boolean[]								visibility;

	/**
	 * One-element arrays so the anonymous callbacks can write them; isCalled becomes true when the
	 * first response arrives, and checkCompleted waits for it.
	 */
	boolean[]								isCalling									= {false};
	boolean[]								isCalled									= {false};

	String									strCurrentType;
	String									strCurrentCatId;
	String									strQuery;
	Long									longCurrentPhotoId;
	String									strCurrentLayoutType						= LAYOUTTYPE_LIST;

	/**
	 * Keyed by adapter row position; records ad photo rows whose impression has been counted.
	 * initData replaces it, so a reload counts impressions again.
	 */
	Map<Integer, Boolean>					adviewed									= new HashMap<Integer, Boolean>();

	/**
	 * False for bookmarked and published lists; every row mapper then treats the list as photos
	 * only, one row per photo.
	 */
	boolean									bnHaveAD									= true;
	/**
	 * Set from outside through setIsSelect; getADPhotoLayout uses it when deciding whether to
	 * count an ad impression again.
	 */
	boolean									bnIsSelect									= false;
	int										intADPhotoSize								= 0;
	/**
	 * Ad settings from processData. Until they are read, intADPerItem is 0, which fails the
	 * "greater than 1" test in each mapper, so the list shows only photos.
	 */
	int										intADStartPosition							= -1;
	/**
	 * Distance between ad rows, equal to the server's adperitems plus one.
	 */
	int										intADPerItem								= 0;
	int										intTimeToRotate								= 0;
	/**
	 * Weights within each cycle of ad slots: the first intAdPhotoWeight slots show ad photos and
	 * the next intAdBannerWeight show the banner.
	 */
	int										intAdPhotoWeight							= 2;
	int										intAdBannerWeight							= 1;

	/**
	 * Bookmarked photo ids captured in initData; checkSameFavList compares the current list
	 * against this copy.
	 */
	List<Long>								ltPhotoIds									= new ArrayList<Long>();

	/**
	 * Ad photos from ADUtil, read in processData; getAdPhotoRealPosition gives indexes into this
	 * list.
	 */
	List<AdPhotoBean>						adPhotoList									= new ArrayList<AdPhotoBean>();

	List<Long>								userTempLikedId								= new ArrayList<Long>();

	/**
	 * False until the first banner row is drawn; that first row gets the banner as it is, and
	 * later banner rows refresh it.
	 */
	private boolean							bnShowFirstAdBanner							= false;
	/**
	 * One banner view shared by every banner row; created in onCreateView and recreated by
	 * getAdBannerLayout if it is null.
	 */
	private View							adBanner									= null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A REQUESTCODE_PICK_RECAPTION result with RESULT_OK is handed on unchanged as the host
		// activity's result, and the activity closes, so the picked image goes back to whoever
		// opened this screen; any other result only reaches super.
		if (requestCode == Consts.REQUESTCODE_PICK_RECAPTION) {
			if (resultCode == Activity.RESULT_OK) {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "return data for: REQUESTCODE_PICK_RECAPTION");
				}
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the same keys that onCreate reads back when the fragment has no arguments.
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_TYPE, strCurrentType);
		outState.putString(EXTRA_LAYOUTTYPE, strCurrentLayoutType);
		outState.putLong(EXTRA_PHOTOID, longCurrentPhotoId);
		outState.putString(EXTRA_CAT, strCurrentCatId);
		outState.putString(EXTRA_SEARCH, strQuery);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "onCreate");
		}
		// Retaining the instance keeps photoListResponse and the other fields across configuration
		// changes, which lets onStart reuse loaded data instead of fetching again.
		setRetainInstance(true);

		super.onCreate(savedInstanceState);

		// Arguments take precedence over saved state; a missing string is replaced by the second
		// argument of checkStringNull.
		if (getArguments() != null) {
			Bundle arg = getArguments();
			strCurrentType = CommonUtil.checkStringNull(arg.getString(EXTRA_TYPE), TYPE_HOT);
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString(EXTRA_LAYOUTTYPE), LAYOUTTYPE_LIST);
			strCurrentCatId = CommonUtil.checkStringNull(arg.getString(EXTRA_CAT), "");
			strQuery = CommonUtil.checkStringNull(arg.getString(EXTRA_SEARCH), "");
			// -1 when no photo id was given; only the TYPE_CREATION key uses this value.
			longCurrentPhotoId = arg.getLong(EXTRA_PHOTOID, -1);
		}
		else if (savedInstanceState != null) {
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_TYPE), TYPE_HOT);
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_LAYOUTTYPE),
					LAYOUTTYPE_LIST);
			strCurrentCatId = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_CAT), "");
			strQuery = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_SEARCH), "");
			longCurrentPhotoId = savedInstanceState.getLong(EXTRA_PHOTOID, -1);
		}

		// Bookmarked and published lists get no ad rows at all.
		if (strCurrentType.equals(TYPE_FAV) || strCurrentType.equals(TYPE_PUBLISH)) {
			bnHaveAD = false;
		}

		intCurrentPage = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "onCreateView");
		}

		// Saved for ImageAdaptor, which inflates rows after this method has returned.
		this.inflater = inflater;

		View vw = inflater.inflate(R.layout.fragment_imagelist_footballrecaption, container, false);

		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview);
		// The inner ListView of the pull-to-refresh view; every adapter and error reset in this
		// class goes here.
		listView = pullToRefreshView.getRefreshableView();

		pullToRefreshView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The reload is posted, so it runs as a later message on _Handler rather than
				// inside the refresh callback.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						pullDownToReload();
					}
				});
			}
		});
		gvImagesList = (GridView) vw.findViewById(R.id.gvImagesList);
		ivViewType = (ImageView) vw.findViewById(R.id.ivViewType);
		txtGridRemind = vw.findViewById(R.id.txtGridRemind);

		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry);

		// The banner is inflated without a parent so getAdBannerLayout can return it as a row view
		// later.
		adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
		ADView adView = (ADView) adBanner.findViewById(R.id.adView);
		adView.setBannerInList(true);
		adView.setADTaker(rat.getADTaker());
		ADSourceTaker adsTaker = rat.getADSourceTaker();
		Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "initalAD: "
					+ (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
		}
		// Uses the ad source currently held by the source taker, or the defaults in ResourceTaker
		// when it has no data yet.
		if (mpADS != null) {
			adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"));
		}
		else {
			adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
		}

		return vw;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "onStart");
		}
		// Data is fetched only once per retained instance, and not again while the first page is
		// still loading; pullDownToReload clears photoListResponse to force a new fetch.
		if (photoListResponse == null && !bnInitLoading) {
			initData();
		}
		else if (photoListResponse != null && listView.getAdapter() == null) {
			checkCompleted();
		}
	}

	@Override
	public void onStop() {
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "onStop");
		}
		super.onStop();
	}

	private _AbstractHTTPKeyTaker getTaker(String strType) {
		// Nested ternary: HOT, NEW and FAV pick their own list takers; PUBLISH, CREATION and any
		// other type use the search taker.
		return strType.equals(TYPE_HOT) ? rat.getRecaptionPhotoHotListTaker()
				: strType.equals(TYPE_NEW) ? rat.getRecaptionPhotoNewListTaker()
						: strType.equals(TYPE_FAV) ? rat.getPhotoFavListTaker() : rat.getPhotoSearchTaker();
	}

	/**
	 * Builds the request key for intCurrentPage. It returns null for TYPE_PUBLISH when the user id
	 * or token is empty or when the encryption throws, and initData shows the log-in message for
	 * that null.
	 */
	private PhotoKeyBean getKeyBean(String strType) {
		PhotoKeyBean bean = null;
		if (strType.equals(TYPE_HOT)) {
			bean = new PhotoKeyBean(strCurrentCatId, "", "", intCurrentPage);
		}
		else if (strType.equals(TYPE_NEW)) {
			bean = new PhotoKeyBean(strCurrentCatId, "", "", intCurrentPage);
		}
		else if (strType.equals(TYPE_FAV)) {
			// The bookmark key carries the stored bookmarked photo ids, so the server returns
			// those photos.
			bean = new PhotoFavKeyBean("", "", "", rat.getFavPhotoId("footballrecaptionfavphotos"), intCurrentPage);
		}
		else if (strType.equals(TYPE_PUBLISH)) {
			// The published list needs a signed-in user; without an id and token no key is built.
			if (rat.getUserId().length() > 0 && rat.getUserToken().length() > 0) {
				try {
					// A ten-digit stamp (two-digit year, month, day, hour, minute) in GMT+8 is
					// given to the Encrypter and also sent in the key next to the encrypted token.
					SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
					tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
					String strTM = tmSDF.format(new Date());
					Encrypter encrypter = new Encrypter("ENCRYPTION_KEY_PLACEHOLDER", strTM);
					String encryptedToken = encrypter.encrypt(rat.getUserToken());

					bean = new PhotoKeyBean(rat.getUserId(), intCurrentPage, strTM, encryptedToken);
				}
				catch (Exception e) {
				}
			}
		}
		else if (strType.equals(TYPE_CREATION)) {
			// Photos made from one source photo are keyed by the photo id given in the arguments.
			bean = new PhotoKeyBean(longCurrentPhotoId, intCurrentPage);
		}
		else
			bean = new PhotoSearchKeyBean(strCurrentCatId, "", strQuery, intCurrentPage);
		return bean;
	}

	public void initData() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), strCurrentType + "-initData");
		}
		// Captures the bookmark ids now so dataSetUpdate can tell later whether they changed.
		ltPhotoIds = rat.getFavPhotoId("footballrecaptionfavphotos");

		// A new map, so ad photo impressions are counted again for the reloaded list.
		adviewed = new HashMap<Integer, Boolean>();

		final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
		PhotoKeyBean keyBean = getKeyBean(strCurrentType);

		hideErrorMessage();

		// No key could be built (published list without sign-in): clear the list, stop the refresh
		// spinner and show the log-in text with no retry button.
		if (keyBean == null) {
			listView.setAdapter(null);
			pullToRefreshView.onRefreshComplete();
			showErrorMessage("", getResources().getString(R.string.login_first), null, null);
		}
		else {	
			// The loading dialog stays up until processData or onFail dismisses it.
			showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
			logFlurry(false);
			
			// Set before the request so onStart skips initData while this load is running.
			bnInitLoading = true;
			// recivedData stores the page and goes to checkCompleted; onFail shows an error with a
			// retry button.
			isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
				@Override
				public void recivedData(PhotoListResponse a) {
					// The first response becomes the list and fixes the page size.
					if (photoListResponse == null) {
						photoListResponse = a;
						intPageSize = photoListResponse.itemperpage;
					}
					else
						photoListResponse.photoList.addAll(a.photoList);
					isCalled[0] = true;
					bnInitLoading = false;
					checkCompleted();
				}

				@Override
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), keyTaker.getClass().getName() + " get imagelist fail", ex);
					}
					bnInitLoading = false;
					// Resources need an attached activity, so a failure that arrives after the
					// fragment has left its activity is dropped.
					if (_self.getActivity() == null) {
						return;
					}
					// The failure type chooses the message; a type that matches none of the checks
					// keeps the unknown-error text.
					String strMessage = getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					}
					else if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					}
					else if (ex instanceof SocketException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					}
					else if (ex instanceof HttpHostConnectException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
					}
					dismissLoading();
					// The retry button reloads from page 1 through pullDownToReload.
					showErrorMessage("", strMessage, getResources().getString(R.string.btnRetry),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									pullDownToReload();
								}
							});
				}
			});
		}
	}

	private void checkCompleted() {
		// Nothing is drawn until the first response has arrived.
		if (isCalled[0])
			processData();
	}

	private void processData() {
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), strCurrentType + "-processData");
		}
		// Views and resources are used below, so nothing is done once the fragment is detached or
		// has no activity.
		if (_self.isDetached())
			return;

		if (_self.getActivity() == null)
			return;

		// The work runs as a message on _Handler, like the other view updates in this class.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Settings are read again on each rebuild, so the row mapping uses the latest
				// values; if there are no settings, the ad fields keep their earlier values.
				settingResponse = rat.getADUtil().getSetting();
				adPhotoList = rat.getADUtil().getAdPhotoBeanList();
				if (settingResponse != null) {
					intADPhotoSize = adPhotoList != null ? adPhotoList.size() : 0;
					intADStartPosition = settingResponse.startadposition;
					// With adperitems 4, intADPerItem is 5: four photo rows, then an ad row.
					intADPerItem = settingResponse.adperitems.intValue() + 1;
					intTimeToRotate = settingResponse.timestorotate;
					// With no ad photos the photo weight is 0, so getAdPhotoRealPosition sends
					// every ad slot to the banner.
					intAdPhotoWeight = intADPhotoSize > 0 ? settingResponse.selfadphotocount.intValue() : 0;
					intAdBannerWeight = settingResponse.adbannercount;

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "AD setting: intADPhotoSize: " + intADPhotoSize
								+ " /intADStartPosition: " + intADStartPosition + " /intADPerItem: " + intADPerItem
								+ " /intTimeToRotate: " + intTimeToRotate + " /intAdPhotoWeight: "
								+ intAdPhotoWeight + " /intAdBannerWeight: " + intAdBannerWeight);
					}
				}

				// Resizes the row flags to the new row count and copies old flags up to the
				// shorter length, so open panels stay open after the list is rebuilt.
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				if (visibility == null) {
					visibility = new boolean[reallistsize];
				}
				else {
					boolean[] temp = visibility;
					visibility = new boolean[reallistsize];
					for (int i = 0; i < temp.length; i++) {
						if (i < reallistsize) {
							visibility[i] = temp[i];
						}
					}
				}
				// Both lists are cleared before the new adapter is attached, so no old adapter
				// reads the changed data.
				listView.setAdapter(null);
				gvImagesList.setAdapter(null);

				if (photoListResponse != null && photoListResponse.photoList.size() > 0) {
					// Only the list layout gets an adapter here; the grid and its hint are hidden.
					if (strCurrentLayoutType.equals(LAYOUTTYPE_LIST)) {
						pullToRefreshView.setVisibility(View.VISIBLE);
						gvImagesList.setVisibility(View.GONE);
						txtGridRemind.setVisibility(View.GONE);

						pullToRefreshView.onRefreshComplete();
						PickFootballRecaptionImageListFragment.ImageAdaptor adapter = new PickFootballRecaptionImageListFragment.ImageAdaptor();
						listView.setAdapter(adapter);
					}
					dismissLoading();
				}
				else {
					// An empty result shows a text with no retry button: the bookmark text for
					// TYPE_FAV and the no-result text for every other type.
					dismissLoading();
					pullToRefreshView.onRefreshComplete();
					listView.setAdapter(null);
					if (strCurrentType.equals(TYPE_FAV)) {
						showErrorMessage("", getResources().getString(R.string.noitem_fav), null, null);
					}
					else {
						showErrorMessage("", getResources().getString(R.string.noitem_search), null, null);
					}
				}
			}
		});
	}

	private boolean isADView(int position) {
		boolean isADView = false;
		if (bnHaveAD) {
			// Ad rows need a spacing above 1 and at least one positive weight; otherwise every row
			// is a photo.
			if (intADPerItem > 1 && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
				// Rows before the start are never ads. With start 2 and perItem 5, rows 2, 7, 12
				// are ad rows.
				int mod = (position - intADStartPosition) % intADPerItem;
				if (mod == 0 && position >= intADStartPosition) {
					isADView = true;
				}
				else {
					isADView = false;
				}
			}
		}
		return isADView;
	}

	private int getRealListSize(int intPhotoSize) {
		// Returns the adapter row count (photos plus ad rows, not the load-more row) for a photo
		// count; without ads it is the photo count itself.
		if (bnHaveAD) {
			if (intADPerItem > 1 && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
				int size = 0;
				if (intPhotoSize > 0) {
					// A negative start is moved forward by one spacing: start -1 with spacing 5
					// puts the first ad at row 4, the same rows isADView picks for start -1.
					int startPosition = intADStartPosition > -1 ? intADStartPosition : intADStartPosition + intADPerItem;
					if (intPhotoSize >= startPosition + 1) {
						// Each ad sits at rows start, start+perItem, and so on, with perItem - 1
						// photos between ads, so n photos get floor((n - start - 1) / (perItem -
						// 1)) + 1 ad rows. With start 2, perItem 5 and 10 photos: (10 - 2 - 1) / 4
						// = 1, plus 1, gives 2 ads (rows 2 and 7) and 12 rows. Integer division
						// already truncates, so Math.floor changes nothing here.
						size = (int) Math.floor((intPhotoSize - startPosition - 1) / (intADPerItem - 1)) + 1 + intPhotoSize;
					}
					else {
						// Too few photos to reach the first ad row: rows equal photos, so no ad
						// row trails the list.
						size = intPhotoSize;
					}
				}
				else {
					size = 0;
				}
				intPhotoSize = size;
			}
		}
		return intPhotoSize;
	}

	private int getPhotoRealPosition(int position) {
		// Turns an adapter row into an index in photoList by subtracting the ad rows above it; the
		// caller must pass a row that isADView does not mark as an ad.
		if (bnHaveAD) {
			if (intADPerItem > 1 && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
				int intADStartPosition = this.intADStartPosition > -1 ? this.intADStartPosition : this.intADStartPosition
						+ intADPerItem;
				int realpos;
				if (this.intADStartPosition < 0) {
					// Negative start: with start -1 and spacing 5, row 5 gives 5 - (6 / 5) = 4,
					// since row 4 is the only ad above it.
					realpos = (int) (position - Math.floor((position - this.intADStartPosition) / intADPerItem));
				}
				else if (position < this.intADStartPosition) {
					realpos = position;
				}
				else {
					// With start 2 and spacing 5, row 8 gives 8 - (6 / 5) - 1 = 6: rows 2 and 7
					// are ads, so photo 6 is at row 8.
					realpos = (int) (position - Math.floor((position - this.intADStartPosition) / intADPerItem)) - 1;
				}
				position = realpos;
			}
		}
		return position;
	}

	private int getAdPhotoPosition(int position) {
		int intphotoposition;
		// Counts which ad slot a row is, from 0: start 2 and spacing 5 give slot 1 for row 7;
		// start -1 gives slot 0 for row 4, because (4 + 1) / 5 - 1 = 0.
		if (intADStartPosition < 0) {
			intphotoposition = ((position - intADStartPosition) / intADPerItem) - 1;
		}
		else {
			intphotoposition = (position - intADStartPosition) / intADPerItem;
		}
		return intphotoposition;
	}

	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		// Ad slots cycle through total = banner weight + photo weight; slots whose remainder is
		// below the photo weight map to an ad photo, the rest return -1 for the banner.
		int total = intAdBannerWeight + intAdPhotoWeight;
		int remain = adphotoposition % total;

		int realposition;
		if (remain < intAdPhotoWeight) {
			if (adphotosize > 0) {
				// Counts ad photo slots so far by removing the banner slots of completed cycles,
				// then wraps around the ad photo list. With weights 2 and 1 and two ad photos,
				// slot 4 gives 4 - 1 = 3 and 3 % 2 = 1, and slot 2 is a banner.
				int ad_page = adphotoposition / total;
				int total_withoutbanner = adphotoposition - ad_page * intAdBannerWeight;
				realposition = total_withoutbanner % adphotosize;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "adcheck ad real photo position for " + adphotoposition + " ad_page: "
							+ ad_page + "/total_withoutbanner: " + total_withoutbanner + "/realposition: "
							+ realposition);
				}
			}
			else {
				// No ad photos are loaded, so a photo slot also falls back to the banner.
				realposition = -1;
			}
		}
		else {
			realposition = -1;
		}

		return realposition;
	}

	private void openAdUrl(String url) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "openAdUrl: url: " + url + " //in whatscap scheme: "
					+ (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)));
		// URLs in the app's own scheme are parsed into a section type, id and name and given to
		// the host activity, but only when it implements _InterfaceAdToSection.
		if (url != null && url.startsWith(URLScheme2TargetUtil.SCHEME)) {
			Map<String, String> mpValue = URLScheme2TargetUtil.getTargetSectionAndId(url);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "openAdUrl for whatscap://: "
						+ (mpValue != null ? mpValue.get(URLScheme2TargetUtil.TYPE) + "/" + mpValue.get(URLScheme2TargetUtil.ID) : "null"));
			if (mpValue != null && getActivity() instanceof _InterfaceAdToSection) {
				((_InterfaceAdToSection) getActivity()).goToTargetSection(mpValue.get(URLScheme2TargetUtil.TYPE),
						mpValue.get(URLScheme2TargetUtil.ID), mpValue.get(URLScheme2TargetUtil.NAME));
			}
		}
		else {
			// Other URLs use the intent from rat; when no activity can handle it, the click does
			// nothing.
			Intent intent = rat.getIntentOpenURL(getActivity(), url);
			if (intent != null) {
				try {
					getActivity().startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
				}
			}
			else {
				// With no intent from rat, the URL opens in the in-app web screen.
				Intent intent2 = new Intent(getActivity(), CommonWebActivity.class);
				intent2.putExtra("EXTRA_URL", url);
				getActivity().startActivity(intent2);
			}
		}
	}

	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// The ==APPNAME== marker in the string resource is replaced by the given app name.
		String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
		adb.setMessage(strmsg);
		adb.setPositiveButton(R.string.btnConfirm, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyText(String targetText, String response) {
		// Before Honeycomb only the text clipboard service is available; later versions store a
		// ClipData with the text as both label and content.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		}
		else {

			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(targetText, targetText);
			clipboard.setPrimaryClip(clip);
		}

		// Both toasts inflate the same custom layout and show the text in its text view, centred
		// vertically.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(response);

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public void copyLinkFail() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.share_copyurl_fail));

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(1600);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Read only by getADPhotoLayout's impression check.
	 */
	public void setIsSelect(boolean isSelect) {
		bnIsSelect = isSelect;
	}

	public void pullDownToReload() {
		// The adapter is detached before photoListResponse is cleared, since its row views read
		// that field directly.
		if (listView != null) listView.setAdapter(null);
		// Page 1 and null data and flags make initData and processData treat this as a new first
		// load.
		intCurrentPage = 1;
		photoListResponse = null;
		visibility = null;
		initData();
	}

	public boolean checkSameFavList() {
		List<Long> temp = rat.getFavPhotoId("footballrecaptionfavphotos");
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: org" + ltPhotoIds);
		}
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: real" + temp);
		}
		// The comparison itself is done by rat.checkPhotoIdListIsSame, against the snapshot taken
		// in initData or the last update.
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: " + result);
		}
		return result;
	}

	public void dataSetUpdate() {
		// The short form only looks for bookmark changes.
		dataSetUpdate(false, null, null);
	}

	public void dataSetUpdate(final boolean isUpdatePublish, final Long photoId, final Integer count) {
		// Runs as a message on _Handler. Publish updates reload the published list, add count to
		// totalPublish of the photo with the same id in hot or new lists and are ignored by other
		// types; photoId and count must not be null for hot and new lists.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "dataSetUpdate");
				}
				if (isUpdatePublish) {
					if (strCurrentType.equals(TYPE_PUBLISH)) {
						pullDownToReload();
					}
					else if (!(TYPE_NEW.equals(strCurrentType) || TYPE_HOT.equals(strCurrentType))) {
						return;
					}
					else if (photoListResponse == null || photoListResponse.photoList == null) {
						return;
					}
					else {
						// Stops at the first photo with a matching id.
						for (int i = 0; i < photoListResponse.photoList.size(); i++) {
							if (photoListResponse.photoList.get(i).photoid == photoId.longValue()) {
								photoListResponse.photoList.get(i).totalPublish += count;
								if (listView != null && listView.getAdapter() != null) {
									// The list may wrap the adapter in a HeaderViewListAdapter, so
									// the inner BaseAdapter is taken out before notifying it.
									if (listView.getAdapter() instanceof HeaderViewListAdapter) {
										BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
										if (adapter != null)
											adapter.notifyDataSetChanged();
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
										}
									}
									else {
										((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
										}
									}
									listView.invalidate();
								}
								break;
							}
						}
					}
				}
				else {
					// Nothing happens unless the bookmarked ids changed since the last snapshot.
					if (!checkSameFavList()) {
						// The snapshot is refreshed first, so the same change does not trigger
						// this again.
						ltPhotoIds = rat.getFavPhotoId("footballrecaptionfavphotos");
						// The bookmark list reloads because items may have been added or removed;
						// other lists only redraw so their bookmark buttons match.
						if (strCurrentType.equals(TYPE_FAV)) {
							pullDownToReload();
						}
						else {
							if (listView != null && listView.getAdapter() != null) {
								if (listView.getAdapter() instanceof HeaderViewListAdapter) {
									BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
									}
								}
								else {
									((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
									}
								}
								listView.invalidate();
							}
						}
					}
				}
			}
		});
	}

	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText,
			final OnClickListener clickListener) {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Each part is shown only when its text is non-empty; the retry button also needs
				// a listener.
				if (!TextUtils.isEmpty(strTitle)) {
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				}
				else {
					txtErrorTitle.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(strDesc)) {
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				}
				else {
					txtErrorDesc.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(strButtonText) && clickListener != null) {
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);
				}
				else {
					btnErrorRetry.setVisibility(View.GONE);
				}

				// The error panel is shown even when every part is hidden.
				llErrorView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideErrorMessage() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Posted like showErrorMessage, so a hide followed by a show runs in that order.
				llErrorView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Rows are getRealListSize of the loaded photos plus one load-more row while more pages are
	 * expected; each row is a photo, an ad photo, the shared banner or the load-more row.
	 */
	private class ImageAdaptor extends BaseAdapter implements OnItemClickListener, _InterfaceImageListAdaptor,
			OnMegaAdSizeChangedListener {
		/**
		 * The one load-more row view, created once and reused.
		 */
		private View		lastView		= null;
		/**
		 * More pages are expected when the count reaches itemperpage: count 20 with 20 per page
		 * gives true, 15 gives false.
		 */
		private boolean		bnHaveMore		= photoListResponse.count >= photoListResponse.itemperpage
													&& photoListResponse.itemperpage > 0;
		/**
		 * True while a page request is running, so drawing the load-more row again starts no
		 * second request.
		 */
		private boolean		bnCalling		= false;
		/**
		 * Starts at the fragment's page and is copied back to intCurrentPage before each request.
		 */
		private int			intPage			= intCurrentPage;

		/**
		 * Called when the banner ad changes size; redrawing lets the banner row take the new size.
		 */
		public void onSizeChanged(int w, int h) {
			notifyDataSetChanged();
		}

		public int getCount() {
			int i = 0;
			if (photoListResponse != null && photoListResponse.photoList != null) {
				i = getRealListSize(photoListResponse.photoList.size()) + (bnHaveMore ? 1 : 0);
			}
			return i;
		}

		/**
		 * Rows have no item objects; the position itself is returned.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View lastView = null;
			// Drawing the last row while more pages are expected starts the next page request.
			if (position == getCount() - 1 && bnHaveMore) {
				if (this.lastView == null)
					this.lastView = inflater.inflate(R.layout.listitem_loadmore, null);

				// Hides the "more" text and shows the progress bar while the request runs.
				if (bnHaveMore && !bnCalling) {
					this.lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					this.lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;

					logFlurry(true);
					
					// getKeyBean reads intCurrentPage, so it must be moved forward before the key
					// is built.
					intPage++;
					intCurrentPage = intPage;
					final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);
					PhotoKeyBean keyBean = getKeyBean(strCurrentType);
					// Both callbacks post their work to _Handler, so the list data and adapter
					// change there.
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {
						@Override
						public void recivedData(final PhotoListResponse a) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (a != null) {
											// Recomputed from the page just received, so a short
											// page ends the paging.
											bnHaveMore = a.count >= a.itemperpage && a.itemperpage > 0;
											if (_AbstractResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(),
														"get more item: bnHaveMore: " + bnHaveMore);
											}
											// A page with no photos changes nothing but the flag.
											if (a.count > 0 && a.photoList.size() > 0) {
												photoListResponse.photoList.addAll(a.photoList);
												photoListResponse.page = a.page;
												// itemperpage becomes cumulative: after page 2 with
												// 20 per page it is 40, so an adapter built later
												// with count 40 still sees 40 >= 40 and keeps
												// paging.
												photoListResponse.itemperpage = a.page * a.itemperpage;
												photoListResponse.count = photoListResponse.count + a.count;

												// The flags grow to the new row count, keeping every
												// existing flag.
												boolean[] temp = visibility;
												int reallistsize = getRealListSize(photoListResponse.photoList.size());
												visibility = new boolean[reallistsize];
												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i];
												}

												if (_AbstractResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.count: "
															+ photoListResponse.count);
												}
												if (_AbstractResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.page: "
															+ photoListResponse.page);
												}
											}
										}
										else {
											// A null page ends the paging.
											bnHaveMore = false;
										}
										// The notify either removes the load-more row or adds the
										// new rows; bnCalling is cleared after it.
										notifyDataSetChanged();
										bnCalling = false;
									}
									catch (Exception e) {
										// Any error while merging the page ends the paging for
										// this adapter.
										bnCalling = false;
										bnHaveMore = false;
									}
								}
							});
						}

						@Override
						public void onFail(final Exception ex) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									// A failed page ends the paging; the load-more row disappears
									// on the next redraw.
									bnHaveMore = false;
									notifyDataSetChanged();
									bnCalling = false;
								}
							});
						}
					});
				}
				lastView = this.lastView;
			}
			else {
				// Rows other than the load-more row are ad rows when isADView says so and photo
				// rows otherwise.
				lastView = !isADView(position) ? getImagePhotoLayout(convertView, parent, position) : getADLayout(
						convertView, parent, position);
			}
			return lastView;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		}

		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			View temp;
			// The row position is turned into a photo index; the visibility flags below still use
			// the row position.
			final int realPosition = getPhotoRealPosition(position);
			// A recycled view is reused only if it is a photo row: it has the image view but
			// neither btnShare nor btnFBLogin, which only the ad photo layout looks up.
			if (convertView == null) {
				temp = null;
			}
			else if (convertView.findViewById(R.id.ivCaptureImage) == null) {
				temp = null;
			}
			else if (convertView.findViewById(R.id.btnShare) != null || convertView.findViewById(R.id.btnFBLogin) != null) {
				temp = null;
			}
			else {
				temp = convertView;
			}

			ViewHolder holder;
			if (temp == null) {
				// The holder caches the image and progress views for later reuse of this row.
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_footballrecaption, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
			}
			else {
				holder = (ViewHolder) temp.getTag();
			}
			final View vw = temp;

			// Recycled views may have been hidden or had their share bar changed, so both are
			// shown again.
			vw.setVisibility(View.VISIBLE);
			vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);

			final TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);

			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);
			View btnCreate = vw.findViewById(R.id.btnCreate);

			// The create button is wired only when the layout has one.
			if (btnCreate != null) {
				btnCreate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The create screen is started from the activity with this photo and the
						// caller's action, and its result comes back as
						// REQUESTCODE_PICK_RECAPTION.
						Intent intent = new Intent(_activity, PickFootballRecaptionCreateActivity.class);
						intent.putExtra(EXTRA_PHOTOBEAN, photoBean);
						intent.setAction(_activity.getIntent().getAction());
						// the caller's extras (EXTRA_OUTPUT), as for the recaption screens
						if (_activity.getIntent().getExtras() != null) {
							intent.putExtras(_activity.getIntent().getExtras());
						}
						_activity.startActivityForResult(intent, Consts.REQUESTCODE_PICK_RECAPTION);
					}
				}); // End btnCreate.setOnClickListener
			}

			// Height is screen width divided by the image ratio: width 1080 and ratio 1.5 give a
			// row image 720 high.
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight = (int) (sw / imageRatio);
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);

			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
			// Tags from the row this view showed before are removed before this photo's tags are
			// added.
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}

			tvCount.setText(photoBean.totalShare + "");
			tvUser.setText("by " + photoBean.userDisplayName);
			tvUser.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					startActivity(intent);
				}
			});
			tvQuote.setText(photoBean.caption);
			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "addDate: " + photoBean.addDate);
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "dtAddDate: " + dtAddDate);
			}
			if (dtAddDate != null) {
				tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
			}
			else {
				tvTime.setText("");
			}

			List<TagBean> tagList = photoBean.tagList;
			if (tagList != null && tagList.size() > 0) {
				for (TagBean tag : tagList) {
					TextView tvTag = new TextView(getActivity());
					tvTag.setText("#" + tag.name);
					tvTag.setTextColor(getResources().getColor(R.color.tag_text));
					plTagList.addView(tvTag);
				}
			}

			final TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);
			btnFav.setVisibility(View.VISIBLE);

			// The button state comes from whether this photo's id is in the bookmarked ids.
			List<Long> favPhotoIds = rat.getFavPhotoId();
			if (favPhotoIds.contains(new Long(photoBean.photoid))) {
				btnFav.setSelected(true);
				btnFav.setText(R.string.bookmarked);
			}
			else {
				btnFav.setSelected(false);
				btnFav.setText(R.string.notbookmarked);
			}

			btnFav.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The button changes only when rat reports that the add or delete succeeded.
					if (btnFav.isSelected()) {
						FlurryAgent.logEvent("Action - Un-bookmark Image");
						if (rat.delFavPhoto("footballrecaptionfavphotos", photoBean)) {
							btnFav.setSelected(false);
							btnFav.setText(R.string.notbookmarked);
						}
					}
					else {
						FlurryAgent.logEvent("Action - Bookmark Image");
						if (rat.addFavPhoto("footballrecaptionfavphotos", photoBean)) {
							btnFav.setSelected(true);
							btnFav.setText(R.string.bookmarked);
						}
					}

				}
			});

			String imgurl = photoBean.imageHDUri;
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			}

			AQuery aqLoadImage = new AQuery(vw);

			// AQuery loads the HD image into the holder's view with the file cache on and the
			// memory cache off, showing the progress bar while it loads.
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar)
					.image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);

			// Restores the panel state of this row from the shared flags, since a recycled view
			// may show another row's state.
			if (visibility[position]) {
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			}
			else {
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			}
			vw.findViewById(R.id.btnMore).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = vw.findViewById(R.id.llMore);
					// The click updates both the flag and the view, so the state survives
					// recycling and rebuilds.
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					}
					else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
				}
			});

			// Photo rows show the report link; ad photo rows set it to INVISIBLE.
			vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
			vw.findViewById(R.id.txtReport).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ReportActivity.class);
					i.putExtra(EXTRA_PHOTOID, photoBean.photoid);
					startActivity(i);
				}
			});

			return vw;
		}

		public View getADLayout(View convertView, ViewGroup parent, final int position) {
			View vw;

			// Row to ad slot, then slot to an index in adPhotoList, or -1 for the banner.
			int adPosition = getAdPhotoPosition(position);
			int adRealPosition = getAdPhotoRealPosition(adPosition, adPhotoList != null ? adPhotoList.size() : 0);

			if (adRealPosition > -1) {
				vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			}
			else if (adRealPosition == -1) {
				// -1 shows the shared banner.
				vw = getAdBannerLayout(convertView, parent, adRealPosition);
			}
			else {
				// Any other value gives a hidden image row.
				View temp;
				if (convertView == null) {
					temp = null;
				}
				else if (convertView.findViewById(R.id.ivCaptureImage) == null) {
					temp = null;
				}
				else {
					temp = convertView;
				}

				ViewHolder holder;
				if (temp == null) {
					holder = new ViewHolder();
					vw = inflater.inflate(R.layout.listitem_image, parent, false);
					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);
					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
				}
				else {
					vw = temp;
					holder = (ViewHolder) vw.getTag();
				}

				vw.setVisibility(View.GONE);
			}

			return vw;
		}

		public View getADPhotoLayout(View convertView, ViewGroup parent, final int position, int adRealPosition) {
			View temp;
			// Ad photo rows reuse only views that have btnShare, the marker that keeps them apart
			// from photo rows.
			if (convertView == null) {
				temp = null;
			}
			else if (convertView.findViewById(R.id.ivCaptureImage) == null) {
				temp = null;
			}
			else if (convertView.findViewById(R.id.btnShare) == null) {
				temp = null;
			}
			else {
				temp = convertView;
			}

			ViewHolder holder;
			if (temp == null) {
				holder = new ViewHolder();
				temp = inflater.inflate(R.layout.listitem_image, parent, false);
				holder.ivCaptureImage = (ImageView) temp.findViewById(R.id.ivCaptureImage);
				holder.ivProgressBar = (ProgressBar) temp.findViewById(R.id.progress);
				temp.setTag(holder);
			}
			else {
				holder = (ViewHolder) temp.getTag();
			}
			final View vw = temp;

			// adRealPosition is already wrapped into the range of adPhotoList by
			// getAdPhotoRealPosition.
			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);
			float imageRatio = photoBean.imageRatio;
			int sw = rat.getScreenWidth();
			int imageHeight = (int) (sw / imageRatio);
			ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);

			// An impression is counted the first time a row position is drawn, or again when its
			// entry is false and bnIsSelect is set.
			if ((adviewed.get(position) != null && !adviewed.get(position) && bnIsSelect) || adviewed.get(position) == null) {
				adviewed.put(position, true);
				rat.getADUtil().addADCounter(photoBean.photoid);
			}

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);

			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);

			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}

			tvCount.setText(photoBean.totalShare + "");
			tvUser.setText("by " + photoBean.userDisplayName);
			tvQuote.setText(photoBean.caption);
			Date dtAddDate = photoBean.getDtAddDate();
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " addDate: " + photoBean.addDate);
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " dtAddDate: " + dtAddDate);
			}
			// When the bean has no parsed date, addDate is parsed with an ISO-style pattern with
			// milliseconds and zone; if that fails too, dtAddDate stays null.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				}
				catch (Exception ex) {
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " parse dtAddDate error", ex);
					}
				}
			}
			String strTime = rat.getCommentDisplayTime(dtAddDate);
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ad photo " + photoBean.photoid + " display time: " + strTime);
			}
			tvTime.setText(strTime);

			View btnFav = vw.findViewById(R.id.btnFav);
			// Ad photos cannot be bookmarked.
			btnFav.setVisibility(View.GONE);

			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click counts and opens only when the ad has a non-empty URL.
					if (photoBean.url != null && !photoBean.url.equals("")) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Photo Id", "" + photoBean.photoid);
						FlurryAgent.logEvent("Visit Ad Photo Url", params);
						
						rat.getADUtil().clickAdPhoto(photoBean.photoid);
						openAdUrl(photoBean.url);
					}
				}
			});

			String imgurl = photoBean.imageHDUri;
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			}

			AQuery aqLoadImage = new AQuery(vw);

			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar)
					.image(imgurl, false, true, 0, 0, null, 0, Float.MAX_VALUE);

			// Final copies so the dialog listener can use them.
			final String _imgurl = imgurl;
			final AQuery _aqLoadImage = aqLoadImage;
			vw.findViewById(R.id.btnShare).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setTitle(getResources().getString(R.string.btnPick));
					adb.setMessage(R.string.pick_image_message);
					adb.setPositiveButton(R.string.btnConfirm, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FlurryAgent.logEvent("Action - Pick Image");
							
							// Three outcomes: a capture request with EXTRA_OUTPUT gets a JPEG
							// written to that Uri; a capture request without it gets the bitmap in
							// a "data" extra; any other action gets the shared file's Uri as the
							// result data.
							final String Action = getActivity().getIntent().getAction();
							if (MediaStore.ACTION_IMAGE_CAPTURE.equals(Action)) {
								Uri saveUri = (Uri) getActivity().getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
								if (saveUri != null) {
									String strExtension;

									// The extension is taken from the last '.' of the URL, for
									// example ".png"; a URL with no dot gets ".jpg".
									if (_imgurl.lastIndexOf('.') > -1) {
										strExtension = _imgurl.substring(_imgurl.lastIndexOf('.'));
									}
									else {
										strExtension = ".jpg";
									}

									File tempFile = _aqLoadImage.makeSharedFile(_imgurl, photoBean.photoid + strExtension);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									// Decoded to at most the screen width, with a height bound of
									// 9999.
									Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);
									try {
										// The JPEG is written at quality 70; a failed write is
										// ignored and the result is still OK.
										OutputStream outstream = getActivity().getContentResolver().openOutputStream(saveUri);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstream);
										outstream.close();
									}
									catch (Exception e) {
									}

									_activity.setResult(Activity.RESULT_OK);
									_activity.finish();
								}
								else{
									String strExtension;

									if (_imgurl.lastIndexOf('.') > -1) {
										strExtension = _imgurl.substring(_imgurl.lastIndexOf('.'));
									}
									else {
										strExtension = ".jpg";
									}

									File tempFile = _aqLoadImage.makeSharedFile(_imgurl, photoBean.photoid + strExtension);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap bitmap = CommonUtil.decodeSampledBitmapFromResource(tempFile, rat.getScreenWidth(), 9999);
									
									
									// The decoded bitmap goes back in the "data" extra of the
									// result intent.
									_activity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
									_activity.finish();
								}
							}
							else {
								String strExtension;

								if (_imgurl.lastIndexOf('.') > -1) {
									strExtension = _imgurl.substring(_imgurl.lastIndexOf('.'));
								}
								else {
									strExtension = ".jpg";
								}

								File tempFile = _aqLoadImage.makeSharedFile(_imgurl, photoBean.photoid + strExtension);

								// The result carries the shared file's Uri as its data.
								Intent intent = new Intent();
								Uri uri = Uri.fromFile(tempFile);
								intent.setData(uri);
								_activity.setResult(Activity.RESULT_OK, intent);
								dialog.dismiss();
								_activity.finish();
							}
							
						}
					});
					adb.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					adb.create().show();
				}
			});
			// Same shared row flags as photo rows, indexed by row position.
			if (visibility[position]) {
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			}
			else {
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			}

			vw.findViewById(R.id.btnMore).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = vw.findViewById(R.id.llMore);
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					}
					else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
				}
			});

			// INVISIBLE keeps the link's space in the layout while hiding it.
			vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);

			// Each ad decides whether its share bar shows.
			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);

			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);

			// A null flag is treated as false.
			if (photoBean.showSCShareBar != null && photoBean.showSCShareBar == true) {
				btnFBLogin.setVisibility(View.VISIBLE);
			}
			else {
				btnFBLogin.setVisibility(View.GONE);
			}

			btnFBLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only host activities that implement _InterfaceSocialConnectLogin handle this
					// button.
					if (getActivity() instanceof _InterfaceSocialConnectLogin) {
						((_InterfaceSocialConnectLogin) getActivity()).publishSCADPhoto("fb", photoBean, null);
					}
				}
			});

			vw.setVisibility(View.VISIBLE);

			return vw;
		}

		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			View view;
			// The first banner row gets the shared banner as it is; later banner rows refresh it,
			// unless the host activity reports that it is stopped.
			if (!bnShowFirstAdBanner) {
				bnShowFirstAdBanner = true;
				// Needed only when onCreateView did not build the banner; this copy passes the
				// ADSETTING value as well.
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setADTaker(rat.getADTaker());
					ADSourceTaker adsTaker = rat.getADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "initalAD: "
								+ (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
					}
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
								mpADS.get("ADSETTING"));
					}
					else {
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE,
								ResourceTaker.MTEL_DEFAULT_ADPARAM);
					}
				}

				view = adBanner;
			}
			else {
				// Hosts that track their stop state get no refresh while stopped; the banner is
				// still returned.
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!((_InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adBanner != null) {
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.refresh();
						}
						else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.setBannerInList(true);
							// Banners built here report size changes to this adapter, which then
							// redraws.
							adView.setOnMegaAdSizeChangedListener(this);
							adView.setADTaker(rat.getADTaker());
							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
							if (_AbstractResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), "initalAD: "
										+ (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
							}
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
										mpADS.get("ADSETTING"));
							}
							else {
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE,
										ResourceTaker.MTEL_DEFAULT_ADPARAM);
							}
						}
					}
				}
				else {
					// Hosts without that interface always get a refresh or a new banner.
					if (adBanner != null) {
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.refresh();
					}
					else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());
						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "initalAD: "
									+ (mpADS != null ? mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM") : "null"));
						}
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"),
									mpADS.get("ADSETTING"));
						}
						else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE,
									ResourceTaker.MTEL_DEFAULT_ADPARAM);
						}
					}
				}

				view = adBanner;
			}

			return view;
		}

		/**
		 * Caches the image and progress views of a row; it is the tag of each inflated row.
		 */
		class ViewHolder {
			ImageView	ivCaptureImage;
			ProgressBar	ivProgressBar;
		}
	}
	
	private void logFlurry(boolean isLoadMore){
		// Adds a "Y" or "N" parameter telling a load-more page from a first load.
		Map<String, String> params = new HashMap<String, String>();
		if(isLoadMore){
			params.put("Is Load More", "Y");
		}else{
			params.put("Is Load More", "N");
		}
		
		String strEvent = null;
		
		// The event name depends on the list type; a search list matches no name and logs nothing.
		if(TYPE_HOT.equals(strCurrentType)){
			strEvent = "Load Hot Recaption Image List";
		}else if(TYPE_NEW.equals(strCurrentType)){
			strEvent = "Load New Recaption Image List";
		}else if(TYPE_PUBLISH.equals(strCurrentType)){
			strEvent = "Load User Recaption Image List";
		}else if(TYPE_FAV.equals(strCurrentType)){
			strEvent = "Load Bookmarked Recaption Image List";
		}else if(TYPE_CREATION.equals(strCurrentType)){
			strEvent = "Load Created Recaption Image List";
		}
		
		if(strEvent !=null){
			FlurryAgent.logEvent(strEvent, params);
		}
	}	
}
