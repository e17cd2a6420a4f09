/*
 * Checks the home tabs' lists against the server's data: the order in each tab, paging at a list's
 * end, the upload entry, a category tab and bookmarks. tab taps a title and waits until the lists
 * have loaded and the fragment whose list shows has the expected type. shown finds that fragment
 * by matching its listView with the list that JavaAppStart reports as shown.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import start.JavaAppStart;

/** The home tabs' photo lists, from the start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class ImageListTest extends JavaJobBase {
	/** The fragment of the photo list shown, or null while none or two show. */
	static ImageListFragment shown(MainActivity main) {
		ListView list;
		try {
			list = JavaAppStart.shownList(main);
		} catch (RuntimeException e) { // none or two (while the pager slides)
			return null;
		}
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ImageListFragment && ((ImageListFragment) f).listView == list)
				return (ImageListFragment) f;
		return null;
	}

	/** Shows the home tab with that title and waits for its list, of that type. */
	static ListView tab(MainActivity main, String title, String type) {
		tap(title);
		until("the tab " + title, () -> JavaAppStart.listsLoaded(main) && shown(main) != null && shown(main).strCurrentType.equals(type));
		return JavaAppStart.shownList(main);
	}

	@Test
	public void hotListsByPointsAndLoadsTheNextPageAtItsEnd() {
		MainActivity main = home();
		ListView list = tab(main, "熱門", "TYPE_HOT");
		assertEquals(0, main.viewPager.getCurrentItem());
		assertEquals(Arrays.asList("貓：你講咩？", "即時獎賞：今日最好笑"), captions(list).subList(0, 2));

		ImageListFragment hot = shown(main);
		assertEquals(10, hot.photoListResponse.photoList.size());
		// The last row is the load-more row; selecting it brings it on screen, and the next page's
		// two photos make twelve.
		list.setSelection(list.getCount() - 1); // the load-more row
		until("the next page", () -> hot.photoListResponse.photoList.size() == 12);
	}

	@Test
	public void newListsTheLatestFirst() {
		MainActivity main = home();
		ListView list = tab(main, "最新", "TYPE_NEW");
		assertEquals(Arrays.asList("星期一嘅我", "即時獎賞：今日最好笑", "貓：你講咩？"), captions(list).subList(0, 3));
	}

	@Test
	public void recommendOffersTheUploadAboveItsPhotos() {
		MainActivity main = home();
		// With no tab tapped, the home shows the recommend list.
		assertEquals("TYPE_RECOMMEND", shown(main).strCurrentType);
		assertEquals("貓：你講咩？", captions(JavaAppStart.shownList(main)).get(0));
		tap("上載你的圖片");
		assertEquals(SubmitImageActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCustomTabListsItsCategory() {
		MainActivity main = home();
		ListView list = tab(main, "節日", "TYPE_NEW");
		// The category tab lists with TYPE_NEW and is told apart by its category id.
		assertEquals("7", shown(main).strCurrentCatId);
		assertEquals(Arrays.asList("節日快樂"), captions(list));
	}

	@Test
	public void bookmarksListThePhotosBookmarked() {
		MainActivity main = home();
		View row = row(JavaAppStart.shownList(main), "貓：你講咩？");
		row.findViewById(R.id.btnFav).performClick();
		// The button's text changes as soon as it is clicked, before the bookmarks tab is opened.
		assertEquals("已收藏", ((TextView) row.findViewById(R.id.btnFav)).getText().toString());

		ListView list = tab(main, "收藏", "TYPE_FAV");
		// Waits for a row to show, as the bookmarks list loads after the tab opens.
		until("the bookmarks", () -> captions(list).size() > 0);
		assertEquals(Arrays.asList("貓：你講咩？"), captions(list));
	}
}
