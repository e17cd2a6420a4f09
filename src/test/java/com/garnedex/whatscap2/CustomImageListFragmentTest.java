/*
 * Counts the rows of the fragment's private ImageAdaptor for pages built in memory, with no
 * activity or server. page fills a response with empty photos and the paging fields. rows builds
 * an adaptor over the fragment by reflection and returns its getCount. Each case sets the
 * fragment's type, ad flag, ad positions and response directly before counting, so one fragment
 * serves several cases in turn.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;

import android.widget.BaseAdapter;

import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/** The list adaptor's rows: photos, the ad rows among them, and the load-more row after a full page. */
@RunWith(RobolectricTestRunner.class)
public class CustomImageListFragmentTest {

	static PhotoListResponse page(int photos, int perPage) {
		PhotoListResponse r = new PhotoListResponse();
		for (int i = 0; i < photos; i++)
			r.photoList.add(new PhotoBean());
		r.count = photos;
		r.itemperpage = perPage;
		r.page = 1;
		return r;
	}

	static int rows(CustomImageListFragment f) throws Exception {
		// ImageAdaptor is an inner class, so its constructor takes the enclosing fragment as its
		// only parameter.
		Constructor<?> c = Class.forName(CustomImageListFragment.class.getName() + "$ImageAdaptor").getDeclaredConstructor(CustomImageListFragment.class);
		c.setAccessible(true);
		return ((BaseAdapter) c.newInstance(f)).getCount();
	}

	@Test
	public void aFullPageAddsTheLoadMoreRowAfterPhotosAndAds() throws Exception {
		CustomImageListFragment f = new CustomImageListFragment();
		f.strCurrentType = "TYPE_NEW";
		f.bnHaveAD = false;
		f.photoListResponse = page(10, 10);
		// Ten photos at ten per page make a full page: ten photo rows plus one load-more row.
		assertEquals(11, rows(f));

		f.photoListResponse = page(7, 10); // a short page is the last one
		assertEquals(7, rows(f));

		f.strCurrentType = "TYPE_TOP50"; // top 50 never pages
		f.photoListResponse = page(10, 10);
		assertEquals(10, rows(f));

		// an ad at row 3 and then every 5th row: 10 photos take rows 0..11, the load-more row is 12
		f.strCurrentType = "TYPE_HOT";
		f.bnHaveAD = true;
		f.intADStartPosition = 3;
		f.intADPerItem = 5;
		assertEquals(13, rows(f));
	}

	@Test
	public void theLastPhotoKeepsARowWhenAThirdAdFitsIn() throws Exception {
		CustomImageListFragment f = new CustomImageListFragment();
		f.strCurrentType = "TYPE_HOT";
		f.bnHaveAD = true;
		f.intADStartPosition = 3;
		f.intADPerItem = 5;
		// ads at rows 3, 8 and 13: 12 photos take rows 0..14, the load-more row is 15
		f.photoListResponse = page(12, 10);
		assertEquals(16, rows(f));
	}
}
