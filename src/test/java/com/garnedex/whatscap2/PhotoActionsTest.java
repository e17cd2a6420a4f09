/*
 * Exercises the buttons of one photo row on the home screen. Before each test the activity reaches
 * home and the row of photo 2 is found by its caption. Each test clicks one button and checks both
 * what the row shows and where the effect lands: in the locally stored bookmark or like ids, the
 * gallery folder, the clipboard, or the server's photo record. Saving and sharing first wait until
 * the row's image is drawn.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garnedex.whatscap2.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.JavaServerState;

/** The actions on a photo row of the home lists: bookmark, save, share / copy link, like a creation. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest extends JavaJobBase {
	/**
	 * Set again by start before every test, so no test sees another's activity or row.
	 */
	MainActivity main;
	View row;

	@Before
	public void start() throws Exception {
		main = home();
		row = row(main, "貓：你講咩？"); // photo 2, on the recommend tab
	}

	@Test
	public void bookmarkThenUnbookmark() {
		TextView fav = row.findViewById(R.id.btnFav);
		click(row, R.id.btnFav);
		assertEquals(main.getString(R.string.bookmarked), fav.getText().toString());
		// The stored ids print as a list, so one bookmark of photo 2 reads [2]; the second click
		// must leave it empty.
		assertEquals("[2]", rat().getFavPhotoId().toString());
		click(row, R.id.btnFav);
		assertEquals(main.getString(R.string.notbookmarked), fav.getText().toString());
		assertTrue(rat().getFavPhotoId().isEmpty());
	}

	@Test
	public void savePhotoToTheGallery() {
		until("the photo", () -> ((android.widget.ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		click(row, R.id.btnDownload);
		until("the toast", () -> ShadowToast.showedToast(main.getString(R.string.message_savephotosuccess)));
		// The gallery folder must hold exactly one file after the save.
		assertEquals(1, ImageUtils.getGalleryFolder().list().length);
	}

	@Test
	public void copyLink() {
		until("the photo", () -> ((android.widget.ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		click(row, R.id.btnShare);
		shadowOf(dialog(main)).clickOnItem(10); // 複製連結
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		until("the link", () -> clip.hasPrimaryClip());
		// The copied link is the server's photo address ending in /p/ and the id, 2 here.
		assertEquals("http://api.photoshare.example/p/2", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void likeACreation() {
		menu(main, "二次創作");
		View creation = row(main, "戲院入面嘅觀眾"); // photo 4, 20 likes
		TextView like = creation.findViewById(R.id.btnLike);
		// The like is checked at both ends: the id stored locally under secondcreationlikephotos,
		// and the server's count going from 20 to 21.
		click(creation, R.id.btnLike);
		until("the like", () -> !rat().getFavPhotoId("secondcreationlikephotos").isEmpty());
		assertEquals("[4]", rat().getFavPhotoId("secondcreationlikephotos").toString());
		// Once liked, the button stays selected and stops taking clicks, so the row cannot like
		// the photo twice.
		assertTrue(like.isSelected() && !like.isClickable());
		assertEquals(21, JavaServerState.photo(server, 4).get("like").getAsInt());
	}
}
