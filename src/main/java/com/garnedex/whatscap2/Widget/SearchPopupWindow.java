/*
 * Popup that pairs a search field with three blocks of tappable keyword chips: past queries read
 * from the suggestion content provider, and recent and top keywords fetched through the resource
 * taker. The constructor inflates the layout, wires up the search field and calls initData, which
 * starts both loads and marks each one finished in the isCalled flags. checkCompleted waits until
 * both flags are set, then posts the building of the blocks to the handler. Tapping a chip submits
 * its text through the search field, whose submit listener closes the popup.
 */
package com.garnedex.whatscap2.Widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnedex.whatscap2.R;
import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.CombinedKeywordListResponse;
import com.garnedex.whatscap2.bean.KeywordBean;
import com.evnevo.AndroidApp.BasicCallBack;

public class SearchPopupWindow extends PopupWindow {
	Activity context;
	/**
	 * Created with the object, so it posts to the looper of the thread that builds the popup; the
	 * view work in checkCompleted runs there, whichever thread delivers the keyword callback.
	 */
	Handler _Handler = new Handler();
	ResourceTaker rat;
	private LayoutInflater layoutInflater;
	SearchView searchView;
	ProgressBar progressBar;
	LinearLayout vllKeywordList;
	CombinedKeywordListResponse keywordListResponse;
	/**
	 * Rows returned by the suggestion provider query, read backward from the last row when the
	 * history block is built.
	 */
	Cursor history;
	
	/**
	 * Index 0 tracks the remote keyword load and index 1 the history query; checkCompleted reads
	 * isCalled to decide when both are done.
	 */
	boolean[] isCalling = new boolean[] {false, false};
	boolean[] isCalled = new boolean[] {false, false};
	
