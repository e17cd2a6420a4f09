/*
 * Opens the festival category from the drawer. That lands on CustomLayoutActivity rather than the
 * home tabs, and the tests check its tabs, its colours and its row buttons. openFestival waits
 * until the category's photo shows. shows decides whether a laid-out button holds a bitmap that is
 * mostly one colour, so the bookmark test can follow the server's images as the button toggles.
 * The share test then copies the photo's link through the share dialog.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A category with its own layout: from the drawer to CustomLayoutActivity's skinned lists, their bookmark and share buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class CustomLayoutTest extends JavaJobBase {
	static CustomLayoutActivity openFestival(MainActivity main) {
		menu(main, "節日");
		CustomLayoutActivity custom = next(main, CustomLayoutActivity.class);
		until("the category's photos", () -> texts(custom).contains("節日快樂"));
		return custom;
	}

	@Test
	public void aCustomLayoutCategoryOpensItsOwnScreen() {
		CustomLayoutActivity custom = openFestival(home());
		assertEquals("normal", ((CategoryCustomLayoutBean) custom.getIntent().getSerializableExtra("EXTRA_CUSTOMLAYOUT")).customLayout);
		List<String> shown = texts(custom);
		// The message carries the whole list when the check fails; the home list's photo must not
		// appear on this screen.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("最新", "熱門", "收藏", "節日快樂")) && !shown.contains("貓：你講咩？"));
		// the tab titles read on the tab bar, in the layout's colours
		View tabs = custom.findViewById(R.id.tabs);
		int title = ((TextView) find(tabs, View.NO_ID, "最新")).getCurrentTextColor();
		assertEquals(0xFF, Color.alpha(title));
		// A title in the same colour as the bar's ColorDrawable could not be read against it.
		assertNotEquals(((ColorDrawable) tabs.getBackground()).getColor(), title);
	}

	/** Whether the button shows, laid out, the server's image of that colour. */
	static boolean shows(ImageView button, int rgb) {
		// Compares the count of matching bitmap pixels with half of the button's on-screen area,
		// so a bitmap much smaller than the button fails.
		return button.getWidth() > 0 && button.getHeight() > 0 && button.getDrawable() instanceof BitmapDrawable
				&& pixels(((BitmapDrawable) button.getDrawable()).getBitmap(), rgb) > button.getWidth() * button.getHeight() / 2;
	}

	@Test
	public void bookmarksAndSharesWithTheLayoutsButtons() {
		CustomLayoutActivity custom = openFestival(home());
		View row = row(custom, "節日快樂"); // photo 5
		ImageView fav = row.findViewById(R.id.btnFav);
		until("the buttons' images", () -> shows(fav, 0x9E9E9E) && shows(row.findViewById(R.id.btnShare), 0x1E88E5));
		click(row, R.id.btnFav);
		// The bookmark is stored at once in ResourceTaker's list of photo ids, before any image
		// changes.
		assertEquals("[5]", rat().getFavPhotoId().toString());
		until("the bookmarked image", () -> fav.isSelected() && shows(fav, 0xFB8C00));
		click(row, R.id.btnFav);
		assertTrue(rat().getFavPhotoId().isEmpty());
		until("the bookmark image", () -> !fav.isSelected() && shows(fav, 0x9E9E9E));

		until("the photo", () -> ((ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		click(row, R.id.btnShare);
		// Item 10 is the share dialog's eleventh entry, the copy-link one.
		shadowOf(dialog(custom)).clickOnItem(10); // 複製連結
		ClipboardManager clip = (ClipboardManager) custom.getSystemService(Context.CLIPBOARD_SERVICE);
		until("the link", clip::hasPrimaryClip);
		assertEquals("http://api.photoshare.example/p/5", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
