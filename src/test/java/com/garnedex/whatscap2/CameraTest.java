/*
 * Runs the camera screen down two paths and checks the image each one produces. From the drawer's
 * item, the flow goes through pick to CreationActivity, then through the share dialog to an
 * ACTION_SEND intent. From another app's ACTION_IMAGE_CAPTURE intent, the flow goes through pick
 * to CreationActivity, whose result goes back to that app. pick answers the screen's gallery
 * chooser with the blue photo from galleryPhoto. Each test ends by decoding the image and counting
 * its pixels near given colours.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera screen, for the selfie feature and for another app. Robolectric's camera
 * takes no picture, so the photo is one picked from the gallery, as the screen also allows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends JavaJobBase {
	@Before
	public void camera() {
		// Declares a camera feature and one back-facing camera at id 0 in ShadowCamera, so the
		// camera screen finds a camera. Each test gets a fresh Robolectric environment, so this
		// runs before every one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** Picks the photo on the camera screen: the chooser comes back with it. */
	static CreationActivity pick(CameraTakeActivity cam) throws Exception {
		cam.findViewById(R.id.button_pick).performClick();
		// The pick button starts a chooser whose EXTRA_INTENT carries an ACTION_PICK intent; the
		// check below fails if the button starts anything else.
		Intent chooser = shadowOf(cam).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Delivers the chooser's answer to the camera screen as RESULT_OK with the photo's file
		// Uri; after it the test expects the screen to start CreationActivity.
		shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		CreationActivity c = next(cam, CreationActivity.class);
		until("the photo", () -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		return c;
	}

	@Test
	public void composesASelfieOfTheExtraFeature() throws Exception {
		MainActivity main = startMain();
		menu(main, "自拍改圖");
		CameraTakeActivity cam = next(main, CameraTakeActivity.class);
		assertEquals("影張相，加句字幕", ((TextView) cam.findViewById(R.id.txtSubTopic)).getText().toString());
		CreationActivity c = pick(cam);
		android.view.ViewGroup background = c.findViewById(R.id.rlBackground);
		// The wait ends only when rlBackground has three children and the two after the first both
		// hold an image, before any caption is typed.
		until("the feature's pictures", () -> background.getChildCount() == 3 && ((ImageView) background.getChildAt(1)).getDrawable() != null
				&& ((ImageView) background.getChildAt(2)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("Hello");
		// A width above zero means the caption view has been laid out, so it can be drawn into the
		// image that is produced.
		until("the caption", () -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		// shared to WhatsApp, which this device has
		android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		whatsapp.applicationInfo = new android.content.pm.ApplicationInfo();
		whatsapp.applicationInfo.packageName = "com.whatsapp";
		// Installing a package under the messaging app's name lets the share dialog offer it; item
		// 0 of the dialog's list is then clicked.
		shadowOf(c.getPackageManager()).installPackage(whatsapp);
		c.findViewById(R.id.btnShare).performClick();
		dialog(c).getListView().performItemClick(null, 0, 0);
		Intent send = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// the photo with the feature's two pictures over its top corners, and the caption
		Bitmap b = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The blue photo must still cover more than a sixth of the shared image; each of the next
		// three colours needs more than 100 pixels, the last being white.
		assertTrue(pixels(b, 0x1E88E5) > b.getWidth() * b.getHeight() / 6);
		assertTrue(pixels(b, 0xFFCC80) > 100);
		assertTrue(pixels(b, 0x80CBC4) > 100);
		assertTrue(pixels(b, 0xFFFFFF) > 100);
	}

	@Test
	public void takesAPictureForAnotherApp() throws Exception {
		// the other app's file, which it shares through its content provider
		Uri output = Uri.parse("content://com.example.notes.files/photo.jpg");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Routes writes to the content Uri into out, so the bytes the app saves for the caller can
		// be decoded below.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, out);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
		// the camera the manifest offers for the other app's intent
		CreationActivity c = pick(openFor(capture, CameraTakeActivity.class));
		((EditText) c.findViewById(R.id.etTopCaption)).setText("Hello");
		until("the caption", () -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		c.findViewById(R.id.btnShare).performClick();
		// the image goes to the other app's file, and the result to the other app
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		// The flag on CreationActivity's intent passes its result through to the app that sent the
		// capture intent, not to the camera screen.
		assertTrue((c.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Bitmap b = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		// Here the blue must cover more than half of the saved image.
		assertTrue(pixels(b, 0x1E88E5) > b.getWidth() * b.getHeight() / 2);
		assertTrue(pixels(b, 0xFFFFFF) > 100);
	}
}
