package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppRun.*;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * J23, J49: the camera screen, for the selfie feature and for another app. Robolectric's camera
 * takes no picture, so the photo is one picked from the gallery, as the screen also allows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		server.useAsHttpProxy();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	@After
	public void stopServer() {
		settle();
		server.stop();
	}

	/** A photo in the gallery: a blue 400x300 picture. */
	static Uri galleryPhoto() throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF1E88E5);
		File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** Picks the photo on the camera screen: the chooser comes back with it. */
	static CreationActivity pick(CameraTakeActivity cam) throws Exception {
		cam.findViewById(R.id.button_pick).performClick();
		Intent chooser = shadowOf(cam).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(cam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		CreationActivity c = next(cam, CreationActivity.class);
		until(() -> ((ImageView) c.findViewById(R.id.ivBackground)).getDrawable() != null);
		return c;
	}

	@Test
	public void composesASelfieOfTheExtraFeature() throws Exception {
		MainActivity main = main();
		clickRow(main.findViewById(R.id.lvMenu), "自拍改圖");
		CameraTakeActivity cam = next(main, CameraTakeActivity.class);
		assertEquals("影張相，加句字幕", ((TextView) cam.findViewById(R.id.txtSubTopic)).getText().toString());
		CreationActivity c = pick(cam);
		android.view.ViewGroup background = c.findViewById(R.id.rlBackground);
		until(() -> background.getChildCount() == 3 && ((ImageView) background.getChildAt(1)).getDrawable() != null
				&& ((ImageView) background.getChildAt(2)).getDrawable() != null);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("Hello");
		until(() -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		// shared to WhatsApp, which this device has
		android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		whatsapp.applicationInfo = new android.content.pm.ApplicationInfo();
		whatsapp.applicationInfo.packageName = "com.whatsapp";
		shadowOf(c.getPackageManager()).installPackage(whatsapp);
		c.findViewById(R.id.btnShare).performClick();
		android.app.AlertDialog share = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		share.getListView().performItemClick(null, 0, 0);
		Intent send = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// the photo with the feature's two pictures over its top corners, and the caption
		Bitmap b = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(CreationTest.pixels(b, 0x1E88E5) > b.getWidth() * b.getHeight() / 6);
		assertTrue(CreationTest.pixels(b, 0xFFCC80) > 100);
		assertTrue(CreationTest.pixels(b, 0x80CBC4) > 100);
		assertTrue(CreationTest.pixels(b, 0xFFFFFF) > 100);
	}

	@Test
	public void takesAPictureForAnotherApp() throws Exception {
		// the other app's file, which it shares through its content provider
		Uri output = Uri.parse("content://com.example.notes.files/photo.jpg");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, out);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
		// the camera the manifest offers for the other app's intent
		android.content.pm.ActivityInfo camera = null;
		for (android.content.pm.ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(capture, 0))
			if (r.activityInfo.name.endsWith(".CameraTakeActivity")) camera = r.activityInfo;
		CameraTakeActivity cam = start(CameraTakeActivity.class, capture.setClassName(camera.packageName, camera.name));
		CreationActivity c = pick(cam);
		((EditText) c.findViewById(R.id.etTopCaption)).setText("Hello");
		until(() -> c.findViewById(R.id.tvTopCaption).getWidth() > 0);
		c.findViewById(R.id.btnShare).performClick();
		// the image goes to the other app's file, and the result to the other app
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		assertTrue((c.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Bitmap b = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		assertTrue(CreationTest.pixels(b, 0x1E88E5) > b.getWidth() * b.getHeight() / 2);
		assertTrue(CreationTest.pixels(b, 0xFFFFFF) > 100);
	}
}
