/*
 * Shows a ranking screen with two modes: a level ranking split into five paged fragment tabs, and
 * a weekly ranking loaded from a data taker into a pull-to-refresh list. onCreate lays out the
 * views and then posts the building of the tab pages; tapping either header area switches mode
 * through showRankingType, which swaps the indicator and content visibility. Weekly data is
 * fetched when userWeeklyRankingResponse is null and kept there afterwards; checkWeeklyCompleted
 * chooses between the list and an empty message, and the list adapter appends further pages when
 * its last row is drawn. The static intCurrentType and intCurrentViewPagerItem are read by the
 * static TabsAdapter and by logFlurry, which logs an analytics event each time a view is shown.
 */
package com.garnedex.whatscap2;

import android.content.Context;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.bean.UserInfoBean;
import com.garnedex.whatscap2.bean.UserRankingResponse;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evnevo.AndroidApp.BasicCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RankTableActivity extends _AbstractMenuActivity
{
  /**
   * Set in onCreate before buildLayout runs, because buildLayout inflates the action bar title
   * with it; the adapters also inflate their rows with it.
   */
  LayoutInflater inflater;

  static final int TYPE_LEVEL = 0;
  static final int TYPE_WEEKLY = 1;

  /**
   * Static so the static logFlurry and TabsAdapter can read them; onCreate resets the type to
   * TYPE_LEVEL, so each new instance starts in level mode.
   */
  private static int intCurrentType = TYPE_LEVEL;
  private static int intCurrentViewPagerItem = 0;

  View llLevel;
  View llThisweek;
  View llIndicator_level;
  View llIndicator_thisweek;
  View vwContent_Level;
  View vwContent_Thisweek;

  /**
   * Cached weekly ranking; null means not loaded yet or cleared by a pull refresh, which makes
   * showRankingWeekly fetch again. The list adapter appends later pages into this same object.
   */
  UserRankingResponse userWeeklyRankingResponse;

  PullToRefreshListView pullToRefreshView;
  ListView listView;

  View llErrorView;

  TextView txtErrorTitle;
  TextView txtErrorDesc;
  Button btnErrorRetry;

  /**
   * Starting page copied into each new adapter's intPage; this class leaves it at 0.
   */
  int intCurrentPage = 0;

  ViewPager viewPager;
  private PagerSlidingTabStrip tabs;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    intCurrentType = TYPE_LEVEL;

    buildLayout();

    // buildFragment posts its work and needs the viewPager, tabs and fragmentManager that
    // buildLayout has just set.
    buildFragment();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;

    switch (item.getItemId())
    {
    // 返回鍵
      case android.R.id.home:
        // The up arrow closes the screen instead of navigating to a parent activity.
        finish();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void buildLayout()
  {
    setContentView(R.layout.activity_ranktable);

    // The action bar part is skipped when actionBar is null; the view lookups below still run.
    if (actionBar != null)
    {
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
      View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
      // Centers the custom title view, which replaces the default title because
      // DISPLAY_SHOW_CUSTOM is set above.
      ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      ((TextView) vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.rank_table));
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(vwCustom, params);
      actionBar.show();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setIcon(R.drawable.transparent_icon);
    }

    llLevel = findViewById(R.id.llLevel);
    llThisweek = findViewById(R.id.llThisweek);
    llIndicator_level = findViewById(R.id.llIndicator_level);
    llIndicator_thisweek = findViewById(R.id.llIndicator_thisweek);
    vwContent_Level = findViewById(R.id.vwContent_Level);
    vwContent_Thisweek = findViewById(R.id.vwContent_Thisweek);

    llLevel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Clicks on the mode that is already showing do nothing, so no refetch or analytics event
        // is triggered.
        if (intCurrentType != TYPE_LEVEL)
          showRankingType(TYPE_LEVEL);
      }
    });

    llThisweek.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (intCurrentType != TYPE_WEEKLY)
          showRankingType(TYPE_WEEKLY);
      }
    });

    tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

    viewPager = (ViewPager) findViewById(R.id.pager);
    // Five level tabs are added in buildFragment, so a limit of 5 keeps every tab's fragment alive
    // while paging.
    viewPager.setOffscreenPageLimit(5);

    // Only looked up here if the base class has not already provided one.
    if (fragmentManager == null)
      fragmentManager = getSupportFragmentManager();

    llErrorView = findViewById(R.id.llErrorView);
    txtErrorTitle = (TextView) findViewById(R.id.txtErrorTitle);
    txtErrorDesc = (TextView) findViewById(R.id.txtErrorDesc);
    btnErrorRetry = (Button) findViewById(R.id.btnErrorRetry);

    pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
    // Adapters are set on the inner ListView, not on the pull-to-refresh wrapper.
    listView = pullToRefreshView.getRefreshableView();

    // A pull gesture clears the cached weekly data and reloads it; the spinner stops when
    // onRefreshComplete is called in showRankingWeekly or checkWeeklyCompleted.
    pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
    {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView)
      {
        _Handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            reloadRankingWeekly();
          }
        });
      }
    });
  }

  /**
   * The type is stored before dispatching, so the logFlurry call inside the posted runnables
   * reports the new mode.
   */
  private void showRankingType(int type)
  {
    if (type != intCurrentType)
    {
      intCurrentType = type;

      if (intCurrentType == TYPE_LEVEL)
        showRankingLevel();
      else
        showRankingWeekly();
    }
  }

  /**
   * Only swaps visibility; the level pages were already built by buildFragment, so no data is
   * loaded here.
   */
  private void showRankingLevel()
  {
    _Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        llIndicator_level.setVisibility(View.VISIBLE);
        llIndicator_thisweek.setVisibility(View.INVISIBLE);
        vwContent_Level.setVisibility(View.VISIBLE);
        vwContent_Thisweek.setVisibility(View.GONE);

        logFlurry();
      }
    });
  }

  /**
   * The cache must be null before showRankingWeekly's posted runnable runs, otherwise it would
   * take the cached branch and show the old data.
   */
  private void reloadRankingWeekly()
  {
    listView.setAdapter(null);
    userWeeklyRankingResponse = null;
    showRankingWeekly();
  }

  /**
   * With no cached response, shows a loading dialog and fetches; with one, just shows the weekly
   * panel. Both branches log the view.
   */
  private void showRankingWeekly()
  {
    _Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (userWeeklyRankingResponse == null)
        {
          showLoading(getResources().getString(R.string.loading_win_title),
                  getResources().getString(R.string.loading_msg_downloadserver), null);
          // Success and failure both end in checkWeeklyCompleted, which dismisses the loading
          // dialog; on failure the response stays null, so the empty message is shown.
          rat.getWeeklyRankTableTaker().getData(new BasicCallBack<UserRankingResponse>()
          {
            @Override
            public void recivedData(UserRankingResponse obj)
            {
              userWeeklyRankingResponse = obj;

              checkWeeklyCompleted();
            }

            @Override
            public void onFail(Exception ex)
            {
              checkWeeklyCompleted();
            }
          });
        }
        else
        {
          // Cached branch: onRefreshComplete stops a pull spinner that may still be showing.
          llIndicator_level.setVisibility(View.INVISIBLE);
          llIndicator_thisweek.setVisibility(View.VISIBLE);
          vwContent_Level.setVisibility(View.GONE);
          vwContent_Thisweek.setVisibility(View.VISIBLE);

          pullToRefreshView.onRefreshComplete();
        }

        logFlurry();
      }
    });
  }

  @Override
  protected void initData()
  {

  }

  protected void checkCompleted()
  {

  }

  /**
   * Decides whether the weekly data can be listed. Example: status "OK" with count 0 gives no
   * data; any other status or a null response gives no data; "OK" with count 3 builds a list
   * adapter.
   */
  protected void checkWeeklyCompleted()
  {
    _Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        boolean bnHaveData = true;

        llIndicator_level.setVisibility(View.INVISIBLE);
        llIndicator_thisweek.setVisibility(View.VISIBLE);

        // Calling equals on the literal also handles a null status without throwing.
        if (userWeeklyRankingResponse != null && "OK".equals(userWeeklyRankingResponse.getReturnStatus()))
        {
          if (userWeeklyRankingResponse.count < 1)
          {
            bnHaveData = false;
          }
        }
        else
        {
          bnHaveData = false;
        }

        // Runs before the branch so the pull spinner and loading dialog stop whatever the outcome.
        pullToRefreshView.onRefreshComplete();

        dismissLoading();

        if (bnHaveData)
        {
          vwContent_Level.setVisibility(View.GONE);
          vwContent_Thisweek.setVisibility(View.VISIBLE);
          // A new adapter per completed load restarts its paging state from intCurrentPage.
          UserRankingTableAdapter adapter = new UserRankingTableAdapter();
          listView.setAdapter(adapter);
          listView.setOnItemClickListener(adapter);
          hideErrorMessage();
        }
        else
        {
          // Clears the list so rows from an earlier load do not stay under the message.
          listView.setAdapter(null);
          vwContent_Level.setVisibility(View.GONE);
          vwContent_Thisweek.setVisibility(View.VISIBLE);

          // The empty title hides the title view, and a null button text and listener hide the
          // retry button.
          showErrorMessage("", getResources().getString(R.string.noitem_ranktable), null, null);
        }
      }
    });
  }

  /**
   * Lists userWeeklyRankingResponse.count users plus one load-more row while bnHaveMore is true;
   * drawing that row requests the next page and merges it into the shared response.
   */
  class UserRankingTableAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
  {
    /**
     * One load-more row view is kept and returned each time instead of a recycled convertView.
     */
    private View lastView = null;
    private boolean bnHaveMore = false;
    /**
     * True while a page request is pending, so redrawing the footer does not start a second
     * request.
     */
    private boolean bnCalling = false;
    private int intPage = intCurrentPage;

    public UserRankingTableAdapter()
    {
      // Example: count 20 with itemperpage 20 shows a load-more row; count 15 does not; an
      // itemperpage of 0 never does.
      bnHaveMore = userWeeklyRankingResponse.count >= userWeeklyRankingResponse.itemperpage && userWeeklyRankingResponse.itemperpage > 0;
    }

    @Override
    public int getCount()
    {
      // Based on the count field, not userList.size(); getView indexes userList by position, so
      // the two must match.
      int count = userWeeklyRankingResponse.count;

      if (bnHaveMore)
        count++;

      return count;
    }

    @Override
    public Object getItem(int position)
    {
      return position;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View rtnView = null;

      // The extra last row exists only while more pages may follow.
      if (position == getCount() - 1 && bnHaveMore)
      {
        if (lastView == null)
        {
          lastView = inflater.inflate(R.layout.listitem_loadmore, null);
        }

        if (bnHaveMore && !bnCalling)
        {
          lastView.findViewById(R.id.txtMore).setVisibility(View.GONE);
          lastView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

          bnCalling = true;

          // Counts one step for each load-more request sent.
          intPage++;

          rat.getWeeklyRankTableTaker().getData(new BasicCallBack<UserRankingResponse>()
          {
            @Override
            public void recivedData(final UserRankingResponse obj)
            {
              // Callback results are posted to _Handler before the adapter state and the list are
              // changed.
              _Handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  try
                  {
                    if (obj != null)
                    {
                      // Whether another page follows is judged from the newly received page alone.
                      bnHaveMore = obj.count >= obj.itemperpage && obj.itemperpage > 0;

                      if (obj.count > 0 && obj.userList.size() > 0)
                      {
                        userWeeklyRankingResponse.userList.addAll(obj.userList);
                        userWeeklyRankingResponse.page = obj.page;
                        // Example: page 2 with itemperpage 20 stores 40 here, and count grows from
                        // 20 to 40 on the next line.
                        userWeeklyRankingResponse.itemperpage = obj.page * obj.itemperpage;
                        // Raising count makes getCount cover the appended users on the next
                        // notifyDataSetChanged.
                        userWeeklyRankingResponse.count = userWeeklyRankingResponse.count + obj.count;
                      }
                    }
                    else
                    {
                      bnHaveMore = false;
                    }

                    bnCalling = false;
                    notifyDataSetChanged();
                  }
                  catch (Exception e)
                  {
                    // Any error while merging stops paging, so the footer is removed on the next
                    // redraw.
                    bnHaveMore = false;
                    bnCalling = false;
                    notifyDataSetChanged();
                  }
                }
              });
            }

            @Override
            public void onFail(Exception ex)
            {
              _Handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  // A failed request also stops paging and removes the footer instead of retrying.
                  bnHaveMore = false;
                  bnCalling = false;
                  notifyDataSetChanged();
                }
              });
            }
          });
        }

        return lastView;
      }
      else
      {
        if (convertView == null)
        {
          rtnView = inflater.inflate(R.layout.listitem_rankitem, parent, false);
        }
        else if (convertView.findViewById(R.id.txtUsername) == null)
        {
          rtnView = inflater.inflate(R.layout.listitem_rankitem, parent, false);
        }
        else
        {
          rtnView = convertView;
        }

        // List positions map directly to userList indices here.
        final UserInfoBean bean = userWeeklyRankingResponse.userList.get(position);

        ImageView imgLevel = (ImageView) rtnView.findViewById(R.id.imgLevel);
        TextView txtUsername = (TextView) rtnView.findViewById(R.id.txtUsername);
        TextView txtTotalShare = (TextView) rtnView.findViewById(R.id.txtTotalShare);

        imgLevel.setVisibility(View.VISIBLE);

        // Levels 0 and 1 share badge1; levels 2 to 5 each have their own badge.
        if (bean.level == 0 || bean.level == 1)
        {
          imgLevel.setImageResource(R.drawable.badge1);
        }
        else if (bean.level == 2)
        {
          imgLevel.setImageResource(R.drawable.badge2);
        }
        else if (bean.level == 3)
        {
          imgLevel.setImageResource(R.drawable.badge3);
        }
        else if (bean.level == 4)
        {
          imgLevel.setImageResource(R.drawable.badge4);
        }
        else if (bean.level == 5)
        {
          imgLevel.setImageResource(R.drawable.badge5);
        }

        txtUsername.setText(bean.name);
        // Concatenating with "" makes setText receive text rather than a number.
        txtTotalShare.setText("" + bean.totalShare);
      }

      return rtnView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // Click positions are one higher than userList indices, so position 1 opens the first user;
      // positions past the users, such as the load-more row, are ignored.
      if (position - 1 >= userWeeklyRankingResponse.userList.size())
        return;

      final UserInfoBean bean = userWeeklyRankingResponse.userList.get(position - 1);

      Intent mIntent = new Intent(_self, UserProfileActivity.class);
      mIntent.putExtra("EXTRA_USERID", bean.id);
      // CLEAR_TOP reuses an existing profile activity in the task instead of stacking another one
      // on top of it.
      mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mIntent);
    }
  }

  /**
   * Builds five RankTableFragment tabs for EXTRA_LEVEL 5 down to 1, all with EXTRA_TYPE
   * "EXTRATYPE_GOD". It is posted, so it runs after onCreate returns.
   */
  private void buildFragment()
  {
    _Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);

        Bundle b1 = new Bundle();
        b1.putString("EXTRA_TYPE", "EXTRATYPE_GOD");
        b1.putString("EXTRA_LEVEL", "5");
        tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.badge5), RankTableFragment.class, b1, R.drawable.badge5, getResources().getString(R.string.type_hot));

        Bundle b2 = new Bundle();
        b2.putString("EXTRA_TYPE", "EXTRATYPE_GOD");
        b2.putString("EXTRA_LEVEL", "4");
        tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.badge4), RankTableFragment.class, b2, R.drawable.badge4, getResources().getString(R.string.type_hot));

        Bundle b3 = new Bundle();
        b3.putString("EXTRA_TYPE", "EXTRATYPE_GOD");
        b3.putString("EXTRA_LEVEL", "3");
        tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.badge3), RankTableFragment.class, b3, R.drawable.badge3, getResources().getString(R.string.type_hot));

        Bundle b4 = new Bundle();
        b4.putString("EXTRA_TYPE", "EXTRATYPE_GOD");
        b4.putString("EXTRA_LEVEL", "2");
        tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.badge2), RankTableFragment.class, b4, R.drawable.badge2, getResources().getString(R.string.type_hot));

        Bundle b5 = new Bundle();
        b5.putString("EXTRA_TYPE", "EXTRATYPE_GOD");
        b5.putString("EXTRA_LEVEL", "1");
        tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.badge1), RankTableFragment.class, b5, R.drawable.badge1, getResources().getString(R.string.type_hot));

        viewPager.setAdapter(tabAdapter);
        // setViewPager makes the strip listen to the pager; the strip then forwards page changes
        // to tabAdapter, so onPageSelected keeps updating the static page index.
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(tabAdapter);

        // Starts on the first tab. The logged level is the page index plus 1, so this first tab
        // (EXTRA_LEVEL "5") logs "1".
        intCurrentViewPagerItem = 0;
        viewPager.setCurrentItem(intCurrentViewPagerItem);

        logFlurry();
      }
    });
  }

  /**
   * Pager adapter built from a list of TabInfo records; each page's fragment is created from the
   * stored class and arguments. Page selection writes the static intCurrentViewPagerItem and logs
   * the view.
   */
  public static class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener, PagerSlidingTabStrip.IconTabProvider
  {
    private final Context mContext;
    FragmentManager fm;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private final ViewPager mViewPager;

    /**
     * Immutable description of one page: fragment class, its arguments, tab icon and title.
     */
    static final class TabInfo
    {
      private final Class<?> clss;
      private final Bundle args;
      private final int res_icon;
      private final String title;

      TabInfo(Class<?> _class, Bundle args, int res_icon, String title)
      {
        this.clss = _class;
        this.args = args;
        this.res_icon = res_icon;
        this.title = title;
      }
    }

    /**
     * Registers itself as the pager's adapter and listener as soon as it is created.
     */
    public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fm)
    {
      super(fm);
      mContext = activity;
      mViewPager = pager;
      mViewPager.setAdapter(this);
      mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Supplies PagerSlidingTabStrip with icons, so the tabs show badges rather than titles.
     */
    @Override
    public int getPageIconResId(int position)
    {
      TabInfo info = mTabs.get(position);
      return info.res_icon;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
      // Stored before logFlurry so the event reports the newly selected page.
      intCurrentViewPagerItem = position;
      logFlurry();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
      // Tags are the TabInfo objects set in addTab, so reference comparison finds the matching
      // page index.
      Object tag = tab.getTag();

      for (int i = 0; i < mTabs.size(); i++)
      {
        if (mTabs.get(i) == tag)
        {
          mViewPager.setCurrentItem(i);
        }
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    /**
     * Each tab holds its own TabInfo as its tag so onTabSelected can map the tab back to a page;
     * notifyDataSetChanged tells the pager the page count has grown.
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle extra, int res_icon, String title)
    {
      TabInfo info = new TabInfo(clss, extra, res_icon, title);
      tab.setTag(info);
      tab.setTabListener(this);
      mTabs.add(info);
      notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position)
    {
      TabInfo info = mTabs.get(position);
      // Creates a new fragment from the class name and the tab's arguments; FragmentPagerAdapter
      // calls this only for pages that do not yet have a fragment.
      return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    @Override
    public int getCount()
    {
      return mTabs.size();
    }

  }

  /**
   * Logs a level event with the page as a parameter, or a weekly event with no parameters,
   * depending on the static mode.
   */
  private static void logFlurry()
  {
    if (intCurrentType == TYPE_LEVEL)
    {
      Map<String, String> params = new HashMap<String, String>();

      // Example: the third tab, at index 2, logs Level "3".
      params.put("Level", "" + (intCurrentViewPagerItem + 1));

      FlurryAgent.logEvent("Most Share Table All Time", params);

      // The debug log mirrors the event only when ResourceTaker.ISDEBUG is set.
      if (ResourceTaker.ISDEBUG)
        Log.d("RankTable", "Flurry log: Most Share Table All Time/" + params);
    }
    else
    {
      FlurryAgent.logEvent("Most Share Table Weeky");

      if (ResourceTaker.ISDEBUG)
        Log.d("RankTable", "Flurry log: Most Share Table Weeky");
    }
  }

  /**
   * Each part is shown only when it has content; the retry button needs both text and a listener.
   * The panel becomes visible in every case.
   */
  public void showErrorMessage(final String strTitle, final String strDesc, final String strButtonText, final View.OnClickListener clickListener)
  {
    _Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (!TextUtils.isEmpty(strTitle))
        {
          txtErrorTitle.setVisibility(View.VISIBLE);
          txtErrorTitle.setText(strTitle);
        }
        else
        {
          txtErrorTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(strDesc))
        {
          txtErrorDesc.setVisibility(View.VISIBLE);
          txtErrorDesc.setText(strDesc);
        }
        else
        {
          txtErrorDesc.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(strButtonText) && clickListener != null)
        {
          btnErrorRetry.setVisibility(View.VISIBLE);
          btnErrorRetry.setText(strButtonText);
          btnErrorRetry.setOnClickListener(clickListener);
        }
        else
        {
          btnErrorRetry.setVisibility(View.GONE);
        }

        llErrorView.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Posted like showErrorMessage, so a hide queued after a show runs after it and leaves the panel
   * hidden.
   */
  public void hideErrorMessage()
  {
    _Handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        llErrorView.setVisibility(View.GONE);
      }
    });
  }
}
