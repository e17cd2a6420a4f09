/*
 * Tests uploading a photo through SubmitImageActivity2 as a logged-in user. The photo is either
 * picked from the gallery chooser the form opens by itself, or arrives through an ACTION_SEND
 * share. listed() waits for the category list to fill. submit() makes the required choices,
 * submits, waits for the form to close, and reads back the newest photo of user 1001 from the stub
 * server. The tests then compare that photo with what was entered.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo uploaded from the upload form, picked there or shared in by another app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends JavaJobBase {
	@Before
	public void login() {
		loggedIn();
	}

	/** The form once it lists the categories and natures. */
	static SubmitImageActivity2 listed(SubmitImageActivity2 form) {
		// Categories load in the background; tapping before any child exists would find no 搞笑
		// entry.
		until("the categories", () -> ((ViewGroup) form.findViewById(R.id.llCategoryList)).getChildCount() > 0);
		return form;
	}

	/** Chooses category and nature, accepts the terms, submits, and gives the uploaded photo as the server lists it. */
	static JsonObject submit(SubmitImageActivity2 form) {
		find(form.findViewById(R.id.llCategoryList), android.view.View.NO_ID, "搞笑").performClick();
		find(form.findViewById(R.id.llTagNatureList), android.view.View.NO_ID, "人物").performClick();
		((CheckBox) form.findViewById(R.id.btnReadTNC)).setChecked(true);
		form.findViewById(R.id.btnSubmit).performClick();
		// The upload is finished when 已上載 shows; the form closes only after its dialog is
		// accepted.
		until("the upload", () -> texts().contains("已上載"));
		press(dialog(form), AlertDialog.BUTTON_POSITIVE);
		until("the form to close", form::isFinishing);
		// Page 1 of the user's newest photos puts the photo just uploaded first.
		return new JsonParser().parse(ask("GET", "http://api.example/java/WhatsCAP/apis/photo/user/1001/new.json?page=1")).getAsJsonObject()
				.getAsJsonArray("photoList").get(0).getAsJsonObject();
	}

	@Test
	public void uploadsAPhotoPickedOnTheForm() throws Exception {
		SubmitImageActivity2 form = listed(open(SubmitImageActivity2.class, new Intent(RuntimeEnvironment.getApplication(), SubmitImageActivity2.class)));
		Intent chooser = shadowOf(form).getNextStartedActivity(); // the form opens the gallery by itself
		// The gallery result is delivered to the chooser the form started, as if the user had
		// picked the photo.
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		((EditText) form.findViewById(R.id.etDialog)).setText("我嘅新相");
		((EditText) form.findViewById(R.id.etCharacher)).setText("阿明，阿芳");
		((EditText) form.findViewById(R.id.etTag1)).setText("貓");
		JsonObject photo = submit(form);
		assertEquals("我嘅新相", photo.get("caption").getAsString());
		assertEquals("貓", photo.getAsJsonArray("tagList").get(0).getAsJsonObject().get("name").getAsString());
		// The expected ratio is width over height, 400 / 300 ≈ 1.333; the 0.01 margin allows for
		// float rounding.
		assertEquals(400f / 300, photo.get("imageRatio").getAsFloat(), 0.01);
	}

	@Test
	public void uploadsAnImageSharedByAnotherApp() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, galleryPhoto());
		// The shared stream takes the place of the gallery step, but the categories must still be
		// awaited before submitting.
		SubmitImageActivity2 form = listed(openFor(send, SubmitImageActivity2.class));
		assertNull(shadowOf(form).getNextStartedActivity()); // no gallery: the shared image is on the form
		assertNotNull(((ImageView) form.findViewById(R.id.ivPreview)).getDrawable());
		JsonObject photo = submit(form);
		assertEquals(400f / 300, photo.get("imageRatio").getAsFloat(), 0.01);
	}
}
