/*
 * Shows one user's photos, picked by a hot or new type, in a pull-to-refresh list or a grid. It
 * loads further pages when the footer row comes into view, and offers bookmark, download, share,
 * report and comment actions on each photo. Data flows from onStart to initData, then
 * keyTaker.getData, then recivedData, which stores photoListResponse and sets isCalled.
 * checkCompleted then runs processData, which reads the ad settings, sizes the visibility array
 * and installs an adapter. In list mode the position helpers at the end of the class map list rows
 * to photos or to ad slots. Those slots hold ad photos, a banner or a mega ad. Both adapters share
 * photoListResponse, visibility and intCurrentPage with the fragment.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.androidquery.util.AQUtility;
import com.garnedex.whatscap2.Widget.FlowLayout;
import com.garnedex.whatscap2.Widget.ShareAlertDialogBuilder;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.UserPhotoKeyBean;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ImageUtils;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

/**
 * The instance is retained across configuration changes, so data fields outlive the views.
 * onCreateView reassigns every view reference each time it runs.
 */
public class UserImageListFragment extends _AbstractFragment implements _InterfaceImageListFragment {

	/**
	 * The same keys are read from the fragment arguments and from the saved-state Bundle in
	 * onCreate.
	 */
	public final static String EXTRA_TYPE = "EXTRA_TYPE";
	public final static String EXTRA_LAYOUTTYPE = "EXTRA_LAYOUTTYPE";
	public final static String EXTRA_USERID = "EXTRA_USERID";

	/**
	 * getTaker maps TYPE_HOT to the hot-photo taker. TYPE_NEW and any other value use the
	 * new-photo taker.
	 */
	public final static String TYPE_HOT = "TYPE_HOT";
	public final static String TYPE_NEW = "TYPE_NEW";

	public final static String LAYOUTTYPE_LIST = "LAYOUTTYPE_LIST";
	public final static String LAYOUTTYPE_GRID = "LAYOUTTYPE_GRID";

	/**
	 * strCurrentUserId goes into every page request through getUserKeyBean.
	 */
	String strCurrentType;
	String strCurrentLayoutType = LAYOUTTYPE_LIST;
	String strCurrentUserId;

