package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J24, J52: a photo uploaded from the upload form, picked there or shared in by another app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		server.useAsHttpProxy();
		loggedIn("1001", "jtoken-1001");
	}

	@After
	public void stopServer() {
		settle();
		server.stop();
	}

	/** The form once it lists the categories and natures. */
	static SubmitImageActivity2 form(Intent intent) {
		SubmitImageActivity2 form = start(SubmitImageActivity2.class, intent);
		until(() -> ((ViewGroup) form.findViewById(R.id.llCategoryList)).getChildCount() > 0);
		return form;
	}

	static View button(View parent, String text) {
		if (parent instanceof android.widget.Button && text.equals(((android.widget.Button) parent).getText().toString())) return parent;
		if (parent instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
				View b = button(((ViewGroup) parent).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	/** Chooses category and nature, accepts the terms, submits, and gives the uploaded photo as the server lists it. */
	static JsonObject submit(SubmitImageActivity2 form) throws Exception {
		button(form.findViewById(R.id.llCategoryList), "搞笑").performClick();
		button(form.findViewById(R.id.llTagNatureList), "人物").performClick();
		((CheckBox) form.findViewById(R.id.btnReadTNC)).setChecked(true);
		form.findViewById(R.id.btnSubmit).performClick();
		until(() -> ShadowAlertDialog.getLatestDialog() != null && "已上載".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(form::isFinishing);
		return new JsonParser().parse(http("http://api.example/java/WhatsCAP/apis/photo/user/1001/new.json?page=1")).getAsJsonObject()
				.getAsJsonArray("photoList").get(0).getAsJsonObject();
	}

	@Test
	public void uploadsAPhotoPickedOnTheForm() throws Exception {
		SubmitImageActivity2 form = form(new Intent(RuntimeEnvironment.getApplication(), SubmitImageActivity2.class));
		Intent chooser = shadowOf(form).getNextStartedActivity(); // the form opens the gallery by itself
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(CameraTest.galleryPhoto()));
		((EditText) form.findViewById(R.id.etDialog)).setText("我嘅新相");
		((EditText) form.findViewById(R.id.etCharacher)).setText("阿明，阿芳");
		((EditText) form.findViewById(R.id.etTag1)).setText("貓");
		JsonObject photo = submit(form);
		assertEquals("我嘅新相", photo.get("caption").getAsString());
		assertEquals("貓", photo.getAsJsonArray("tagList").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(400f / 300, photo.get("imageRatio").getAsFloat(), 0.01);
	}

	@Test
	public void uploadsAnImageSharedByAnotherApp() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, CameraTest.galleryPhoto());
		ResolveInfo target = null;
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0))
			if (r.activityInfo.name.endsWith(".SubmitImageActivity2")) target = r;
		SubmitImageActivity2 form = form(send.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertNull(shadowOf(form).getNextStartedActivity()); // no gallery: the shared image is on the form
		assertNotNull(((ImageView) form.findViewById(R.id.ivPreview)).getDrawable());
		JsonObject photo = submit(form);
		assertEquals(400f / 300, photo.get("imageRatio").getAsFloat(), 0.01);
	}
}
