/*
 * Shows a paged user ranking list for one level inside a pull-to-refresh ListView. initData asks
 * the level rank table taker for the current level and page and stores the reply in
 * userRankingResponse. checkCompleted then either installs a UserRankingTableAdapter or shows the
 * no-item message in the shared error panel. The adapter fetches later pages itself when its
 * trailing load-more row is drawn, and merges them into the same response object. Pull-to-refresh
 * and the retry button both go through reload, which resets to page 1 and clears the stored
 * response before fetching again. Most view changes are posted through _Handler.
 */
package com.garnedex.whatscap2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.LevelRankTableKeyBean;
import com.garnedex.whatscap2.bean.UserInfoBean;
import com.garnedex.whatscap2.bean.UserRankingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class RankTableFragment extends _AbstractFragment {	

	/**
	 * Bundle key used both for the fragment arguments and for saved state; EXTRA_LEVEL below is
	 * used the same way.
	 */
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	
	public static final String EXTRATYPE_THISWEEK = "EXTRATYPE_THISWEEK";
	public static final String EXTRATYPE_GOD = "EXTRATYPE_GOD";
	public static final String EXTRA_LEVEL = "EXTRA_LEVEL";
	
	/**
	 * Type and level survive recreation through onSaveInstanceState; the level is what each
	 * ranking request is sent for.
	 */
	String strCurrentType;
	String strCurrentLevel;
	
	/**
	 * Page of the latest request: initData sends it, reload resets it to 1, and the adapter
	 * advances it when loading more.
	 */
	int intCurrentPage;
	
	/**
	 * Null until the first page arrives, and onStart uses that to choose between fetching and only
	 * rebuilding the list; later pages are merged into this same object.
	 */
	UserRankingResponse userRankingResponse;

	PullToRefreshListView pullToRefreshView;
	ListView listView;
	LayoutInflater inflater;
	
	View llErrorView;
	TextView txtErrorTitle;
	TextView txtErrorDesc;
	Button btnErrorRetry;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_TYPE, strCurrentType);
		outState.putString(EXTRA_LEVEL, strCurrentLevel);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		// The instance is retained across configuration changes, so the response and page survive
		// while the views are rebuilt.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	
		// Arguments take precedence over saved state; when both are absent, type and level stay
		// null.
		if(getArguments() != null)
		{
			Bundle arg = getArguments();
			strCurrentType = CommonUtil.checkStringNull(arg.getString(EXTRA_TYPE), EXTRATYPE_GOD);
			strCurrentLevel = CommonUtil.checkStringNull(arg.getString(EXTRA_LEVEL), "0");
		}
		else if(savedInstanceState != null)
		{
			strCurrentType = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_TYPE), EXTRATYPE_GOD);
			strCurrentLevel = CommonUtil.checkStringNull(savedInstanceState.getString(EXTRA_LEVEL), "0");
		}
		
		// Every creation starts from the first page.
		intCurrentPage = 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		if(_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreateView");
				
		inflater = layoutInflater;
		View vw = inflater.inflate(R.layout.fragment_ranktable, container, false);
				
		pullToRefreshView = (PullToRefreshListView) vw.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		
		// Pulling the list restarts from page 1 for the current level.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				_Handler.post(new Runnable() {						
					@Override
					public void run() {
						reload(strCurrentLevel);
					}
				});					
			}
		});
		
		llErrorView = vw.findViewById(R.id.llErrorView);
		txtErrorTitle = (TextView) vw.findViewById(R.id.txtErrorTitle);
		txtErrorDesc = (TextView) vw.findViewById(R.id.txtErrorDesc);
		btnErrorRetry = (Button) vw.findViewById(R.id.btnErrorRetry);
		
		return vw;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStart");
		
		// With a retained instance the data can outlive the views; then only the adapter is
		// rebuilt and no request is made.
		if(userRankingResponse == null)
		{
			initData();
		}
		else if(listView.getAdapter() == null)
		{
			checkCompleted();
		}
	}
	
	private void reload(String strLevel)
	{
		strCurrentLevel = strLevel;
		
		intCurrentPage = 1;
		// Clearing the response first means that if the fragment restarts before the reply
		// arrives, onStart fetches again.
		userRankingResponse = null;
		
		initData();
	}
	
	private void initData()
	{			
		LevelRankTableKeyBean key = new LevelRankTableKeyBean(strCurrentLevel, intCurrentPage);
		
		hideErrorMessage();		
		showLoading( R.string.inapp_loading, R.string.inapp_loading_msg_downloadserver, null);
		
		// On success the reply replaces the stored response outright, and checkCompleted decides
		// whether it has rows.
		rat.getLevelRankTableTaker().getData(key, new BasicCallBack<UserRankingResponse>()
		{
			@Override
			public void recivedData(UserRankingResponse response) {				
				userRankingResponse = response;				
				checkCompleted();
			}
			
			@Override
			public void onFail(Exception ex) {				
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "get user ranking list fail", ex);
				// The fragment may be detached by the time a failure arrives, and getResources
				// would then throw, so nothing is shown.
				if(getActivity() == null)
					return;
				
				// Picks a message by exception type, tested in this order; any other exception
				// keeps the unknown-error text.
				String strMessage = getResources().getString(R.string.error_unknown);
				
				if(ex instanceof SocketTimeoutException)
					strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof UnknownHostException)
					strMessage = getResources().getString(R.string.error_no_network);
				else if(ex instanceof SocketException)
					strMessage = getResources().getString(R.string.error_network_timeout);
				else if(ex instanceof HttpHostConnectException)
					strMessage = getResources().getString(R.string.error_server_maintain);				
				
				dismissLoading();
				// An empty title hides the title view, and retry reloads the same level from page
				// 1.
				showErrorMessage("", strMessage, getResources().getString(R.string.btnRetry), new View.OnClickListener() {										
					@Override
					public void onClick(View v) {
						reload(strCurrentLevel);
					}
				});				
			}
		});
				
		
	}
	
	private void checkCompleted()
	{
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				boolean bnHaveData = true;
				
				// Rows appear only when the status is "OK" and count is at least 1; for example,
				// "OK" with count 0 gives the no-item message.
				if(userRankingResponse.getReturnStatus().equals("OK"))
				{
					if(userRankingResponse.count < 1)
						bnHaveData = false;
				}
				else
					bnHaveData = false;
				
				if(bnHaveData){
					pullToRefreshView.setVisibility(View.VISIBLE);
					
					// A fresh adapter takes a snapshot of the current paging state and also serves
					// as the item click listener.
					UserRankingTableAdapter adapter = new UserRankingTableAdapter();
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(adapter);
					
					pullToRefreshView.onRefreshComplete();
					dismissLoading();
				}
				else
				{
					dismissLoading();
					pullToRefreshView.onRefreshComplete();
					// With no adapter, a later onStart calls checkCompleted again instead of
					// refetching, which shows this message again.
					listView.setAdapter(null);
					showErrorMessage("", getResources().getString(R.string.noitem_ranktable), null, null);
				}
			}
		});
	}
	
	/**
	 * Each part is hidden when its text is empty, and the button shows only when it has both text
	 * and a listener, so passing null for either hides it.
	 */
	public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener)
	{		
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				
				if(!TextUtils.isEmpty(strTitle))
				{
					txtErrorTitle.setVisibility(View.VISIBLE);
					txtErrorTitle.setText(strTitle);
				} else
					txtErrorTitle.setVisibility(View.GONE);
				
				if(!TextUtils.isEmpty(strDesc))
				{
					txtErrorDesc.setVisibility(View.VISIBLE);
					txtErrorDesc.setText(strDesc);
				} else
					txtErrorDesc.setVisibility(View.GONE);
				
				if(!TextUtils.isEmpty(strButtonText) && clickListener != null)
				{
					btnErrorRetry.setVisibility(View.VISIBLE);
					btnErrorRetry.setText(strButtonText);
					btnErrorRetry.setOnClickListener(clickListener);					
				} else
					btnErrorRetry.setVisibility(View.GONE);		
				
				llErrorView.setVisibility(View.VISIBLE);				
			}
		});		
	}
	
	public void hideErrorMessage()
	{
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				llErrorView.setVisibility(View.GONE);				
			}
		});		
	}
	
	/**
	 * Lists the rows of userRankingResponse plus, while more pages may exist, one load-more row at
	 * the end; drawing that row requests the next page.
	 */
	class UserRankingTableAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{	
		private View lastView = null;
		/**
		 * A full page suggests more may follow: count 20 with itemperpage 20 gives true and 21
		 * rows, while count 15 gives false. A page size of zero never enables loading more.
		 */
		private boolean bnHaveMore = (userRankingResponse.count >= userRankingResponse.itemperpage && userRankingResponse.itemperpage > 0);
		/**
		 * Stops a second request while one is in flight, since the last row can be redrawn many
		 * times.
		 */
		private boolean bnCalling = false;
		/**
		 * Starts from the page already loaded and is increased before each further request.
		 */
		private int intPage = intCurrentPage;

		@Override
		public int getCount() {
			return userRankingResponse.count + (bnHaveMore ? 1 : 0);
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
			final View vw;
			
			if(position == getCount() -1 && bnHaveMore)
			{
				// A single load-more view is kept and reused rather than taken from convertView.
				if(lastView == null)
					lastView = inflater.inflate(R.layout.listitem_loadmore, null);
				
				if(bnHaveMore && !bnCalling)
				{
					lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
					lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					
					bnCalling = true;
					
					// Advances both counters together so the fragment's page matches the request
					// in flight.
					intCurrentPage = ++intPage;
					
					LevelRankTableKeyBean key = new LevelRankTableKeyBean(strCurrentLevel, intCurrentPage);
					rat.getLevelRankTableTaker().getData(key, new BasicCallBack<UserRankingResponse>() {
						@Override
						public void recivedData(final UserRankingResponse response) {
							_Handler.post(new Runnable() {							
								@Override
								public void run() {
									try {									
										if(response != null)
										{
											// Whether another page exists is judged from this
											// reply alone.
											bnHaveMore = (response.count >= response.itemperpage && response.itemperpage > 0);
											
											if(response.count > 0 && response.userList.size() > 0)
											{
												userRankingResponse.userList.addAll(response.userList);
												
												userRankingResponse.page = response.page;
												// Stored page size becomes page × size and count
												// grows by the reply's count: after page 2 with 20
												// rows of 20, itemperpage becomes 40 and count 40,
												// so getCount keeps pace with userList.
												userRankingResponse.itemperpage = response.page * response.itemperpage;
												userRankingResponse.count = userRankingResponse.count + response.count;
											}
										}
										else									
											bnHaveMore = false;
										
										// Notifying redraws the list, which shows the new rows or
										// drops the load-more row if bnHaveMore turned false.
										bnCalling = false;									
										notifyDataSetChanged();							
									}
									catch (Exception e) {								
										// Any error while merging ends paging rather than
										// retrying.
										bnHaveMore = false;
										bnCalling = false;									
										notifyDataSetChanged();
									}
								}
							});					
						}
						
						@Override
						public void onFail(Exception ex) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									// A failed page fetch also stops paging, and the load-more row
									// disappears on the redraw.
									bnHaveMore = false;
									bnCalling = false;
									notifyDataSetChanged();
								}
							});
						}
					});
				}
				
				vw = lastView;
			}
			else
			{
				if(convertView == null)
					vw = inflater.inflate(R.layout.listitem_rankitem, parent, false);
				else
				{
					// A recycled view may be the load-more row, which has no txtUsername, so only
					// rank item rows are reused.
					if(convertView.findViewById(R.id.txtUsername) != null)
						vw = convertView;
					else
						vw = inflater.inflate(R.layout.listitem_rankitem, parent, false);
				}				
				
				// Here position maps straight to the userList index, whereas click positions are
				// offset by the header.
				UserInfoBean bean = userRankingResponse.userList.get(position);
				
				ImageView imgLevel = (ImageView) vw.findViewById(R.id.imgLevel);
				TextView txtUsername = (TextView) vw.findViewById(R.id.txtUsername);
				TextView txtTotalShare = (TextView) vw.findViewById(R.id.txtTotalShare);			
						
				imgLevel.setVisibility(View.GONE);
						
				txtUsername.setText(bean.name);
				
				// Concatenating with an empty string turns the value into a string before it is
				// set as text.
				txtTotalShare.setText(bean.totalShare +"");
			}
			
			return vw;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the pull-to-refresh header occupies list position 0
			if(position - 1 >= userRankingResponse.userList.size())
				return;
			// Position 2 therefore opens the second user; the guard above also ignores the
			// load-more row, whose position minus one equals the list size.
			UserInfoBean bean = userRankingResponse.userList.get(position -1);
									
			Intent intent = new Intent(getActivity(), UserProfileActivity.class);			
			intent.putExtra("EXTRA_USERID", bean.id);
			// If a profile activity already exists in the task, CLEAR_TOP closes the activities
			// above it and reuses it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

}
