/*
 * Covers the app's image picker in every way it is reached: another app's pick, get-content or
 * capture intent, and the photo comment dialog inside the app. Static helpers find a fragment's
 * list once its adapter is set, pick the first row and confirm, caption a template and confirm,
 * and pass one activity's result to the activity that started it. That hand-off is done with the
 * shadow's receiveResult, since Robolectric does not deliver results between activities by itself.
 * Tests through nested screens hand results back innermost first, then decode the picked image and
 * compare its pixels with the server's known colors.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garnedex.whatscap2.bean.PhotoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** A caption image picked for another app, and as a photo comment. */
@RunWith(RobolectricTestRunner.class)
public class PickImageTest extends JavaJobBase {
	/** The list of the activity's fragment of the class that shows the type (any, for null), once it has its rows. */
	static ListView list(FragmentActivity a, Class<?> c, String type) {
		// A one-element array lets the lambda record the list it finds, because a local variable
		// captured by a lambda must stay effectively final.
		ListView[] found = {null};
		until(c.getSimpleName() + " " + type, () -> {
			// Every fragment of the class is scanned on each poll, and a later match overwrites an
			// earlier one, so when several qualify the last one wins.
			for (Object f : fragments(a, c)) {
				ListView l = (ListView) field(f, "listView");
				// A null type matches any fragment; otherwise strCurrentType must equal it. A list
				// with no adapter yet has no rows and is passed over until a later poll.
				if ((type == null || type.equals(field(f, "strCurrentType"))) && l != null && l.getAdapter() != null) found[0] = l;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Reads a field, private or not, declared on the object's own class; a field declared only on
	 * a superclass is not found. Any lookup or access failure becomes an AssertionError carrying
	 * its cause, so the test fails instead of getting null.
	 */
	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The app's picker as the manifest offers it for another app's intent, once it lists photos. */
	static PickImageActivity picker(Intent intent) {
		// openFor starts the picker for the intent as an outside caller would, and the list wait
		// below returns only once some picker list has rows.
		PickImageActivity pick = openFor(intent, PickImageActivity.class);
		list(pick, PickImageListFragment.class, null);
		return pick;
	}

	/** Picks the first photo of the list once it shows, and confirms; the screen finishes with it. */
	static void pickFirst(Activity a, ListView list) {
		// Row 0 is taken once. The wait is for its image; its share button then opens the dialog
		// whose positive button confirms the pick.
		View row = rowView(list, 0);
		until("the photo", () -> ((ImageView) row.findViewById(R.id.ivCaptureImage)).getDrawable() != null);
		row.findViewById(R.id.btnShare).performClick();
		press(dialog(a), AlertDialog.BUTTON_POSITIVE);
		// The finishing state marks the pick as done; the result code and intent are read later,
		// by picked or handBack.
		until("the pick", a::isFinishing);
	}

	/** The screen's result goes back to the one that started it. */
	static void handBack(Activity from, Activity to) {
		// The result is delivered under from's own starting intent, which Robolectric matches to
		// the request code that `to` used when it started from.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Captions the template on a creation screen and confirms the pick; the screen finishes with it. */
	static void captionAndPick(Activity c, String caption, Runnable share) {
		// The template must be drawn and the caption's view laid out with a width before share
		// runs, so the image taken on confirming holds both.
		until("the template", () -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText(caption);
		until("the caption", () -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		// share is a Runnable because the screens confirm differently: a button on one, a menu
		// item on another.
		share.run();
		press(dialog(c), AlertDialog.BUTTON_POSITIVE);
		until("the pick", c::isFinishing);
	}

	/**
	 * Fails unless the picker returned RESULT_OK, then decodes the file whose path the result
	 * intent's data carries.
	 */
	static Bitmap picked(Activity pick) {
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		return BitmapFactory.decodeFile(shadowOf(pick).getResultIntent().getData().getPath());
	}

	@Test
	public void picksAPhotoForAnotherApp() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_PICK).setType("image/*"));
		pickFirst(pick, list(pick, PickImageListFragment.class, "TYPE_HOT"));
		Bitmap b = picked(pick);
		// the hot list's first photo, the server's 360x480 green one
		assertEquals(360, b.getWidth());
		assertEquals(0xFF81C784, b.getPixel(5, 5));
	}

	@Test
	public void capturesAPhotoAsAThumbnail() {
		PickImageActivity pick = picker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)); // no extras: the picture comes back in "data"
		pickFirst(pick, list(pick, PickImageListFragment.class, "TYPE_HOT"));
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// With no output extra the bitmap travels inside the result intent, so no file is decoded
		// here.
		Bitmap b = shadowOf(pick).getResultIntent().getParcelableExtra("data");
		assertEquals(0xFF81C784, b.getPixel(5, 5)); // the hot list's first photo, the green one
	}

	@Test
	public void picksAPhotoAsAComment() {
		MainActivity main = startMain();
		ListView hot = list(main, ImageListFragment.class, "TYPE_HOT");
		// The fragment that owns the hot list is found by identity to read the id of its first
		// row's photo, the one about to be commented on.
		ImageListFragment f = fragments(main, ImageListFragment.class).stream().filter(x -> x.listView == hot).findFirst().get();
		long commented = ((PhotoBean) f.photoListResponse.photoList.get(0)).photoid;
		rowView(hot, 0).findViewById(R.id.txtComment).performClick();
		until("the comments", () -> main.getSupportFragmentManager().findFragmentByTag("CommentDialog") != null);
		Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CommentDialog")).getDialog();
		d.findViewById(R.id.etComment).performClick(); // logs in with Facebook first
		until("the login", () -> social().isLogin());
		// The comment dialog starts the picker for a result. Its intent is taken from main's
		// started queue and used to open the picker by hand.
		d.findViewById(R.id.btnPickImage).performClick();
		Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		PickImageActivity pick = open(PickImageActivity.class, pickIntent);
		pickFirst(pick, list(pick, PickImageListFragment.class, "TYPE_HOT"));
		// The result goes back to main under the same intent, so the comment dialog receives the
		// picked image.
		shadowOf(main).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// The test ends only when the server's comment list for that photo holds a comment with a
		// photo object.
		until("the comment", () -> ask("GET", "http://api.captionapp.example/java/CaptionApp/apis/photo/getcomment/" + commented + ".json?page=1").contains("\"photo\":{"));
	}

	@Test
	public void picksARecaptionMadeForAnotherApp() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		menu(pick, "改字幕");
		PickRecaptionActivity rec = next(pick, PickRecaptionActivity.class);
		rowView(list(rec, PickRecaptionImageListFragment.class, "TYPE_HOT"), 0).findViewById(R.id.btnCreation).performClick();
		PickImageCreationActivity c = next(rec, PickImageCreationActivity.class);
		// The template list's creation button leads to the creation screen, whose share button
		// confirms the pick.
		captionAndPick(c, "老闆話", () -> c.findViewById(R.id.btnShare).performClick());
		// the picked image goes up through the recaption list and the picker to the other app
		handBack(c, rec);
		// Each layer finishes on receiving the result, after passing it on.
		assertTrue(rec.isFinishing());
		handBack(rec, pick);
		assertTrue(pick.isFinishing());
		Bitmap b = picked(pick);
		// More than half the pixels in the template's color means the template fills the image;
		// over 100 white pixels means the caption was drawn on it.
		assertTrue(pixels(b, 0x4DB6AC) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(pixels(b, 0xFFFFFF) > 100); // the caption
	}

	@Test
	public void picksFromTheTop50() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_PICK).setType("image/*"));
		menu(pick, "TOP 50");
		PickTop50ImageListActivity top = next(pick, PickTop50ImageListActivity.class);
		// The top 50 list is looked up with a null type, so its fragment matches whatever type it
		// carries.
		pickFirst(top, list(top, PickImageListFragment.class, null));
		handBack(top, pick);
		// the most liked photo, the server's green one
		assertEquals(0xFF81C784, picked(pick).getPixel(5, 5));
	}

	@Test
	public void capturesAFootballRecaptionForAnotherApp() {
		// Registering the stream for this content Uri on the shadow resolver makes whatever the
		// app writes to the Uri land in out.
		Uri output = Uri.parse("content://com.example.notes.files/photo.jpg");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, out);
		// With EXTRA_OUTPUT, the image is written to the given Uri rather than returned in the
		// result, so the bytes are decoded from out.
		PickImageActivity pick = picker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
		menu(pick, "足球改字幕");
		PickFootballRecaptionActivity fr = next(pick, PickFootballRecaptionActivity.class);
		rowView(list(fr, PickFootballRecaptionImageListFragment.class, "TYPE_HOT"), 0).findViewById(R.id.btnCreate).performClick();
		PickFootballRecaptionCreateActivity c = next(fr, PickFootballRecaptionCreateActivity.class);
		// The football creation screen confirms through its share menu item, not a button.
		captionAndPick(c, "入波", () -> shadowOf(c).clickMenuItem(R.id.action_share_other));
		handBack(c, fr);
		handBack(fr, pick);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Bitmap b = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		assertTrue(pixels(b, 0xAED581) > b.getWidth() * b.getHeight() / 2); // the template
		assertTrue(pixels(b, 0xFFFFFF) > 100); // the caption
	}

	@Test
	public void picksACreationOfATemplate() {
		PickImageActivity pick = picker(new Intent(Intent.ACTION_PICK).setType("image/*"));
		menu(pick, "改字幕");
		PickRecaptionActivity rec = next(pick, PickRecaptionActivity.class);
		// btnViewCreation opens the template's creations instead of a caption screen. Their list
		// uses the same fragment class and is found with any type.
		rowView(list(rec, PickRecaptionImageListFragment.class, "TYPE_HOT"), 0).findViewById(R.id.btnViewCreation).performClick();
		PickViewCreationActivity view = next(rec, PickViewCreationActivity.class);
		pickFirst(view, list(view, PickRecaptionImageListFragment.class, null));
		handBack(view, rec);
		handBack(rec, pick);
		// the template's one creation on the server
		assertEquals(0xFF4DB6AC, picked(pick).getPixel(5, 5));
	}
}
