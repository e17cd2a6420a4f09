/*
 * Builds the side menu as a list: either a top level of header entries, categories, optional
 * collection entries and tag natures, or a second level of subcategories or tags under one parent.
 * The arguments decide which level onCreateView builds: a tag nature id leads to loadTagNature,
 * otherwise a category id leads to loadSubCat, and with neither it calls loadMainMenu. Rows can
 * carry a change mark, found by comparing names with snapshot lists read from a cache folder in
 * onCreate. Those snapshots are pruned by cleanOldData, grow when a marked row is clicked, and are
 * written back in onStop. A click either asks the hosting MenuListener to load an image list or
 * opens a new MenuFragment whose arguments describe the deeper level.
 */
package com.garnedex.whatscap2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.CategoryBean;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureBean;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.ExtraFeaturesResponse;
import com.garnedex.whatscap2.bean.SubCategoryBean;
import com.garnedex.whatscap2.bean.TagBean;
import com.garnedex.whatscap2.bean.TagListResponse;
import com.garnedex.whatscap2.bean.TagNatureBean;
import com.garnedex.whatscap2.bean.TagNatureListResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.ProiComparator;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.IO.SerializableObjectTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance is one menu level, and its arguments must be set before onCreate reads them.
 * Navigation never happens here: it goes through the host's MenuListener.
 */
public class MenuFragment extends _AbstractFragment {

	/**
	 * These are argument keys. The constants from EXTRA_PARENT down are also written by the click
	 * handlers below when they build a child fragment's Bundle.
	 */
	public static final String EXTRA_KEYS = "EXTRA_KEYS";
	public static final String EXTRA_VALUES = "EXTRA_VALUES";

	public static final String EXTRA_PARENT = "EXTRA_PARENT";
	public static final String IS_PARENT = "IS_PARENT";
	public static final String EXTRA_CATEGORYID = "EXTRA_CATEGORYID";
	public static final String EXTRA_DATA_CATLIST = "EXTRA_DATA_CATLIST";
	public static final String EXTRA_DATA_TAGNATURELIST = "EXTRA_DATA_TAGNATURELIST";
	public static final String EXTRA_DATA_EXTRAFEATURES = "EXTRA_DATA_EXTRAFEATURES";
	public static final String EXTRA_TAGNATUREID = "EXTRA_TAGNATUREID";

	/**
	 * These three flags decide which rows CategoryAdapter adds in its collection block. The field
	 * defaults match the defaults passed to getBoolean in onCreate.
	 */
	public static final String EXTRA_SHOWSCLOGIN = "EXTRA_SHOWSCLOGIN";
	public static final String EXTRA_ALLOWUSERCREATION = "EXTRA_ALLOWUSERCREATION";
	public static final String EXTRA_SHOWINSTANTREWARD = "EXTRA_SHOWINSTANTREWARD";

	String[] arrKey;
	String[] arrValue;

	/**
	 * strParent is the label of this level. The back view and every changeMenu call pass it to the
	 * host.
	 */
	String strParent;
	boolean isParent = false;
	boolean bnShowSCLogin = false;
	boolean bnAllowUserCreation = true;
	boolean bnShowInstantReward = false;
	String strTagNatureId;
	String strCatId;

	/**
	 * br receives whatever object arrived under EXTRA_DATA_CATLIST, and onCreate copies it into
	 * catList or tagList according to its runtime type.
	 */
	BasicResponse br = null;

	/**
	 * The current lists come from the arguments, while the old* fields are the snapshots from the
	 * cache. A current name that is missing from its snapshot is what marks a row as changed.
	 */
	CategoryListResponse catList = null;
	CategoryListResponse oldCatList = null;
	TagListResponse tagList = null;
	TagNatureListResponse tagNatureList = null;
	TagNatureListResponse oldTagList = null;

	ExtraFeaturesResponse extraFeaturesResponse = null;
	ExtraFeaturesResponse oldExtraFeatures = null;

	ListView lvMenu;
	String[] menuHeader;

	String[] values = { "Android", "iPhone", "WindowsMobile", "Blackberry", "WebOS", "Ubuntu", "Windows7", "Max OS X",
			"Linux", "OS/2", "Ubuntu", "Windows7", "Max OS X", "Linux", "OS/2", "Ubuntu", "Windows7", "Max OS X",
			"Linux", "OS/2", "Android", "iPhone", "WindowsMobile" };

	/**
	 * Returns the label read from EXTRA_PARENT in onCreate.
	 */
	public String getParent() {
		return strParent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Because the instance is retained, the loaded lists and snapshots survive activity
		// re-creation, and this setup is not repeated when that happens.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		// ////////////////// load intent bundle for parent info ////////////////
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			arrKey = bundle.getStringArray(EXTRA_KEYS);
			arrValue = bundle.getStringArray(EXTRA_VALUES);
			strParent = CommonUtil.checkStringNull(bundle.getString(EXTRA_PARENT), "");
			isParent = bundle.getBoolean(IS_PARENT, false);

			// The same key may carry either a category list or a tag list. Any other type, or no
			// value, leaves both fields at their earlier values.
			br = (BasicResponse) bundle.getSerializable(EXTRA_DATA_CATLIST);
			if (br instanceof CategoryListResponse) {
				catList = (CategoryListResponse) br;
				tagList = null;
			} else if (br instanceof TagListResponse) {
				tagList = (TagListResponse) br;
				catList = null;
			}
			extraFeaturesResponse = bundle.getSerializable(EXTRA_DATA_EXTRAFEATURES) != null ? (ExtraFeaturesResponse) bundle.getSerializable(EXTRA_DATA_EXTRAFEATURES) : null;
			// Removes id 32 and then sorts with ProiComparator. For example, ids [5, 32, 1] become
			// [5, 1] before sorting. The filtered list replaces the one inside the bundled object,
			// so child fragments that receive catList through EXTRA_DATA_CATLIST get it already
			// filtered.
			if( catList != null && catList.categoryList != null && catList.categoryList.size() >= 0 ) {
				ArrayList<CategoryBean> tempList = new ArrayList<CategoryBean>();
				for(CategoryBean tb : catList.categoryList ) {
					// id is compared as a Long object through equals, so a category with a null id
					// would throw here.
					if( tb.id.equals( new Long(32) ))
						continue;

					tempList.add( tb );
				}
				catList.categoryList = tempList;

				Collections.sort( catList.categoryList, new ProiComparator() );
			}

			bnShowSCLogin = bundle.getBoolean(EXTRA_SHOWSCLOGIN, false);
			bnAllowUserCreation = bundle.getBoolean(EXTRA_ALLOWUSERCREATION, true);
			bnShowInstantReward = bundle.getBoolean(EXTRA_SHOWINSTANTREWARD, false);
			// The tag nature list is optional. When it is missing, tagNatureList stays null, which
			// steers loadTagNature and the "all" row handling in TagAdapter.
			if (bundle.getSerializable(EXTRA_DATA_TAGNATURELIST) != null)
				tagNatureList = (TagNatureListResponse) bundle.getSerializable(EXTRA_DATA_TAGNATURELIST);

			// At most one of these two ids is expected. onCreateView checks strTagNatureId first,
			// so it wins if both are present.
			strTagNatureId = bundle.getString(EXTRA_TAGNATUREID);
			strCatId = bundle.getString(EXTRA_CATEGORYID);
		}

