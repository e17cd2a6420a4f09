/*
 * Tests search and the Top 50 list against the stub server, in a Hong Kong Chinese configuration
 * on a tall screen. Every load is asynchronous, so each check first waits with until(...) for the
 * text or list it needs. The search test uses the keyword dialog from the start's menu, then opens
 * the results screen directly with an ACTION_SEARCH intent carrying the query. The Top 50 test
 * reads the first ImageListFragment of its screen.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Search and Top 50, from the start's menus, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class SearchTest extends JavaJobBase {
	@Test
	public void aKeywordOfTheSearchDialogFindsItsPhotos() {
		MainActivity main = home();
		tap("搜尋");
		until("the keywords", () -> texts().contains("熱門關鍵字"));
		assertTrue(texts().containsAll(Arrays.asList("貓", "足球", "老闆")));
		tap("貓");
		// Choosing a keyword closes the keyword list.
		assertFalse(texts().contains("熱門關鍵字"));

		// the SearchView's submit goes to the system's search (which Robolectric leaves out): it
		// starts the searchable activity with the query
		SearchResultActivity result = open(SearchResultActivity.class,
				new Intent(Intent.ACTION_SEARCH).setClass(main, SearchResultActivity.class).putExtra(SearchManager.QUERY, "貓"));
		until("the photos found", () -> texts(result).contains("貓：你講咩？"));
		List<String> shown = texts(result);
		// The shown texts are the failure message, so a failure lists what was on screen. The last
		// clause proves the results are filtered by the keyword rather than listing every photo.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("貓：你講咩？", "即時獎賞：貓貓")) && !shown.contains("星期一嘅我"));
	}

	@Test
	public void top50ListsTheMostLikedAtOnce() {
		MainActivity main = home();
		menu(main, "TOP 50");
		Top50ImageListActivity top = next(main, Top50ImageListActivity.class);
		ImageListFragment list = fragments(top, ImageListFragment.class).get(0);
		until("the top 50", () -> list.photoListResponse != null && list.listView.getChildCount() > 0);

		// All 12 photos arrive in the first response, so no paging is involved; the first three
		// are the most liked, in order.
		assertEquals(12, list.photoListResponse.photoList.size());
		assertEquals(Arrays.asList("貓：你講咩？", "即時獎賞：今日最好笑", "戲院入面嘅觀眾"), captions((ListView) list.listView).subList(0, 3));
	}
}