	@SuppressWarnings("deprecation")
	public SearchPopupWindow(Activity context, ResourceTaker rat) {
		super(context);
		this.context = context;
		// The search field needs the soft keyboard. On older platform versions a PopupWindow
		// without a background does not dismiss on outside touches, so a transparent one is set.
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.rat = rat;

		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View vwLayout = layoutInflater.inflate(R.layout.dialog_search, null);
		
		SearchManager searchManager = 
		        (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) vwLayout.findViewById(R.id.searchView);
		// Binding the hosting activity's searchable info makes a submitted query go out as that
		// activity's search; setIconified(false) shows the field expanded at once.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(context.getComponentName()));
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Hides the keyboard and closes the popup; returning false lets SearchView carry
				// out its default submit.
				searchView.clearFocus();
				SearchPopupWindow.this.dismiss();
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});
		
		progressBar = (ProgressBar) vwLayout.findViewById(R.id.progressBar);

		vllKeywordList = (LinearLayout) vwLayout.findViewById(R.id.vllKeywordList);
		
		// Must come after progressBar and vllKeywordList are looked up, since initData shows the
		// bar and its completion path fills the list.
		initData();
		
		setHeight(LayoutParams.MATCH_PARENT);
		// Width comes from the resource taker's screen width, while height fills the parent.
		setWidth(rat.getScreenWidth());
		setContentView(vwLayout);
		setOutsideTouchable(true);
	}
	
	private void initData() {
		progressBar.setVisibility(View.VISIBLE);
		// Asynchronous keyword fetch. Both callbacks mark slot 0 finished and call checkCompleted;
		// a failure stores null, so the recent and top blocks show their no-data text.
		isCalling[0] = rat.getCombinedKeywordListTaker().getData(new BasicCallBack<CombinedKeywordListResponse>() {
			@Override
			public void recivedData(CombinedKeywordListResponse response) {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "get CombinedKeywordList: "
							+ (response != null ? "recentkeywords: " + (response.recentkeywords != null ? response.recentkeywords.size() : null)
							+ "/" + "recentkeywords: " + (response.topkeywords != null ? response.topkeywords.size() : null) : "null"));
				}
				keywordListResponse = response;
				isCalling[0] = false;
				isCalled[0] = true;
				checkCompleted();
			}
			@Override
			public void onFail(Exception ex) {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "get CombinedKeywordList fail", ex);
				}
				keywordListResponse = null;
				isCalling[0] = false;
				isCalled[0] = true;
				checkCompleted();
			}
		});
		String[] selectionArgs = new String[] { "" };
		
		Uri uri = Uri.parse("content://com.garnedex.whatscap2.service.MySuggestionProvider/search_suggest_query?limit=50");

		
		// The history query runs synchronously, so slot 1 is marked done straight after it; the
		// checkCompleted call of whichever load finishes last is the one that finds both flags
		// set.
		history = context.getContentResolver().query(uri, null,
				" ?", selectionArgs, null);
		isCalling[1] = false;
		isCalled[1] = true;
		checkCompleted();
	}
	
	private void checkCompleted() {
		// Nothing is drawn until both flags are true. The view building is posted instead of run
		// inline, so it runs on the handler's thread.
		if (isCalled[0] && isCalled[1]) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					
					//history keyword
					{
						View block;
						{
							// A null or empty cursor takes the else branch, which shows the same
							// titled block with the no-history text instead of chips.
							if (history != null && history.getCount() > 0) {
								block = layoutInflater.inflate(
										R.layout.block_searchkeyword, null);
								TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
								FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);
								txtTitle.setText(R.string.search_history);
								txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history, 0, 0, 0);
								
								// Walks back from the last row and adds at most 10 chips: with 25
								// rows it shows rows 24 down to 15; with 3 rows moveToPrevious
								// fails after row 0 and the loop stops at 3 chips. The getCount()
								// > 0 check above makes the unguarded first read valid.
								int i = 0;
								history.moveToLast();
								do {
									int cntFieldKeyWord = history.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
									String keyword = history.getString(cntFieldKeyWord);
									final TextView searchText = (TextView) layoutInflater.inflate(R.layout.blockitem_searchtext, null);
									searchText.setText(keyword);
									searchText.setOnClickListener(searchTextOCL);
									predicate_layout.addView(searchText);
								} while (++i < 10 && history.moveToPrevious());
								// The separator line is shown under the history and recent blocks,
								// but the top block, added last, leaves it at its layout default.
								block.findViewById(R.id.llline).setVisibility(View.VISIBLE);
								vllKeywordList.addView(block);
								
							} else {
								block = layoutInflater.inflate(
										R.layout.block_searchkeyword, null);
								TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
								FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);
								TextView txtNoData = (TextView) block.findViewById(R.id.txtNoData);
								txtTitle.setText(R.string.search_history);
								txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history, 0, 0, 0);
								txtNoData.setText(R.string.search_no_history);
								txtNoData.setVisibility(View.VISIBLE);
								block.findViewById(R.id.llline).setVisibility(View.VISIBLE);
								vllKeywordList.addView(block);
							}
						}
					}

					{//recent keyword
						View block;
						// A missing response, a missing list or an empty list all lead to the
						// no-data version of the recent block.
						if (keywordListResponse != null
								&& keywordListResponse.recentkeywords != null
								&& keywordListResponse.recentkeywords.size() > 0) {
							block = layoutInflater.inflate(
									R.layout.block_searchkeyword, null);
							TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
							FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);
							txtTitle.setText(R.string.search_recent);
							txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hot, 0, 0, 0);
							// Every recent keyword becomes a chip, with no cap like the 10-row
							// history limit.
							for (KeywordBean node : keywordListResponse.recentkeywords) {
								final TextView searchText = (TextView) layoutInflater.inflate(R.layout.blockitem_searchtext, null);
								searchText.setText(node.keyword);
								searchText.setOnClickListener(searchTextOCL);
								predicate_layout.addView(searchText);
							}
							block.findViewById(R.id.llline).setVisibility(View.VISIBLE);
							vllKeywordList.addView(block);
						} else {
							block = layoutInflater.inflate(
									R.layout.block_searchkeyword, null);
							TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
							FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);
							TextView txtNoData = (TextView) block.findViewById(R.id.txtNoData);
							txtTitle.setText(R.string.search_recent);
							txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hot, 0, 0, 0);
							txtNoData.setText(R.string.search_no_recent);
							txtNoData.setVisibility(View.VISIBLE);
							block.findViewById(R.id.llline).setVisibility(View.VISIBLE);
							vllKeywordList.addView(block);
						}
					}
					
					{//top keyword
						View block;
						// Follows the same rules as the recent block, with its own title, icon and
						// no-data text.
						if (keywordListResponse != null
								&& keywordListResponse.topkeywords != null
								&& keywordListResponse.topkeywords.size() > 0) {
							block = layoutInflater.inflate(
									R.layout.block_searchkeyword, null);
							TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
							FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);
							txtTitle.setText(R.string.search_top);
							txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.daily, 0, 0, 0);
							for (KeywordBean node : keywordListResponse.topkeywords) {
								final TextView searchText = (TextView) layoutInflater.inflate(R.layout.blockitem_searchtext, null);
								searchText.setText(node.keyword);
								searchText.setOnClickListener(searchTextOCL);
								predicate_layout.addView(searchText);
							}
							vllKeywordList.addView(block);
						} else {
							block = layoutInflater.inflate(
									R.layout.block_searchkeyword, null);
							TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
							FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);
							TextView txtNoData = (TextView) block.findViewById(R.id.txtNoData);
							txtTitle.setText(R.string.search_top);
							txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.daily, 0, 0, 0);
							txtNoData.setText(R.string.search_no_top);
							txtNoData.setVisibility(View.VISIBLE);
							vllKeywordList.addView(block);
						}
					}
					
					vllKeywordList.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Shared by every chip. setQuery with submit set to true fires onQueryTextSubmit, which
	 * dismisses the popup and lets the search run.
	 */
	View.OnClickListener searchTextOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				String strSearchText = ((TextView) v).getText().toString();
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "click search text: " + strSearchText);
				}
				searchView.setQuery(strSearchText, true);
			}
		}
	};
}