		// ////////////////// Menu array resource ////////////////
		menuHeader = getActivity().getResources().getStringArray(R.array.arrSideMenuHeader);

		// ////////////////// create menu tag cache folder ////////////////
		File fleSDPath = rat.getDataDir("takerdata");
		// The snapshots live in a "menuTagCache" folder under the data dir from rat. The folder is
		// created on demand so that objTools has a place to read and write.
		File fleCachePath = new File(fleSDPath.getAbsolutePath() + "/menuTagCache");
		if (ResourceTaker.ISDEBUG)
			Log.d(MenuFragment.this.getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());

		if (!fleCachePath.exists())
			fleCachePath.mkdirs();
		
		// objTools has to exist before the snapshot reads below and before onStop saves them.
		this.objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".obj");

		try {
			// ////////////////// load old tag data in cache ////////////////
			oldCatList = (CategoryListResponse) objTools.getObject(CACHE_OLDCATLIST);
			// Each cast can fail on unexpected cached content. The catch block below then applies
			// the same fallbacks, and any snapshots read before the failure are kept.
			oldTagList = (TagNatureListResponse) objTools.getObject(CACHE_OLDNATURELIST);
			oldExtraFeatures = (ExtraFeaturesResponse) objTools.getObject(CACHE_OLDEXTRAFEATURES);

			// Pruning runs only when both the category and the nature snapshots were read. A
			// cached extra-feature snapshot on its own does not trigger it.
			if (oldCatList != null && oldTagList != null) {
				cleanOldData(); // clear clean data if data change

			}

			// Without a cached snapshot, the old field points at the current list itself. On a
			// first run every named row then finds its own name, and no row is marked.
			if (oldCatList == null)
				oldCatList = catList;
			if (oldTagList == null)
				oldTagList = tagNatureList;
			if (oldExtraFeatures == null)
				oldExtraFeatures = extraFeaturesResponse;
		} catch (Exception e) {
			// These are the same fallbacks as in the try block, so the adapters always have
			// something to compare against when reading the cache fails.
			if (oldCatList == null)
				oldCatList = catList;
			if (oldTagList == null)
				oldTagList = tagNatureList;
			if (oldExtraFeatures == null)
				oldExtraFeatures = extraFeaturesResponse;

			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		try {
			// The snapshots are saved on every stop, so marks cleared by clicks stay cleared the
			// next time the menu is built. The save happens before super.onStop.
			objTools.saveObject(oldCatList, CACHE_OLDCATLIST);
			objTools.saveObject(oldTagList, CACHE_OLDNATURELIST);
			objTools.saveObject(oldExtraFeatures, CACHE_OLDEXTRAFEATURES);
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		super.onStop();
	}

	/**
	 * Drops from each old list every entry whose name no longer appears in the matching current
	 * list, and decrements that list's count for each drop. For example, with old [A, B, C] and
	 * current [A, C]: C matches, while B checks C and then A, reaches j == 0 without a match, is
	 * removed, and count goes from 3 to 2.
	 */
	synchronized private void cleanOldData() {
		int i, j;

		Exception ex;
		
		if (oldCatList != null && catList != null) {
			CategoryBean tempCat1, tempCat2;
			// The outer loop runs backwards, so removing index i does not shift the entries still
			// to be visited.
			for (i = oldCatList.categoryList.size() - 1; i >= 0; i--) {
				tempCat1 = oldCatList.categoryList.get(i);

				// An empty current list skips the inner loop, so nothing is removed from the old
				// list.
				for (j = catList.categoryList.size() - 1; j >= 0; j--) {
					tempCat2 = catList.categoryList.get(j);
					try {
						// A null name throws and the catch swallows it. If that happens at j == 0,
						// the old entry stays.
						if (tempCat1.name.equals(tempCat2.name))
							break;
						else if (j == 0) {
							oldCatList.categoryList.remove(i);
							oldCatList.count--;
						}
					} catch (Exception e) {
						ex = e;
					}
				}
			}
		}

		// Nature snapshots are pruned by name in the same way as categories.
		if (oldTagList != null && tagNatureList != null) {
			TagNatureBean tempTag1, tempTag2;
			for (i = oldTagList.natureList.size() - 1; i >= 0; i--) {
				tempTag1 = oldTagList.natureList.get(i);

				for (j = tagNatureList.natureList.size() - 1; j >= 0; j--) {
					tempTag2 = tagNatureList.natureList.get(j);
					try {
						if (tempTag1.name.equals(tempTag2.name))
							break;
						else if (j == 0) {
							oldTagList.natureList.remove(i);
							oldTagList.count--;
						}
					} catch (Exception e) {
						ex = e;
					}
				}
			}
		}

		// Extra-feature snapshots are pruned by name in the same way as categories.
		if (oldExtraFeatures != null && extraFeaturesResponse != null) {
			ExtraFeatureBean tempFeature1, tempFeature2;
			for (i = oldExtraFeatures.extraFeatures.size() - 1; i >= 0; i--) {
				tempFeature1 = oldExtraFeatures.extraFeatures.get(i);

				for (j = extraFeaturesResponse.extraFeatures.size() - 1; j >= 0; j--) {
					tempFeature2 = extraFeaturesResponse.extraFeatures.get(j);
					try {
						if (tempFeature1.name.equals(tempFeature2.name))
							break;
						else if (j == 0) {
							oldExtraFeatures.extraFeatures.remove(i);
							oldExtraFeatures.count--;
						}
					} catch (Exception e) {
						ex = e;
					}
				}
			}
		}
	}

	/**
	 * objTools is assigned in onCreate. The three keys below name the cached snapshots it reads
	 * and saves.
	 */
	SerializableObjectTools objTools;

	public static final String CACHE_OLDCATLIST = "oldCatList";
	public static final String CACHE_OLDNATURELIST = "oldNatureList";
	public static final String CACHE_OLDEXTRAFEATURES = "oldExtraFeatures";

	/**
	 * Returns true, meaning the row is marked, when there is no snapshot to compare, when the
	 * category's name is absent from the snapshot, or when hasSub is set and the subcategories
	 * differ. Any exception also falls through to true.
	 */
	private boolean isCatUpdate(CategoryBean catBean, boolean hasSub) {
		try {
			if (catBean == null || oldCatList == null || oldCatList.categoryList == null || catBean.name == null)
				return true;

			for (int i = 0; i < oldCatList.categoryList.size(); i++) {
				CategoryBean tempCategory = oldCatList.categoryList.get(i);
				if (tempCategory == null || tempCategory.name == null)
					continue;

				// The first old entry with the same name settles the result. With hasSub false, a
				// matching name alone means unchanged.
				if (catBean.name.equals(tempCategory.name)) {
					if (!hasSub)
						return false;
					else if (catBean.subcatList == null || catBean.subcatList.size() == tempCategory.subcatList.size()) {
						// Every current subcategory name must appear among the old ones. For
						// example, old [Pizza, Soup] against current [Pizza, Salad] has equal
						// sizes, but Salad reaches the last old index without a match, so the
						// result is true.
						for (int j = 0; j < catBean.subcatList.size(); j++) {
							for (int k = 0; k < tempCategory.subcatList.size(); k++) {
								String subCatName = catBean.subcatList.get(j).name;
								String subTempCatName = tempCategory.subcatList.get(k).name;

								if (subCatName != null && subTempCatName != null && catBean.subcatList.get(j).name.equals(tempCategory.subcatList.get(k).name))
									break;
								else if (k >= (tempCategory.subcatList.size() - 1)) {
									// k reaching the last old index without a break means this
									// subcategory name is new.
									return true;
								}
							}
						}
					} else
						return true;

					// The sizes are equal and every subcategory name was found, so the category
					// counts as unchanged.
					return false;
				}
			}
		} catch (Exception e) {
			if (ResourceTaker.ISDEBUG)
				Log.d(MenuFragment.this.getClass().getName(), "isCatUpdate error", e);
		}

		return true;
	}

	/**
	 * Marks a nature row unless its name appears in the nature snapshot. An empty snapshot marks
	 * every row.
	 */
	private boolean isTagUpdate(TagNatureBean tagBean) {
		try {
			if (tagBean == null || oldTagList == null || oldTagList.natureList == null)
				return true;

			for (int i = 0; i < oldTagList.natureList.size(); i++) {
				if (tagBean.name.equals(oldTagList.natureList.get(i).name))
					return false;
			}
		} catch (Exception e) {
			// Unlike the other two checks, an exception here (for example a null name) gives
			// false, so that row is not marked.
			if (ResourceTaker.ISDEBUG)
				Log.d(MenuFragment.this.getClass().getName(), "isTagUpdate error", e);

			return false;
		}

		return true;
	}

	/**
	 * Uses the same name lookup against the extra-feature snapshot, but an exception here leads to
	 * true.
	 */
	private boolean isExtraFeatureUpdate(ExtraFeatureBean efBean) {
		try {
			if (efBean == null || oldExtraFeatures == null || oldExtraFeatures.extraFeatures == null)
				return true;

			for (int i = 0; i < oldExtraFeatures.extraFeatures.size(); i++) {
				if (efBean.name.equals(oldExtraFeatures.extraFeatures.get(i).name))
					return false;
			}
		} catch (Exception e) {
			if (ResourceTaker.ISDEBUG)
				Log.d(MenuFragment.this.getClass().getName(), "isExtraFeatureUpdate error", e);

			return true;
		}

		return true;
	}

	/**
	 * Set only when the host activity implements MenuListener. The back view and both adapters'
	 * clicks call it.
	 */
	MenuListener menuActivityListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof MenuListener) {
			menuActivityListener = (MenuListener) activity;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	LayoutInflater inflater;
	ProgressBar progressBar;
	View llLoadingView, llErrorView;
	TextView txtErrorTitle, txtErrorDesc;
	Button btnErrorRetry;
	View vwMenuBack;
	
	/**
	 * Passed as the first argument of loadImageList to tell the host what kind of id follows.
	 */
	public static final String TYPE_CAT = "CAT";
	public static final String TYPE_TAGNATURE = "TAGNATURE";
	public static final String TYPE_TAG = "TAG";
	public static final String TYPE_SCLOGIN = "SCLOGIN";
	public static final String TYPE_SELFIE = "SELFIE";
	public static final String TYPE_INSTANTREWARD = "INSTANTREWARD";
	public static final String TYPE_TOP50 = "TOP50";

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept for both adapters, which inflate rows in getView. That is why it
		// must be set before any adapter is attached.
		inflater = _inflater;
		View vw = inflater.inflate(R.layout.fragment_menu, container, false);
		progressBar = (ProgressBar) vw.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		vwMenuBack = vw.findViewById(R.id.vwMenuBack);
		vwMenuBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuActivityListener.menuBackStack(strParent);
			}
		});

		// Only a top-level menu, marked with IS_PARENT, hides the back view.
		if (isParent)
			vwMenuBack.setVisibility(View.GONE);
		else
			vwMenuBack.setVisibility(View.VISIBLE);

		llLoadingView = vw.findViewById(R.id.llLoadingView);

		lvMenu = (ListView) vw.findViewById(R.id.lvMenu);

		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry);

		// At this point the views used by the loaders and by showErrorMessage have all been looked
		// up, so they can be used.
		if (strTagNatureId != null)
			loadTagNature(strTagNatureId);
		else if (strCatId != null)
			loadSubCat(strCatId);
		else
			loadMainMenu();

		return vw;
	}

	/**
	 * Ids "", "0" and "1" always go to the remote fetch, and so does any id when a nature list is
	 * present. Otherwise the id is matched against category ids, and that category's subcategories
	 * are listed locally.
	 */
	private void loadTagNature(String strTagNatureId) {
		if (ResourceTaker.ISDEBUG)
			Log.d(MenuFragment.this.getClass().getName(), "loadTagNature: " + strTagNatureId);

		// Header rows 2 and 3 pass "1" and "0" without a nature list, so they fetch. A nature
		// row's click passes the nature list, so it fetches too.
		if (!strTagNatureId.equals("") && !strTagNatureId.equals("0") && !strTagNatureId.equals("1") && tagNatureList == null) {
			for (int i = 0; i < catList.categoryList.size(); i++) {
				if (strTagNatureId.equals(String.valueOf(catList.categoryList.get(i).id))) {
					TagAdapter adapter = new TagAdapter(catList.categoryList.get(i).subcatList);
					lvMenu.setAdapter(adapter);

					lvMenu.setOnItemClickListener(adapter);

					return;
				}
			}

			showErrorMessage("", getResources().getString(R.string.noitem_tag), null, null);
			return;
		}

		llLoadingView.setVisibility(View.VISIBLE);

		// The fetched tags replace the list contents. The loading view stays visible until one of
		// the two callbacks hides it.
		rat.getTagListTaker().getData(strTagNatureId, new BasicCallBack<TagListResponse>() {

			@Override
			public void recivedData(final TagListResponse response) {

				// The view changes are wrapped in a Runnable posted via _Handler, the same way
				// showErrorMessage and hideErrorMessage apply theirs.
				_Handler.post(new Runnable() {

					@Override
					public void run() {
						// A count of zero shows the noitem_tag message in place of a list.
						if (response.count > 0) {
							TagAdapter adapter = new TagAdapter(response);
							lvMenu.setAdapter(adapter);

							lvMenu.setOnItemClickListener(adapter);
						} else
							showErrorMessage("", getResources().getString(R.string.noitem_tag), null, null);

						llLoadingView.setVisibility(View.GONE);
						dismissLoading();
					}
				});

			}

			@Override
			public void onFail(Exception ex) {
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "getTagListTaker fail", ex);

				_Handler.post(new Runnable() {

					@Override
					public void run() {
						llLoadingView.setVisibility(View.GONE);
					}
				});

				// showErrorMessage posts its own Runnable, so it is called directly here.
				showErrorMessage("", getResources().getString(R.string.noitem_tag), null, null);

				dismissLoading();
			}
		});
	}

	/**
	 * Looks up the category whose id, turned into a string, equals strCatId, and lists its
	 * subcategories. If no id matches, the error text is shown. An empty id sets no adapter at
	 * all.
	 */
	private void loadSubCat(String strCatId) {
		if (!strCatId.equals("")) {
			for (int i = 0; i < catList.categoryList.size(); i++) {
				if (strCatId.equals(String.valueOf(catList.categoryList.get(i).id))) {
					TagAdapter adapter = new TagAdapter(catList.categoryList.get(i).subcatList);
					lvMenu.setAdapter(adapter);

					lvMenu.setOnItemClickListener(adapter);

					return;
				}
			}

			showErrorMessage("", getResources().getString(R.string.noitem_tag), null, null);

			return;
		}
	}

	/**
	 * CategoryAdapter builds all of its rows in its constructor from the fields as they are at
	 * this moment.
	 */
	private void loadMainMenu() {
		CategoryAdapter adapter = new CategoryAdapter();
		lvMenu.setAdapter(adapter);

		lvMenu.setOnItemClickListener(adapter);
	}

	/**
	 * Each part appears only when it has content. The retry button needs both text and a listener,
	 * and every call in this fragment passes null for both, so it stays hidden.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener) {
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "showErrorMessage:" + strTitle + "/" + strDesc + "/" + strButtonText);

				if (!TextUtils.isEmpty(strTitle)) {
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				} else
					txtErrorTitle.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(strDesc)) {
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				} else
					txtErrorDesc.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(strButtonText) && clickListener != null) {
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);
				} else
					btnErrorRetry.setVisibility(View.GONE);

				llErrorView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideErrorMessage() {
		_Handler.post(new Runnable() {

			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);
			}
		});
	}

	Map<String, Integer> mpItemCount = new HashMap<String, Integer>(); // visible counts per view tag, updated when scrolling stops

	/**
	 * When scrolling comes to rest, counts how often each string tag was among the attached rows.
	 * getChildAt takes child indexes, so indexes past the attached children return null and are
	 * skipped.
	 */
	public class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int first, int count, int total) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				view.getFirstVisiblePosition();
				int lastVisiblePosition = view.getLastVisiblePosition();
				for (int pos = 0; pos <= lastVisiblePosition; pos++) {
					View item = view.getChildAt(pos);
					if (item != null && item.getTag() != null) {
						String tag = (String) item.getTag();
						int count = mpItemCount.get(tag) == null ? 0 : mpItemCount.get(tag);
						count++;

						mpItemCount.put(tag, count);

						Log.d(getClass().getName(), "tag: " + tag + "/count: " + count);
					}
				}
			}
		}

	}

	/**
	 * Describes one row of the main menu. type picks how the row is drawn and clicked. index
	 * points into menuHeader, catList.categoryList, tagNatureList.natureList or extraFeatures
	 * depending on type, and is -1 for divider, login and reward rows.
	 */
	public class Item {
		public static final String ITEM_TYPE_HEADMENU = "headmenu";
		public static final String ITEM_TYPE_SPLIT = "split";
		public static final String ITEM_TYPE_CATEGORY = "category";
		public static final String ITEM_TYPE_TAGNATURE = "nature";
		public static final String ITEM_TYPE_SELFIE = "selfie";
		public static final String ITEM_TYPE_INSTANTREWARD = "instantreward";
		public static final String ITEM_TYPE_SCLOGIN = "sclogin";

		/**
		 * The default type makes a plain new Item() a divider row.
		 */
		public String type = ITEM_TYPE_SPLIT;
		public boolean isHasSub = false;
		public boolean isHasChange = false; // 有異動
		public int index = -1;
	}

	/**
	 * Draws rows from two pools of its own views rather than from convertView. A pooled view is
	 * reused only once the list has detached it.
	 */
	private class CategoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		List<Item> itemList = new ArrayList<Item>();
		List<View> splitLineViews = new ArrayList<View>();
		List<View> tagViews = new ArrayList<View>();

		/**
		 * Builds, in order: a divider, header 0, the plain categories, then an optional collection
		 * block, a block holding the remaining headers, the id 1 category and id 25 categories,
		 * and finally a nature block. A divider opens each block.
		 */
		public CategoryAdapter() {
			itemList = new ArrayList<Item>();

			itemList.add(new Item());

			CategoryBean classicCategoryBean = null;

			List<Item> tempHeaderList = new ArrayList<Item>();
			Item tempItem;

			// ////////////////// add header ////////////////
			if (menuHeader.length > 0) {
				for (int i = 0; i < menuHeader.length; i++) {
					tempItem = new Item();
					tempItem.type = Item.ITEM_TYPE_HEADMENU;
					tempItem.index = i;

					// Only header 0 stays at the top. Headers 1 and up wait in tempHeaderList and
					// land in the later block.
					if (i == 0)
						itemList.add(tempItem);
					else
						// except recommendation
						tempHeaderList.add(tempItem);
				}
			}

			// ////////////////// add categories ////////////////
			CategoryBean tempCategory;
			List<Item> tempGroupRecaptionList = new ArrayList<Item>();

			// ////////////////// add classical ////////////////
			if (catList != null && catList.categoryList.size() > 0) {
				for (int i = 0; i < catList.categoryList.size(); i++) {
					tempCategory = catList.categoryList.get(i);

					// The id 1 category goes to the front of the header block and is left out of
					// the plain category rows below.
					if (tempCategory.id == 1) {
						classicCategoryBean = tempCategory;

						tempItem = new Item();
						tempItem.type = Item.ITEM_TYPE_CATEGORY;
						tempItem.index = i;

						if (classicCategoryBean.subcatList != null && classicCategoryBean.subcatList.size() > 0) {
							tempItem.isHasSub = true;
							tempItem.isHasChange = isCatUpdate(classicCategoryBean, true);
						} else
							tempItem.isHasChange = isCatUpdate(classicCategoryBean, false);

						tempHeaderList.add(0, tempItem);
					}
				}
			}

			if (catList != null && catList.categoryList != null && catList.categoryList.size() > 0) {
				// Inserting each category at position 2 while walking backwards restores ascending
				// order. For indexes 0, 1 and 2: c2 goes to position 2, then c1 pushes it to 3,
				// then c0 gives [divider, H0, c0, c1, c2].
				for (int i = catList.categoryList.size() - 1; i >= 0; i--) {
					tempCategory = catList.categoryList.get(i);

					tempItem = new Item();
					tempItem.type = Item.ITEM_TYPE_CATEGORY;
					tempItem.index = i;

					// add sub category mark while having at least one subcat
					if (tempCategory.subcatList != null && tempCategory.subcatList.size() > 0) {
						tempItem.isHasSub = true;
						tempItem.isHasChange = isCatUpdate(tempCategory, true);
					} else
						tempItem.isHasChange = isCatUpdate(tempCategory, false);

					// The reverse walk leaves the id 21 and 28 group, and the id 25 rows, in
					// reverse list order.
					if (tempCategory.id == 21 || tempCategory.id == 28) // RECAPTION
						tempGroupRecaptionList.add(tempItem);
					else if (tempCategory.id == 25) // TAG EVENT
						tempHeaderList.add(tempItem);
					else if (!(classicCategoryBean != null && classicCategoryBean.id == tempCategory.id)) // except Classic
						itemList.add(2, tempItem);
				}
			}

			// ////////////////// add collection ////////////////
			if ((bnAllowUserCreation && tempGroupRecaptionList.size() > 0) || bnShowSCLogin || bnShowInstantReward) {
				// This divider opens the collection block. Reward and login rows come first, then
				// the id 21 and 28 group, then the selfie features.
				itemList.add(new Item());

				if (bnShowInstantReward) {
					Item itemIR = new Item();
					itemIR.type = Item.ITEM_TYPE_INSTANTREWARD;
					itemList.add(itemIR);
				}

				if (bnShowSCLogin) {
					Item itemSCLogin = new Item();
					itemSCLogin.type = Item.ITEM_TYPE_SCLOGIN;
					itemList.add(itemSCLogin);
				}

				if (tempGroupRecaptionList.size() > 0 && bnAllowUserCreation) {
					for (Item tempGroupItem : tempGroupRecaptionList)
						itemList.add(tempGroupItem);
				}

				if (bnAllowUserCreation && extraFeaturesResponse != null && extraFeaturesResponse.extraFeatures.size() > 0) {
					// Sorting happens in place, and each selfie row stores its index into the
					// sorted list. getView and onItemClick read that same index, so the list must
					// not be reordered while this adapter is in use.
					Collections.sort( extraFeaturesResponse.extraFeatures, new ProiComparator() );

					for (int i = 0; i < extraFeaturesResponse.extraFeatures.size(); i++) {
						ExtraFeatureBean efBean = extraFeaturesResponse.extraFeatures.get(i);

						// add selfie
						if ("selfie".equals(efBean.type)) {
							Item itemSelfie = new Item();
							itemSelfie.type = Item.ITEM_TYPE_SELFIE;
							itemSelfie.index = i;
							itemSelfie.isHasChange = isExtraFeatureUpdate(efBean);

							itemList.add(itemSelfie);
						}
					}
				}
			}

			// ////////////////// add special event ////////////////
			if (tempHeaderList.size() > 0) {
				// This block is present whenever menuHeader has more than one entry, or when
				// categories with id 1 or id 25 exist.
				itemList.add(new Item());
				for (Item tempGroupItem : tempHeaderList)
					itemList.add(tempGroupItem);
			}

			// ////////////////// add tag natures ////////////////
			if (tagNatureList != null && tagNatureList.count > 0) {
				// Only nature rows are added here, each with a next arrow and its own change mark.
				itemList.add(new Item());
				for (int i = 0; i < tagNatureList.natureList.size(); i++) {
					TagNatureBean tempTagBean = tagNatureList.natureList.get(i);
					tempItem = new Item();
					tempItem.type = Item.ITEM_TYPE_TAGNATURE;
					tempItem.index = i;
					tempItem.isHasSub = true;
					tempItem.isHasChange = isTagUpdate(tempTagBean);

					itemList.add(tempItem);
				}
			}
		}

		/**
		 * Returns the first pooled divider that has no parent. Otherwise it inflates a new one,
		 * tags it ITEM_TYPE_SPLIT and adds it to the pool, so the pool grows to the most dividers
		 * attached at one time.
		 */
		public View getSplitLineView() {
			View splitLineView;

			for (int i = 0; i < splitLineViews.size(); i++) {
				splitLineView = splitLineViews.get(i);
				if (splitLineView.getParent() == null) // find to useable
					return splitLineView;
			}

			splitLineView = (View) inflater.inflate(R.layout.listitem_menu_splitline, null);
			splitLineView.setTag(Item.ITEM_TYPE_SPLIT);

			splitLineViews.add(splitLineView);
			return splitLineView;
		}

		/**
		 * Uses the same pooling as dividers. A reused row keeps any tag set earlier, because only
		 * category rows set one in getView.
		 */
		public View getTagView() {
			View tagView;
			for (int i = 0; i < tagViews.size(); i++) {
				tagView = tagViews.get(i);
				if (tagView.getParent() == null) // find to useable
					return tagView;
			}

			tagView = (View) inflater.inflate(R.layout.listitem_menu, null);

			tagViews.add(tagView);
			return tagView;
		}

		/**
		 * There is one row per Item, including dividers.
		 */
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Dividers are disabled, so the list does not treat them as clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return !Item.ITEM_TYPE_SPLIT.equals(itemList.get(position).type) ? super.isEnabled(position) : false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View splitLineView;
			TextView title;
			Item tempItem = itemList.get(position);

			if (Item.ITEM_TYPE_SPLIT.equals(tempItem.type)) {
				splitLineView = getSplitLineView();
			} else {
				splitLineView = getTagView();
				title = (TextView) splitLineView.findViewById(R.id.txtMenuItemName);
				// A pooled row may carry state from another item, so the arrow and the change mark
				// are reset before the type-specific setup.
				splitLineView.findViewById(R.id.btnNext).setVisibility(View.GONE);
				splitLineView.findViewById(R.id.ivTagChange).setVisibility(View.GONE);

				if (tempItem.isHasChange)
					splitLineView.findViewById(R.id.ivTagChange).setVisibility(View.VISIBLE);

				if (Item.ITEM_TYPE_HEADMENU.equals(tempItem.type)) {
					// The arrow is shown for header indexes 2 and 3, which open sub menus on
					// click.
					if (tempItem.index > 1 && tempItem.index <= 3)
						splitLineView.findViewById(R.id.btnNext).setVisibility(View.VISIBLE);

					title.setText(menuHeader[tempItem.index]);
				} else if (Item.ITEM_TYPE_TAGNATURE.equals(tempItem.type)) {
					splitLineView.findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
					title.setText(tagNatureList.natureList.get(tempItem.index).name);
				} else if (Item.ITEM_TYPE_CATEGORY.equals(tempItem.type)) {
					title.setText(catList.categoryList.get(tempItem.index).name);
					// A category row is tagged with its id, which is a Long and not a string.
					splitLineView.setTag(catList.categoryList.get(tempItem.index).id);

					if (tempItem.isHasSub) {
						splitLineView.findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
					}
				} else if (Item.ITEM_TYPE_SCLOGIN.equals(tempItem.type)) {
					title.setText(R.string.fb_adphotolist);
					splitLineView.findViewById(R.id.btnNext).setVisibility(View.GONE);
				} else if (Item.ITEM_TYPE_SELFIE.equals(tempItem.type)) {
					title.setText(R.string.selfie_title);
					// The feature's own name replaces the selfie_title text set on the line above.
					title.setText(extraFeaturesResponse.extraFeatures.get(tempItem.index).name);
					splitLineView.findViewById(R.id.btnNext).setVisibility(View.GONE);
				} else if (Item.ITEM_TYPE_INSTANTREWARD.equals(tempItem.type)) {
					title.setText(R.string.instantrewards_title);
					splitLineView.findViewById(R.id.btnNext).setVisibility(View.GONE);
				}

				splitLineView.getLocationOnScreen(new int[] { 0, 0 });
			}

			return splitLineView;
		}

		/**
		 * The position maps straight to itemList. Rows whose change mark is cleared by a click are
		 * added to or updated in the matching snapshot, so the mark stays off after onStop saves
		 * it.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Item tempItem = itemList.get(position);

			Map<String, String> params;

			if (!Item.ITEM_TYPE_SPLIT.equals(tempItem.type)) {
				if (Item.ITEM_TYPE_HEADMENU.equals(tempItem.type)) {
					// Index 0 loads the "all" category list and index 1 loads TOP50. Every other
					// header opens a child menu.
					switch (tempItem.index) {
					case 0: // POI HOME
						menuActivityListener.loadImageList(TYPE_CAT, "all", menuHeader[tempItem.index], "");
						break;
					case 1: // TOP50
						menuActivityListener.loadImageList(TYPE_TOP50, "", "", "");
						break;
					default:
						MenuFragment f = new MenuFragment();
						Bundle args = new Bundle();
						args.putString(EXTRA_PARENT, menuHeader[tempItem.index]);
						// The child gets no data lists, so its loadTagNature takes the remote
						// fetch path with id "1" or "0".
						if (tempItem.index == 2)
							args.putString(MenuFragment.EXTRA_TAGNATUREID, "1");
						else
							args.putString(MenuFragment.EXTRA_TAGNATUREID, "0");

						// A Flurry event records the name of each sub menu opened. The same event
						// is logged for nature and category sub menus.
						params = new HashMap<String, String>();
						params.put("Sub Menu Name", menuHeader[tempItem.index] );
						FlurryAgent.logEvent("Action - Open Sub Menu", params);
						
						f.setArguments(args);
						menuActivityListener.changeMenu(strParent, f);
					}
				} else if (Item.ITEM_TYPE_TAGNATURE.equals(tempItem.type)) {
					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "click menu footer real_position: " + tempItem.index);

					MenuFragment f = new MenuFragment();
					Bundle args = new Bundle();
					// The whole nature list goes to the child, so its "all" row and its tag rows
					// can look up this nature's name.
					TagNatureBean tagNature = tagNatureList.natureList.get(tempItem.index);
					args.putString(EXTRA_PARENT, tagNature.name);
					args.putString(EXTRA_TAGNATUREID, "" + tagNature.id);
					args.putSerializable(EXTRA_DATA_TAGNATURELIST, tagNatureList);

					params = new HashMap<String, String>();
					params.put("Sub Menu Name", tagNature.name );
					FlurryAgent.logEvent("Action - Open Sub Menu", params);
					
					f.setArguments(args);
					menuActivityListener.changeMenu(strParent, f);

					if (tempItem.isHasChange) {
						// Adding the nature to its snapshot makes isTagUpdate find the name from
						// now on.
						oldTagList.natureList.add(tagNature);
						tempItem.isHasChange = false;

						notifyDataSetChanged();
					}
				} else if (Item.ITEM_TYPE_CATEGORY.equals(tempItem.type)) {
					if (tempItem.isHasSub) { // category has at least one subcat
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "click menu footer real_position: " + tempItem.index);

						MenuFragment f = new MenuFragment();
						Bundle args = new Bundle();
						// The child receives catList and this category's id, so it lists the
						// subcategories through loadSubCat.
						CategoryBean catBean = catList.categoryList.get(tempItem.index);
						args.putString(EXTRA_PARENT, catBean.name);
						args.putString(EXTRA_CATEGORYID, "" + catBean.id);
						args.putSerializable(EXTRA_DATA_CATLIST, catList);

						params = new HashMap<String, String>();
						params.put("Sub Menu Name", catBean.name );
						FlurryAgent.logEvent("Action - Open Sub Menu", params);

						f.setArguments(args);
						menuActivityListener.changeMenu(strParent, f);

						if (tempItem.isHasChange) {
							try {
								// An old entry with the same name is replaced in place, so its
								// subcategory list matches the current one on the next comparison.
								// Without such an entry, the category is appended.
								for (int i = 0; i < oldCatList.categoryList.size(); i++) {
									CategoryBean tempCat = oldCatList.categoryList.get(i);
									if (tempCat.name.equals(catBean.name)) {
										oldCatList.categoryList.remove(i);
										oldCatList.categoryList.add(i, catBean);
										tempItem.isHasChange = false;

										notifyDataSetChanged();
										return;
									}
								}

								oldCatList.categoryList.add(catBean);
								tempItem.isHasChange = false;

								notifyDataSetChanged();
							} catch (Exception e) {
								tempItem.isHasChange = false;
								notifyDataSetChanged();

							}
						}
					} else {
						// A category without subcategories loads its image list directly.
						// Appending it to the snapshot is enough, because isCatUpdate then only
						// checks the name.
						menuActivityListener.loadImageList(TYPE_CAT, String.valueOf(catList.categoryList.get(tempItem.index).id), String.valueOf(catList.categoryList.get(tempItem.index).name), "");

						if (tempItem.isHasChange) {
							CategoryBean catBean = catList.categoryList.get(tempItem.index);
							oldCatList.categoryList.add(catBean);
							tempItem.isHasChange = false;

							notifyDataSetChanged();
						}
					}
				} else if (Item.ITEM_TYPE_SCLOGIN.equals(tempItem.type)) {
					menuActivityListener.loadImageList(TYPE_SCLOGIN, null, null, null);
				} else if (Item.ITEM_TYPE_SELFIE.equals(tempItem.type)) {
					// index points into the list sorted in the constructor, so it picks the same
					// feature the row displayed.
					ExtraFeatureSelfieBean bean = extraFeaturesResponse.extraFeatures.get(tempItem.index);
					menuActivityListener.loadImageList(TYPE_SELFIE, String.valueOf(bean.id), null, null);

					if (tempItem.isHasChange) {
						oldExtraFeatures.extraFeatures.add(bean);
						tempItem.isHasChange = false;

						notifyDataSetChanged();
					}
				} else if (Item.ITEM_TYPE_INSTANTREWARD.equals(tempItem.type)) {
					menuActivityListener.loadImageList(TYPE_INSTANTREWARD, null, null, null);
				}
			}
		}
	}

	/**
	 * Lists either fetched tags or one category's subcategories. When hvAll is set, an extra "all"
	 * row comes first and every other position shifts by one: five tags make six rows, and
	 * position 3 shows tag index 2.
	 */
	private class TagAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		boolean isCatSubTags = false;
		TagListResponse tagResponese;
		List<SubCategoryBean> catSubList;
		// whether an "all" row is shown first
		boolean hvAll = !("0".equals(strTagNatureId) || "1".equals(strTagNatureId) || "23".equals(strCatId));

		public TagAdapter(TagListResponse tagResponese) {
			this.tagResponese = tagResponese;
			isCatSubTags = false;
		}

		/**
		 * The subcategory source is used by loadSubCat and by loadTagNature's local path. In the
		 * local path strCatId is null and strTagNatureId holds the category id.
		 */
		public TagAdapter(List<SubCategoryBean> catSubList) {
			isCatSubTags = true;
			this.catSubList = catSubList;
		}

		@Override
		public int getCount() {
			// A null or empty source list gives zero rows, and then even the "all" row is not
			// shown.
			int count = 0;
			if (isCatSubTags && catSubList != null && catSubList.size() > 0)
				count = catSubList.size() + (hvAll ? 1 : 0);
			else if (!isCatSubTags && tagResponese.tagList != null && tagResponese.tagList.size() > 0)
				count = tagResponese.tagList.size() + (hvAll ? 1 : 0);

			return count;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View vw = inflater.inflate(R.layout.listitem_menu, parent, false);

			if (hvAll) {
				if (position == 0)
					((TextView) vw.findViewById(R.id.txtMenuItemName)).setText(R.string.menu_cat_all);
				else {
					if (isCatSubTags) {
						SubCategoryBean tagBean = catSubList.get(position - 1);

						TextView title = (TextView) vw.findViewById(R.id.txtMenuItemName);
						title.setText(tagBean.name);
					} else {
						TagBean tagBean = tagResponese.tagList.get(position - 1);

						TextView title = (TextView) vw.findViewById(R.id.txtMenuItemName);
						title.setText(tagBean.name);
					}
				}
			} else {
				if (isCatSubTags) {
					SubCategoryBean tagBean = catSubList.get(position);

					TextView title = (TextView) vw.findViewById(R.id.txtMenuItemName);
					title.setText(tagBean.name);
				} else {
					TagBean tagBean = tagResponese.tagList.get(position);

					TextView title = (TextView) vw.findViewById(R.id.txtMenuItemName);
					title.setText(tagBean.name);
				}
			}

			return vw;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (hvAll) {
				if (position == 0) {
					if (!isCatSubTags) {
						TagNatureBean bean = null;
						// The "all" row of a tag list needs the nature's name. That name comes
						// from the nature list passed down by the parent, and without a matching
						// id nothing is loaded.
						for (TagNatureBean b : tagNatureList.natureList) {
							if (("" + b.id).equals(strTagNatureId)) {
								bean = b;
								break;
							}
						}

						if (bean != null)
							menuActivityListener.loadImageList(TYPE_TAGNATURE, strTagNatureId, bean.name, "");
					} else {
						// The fallback to strTagNatureId covers subcategory lists built by
						// loadTagNature, where strCatId is null.
						menuActivityListener.loadImageList(TYPE_CAT, strCatId != null ? strCatId : strTagNatureId, strParent, "");
					}

				} else {
					if (isCatSubTags) {
						SubCategoryBean tagBean = catSubList.get(position - 1);
						// The parent category is found by matching the string form of each id
						// against strCatId. Its name is passed as the parent label.
						CategoryBean parentBean = null;
						for (CategoryBean b : catList.categoryList) {
							if (("" + b.id).equals(strCatId)) {
								parentBean = b;
								break;
							}
						}

						menuActivityListener.loadImageList(TYPE_CAT, String.valueOf(tagBean.id), tagBean.name, parentBean.name);
					} else {
						TagBean tagBean = tagResponese.tagList.get(position - 1);
						TagNatureBean naturebean = null;
						// With no nature list or no matching id, the parent label passed for a tag
						// is the empty string.
						if (tagNatureList != null) {
							for (TagNatureBean b : tagNatureList.natureList) {
								if (("" + b.id).equals(strTagNatureId)) {
									naturebean = b;
									break;
								}
							}
						}

						menuActivityListener.loadImageList(TYPE_TAG, String.valueOf(tagBean.id), tagBean.name, naturebean != null ? naturebean.name : "");
					}
				}
			} else {
				// Without an "all" row the position indexes the source list directly. The rest of
				// the handling matches the branches above.
				if (isCatSubTags) {
					SubCategoryBean tagBean = catSubList.get(position);
					CategoryBean parentBean = null;
					for (CategoryBean b : catList.categoryList) {
						if (("" + b.id).equals(strCatId)) {
							parentBean = b;
							break;
						}
					}

					menuActivityListener.loadImageList(TYPE_CAT, String.valueOf(tagBean.id), tagBean.name, parentBean.name);
				} else {
					TagBean tagBean = tagResponese.tagList.get(position);
					TagNatureBean naturebean = null;
					if (tagNatureList != null) {
						for (TagNatureBean b : tagNatureList.natureList) {
							if (("" + b.id).equals(strTagNatureId)) {
								naturebean = b;
								break;
							}
						}
					}

					menuActivityListener.loadImageList(TYPE_TAG, String.valueOf(tagBean.id), tagBean.name, naturebean != null ? naturebean.name : "");
				}
			}

		}

	}

	/**
	 * The host activity implements this to carry out navigation for the menu.
	 */
	public interface MenuListener {
		/**
		 * type is one of the TYPE_ constants. id, name and parent describe the chosen entry, and
		 * callers pass "" or null for the parts that do not apply.
		 */
		public void loadImageList(String type, String id, String name, String parent);

		/**
		 * parent is the label of the menu being left. f already has its arguments set.
		 */
		public void changeMenu(String parent, Fragment f);

		/**
		 * Called from the back view with this level's label.
		 */
		public void menuBackStack(String parent);

		public boolean isHomePageForFlurry();
	}
}
