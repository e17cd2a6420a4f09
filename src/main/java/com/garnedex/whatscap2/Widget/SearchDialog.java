/*
 * Full-screen search dialog that, before any typing, lists suggested keywords in up to three
 * blocks: the user's own search history, top keywords from the server and recent keywords from the
 * server. initData starts the keyword request and queries the local suggestion provider. Each
 * source sets its flag in isCalled, and checkCompleted builds the blocks when both flags are set.
 * Tapping a keyword records its block tag through rat and submits it as the query, which triggers
 * the submit listener that closes the dialog.
 */
package com.garnedex.whatscap2.Widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnedex.whatscap2.R;
import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2._AbstractDialogFragment;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.CombinedKeywordListResponse;
import com.garnedex.whatscap2.bean.KeywordBean;
import com.evnevo.AndroidApp.BasicCallBack;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog extends _AbstractDialogFragment {
	/**
	 * Stays null when the keyword request fails, which checkCompleted reads as no server keywords.
	 */
	CombinedKeywordListResponse keywordListResponse;
	Cursor history;

	// UI Component
	LinearLayout vllKeywordList;
	ProgressBar progressBar;
	private LayoutInflater layoutInflater;
	// Data
	boolean[] isCalling = { false, false };
	boolean[] isCalled = { false, false };
	/**
	 * Filled in checkCompleted from the history cursor, then stripped of any word the server also
	 * returned.
	 */
	List<String> ltHistory = new ArrayList<String>();

	SearchView searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View vwLayout = layoutInflater.inflate(R.layout.dialog_search, null,
				false);

		vwLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		searchView = (SearchView) vwLayout.findViewById(R.id.searchView);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// Shows the text field expanded instead of collapsed to its icon.
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			@TargetApi(14)
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				dismiss();
				// Returning false leaves the SearchView to run its default action, which sends the
				// query to the searchable activity configured above.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning true marks each change as handled, so the SearchView shows no provider
				// suggestions while the user types.
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Returning true replaces the default close handling, and re-expanding the field
				// here keeps it open.
				searchView.setIconified(false);
				return true;
			}
		});

		progressBar = (ProgressBar) vwLayout.findViewById(R.id.progressBar);
		vllKeywordList = (LinearLayout) vwLayout
				.findViewById(R.id.vllKeywordList);

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(vwLayout);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Runs last because initData and checkCompleted use progressBar, vllKeywordList and
		// layoutInflater, which are set above.
		initData();

		return dialog;
	}

	private void initData() {
		progressBar.setVisibility(View.VISIBLE);
		// These callbacks run when the keyword request finishes. Success and failure both mark
		// index 0 as called, so a failed request still lets the history show, and its null
		// response gives no server blocks.
		isCalling[0] = rat.getCombinedKeywordListTaker().getData(
				new BasicCallBack<CombinedKeywordListResponse>() {

					@Override
					public void recivedData(CombinedKeywordListResponse receivedData) {
						if (ResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),
									"get CombinedKeywordList: "
											+ (receivedData == null ? "null"
													: (new StringBuilder()
															.append("recentkeywords: ")
															.append(receivedData.recentkeywords == null ? null: receivedData.recentkeywords.size())
															.append("/")
															.append("recentkeywords: ")
															.append(receivedData.topkeywords == null ? null: receivedData.topkeywords.size())
															.toString())));
						}

						keywordListResponse = receivedData;

						isCalling[0] = false;
						isCalled[0] = true;

						checkCompleted();
					}

					@Override
					public void onFail(Exception e) {
						if (ResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),
									"get CombinedKeywordList fail", e);
						}
						keywordListResponse = null;

						isCalling[0] = false;
						isCalled[0] = true;

						checkCompleted();
					}
				});

		String[] selectionArgs = { "" };
		// Only the first ten rows of this query are read, although the URI allows up to 50.
		history = getActivity()
				.getContentResolver()
				.query(Uri
						.parse("content://com.garnedex.whatscap2.service.MySuggestionProvider/search_suggest_query?limit=50"),
						null, " ?", selectionArgs, null);

		// The query above returns synchronously, so index 1 is marked done at once. Whichever
		// source finishes second is the one whose checkCompleted call passes the test.
		isCalling[1] = false;
		isCalled[1] = true;
		checkCompleted();
	}

	private boolean isValidResponse(BasicResponse resp) {
		return resp != null && "OK".equals(resp
				.getReturnStatus());
	}

	private void checkCompleted() {
		if (isCalled[0] && isCalled[1]) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					// A null cursor, as the resolver returns when the query cannot run, adds no
					// history, and neither does an empty one.
					if (history != null && history.getCount() > 0) {
						int inxHistoryCount = 0;
						history.moveToFirst();
						// at most 10 history entries
						do {
							// The do-while reads the first row without a check, which the getCount
							// test above allows. With 3 rows it ends when moveToNext fails after
							// the third row.
							int inxCol = history
									.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
							String strSearch = history.getString(inxCol);
							ltHistory.add(strSearch);
							inxHistoryCount++;
						} while (inxHistoryCount < 10 && history.moveToNext());

					}

					List<String> ltRecentKeyword = new ArrayList<String>();
					List<String> ltTopKeyword = new ArrayList<String>();

					if (keywordListResponse!= null && keywordListResponse.recentkeywords != null&& keywordListResponse.recentkeywords.size() > 0) {
						for (KeywordBean b : keywordListResponse.recentkeywords) {
							String keyword = b.keyword;
							ltRecentKeyword.add(keyword);

							// Removing server keywords from the history keeps each word in one
							// block. For example, history [a, b, c] with recent keyword b becomes
							// [a, c]. remove drops only the first match.
							if (ltHistory.contains(keyword)) {
								ltHistory.remove(keyword);
							}
						}
					}
					// Top keywords go through the same removal from history as recent ones.
					if (keywordListResponse != null && keywordListResponse.topkeywords != null && keywordListResponse.topkeywords.size() > 0) {
						for (KeywordBean b : keywordListResponse.topkeywords) {
							String keyword = b.keyword;
							ltTopKeyword.add(keyword);

							if(ltHistory.contains(keyword)){
								ltHistory.remove(keyword);
							}
						}
					}

					// History
					if (ltHistory != null && ltHistory.size() > 0) {
						// Blocks are added in the order history, top, recent. The first two show
						// their llline divider, and the recent block does not.
						View block = layoutInflater.inflate(
								R.layout.block_searchkeyword, null);
						TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
						android.widget.ImageView imgTitle = (android.widget.ImageView) block.findViewById(R.id.imgTitle);
						FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);

						txtTitle.setText(R.string.search_history);
						imgTitle.setImageResource(R.drawable.history);

						for (String keyword : ltHistory) {
							View searchText = layoutInflater.inflate(
									R.layout.blockitem_searchtext, null);
							TextView txtSearchWord = (TextView) searchText
									.findViewById(R.id.txtSearchWord);
							txtSearchWord.setText(keyword);
							// The tag names the block the word came from, and searchTextOCL hands
							// it to rat before submitting.
							txtSearchWord.setTag("Self");
							txtSearchWord.setOnClickListener(searchTextOCL);
							predicate_layout.addView(searchText);
						}
						block.findViewById(R.id.llline).setVisibility(
								View.VISIBLE);
						vllKeywordList.addView(block);
					}
					// Top
					if (ltTopKeyword != null && ltTopKeyword.size() > 0) {
						View block = layoutInflater.inflate(
								R.layout.block_searchkeyword, null);
						TextView txtTitle = (TextView) block.findViewById(R.id.txtTitle);
						android.widget.ImageView imgTitle = (android.widget.ImageView) block.findViewById(R.id.imgTitle);
						FlowLayout predicate_layout = (FlowLayout) block.findViewById(R.id.predicate_layout);

						txtTitle.setText(R.string.search_top);
						imgTitle.setImageResource(R.drawable.daily);

						for (String keyword : ltTopKeyword) {
							View searchText = layoutInflater.inflate(
									R.layout.blockitem_searchtext, null);
							TextView txtSearchWord = (TextView) searchText
									.findViewById(R.id.txtSearchWord);
							txtSearchWord.setText(keyword);
							txtSearchWord.setTag("Top");
							txtSearchWord.setOnClickListener(searchTextOCL);
							predicate_layout.addView(searchText);
						}
						block.findViewById(R.id.llline).setVisibility(
								View.VISIBLE);
						vllKeywordList.addView(block);
					}
					// Recent
					if (ltRecentKeyword != null && ltRecentKeyword.size() > 0) {
						View block = layoutInflater.inflate(
								R.layout.block_searchkeyword, null);
						TextView txtTitle = (TextView) block
								.findViewById(R.id.txtTitle);
						android.widget.ImageView imgTitle = (android.widget.ImageView) block
								.findViewById(R.id.imgTitle);
						FlowLayout predicate_layout = (FlowLayout) block
								.findViewById(R.id.predicate_layout);

						txtTitle.setText(R.string.search_recent);
						imgTitle.setImageResource(R.drawable.hot);

						for (String keyword : ltRecentKeyword) {
							View searchText = layoutInflater.inflate(
									R.layout.blockitem_searchtext, null);
							TextView txtSearchWord = (TextView) searchText
									.findViewById(R.id.txtSearchWord);
							txtSearchWord.setText(keyword);
							txtSearchWord.setTag("Recent");
							txtSearchWord.setOnClickListener(searchTextOCL);
							predicate_layout.addView(searchText);
						}
						vllKeywordList.addView(block);
					}

					// The list is made visible even when no block was added.
					vllKeywordList.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Shared by the keyword views of all three blocks.
	 */
	View.OnClickListener searchTextOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				String strSearchText = ((TextView) v).getText().toString();
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "click search text: "
							+ strSearchText);
				}
				if(v.getTag()!=null&&v.getTag() instanceof String){
					String suggestedFrom = (String)v.getTag();
					// Only a String tag is recorded, and the three tags set in checkCompleted are
					// all Strings.
					rat.setSuggestedSearchFrom(suggestedFrom);
				}
				// Passing true submits the query, which calls onQueryTextSubmit and so closes the
				// dialog.
				searchView.setQuery(strSearchText, true);
			}
		}
	};
}