	@Override
	public void onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);
		args.putString(EXTRA_TYPE, strCurrentType);
		args.putString(EXTRA_LAYOUTTYPE, strCurrentLayoutType);
		args.putString(EXTRA_USERID, strCurrentUserId);
	}

	/**
	 * The 1-based page number read by getUserKeyBean. onCreate and reload reset it to 1, and the
	 * adapters' load-more step advances it.
	 */
	int intCurrentPage;
	/**
	 * Set only from the first response's itemperpage.
	 */
	int intPageSize;
	View llErrorView;
	PullToRefreshListView pullToRefreshView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;

	LayoutInflater inflater;

	ListView listView;
	GridView gvImagesList;

	/**
	 * Holds one flag per row, indexed by list position (ad rows included in list mode), telling
	 * whether that row's llMore panel is expanded. It is rebuilt at a larger size when data grows,
	 * and the old flags are copied over.
	 */
	boolean[] visibility;

	/**
	 * Null means no data has been received yet. While it is non-null, initData's callback appends
	 * to it instead of replacing it.
	 */
	PhotoListResponse photoListResponse;
	/**
	 * Stays true while the first-page request is outstanding, so that onStart does not start a
	 * second one.
	 */
	private boolean bnInitLoading = false;

	String strQuery;

	/**
	 * Gates all ad position math. While it is false, every list row is a photo and row positions
	 * equal photo indexes.
	 */
	boolean bnHaveAD = false;
	/**
	 * Read only in the impression-counting condition of getADPhotoLayout.
	 */
	boolean bnIsSelect = false;

	SettingResponse settingResponse;
	/**
	 * Single-element arrays. isCalled[0] becomes true on the first successful response, and
	 * checkCompleted waits for it. isCalling[0] stores the value returned by getData.
	 */
	boolean[] isCalling = { false };
	boolean[] isCalled = { false };

	/**
	 * These defaults apply until processData reads a SettingResponse. intADStartPosition is the
	 * list row of the first ad, and intADPerItem is the length of one photo-plus-ad cycle.
	 */
	int intADPhotoSize = 0;
	int intADStartPosition = -1;
	int intADPerItem = 0;
	int intTimeToRotate = 0;
	/**
	 * Slot weights within one ad cycle: the first intAdPhotoWeight slots are ad photos, then
	 * intAdMegaWeight mega slots, then banner slots. With weights 2, 1 and 0 the slots go photo,
	 * photo, banner and then repeat.
	 */
	int intAdPhotoWeight = 2;
	int intAdBannerWeight = 1;
	int intAdMegaWeight = 0;

	/**
	 * Maps list positions whose ad photo impression has already been counted. initData replaces
	 * it, so counting starts over on each load.
	 */
	Map<Integer, Boolean> adviewed = new HashMap<Integer, Boolean>();

	List<AdPhotoBean> adPhotoList = new ArrayList<AdPhotoBean>();

	/**
	 * Snapshot of the favourite photo ids at the last load or refresh. dataSetUpdate compares it
	 * with the current ids.
	 */
	List<Long> ltPhotoIds = new ArrayList<Long>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments take priority, and saved state is read only when there are none. TYPE_HOT and
		// LAYOUTTYPE_LIST are passed to checkStringNull as the fallback values.
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "onCreate");
		}
		// Retaining the instance keeps photoListResponse and the adapter state through rotation.
		// onStart relies on this to avoid fetching again.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		if (this.getArguments() != null) {
			Bundle arg = this.getArguments();
			strCurrentType = CommonUtil.checkStringNull(arg.getString(EXTRA_TYPE), TYPE_HOT);
			strCurrentLayoutType = CommonUtil.checkStringNull(arg.getString(EXTRA_LAYOUTTYPE), LAYOUTTYPE_LIST);
			strCurrentUserId = arg.getString(EXTRA_USERID);
		} else if (savedInstanceState != null) {
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_TYPE), TYPE_HOT);
			strCurrentLayoutType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_LAYOUTTYPE), LAYOUTTYPE_LIST);
			strCurrentUserId = savedInstanceState.getString(EXTRA_USERID);
		}

		intCurrentPage = 1;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "onActivityCreated");
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "onCreateView");
		}
		// The inflater is kept because both adapters inflate row layouts with it later.
		inflater = layoutInflater;
		View vw = inflater.inflate(R.layout.fragment_imagelist, container, false);

		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The refresh gesture does not call reload directly: it posts it to _Handler, so
				// reload runs later from the handler's queue.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						reload();
					}

				});
			}
		});

		gvImagesList = (GridView) vw.findViewById(R.id.gvImagesList);
		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry);
		return vw;
	}

	/**
	 * Every change is posted through _Handler, so network callbacks may call this. An empty or
	 * null title or description hides its TextView. The retry button is shown only when both a
	 * button text and a listener are given.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(strTitle)) {
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				} else {
					txtErrorTitle.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(strDesc)) {
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				} else {
					txtErrorDesc.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(strButtonText) && clickListener != null) {
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);
				} else {
					btnErrorRetry.setVisibility(View.GONE);
				}

				llErrorView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Also posted through _Handler, so it is ordered with any pending showErrorMessage call.
	 */
	public void hideErrorMessage() {
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "onStart");
		}

		// Because the instance is retained, data is fetched only when none is held yet and the
		// first page is not still loading.
		if (photoListResponse == null && !bnInitLoading) {
			initData();
		} else if (photoListResponse != null && listView.getAdapter() == null && gvImagesList.getAdapter() == null) {
			checkCompleted();
		}

	}

	/**
	 * Picks the taker for the current tab. Any type other than TYPE_HOT, including TYPE_NEW, gets
	 * the new-photo taker.
	 */
	private _AbstractHTTPKeyTaker getTaker(String strType) {
		_AbstractHTTPKeyTaker takerTop = null;

		if (strType.equals(TYPE_HOT)) {
			takerTop = rat.getUserHotPhotoListTaker();
		} else if (strType.equals(TYPE_NEW)) {
			takerTop = rat.getUserNewPhotoListTaker();
		} else {
			takerTop = rat.getUserNewPhotoListTaker();
		}

		return takerTop;
	}

	private UserPhotoKeyBean getUserKeyBean() {
		UserPhotoKeyBean keyTaker = null;
		// intCurrentPage is read at call time, so load-more code must update intCurrentPage before
		// it calls this.
		keyTaker = new UserPhotoKeyBean(strCurrentUserId, intCurrentPage);
		return keyTaker;
	}

	public void initData() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), strCurrentType + "-initData");
		}

		// Records the favourite ids in effect for this load, so a later dataSetUpdate can tell
		// whether they changed.
		ltPhotoIds = rat.getFavPhotoId();

		adviewed = new HashMap<Integer, Boolean>();

		final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);

		final UserPhotoKeyBean keyBean = getUserKeyBean();
		hideErrorMessage();
		// The loading dialog stays up until processData or onFail calls dismissLoading.
		showLoading(R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
		// Set before the request because both callbacks clear it.
		bnInitLoading = true;
		isCalling[0] = keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

			@Override
			public void recivedData(PhotoListResponse result) {
				// A null result is handled exactly like a failed request, so the user gets the
				// error view with retry.
				if (result == null) {
					onFail(null);
					return;
				}
				// After reload, photoListResponse is null and the first page replaces it.
				// Otherwise the page's photos are appended to the held list.
				if (photoListResponse == null) {
					photoListResponse = result;
					intPageSize = photoListResponse.itemperpage;
				} else {
					photoListResponse.photoList.addAll(result.photoList);
				}

				// isCalled must be set before checkCompleted, because checkCompleted does nothing
				// until it is true.
				isCalled[0] = true;
				bnInitLoading = false;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), keyTaker.getClass().getName() + " get imagelist fail", ex);
				}
				bnInitLoading = false;

				// Without an attached activity getResources cannot be used, so the failure is
				// dropped silently after the loading flag is cleared.
				if (_self.getActivity() == null) {
					return;
				}

				// The checks run in order and the first matching type picks the message. A null
				// exception, or any type not listed, keeps error_unknown.
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				dismissLoading();

				// The title is empty, so only the description shows. The retry button calls
				// reload, which resets paging before fetching again.
				showErrorMessage("", strMessage, getResources().getString(R.string.btnRetry), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reload();
					}
				});
			}
		});

	}

	private void checkCompleted() {
		// Processing runs only after a successful response. This is also how onStart's rebuild
		// path works without issuing a request.
		if (isCalled[0]) {
			// All come back, go on another.
			processData();
		}
	}

	private void processData() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), strCurrentType + "-processData");
		}

		// When the fragment is detached or has no activity, nothing is drawn. The data stays in
		// photoListResponse for a later onStart.
		if (_self.isDetached()) {
			return;
		}

		if (_self.getActivity() == null) {
			return;
		}

		_Handler.post(new Runnable() {
			@Override
			public void run() {

				// Ad settings are read again on every processing pass, so a rebuilt adapter uses
				// the latest settings.
				settingResponse = rat.getADUtil().getSetting();
				adPhotoList = rat.getADUtil().getAdPhotoBeanList();

				if (settingResponse != null) {
					intADPhotoSize = adPhotoList != null ? adPhotoList.size() : 0;
					intADStartPosition = settingResponse.startadposition;
					// The cycle length is one more than the photos per ad. For example, adperitems
					// 4 gives intADPerItem 5: four photos, then one ad.
					intADPerItem = settingResponse.adperitems + 1;
					intTimeToRotate = settingResponse.timestorotate;
					// With no ad photos the photo weight is forced to 0, so every ad slot falls to
					// a mega or banner ad.
					intAdPhotoWeight = intADPhotoSize > 0 ? settingResponse.selfadphotocount : 0;
					intAdBannerWeight = settingResponse.adbannercount;
					intAdMegaWeight = settingResponse.admegacount != null ? settingResponse.admegacount : 0;
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(),
								"AD setting: intADPhotoSize: " + intADPhotoSize + " /intADStartPosition: " + intADStartPosition + " /intADPerItem: " + intADPerItem
										+ " /intTimeToRotate: " + intTimeToRotate + " /intAdPhotoWeight: " + intAdPhotoWeight + " /intAdBannerWeight: "
										+ intAdBannerWeight + "/intAdMegaWeight: " + intAdMegaWeight);
					}

				}

				// In list mode, rows include ad slots. The grid never shows ads, so its size is
				// the plain photo count.
				int reallistsize = getRealListSize(photoListResponse.photoList.size());
				if (strCurrentLayoutType.equals(LAYOUTTYPE_GRID)) {
					reallistsize = photoListResponse.photoList.size();
				}
				// Existing expanded flags are copied into the new array. The copy loop assumes the
				// new size is at least the old one.
				if (visibility == null) {
					visibility = new boolean[reallistsize];
				} else {
					boolean[] temp = visibility;
					visibility = new boolean[reallistsize];
					for (int i = 0; i < temp.length; i++) {
						visibility[i] = temp[i];
					}
				}

				if (photoListResponse != null && photoListResponse.photoList.size() > 0) {

					if (strCurrentLayoutType.equals(LAYOUTTYPE_LIST)) {
						// Stops the pull-to-refresh indicator and installs a new adapter, which
						// captures the current paging state when it is constructed.
						pullToRefreshView.onRefreshComplete();
						ImageAdaptor adapter = new ImageAdaptor();
						listView.setAdapter(adapter);
					} else {
						// Grid mode hides the pull-to-refresh list and shows the grid in its
						// place.
						gvImagesList.setVisibility(View.VISIBLE);
						pullToRefreshView.setVisibility(View.GONE);

						GridImageAdapter adapter = new GridImageAdapter();
						gvImagesList.setAdapter(adapter);
					}

					dismissLoading();
				} else {
					// An empty result shows a message with no retry button; which message depends
					// on whether the tab is new uploads or hot shares.
					dismissLoading();
					listView.setAdapter(null);
					if (strCurrentType.equals(TYPE_NEW)) {
						showErrorMessage("", getResources().getString(R.string.noitem_userupload), null, null);
					} else {
						showErrorMessage("", getResources().getString(R.string.noitem_userhotshare), null, null);
					}
				}

			}
		});

	}

	/**
	 * Returns whether the favourite ids stored at the last load match the current ones, using
	 * rat.checkPhotoIdListIsSame.
	 */
	public boolean checkSameFavList() {
		List<Long> temp = rat.getFavPhotoId();
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: org" + ltPhotoIds);
		}
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: real" + temp);
		}
		boolean result = rat.checkPhotoIdListIsSame(ltPhotoIds, temp);
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "dataSetUpdate " + strCurrentType + " checkSameFavList: " + result);
		}
		return result;
	}

	@Override
	public void dataSetUpdate() {
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "dataSetUpdate");
				}
				// The rows are redrawn only when the favourites changed, and the snapshot is
				// updated first so the same change is not handled twice. Only the list is
				// refreshed; the grid is not.
				if (!checkSameFavList()) {
					ltPhotoIds = rat.getFavPhotoId();
					if (listView != null && listView.getAdapter() != null) {
						// ListView wraps its adapter in a HeaderViewListAdapter when header or
						// footer views are present, so the inner adapter has to be unwrapped
						// before it can be notified.
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
							if (ResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
							}
						} else {
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							if (ResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), "dataSetUpdate notifyDataSetChanged");
							}
						}

						listView.invalidate();
					}
				}
			}
		});
	}

	
	public void reload() {
		if (ResourceTaker.ISDEBUG) {
			Log.d(UserImageListFragment.this.getClass().getName(), "reload");
		}
		// The order matters. Adapters are detached and photoListResponse is cleared before
		// initData, so the first page replaces the old data instead of being appended.
		if (listView != null) listView.setAdapter(null);
		if (gvImagesList != null) gvImagesList.setAdapter(null);
		intCurrentPage = 1;
		photoListResponse = null;
		visibility = null;
		initData();
	}

	private void showNotInstallAlert(String strAppName) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// The app name is inserted in place of the ==APPNAME== placeholder in the string resource.
		String strmsg = getResources().getString(R.string.shareappnotinstalled).replace("==APPNAME==", strAppName);
		adb.setMessage(strmsg);
		adb.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	@Override
	public void reloadFromActivity(String strTagId, String strCatId, String strtagNatureId, String strName, String strParentName) {

	}

	@Override
	public void scrollToTop() {

	}

	/**
	 * Grid adapter with no ad rows, so grid positions map straight to photo indexes. Whether more
	 * pages exist is decided once, when the adapter is constructed.
	 */
	public class GridImageAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemLongClickListener {

		private View lastView = null;
		/**
		 * More pages are assumed only when the response filled a page. For example, count 20 with
		 * itemperpage 20 gives true, count 12 gives false, and itemperpage 0 always gives false.
		 */
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage && photoListResponse.itemperpage > 0;

		private boolean bnCalling = false;
		/**
		 * Starts from the page the fragment has already loaded, and is advanced locally each time
		 * the footer triggers a request.
		 */
		private int intPage = intCurrentPage;

		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}

		private View adLayout = null;

		@Override
		public int getCount() {
			if (photoListResponse == null || photoListResponse.photoList == null) {
				return 0;
			} else {
				// One extra footer row is counted while more pages may exist.
				return photoListResponse.photoList.size() + (bnHaveMore ? 1 : 0);
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vw = null;

			// This is the footer row. A single lastView is inflated once and returned every time
			// the footer position is drawn.
			if (position == (getCount() - 1) && bnHaveMore) {
				if (lastView == null) {
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				}

				// getView can run many times for the footer, so bnCalling limits it to one request
				// at a time.
				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					intPage += 1;
					// The shared intCurrentPage is updated before getUserKeyBean reads it, so the
					// key asks for the next page.
					intCurrentPage = intPage;
					final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);

					final UserPhotoKeyBean keyBean = getUserKeyBean();
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

						@Override
						public void recivedData(final PhotoListResponse result) {

							_Handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (result != null) {
											// Whether more pages exist is recomputed from this
											// page alone, with the same full-page rule as at
											// construction.
											bnHaveMore = result.count >= result.itemperpage && result.itemperpage > 0;
											if (ResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "get more item: bnHaveMore: " + bnHaveMore);
											}
											if (result.count > 0 && result.photoList.size() > 0) {
												photoListResponse.photoList.addAll(result.photoList);
												photoListResponse.page = result.page;
												// Keeps running totals. After page 2 with 20 per
												// page, itemperpage becomes 40 and count is the sum
												// of both pages' counts.
												photoListResponse.itemperpage = result.page * result.itemperpage;
												photoListResponse.count += result.count;
												photoListResponse.dtLastItemDate = result.dtLastItemDate;

												boolean[] temp = visibility;

												// The visibility array is regrown with the list
												// sizing rule so that existing flags survive.
												int reallistsize = getRealListSize(photoListResponse.photoList.size());
												visibility = new boolean[reallistsize];

												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i];
												}

												if (ResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.count: " + photoListResponse.count);
												}

												if (ResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.page: " + photoListResponse.page);
												}
											}
										} else {
											bnHaveMore = false;
										}
										// Notifying redraws the rows and adds or drops the footer
										// depending on the new bnHaveMore.
										notifyDataSetChanged();

										bnCalling = false;
									} catch (Exception ex) {
										bnCalling = false;
										bnHaveMore = false;
									}
								}

							});

						}

						@Override
						public void onFail(Exception ex) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									// A failed page load ends paging, and the footer disappears on
									// the next redraw.
									bnHaveMore = false;
									notifyDataSetChanged();
									bnCalling = false;
								}
							});
						}

					});
				}
				return lastView;
			} else {
				View temp = null;
				// A recycled view is reused only if it has ivCaptureImage. The footer view lacks
				// it, so footer views are never reused as photo cells.
				if (convertView == null) {

				} else {
					if (convertView.findViewById(R.id.ivCaptureImage) == null) {

					} else {
						temp = convertView;
					}
				}
				ViewHolder holder;

				if (temp == null) {
					holder = new ViewHolder();
					vw = inflater.inflate(R.layout.griditem_image, parent, false);

					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);

					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);
					vw.setTag(holder);
				} else {
					vw = temp;
					holder = (ViewHolder) vw.getTag();
				}

				final PhotoBean photoBean = photoListResponse.photoList.get(position);

				String imgurl = photoBean.imageHDUri;
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "imgurl: " + imgurl);
				}

				AQuery aqLoadImage = new AQuery(vw);
				// AQuery loads the HD image into the cell, shows the cell's progress bar while it
				// loads, and keeps the image's aspect ratio.
				aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, AQuery.RATIO_PRESERVE);

			}

			return vw;

		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
			// The dialog lists a share item and an unbookmark item.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			String[] items = new String[] {
					getResources().getString(R.string.share), getResources().getString(R.string.unbookmark) };

			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

					default:
						break;
					}
				}

			});

			return true;
		}
	}

	/**
	 * List adapter. Its rows mix photos with ad slots according to the fragment's ad settings, and
	 * it re-lays out rows when a mega ad reports a new size.
	 */
	private class ImageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener, _InterfaceImageListAdaptor, ADView.OnMegaAdSizeChangedListener {

		private View lastView = null;
		/**
		 * Same full-page rule as the grid, except that the TYPE_TOP50 type never pages.
		 */
		private boolean bnHaveMore = photoListResponse.count >= photoListResponse.itemperpage && photoListResponse.itemperpage > 0 && !strCurrentType.equals("TYPE_TOP50");

		private boolean bnCalling = false;
		private int intPage = intCurrentPage;

		class ViewHolder {
			ImageView ivCaptureImage;
			ProgressBar ivProgressBar;
		}

		private SparseArray<View> adBannerList = new SparseArray<View>();

		@Override
		public int getCount() {
			if (photoListResponse == null || photoListResponse.photoList == null) {
				return 0;
			} else {
				// Includes ad rows. For example, 12 photos with the first ad at row 3 and a cycle
				// of 5 give 14 rows, and the footer makes 15.
				int reallistsize = getRealListSize(photoListResponse.photoList.size());

				return reallistsize + (bnHaveMore ? 1 : 0);
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vw = null;
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "getView");
			}
			// Footer and paging work as in GridImageAdapter. The next page is requested through
			// the shared intCurrentPage.
			if (position == (getCount() - 1) && bnHaveMore) {

				if (lastView == null) {
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				}

				if (bnHaveMore && !bnCalling) {
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					bnCalling = true;
					intPage += 1;
					intCurrentPage = intPage;
					final _AbstractHTTPKeyTaker keyTaker = getTaker(strCurrentType);

					final UserPhotoKeyBean keyBean = getUserKeyBean();
					keyTaker.getData(keyBean, new BasicCallBack<PhotoListResponse>() {

						@Override
						public void recivedData(final PhotoListResponse result) {

							_Handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (result != null) {
											bnHaveMore = result.count >= result.itemperpage && result.itemperpage > 0;
											if (_AbstractResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "get more item: bnHaveMore: " + bnHaveMore);
											}
											if (result.count > 0 && result.photoList.size() > 0) {
												photoListResponse.photoList.addAll(result.photoList);
												photoListResponse.page = result.page;
												photoListResponse.itemperpage = result.page * result.itemperpage;
												photoListResponse.count += result.count;

												boolean[] temp = visibility;

												int reallistsize = getRealListSize(photoListResponse.photoList.size());
												visibility = new boolean[reallistsize];

												for (int i = 0; i < temp.length; i++) {
													visibility[i] = temp[i];
												}

												if (_AbstractResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.count: " + photoListResponse.count);
												}

												if (_AbstractResourceTaker.ISDEBUG) {
													Log.d(getClass().getName(), "get more item: photoListResponse.page: " + photoListResponse.page);
												}
											}
										} else {
											bnHaveMore = false;
										}
										// This loop only writes debug log lines listing every
										// photo id in order.
										int temp = 0;
										for (PhotoBean photo : photoListResponse.photoList) {
											if (ResourceTaker.ISDEBUG) {
												Log.d(getClass().getName(), "temp: " + temp + " /" + photo.photoid);
											}
											temp++;
										}

										notifyDataSetChanged();

										bnCalling = false;
									} catch (Exception ex) {
										bnCalling = false;
										bnHaveMore = false;
									}
								}
							});

						}

						@Override
						public void onFail(Exception ex) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									bnHaveMore = false;
									notifyDataSetChanged();
									bnCalling = false;
								}
							});
						}

					});
				}
				return lastView;
			} else {
				// Non-footer rows go to either the photo binder or the ad binder, as decided by
				// isADView's position arithmetic.
				if (!isADView(position)) {
					vw = getImagePhotoLayout(convertView, parent, position);
				} else {
					vw = getADLayout(convertView, parent, position);
				}
				return vw;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}

		@Override
		public View getImagePhotoLayout(View convertView, ViewGroup parent, final int position) {
			// Converts the list row to an index into photoList by subtracting the ad rows above
			// it. visibility is still indexed by the list row.
			int realPosition = getPhotoRealPosition(position);
			View vw = null;

			View temp = null;
			if (convertView == null) {

			} else {
				// A recycled view is reused only if it is an image row. Banner and mega views lack
				// ivCaptureImage and are never reused here.
				if (convertView.findViewById(R.id.ivCaptureImage) == null) {

				} else {
					temp = convertView;
				}
			}
			ViewHolder holder;

			if (temp == null) {
				holder = new ViewHolder();

				holder.ivCaptureImage = null;
				vw = inflater.inflate(R.layout.listitem_image, parent, false);

				holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);

				holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);

				vw.setTag(holder);
			} else {
				vw = temp;
				holder = (ViewHolder) vw.getTag();

			}

			// The layout is shared with the ad rows, which may have hidden the view or its share
			// bar. Both are made visible again here.
			vw.setVisibility(View.VISIBLE);
			vw.findViewById(R.id.llShareBar).setVisibility(View.VISIBLE);

			final PhotoBean photoBean = photoListResponse.photoList.get(realPosition);

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);

			// Ad photo rows may show btnFBLogin on this same layout, so it is hidden for user
			// photos.
			vw.findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
			
			final View btnDownload = vw.findViewById(R.id.btnDownload);
			final String imgurl = photoBean.imageHDUri;
			final AQuery aqLoadImage = new AQuery(vw);

			float imageRatio = photoBean.imageRatio;

			int sw = rat.getScreenWidth();

			// The image is sized to fill the screen width at the photo's ratio. For example, a
			// width of 1080 and imageRatio 1.5 give a height of 720.
			int imageHeight = (int) (sw / imageRatio);

			android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);
			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			btnDownload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The extension runs from the last dot in the URL, so ".../a.png" gives
					// ".png". A URL with no dot gets ".jpg".
					String s = (imgurl.lastIndexOf('.') > -1) ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";

					// Asks AQuery for a file of the loaded image named photoid plus that
					// extension. This file is the source for the gallery copy.
					final File sourceFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);

					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					File appDir = ImageUtils.getGalleryFolder();
					// The gallery file name is a 14-digit timestamp from the pattern
					// yyyyMMddHHmmss plus the extension, so two saves within the same second share
					// a name.
					String fileName = sdf.format(calendar.getTime()) + s;
					final File desFile = new File(appDir, fileName);

					FlurryAgent.logEvent("Action - Download Image");

					// ImageUtils adds the watermark drawable while saving. The toasts are posted
					// through _Handler because the callback may run off the handler's queue.
					ImageUtils.saveImageToGallery(getActivity(), sourceFile, desFile, R.drawable.watermark,rat.getScreenWidth(),99999, new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean result) {

							// A false result shows no message at all. Only onFail reports an
							// error.
							if (result) {
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(), getString(R.string.message_savephotosuccess), Toast.LENGTH_SHORT).show();
									}
								});

							}
						}

						@Override
						public void onFail(Exception ex) {
							if (ResourceTaker.ISDEBUG) {
								Log.d(this.getClass().getName(), "fail to save", ex);
							}
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), getString(R.string.error_savephotofail), Toast.LENGTH_SHORT).show();
								}

							});
						}
					});

				}
			});
			btnDownload.setVisibility(View.VISIBLE);
			
			FlowLayout plTagList = (FlowLayout) vw.findViewById(R.id.predicate_layout);

			// The row may be recycled, so tags from the previous photo are removed, from the end,
			// before this photo's tags are added.
			for (int i = plTagList.getChildCount() - 1; i >= 0; i--) {
				plTagList.removeViewAt(i);
			}

			if (tvCount != null) {
				tvCount.setText(photoBean.totalShare + "");
			}

			tvUser.setText("by " + photoBean.userDisplayName);

			// This replaces the plain text set just above with HTML: the upload label in black and
			// the user name in blue.
			tvUser.setText(Html.fromHtml("<font color=#000000>" + getResources().getString(R.string.upload_by) + "</font>" + " <font color=#0492FE >" + photoBean.userDisplayName + "</font>"));

			tvUser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), UserProfileActivity.class);
					// Opens the uploader's profile, passing the user id under the same
					// EXTRA_USERID key this fragment reads.
					intent.putExtra("EXTRA_USERID", photoBean.userId);
					UserImageListFragment.this.startActivity(intent);
				}
			});

			tvQuote.setText(photoBean.caption);

			Date dtAddDate = photoBean.getDtAddDate();
			if (dtAddDate != null) {
				tvTime.setText(rat.getCommentDisplayTime(dtAddDate));
			} else {
				tvTime.setText("");
			}

			List<TagBean> tagList = photoBean.tagList;

			if (tagList != null && tagList.size() > 0) {
				TextView tvTag;

				for (TagBean tag : tagList) {
					tvTag = new TextView(getActivity());
					tvTag.setText("#" + tag.name);
					tvTag.setTextColor(getResources().getColor(R.color.tag_text));
					plTagList.addView(tvTag);
				}
			}

			final TextView btnFav = (TextView) vw.findViewById(R.id.btnFav);
			btnFav.setVisibility(View.VISIBLE);

			// The bookmark state is read again on every bind, so a row reflects favourite changes
			// made elsewhere.
			List<Long> favPhotoIds = rat.getFavPhotoId();

			if (favPhotoIds.contains(new Long(photoBean.photoid))) {
				btnFav.setSelected(true);
				btnFav.setText(R.string.bookmarked);
			} else {
				btnFav.setSelected(false);
				btnFav.setText(R.string.notbookmarked);
			}
			btnFav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The button state changes only when rat reports that the add or delete
					// succeeded. A failed call leaves the UI unchanged.
					if (btnFav.isSelected()) {

						FlurryAgent.logEvent("Action - Un-bookmark Image");

						boolean result = rat.delFavPhoto(photoBean);

						if (result) {
							btnFav.setSelected(false);
							btnFav.setText(R.string.notbookmarked);
						}
					} else {
						FlurryAgent.logEvent("Action - Bookmark Image");

						boolean result = rat.addFavPhoto(photoBean);
						if (result) {
							btnFav.setSelected(true);
							btnFav.setText(R.string.bookmarked);
						}
					}

				}
			});

			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			}
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, AQuery.RATIO_PRESERVE);

			vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String s = (imgurl.lastIndexOf('.') > -1) ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";
					// The share dialog gets the cached image file and a temporary target named
					// tm_wk_ plus the photo id. A fixed list of package-name strings and marker
					// entries decides which targets it offers.
					File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);

					File tempFolder = AQUtility.getTempDir();
					File tempDesFileWaterMark = new File(tempFolder, "tm_wk_" + photoBean.photoid + s);

					String[] packageNameList = new String[] {
															"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm", "com.instagram.android",
															"com.twitter.android", "com.tencent.mobileqq", "com.android.mms", "SHARETO_FB_COPYURL", "SHARETO_COPYURL", "NO_TARGET_PACKAGE" };
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, tempDesFileWaterMark, Long.valueOf(photoBean.photoid), -1, -1, -1);
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);

					shareADB.create().show();

				}
			});

			// Restores the row's expanded state from visibility, since the view may have come from
			// another position.
			if (visibility[position]) {
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			} else {
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			}

			final View itemView = vw;
			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final View view = itemView.findViewById(R.id.llMore);
					// Toggling writes to visibility by list position, so the expanded state
					// survives scrolling and view recycling.
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					} else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
				}
			});

			vw.findViewById(R.id.txtReport).setVisibility(View.VISIBLE);
			vw.findViewById(R.id.txtReport).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(getActivity(), ReportActivity.class);
					i.putExtra("EXTRA_PHOTOID", photoBean.photoid);
					startActivity(i);
				}
			});

			// The comment action is shown only when the hosting activity implements
			// _InterfacePhotoCommentDialog, which opens the dialog for this photo id.
			if (getActivity() instanceof _InterfacePhotoCommentDialog) {
				vw.findViewById(R.id.txtComment).setVisibility(View.VISIBLE);
				vw.findViewById(R.id.txtComment).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						_InterfacePhotoCommentDialog listener = (_InterfacePhotoCommentDialog) getActivity();
						listener.showCommentDialog(photoBean.photoid);

					}
				});
			} else {
				vw.findViewById(R.id.txtComment).setVisibility(View.GONE);
			}

			return vw;

		}

		@Override
		public View getADLayout(View convertView, ViewGroup parent, final int position) {
			// Settles which kind of ad fills this slot. An index of 0 or more selects an ad photo.
			// -1 selects a banner or mega ad through isBannerAD. Any other value gives a hidden
			// image row.
			int adPosition = getAdPhotoPosition(position);
			int adRealPosition = getAdPhotoRealPosition(adPosition, adPhotoList != null ? adPhotoList.size() : 0);
			View vw = null;

			if (adRealPosition > -1) {
				vw = getADPhotoLayout(convertView, parent, position, adRealPosition);
			} else if (adRealPosition == -1) {
				if (isBannerAD(adPosition, adPhotoList != null ? adPhotoList.size() : 0)) {
					vw = getAdBannerLayout(convertView, parent, adRealPosition);
				} else {
					vw = getAdMegaLayout(convertView, parent, adRealPosition);
				}
			} else {
				View temp = null;
				if (convertView == null) {

				} else {
					if (convertView.findViewById(R.id.ivCaptureImage) == null) {

					} else {
						temp = convertView;
					}
				}
				ViewHolder holder;

				if (temp == null) {
					holder = new ViewHolder();

					holder.ivCaptureImage = null;
					vw = inflater.inflate(R.layout.listitem_image, parent, false);

					holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);

					holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);

					vw.setTag(holder);
				} else {
					vw = temp;
					holder = (ViewHolder) vw.getTag();

				}
				// The fallback row is inflated or reused like a photo row but set to GONE, so the
				// slot takes no visible space.
				vw.setVisibility(View.GONE);
			}
			return vw;
		}

		@Override
		public View getADPhotoLayout(View convertView, ViewGroup parent, final int position, int adRealPosition) {
			View vw = null;

			View temp = null;
			if (convertView == null) {

			} else {
				if (convertView.findViewById(R.id.ivCaptureImage) == null) {

				} else {
					temp = convertView;
				}
			}
			ViewHolder holder;

			if (temp == null) {
				holder = new ViewHolder();

				holder.ivCaptureImage = null;
				vw = inflater.inflate(R.layout.listitem_image, parent, false);

				holder.ivCaptureImage = (ImageView) vw.findViewById(R.id.ivCaptureImage);

				holder.ivProgressBar = (ProgressBar) vw.findViewById(R.id.progress);

				vw.setTag(holder);
			} else {
				vw = temp;
				holder = (ViewHolder) vw.getTag();

			}

			final AdPhotoBean photoBean = adPhotoList.get(adRealPosition);

			float imageRatio = photoBean.imageRatio;

			int sw = rat.getScreenWidth();

			int imageHeight = (int) (sw / imageRatio);

			android.view.ViewGroup.LayoutParams lp = holder.ivCaptureImage.getLayoutParams();
			lp.height = imageHeight;
			lp.width = sw;
			holder.ivCaptureImage.setLayoutParams(lp);

			// An impression is counted the first time a position shows an ad photo. It is counted
			// again only if the entry is false and bnIsSelect is true. The entry is always set to
			// true after counting.
			if ((adviewed.get(position) != null && adviewed.get(position).booleanValue() == false && bnIsSelect) || adviewed.get(position) == null) {
				adviewed.put(position, true);
				rat.getADUtil().addADCounter(photoBean.photoid);
			}

			TextView tvCount = (TextView) vw.findViewById(R.id.txtShareCount);
			TextView tvQuote = (TextView) vw.findViewById(R.id.txtQuote);
			TextView tvUser = (TextView) vw.findViewById(R.id.txtUser);
			TextView tvTime = (TextView) vw.findViewById(R.id.txtTime);

			View btnDownload = vw.findViewById(R.id.btnDownload);
			if (btnDownload != null) {
				btnDownload.setVisibility(View.GONE);
			}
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
			// When the bean has no parsed date, addDate is parsed with an ISO-style pattern. On a
			// parse failure dtAddDate stays null and is still passed to getCommentDisplayTime.
			if (dtAddDate == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				try {
					dtAddDate = sdf.parse(photoBean.addDate);
				} catch (Exception ex) {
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

			// Ad photos cannot be bookmarked, so the favourite button is hidden on this reused
			// layout.
			vw.findViewById(R.id.btnFav).setVisibility(View.GONE);

			vw.findViewById(R.id.ivCaptureImage).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap does nothing unless the ad has a non-empty url. Otherwise it logs an
					// analytics event, records the click with the ad util and opens the link.
					if (photoBean.url != null && !photoBean.url.equals("")) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Photo Id", photoBean.photoid + "");
						FlurryAgent.logEvent("Visit Ad Photo Url", params);

						rat.getADUtil().clickAdPhoto(photoBean.photoid);
						
						openAdUrl(photoBean.url);
					}
				}
			});

			final String imgurl = photoBean.imageHDUri;
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "imgurl: " + imgurl);
			}

			final AQuery aqLoadImage = new AQuery(vw);
			aqLoadImage.id(holder.ivCaptureImage).progress(holder.ivProgressBar).image(imgurl, false, true, 0, 0, null, 0, AQuery.RATIO_PRESERVE);

			vw.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String s = (imgurl.lastIndexOf('.') > -1) ? imgurl.substring(imgurl.lastIndexOf('.')) : ".jpg";
					final File tempFile = aqLoadImage.makeSharedFile(imgurl, photoBean.photoid + s);

					String[] packageNameList = new String[] {
															"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca", "com.tencent.mm", "com.instagram.android",
															"com.twitter.android", "com.tencent.mobileqq", "com.android.mms",

															"NO_TARGET_PACKAGE" };

					BasicCallBack<Boolean> copyUrlCallBack = new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean result) {
							BasicCallBack<ShareResponse> shareCallBack = new BasicCallBack<ShareResponse>() {

								@Override
								public void recivedData(final ShareResponse response) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											if (response.getReturnStatus().equals("OK") && response.url != null && !response.url.equals("")) {
												copyText(response.url, getResources().getString(R.string.share_copyurl_success));
											} else {
												copyLinkFail();
											}
										}
									});
								}

								@Override
								public void onFail(Exception ex) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											copyLinkFail();
										}
									});
								}
							};
							rat.getRTPlug().shareAdPhoto(photoBean.photoid, "url_copylink");
						}

						@Override
						public void onFail(Exception ex) {

						}
					};

					BasicCallBack<Boolean> copyUrlForFacebookCallBack = new BasicCallBack<Boolean>() {

						@Override
						public void recivedData(Boolean result) {
							BasicCallBack<ShareResponse> shareCallBack = new BasicCallBack<ShareResponse>() {

								@Override
								public void recivedData(final ShareResponse response) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											if (response.getReturnStatus().equals("OK") && response.url != null && !response.url.equals("")) {
												copyText(response.url, getResources().getString(R.string.share_copyurlforfacebook_success));
											} else {
												copyLinkFail();
											}
										}
									});
								}

								@Override
								public void onFail(Exception ex) {
									_Handler.post(new Runnable() {
										@Override
										public void run() {
											dismissLoading();
											copyLinkFail();
										}
									});
								}
							};
							rat.getRTPlug().shareAdPhoto(photoBean.photoid, "url_copylinkforfacebook");
						}

						@Override
						public void onFail(Exception ex) {

						}
					};

					// This constructor takes the ad bean itself rather than the id and watermark
					// file used for user photos.
					ShareAlertDialogBuilder shareADB = new ShareAlertDialogBuilder(getActivity(), rat, rat.getRTPlug(), packageNameList, tempFile, photoBean);
					
					shareADB.setTitle(getResources().getString(R.string.share));
					shareADB.setNegativeButton(getResources().getText(R.string.btnCancel), null);
					shareADB.create().show();

				}
			});

			// Ad rows share the visibility array by list position, so their expanded panel behaves
			// like a photo row's.
			if (visibility[position]) {
				vw.findViewById(R.id.llMore).setVisibility(View.VISIBLE);
			} else {
				vw.findViewById(R.id.llMore).setVisibility(View.GONE);
			}

			final View itemView = vw;
			vw.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final View view = itemView.findViewById(R.id.llMore);
					if (visibility[position]) {
						visibility[position] = false;
						view.setVisibility(View.GONE);
					} else {
						visibility[position] = true;
						view.setVisibility(View.VISIBLE);
					}
				}
			});

			// INVISIBLE keeps the report link's space in the row, while GONE removes the comment
			// link entirely.
			vw.findViewById(R.id.txtReport).setVisibility(View.INVISIBLE);

			vw.findViewById(R.id.txtComment).setVisibility(View.GONE);

			vw.findViewById(R.id.llShareBar).setVisibility(photoBean.showShareBar ? View.VISIBLE : View.GONE);
			
			View btnFBLogin = vw.findViewById(R.id.btnFBLogin);
			// showSCShareBar is a nullable Boolean, and null is treated as false.
			if (photoBean.showSCShareBar != null && photoBean.showSCShareBar) {
				btnFBLogin.setVisibility(View.VISIBLE);
			} else {
				btnFBLogin.setVisibility(View.GONE);
			}
			
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Publishing is done only when the activity implements
					// _InterfaceSocialConnectLogin. Otherwise the tap is ignored.
					if (getActivity() instanceof _InterfaceSocialConnectLogin) {
						((_InterfaceSocialConnectLogin)getActivity()).publishSCADPhoto("fb", photoBean,null);
					}
				}
			});
			
			vw.setVisibility(View.VISIBLE);

			return vw;

		}

		@Override
		public View getAdBannerLayout(View convertView, ViewGroup parent, int adRealPosition) {
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), new StringBuilder().append("Hidden?").append(_self.isHidden() ? "true" : "false").toString());
				Log.d(getClass().getName(), new StringBuilder().append("Detached?").append(_self.isDetached() ? "true" : "false").toString());
				Log.d(getClass().getName(), new StringBuilder().append("Activity exist?").append(_self.getActivity() != null ? "true" : "false").toString());
				Log.d(getClass().getName(), new StringBuilder().append("Added?").append(_self.isAdded() ? "true" : "false").toString());
				Log.d(getClass().getName(), new StringBuilder().append("is Removing?").append(_self.isRemoving() ? "true" : "false").toString());
			}
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "ADBanner: getActivity() instanceof _InterfaceActivityCycle: " + (getActivity() instanceof _InterfaceActivityCycle) + "/ stopped: "
						+ ((_InterfaceActivityCycle) getActivity()).isStopped() + " /bnShowFirstAdBanner: " + bnShowFirstAdBanner);
			}
			// The first call only builds and configures the banner, with no refresh. Later calls
			// refresh it or rebuild it.
			if (bnShowFirstAdBanner == false) {
				bnShowFirstAdBanner = true;
				if (adBanner == null) {
					adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adBanner.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setADTaker(rat.getADTaker());

					ADSourceTaker adsTaker = rat.getADSourceTaker();
					// The source comes from the ADSOURCE, ADPARAM and ADSETTING entries of the
					// taker's current data. With no data, the default source and param constants
					// are used.
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), new StringBuilder().append("initalAD: ").append(mpADS != null ? (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM")) : "null")
								.toString());
					}
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					} else {
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
					}
				}

				return adBanner;
			} else {
				// While an activity that implements _InterfaceActivityCycle reports it is stopped,
				// the existing view is returned without a refresh. That view may be null if it was
				// never built.
				if (getActivity() instanceof _InterfaceActivityCycle) {
					if (!((_InterfaceActivityCycle) getActivity()).isStopped()) {
						if (adBanner != null) {
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.refresh();
						} else {
							adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
							ADView adView = (ADView) adBanner.findViewById(R.id.adView);
							adView.setBannerInList(true);
							adView.setOnMegaAdSizeChangedListener(this);
							adView.setADTaker(rat.getADTaker());

							ADSourceTaker adsTaker = rat.getADSourceTaker();
							Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();

							if (_AbstractResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), new StringBuilder().append("initalAD: ").append(mpADS != null ? (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM")) : "null")
										.toString());
							}
							if (mpADS != null) {
								adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
							} else {
								adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
							}
						}
					}
				} else {
					if (adBanner != null) {
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adBanner.findViewById(R.id.adView);
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());

						ADSourceTaker adsTaker = rat.getADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();

						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), new StringBuilder().append("initalAD: ").append(mpADS != null ? (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM")) : "null")
									.toString());
						}
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_ADSOURCE, ResourceTaker.MTEL_DEFAULT_ADPARAM);
						}
					}
				}
				return adBanner;
			}
		}

		/**
		 * Mega ads work like banners but use the mega source taker and defaults. This method also
		 * registers the size listener, so a resize re-lays out the list.
		 */
		public View getAdMegaLayout(View convertView, ViewGroup parent, int adRealPosition) {
			if (bnShowFirstAdMega == false) {
				bnShowFirstAdMega = true;
				if (adMega == null) {
					adMega = inflater.inflate(R.layout.listitem_adbanner, null, false);
					ADView adView = (ADView) adMega.findViewById(R.id.adView);
					adView.setBannerInList(true);
					adView.setOnMegaAdSizeChangedListener(this);
					adView.setADTaker(rat.getADTaker());

					ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
					Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();

					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), new StringBuilder().append("initalMegaAD: ").append(mpADS != null ? (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM")) : "null")
								.toString());
					}
					if (mpADS != null) {
						adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
					} else {
						Map<String, String> testAds = new HashMap<String, String>();
						testAds.put("ADSETTING", "{\"width\":250,\"height\":250}");
						adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
					}
				}

				return adMega;
			} else {
				// A stopped activity gets the existing mega view without a refresh.
				if (getActivity() instanceof _InterfaceActivityCycle && ((_InterfaceActivityCycle) getActivity()).isStopped()) {
					return adMega;
				} else {
					if (adMega != null) {
						ADView adView = (ADView) adMega.findViewById(R.id.adView);
						adView.refresh();
					} else {
						adBanner = inflater.inflate(R.layout.listitem_adbanner, null, false);
						ADView adView = (ADView) adMega.findViewById(R.id.adView);
						adView.setBannerInList(true);
						adView.setOnMegaAdSizeChangedListener(this);
						adView.setADTaker(rat.getADTaker());

						ADSourceTaker adsTaker = rat.getMegaADSourceTaker();
						Map<String, String> mpADS = (Map<String, String>) adsTaker.getCurrentData();

						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), new StringBuilder().append("initalMageAD: ").append(mpADS != null ? (mpADS.get("ADSOURCE") + ": " + mpADS.get("ADPARAM")) : "null")
									.toString());
						}
						if (mpADS != null) {
							adView.switchADSource(getActivity(), mpADS.get("ADSOURCE"), mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
						} else {
							adView.switchADSource(getActivity(), ResourceTaker.MTEL_DEFAULT_MEGAADSOURCE, ResourceTaker.MTEL_DEFAULT_MEGAADPARAM, ResourceTaker.MTEL_DEFAULT_MEGASETTING);
						}
					}

					return adMega;
				}
			}
		}

		@Override
		public void onSizeChanged(int w, int h) {
			notifyDataSetChanged();
		}
	}

	/**
	 * These fields sit on the fragment, not the adapter, so a rebuilt adapter reuses the same
	 * banner and mega views without repeating the first-show setup.
	 */
	private boolean bnShowFirstAdBanner = false;

	private View adBanner = null;

	private boolean bnShowFirstAdMega = false;

	private View adMega = null;

	/**
	 * A row is an ad when its distance from intADStartPosition is a multiple of intADPerItem. With
	 * a start of 3 and a cycle of 5, rows 3, 8 and 13 are ads. Rows 0 to 2 give negative
	 * remainders and stay photos. intADPerItem must be non-zero whenever ads are enabled.
	 */
	private boolean isADView(int position) {
		boolean isADView = false;
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
			int mod = (position - intADStartPosition) % intADPerItem;
			isADView = mod == 0;
			if (ResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "adcheck p: " + position + "/ isad: " + isADView);
			}
		}
		return isADView;
	}

	/**
	 * Adds one row per ad slot that falls inside the photos. With a start of 3 and a cycle of 5,
	 * 12 photos give floor(9/5)+1 = 2 ads, so 14 rows. A negative start is moved forward one
	 * cycle: a start of -1 becomes 4.
	 */
	private int getRealListSize(int intPhotoSize) {
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {
			if (intPhotoSize > 0) {
				int startPosition;

				if (intADStartPosition > -1) {
					startPosition = intADStartPosition;
				} else {
					startPosition = intADStartPosition + intADPerItem;
				}

				if (intPhotoSize >= startPosition + 1) {
					// The operands are ints, so the division already truncates before Math.floor
					// sees it.
					int count = (int) Math.floor((intPhotoSize - startPosition) / intADPerItem) + 1;
					intPhotoSize += count;
				} else {
					intPhotoSize = intPhotoSize;
				}
			} else {
				intPhotoSize = 0;
			}
		}

		return intPhotoSize;
	}

	/**
	 * Inverse of the ad interleaving: returns the photo index for a non-ad list row. With a start
	 * of 3 and a cycle of 5, row 5 gives 5-0-1 = 4 and row 9 gives 9-1-1 = 7, skipping the ads at
	 * rows 3 and 8.
	 */
	private int getPhotoRealPosition(int position) {
		if (bnHaveAD && (intAdPhotoWeight > 0 || intAdBannerWeight > 0)) {

			int startPosition;

			int realpos = position;
			if (intADStartPosition > -1) {
				startPosition = intADStartPosition;
			} else {
				startPosition = intADStartPosition + intADPerItem;
			}
			if (intADStartPosition < 0) {
				// With a negative start no leading ad is counted. With a start of -1 and a cycle
				// of 5, row 5 gives 5 - floor(6/5) = 4, skipping the ad at row 4.
				realpos = position - (int) Math.floor((position - intADStartPosition) / intADPerItem);
			} else {
				if (position < intADStartPosition) {
					realpos = position;
				} else {
					realpos = position - (int) Math.floor((position - intADStartPosition) / intADPerItem) - 1;
				}
			}
			return realpos;
		} else {
			return position;
		}
	}

	/**
	 * Returns the 0-based order of an ad slot among all ad slots. With a start of 3 and a cycle of
	 * 5, row 8 is ad 1. With a start of -1, row 4 gives 5/5-1 = 0.
	 */
	private int getAdPhotoPosition(int position) {
		int intphotoposition;

		if (intADStartPosition < 0) {
			intphotoposition = (position - intADStartPosition) / intADPerItem - 1;
		} else {
			intphotoposition = (position - intADStartPosition) / intADPerItem;
		}
		return intphotoposition;
	}

	/**
	 * Picks which ad photo fills an ad slot. Banner and mega slots from earlier cycles are removed
	 * before wrapping over the ad photo list. With weights photo 2, banner 1 and mega 0, slot 4
	 * has remain 1, page 1, and 4-1 = 3 photo slots so far, giving 3 % 2 = 1 for two ad photos.
	 * Slot 2 has remain 2 and gives -1.
	 */
	private int getAdPhotoRealPosition(int adphotoposition, int adphotosize) {
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;

		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "adcheck remain: " + remain + "/ intAdPhotoWeight: " + intAdPhotoWeight + "/ intAdMegaWeight: " + intAdMegaWeight + "/ adphotosize: " + adphotosize);
		}
		int realposition;
		if (remain < intAdPhotoWeight) {
			if (adphotosize > 0) {
				int ad_page = adphotoposition / total;
				int total_withoutbanner = adphotoposition - ad_page * intAdBannerWeight - ad_page * intAdMegaWeight;
				realposition = total_withoutbanner % adphotosize;
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "adcheck ad real photo position for " + adphotoposition + " ad_page: " + ad_page + "/total_withoutbanner: " + total_withoutbanner + "/realposition: "
							+ realposition);
				}
			} else {
				// Both an empty ad photo list and a non-photo slot return -1, so getADLayout sends
				// either case on to the banner or mega choice.
				realposition = -1;
			}
		} else {
			realposition = -1;
		}
		return realposition;
	}

	/**
	 * Inside a cycle, after the photo slots, the first intAdMegaWeight slots are mega and the rest
	 * are banners. With photo 2, mega 1 and banner 1, remain 2 gives 0 >= 1, false, so mega.
	 * Remain 3 gives 1 >= 1, so banner.
	 */
	private boolean isBannerAD(int adphotoposition, int adphotosize) {
		int total = intAdBannerWeight + intAdPhotoWeight + intAdMegaWeight;
		int remain = adphotoposition % total;

		remain = remain - intAdPhotoWeight;

		boolean bnResult = (remain >= intAdMegaWeight);

		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "adcheck isBannerAD remain: " + remain + "/ intAdPhotoWeight: " + intAdPhotoWeight + "/ intAdMegaWeight: " + intAdMegaWeight + "/ adphotosize: " + adphotosize
					+ "/ isBanner: " + bnResult);
		}
		return bnResult;
	}

	/**
	 * Prefers the intent built by rat for this URL. If rat returns null, it falls back to a plain
	 * ACTION_VIEW intent.
	 */
	private void openAdUrl(String url) {
		Intent intent = rat.getIntentOpenURL(getActivity(), url);

		if (intent != null) {
			getActivity().startActivity(intent);
		} else {
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
	
	private void copyText(String targetText, String response) {
		// Before Honeycomb only the android.text ClipboardManager exists. Later versions store the
		// text as a ClipData plain-text clip, with the text also used as its label.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(targetText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData lap_clip = android.content.ClipData.newPlainText(targetText, targetText);
			clipboard.setPrimaryClip(lap_clip);
		}

		// The confirmation is a custom toast layout, centred vertically and shown for the long
		// duration.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(response);

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Shows the same custom centred toast as copyText, with the copy-failed message and without
	 * touching the clipboard.
	 */
	public void copyLinkFail() {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.share_copyurl_fail));

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

	}

}
