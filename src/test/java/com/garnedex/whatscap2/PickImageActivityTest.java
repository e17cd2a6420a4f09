package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.garnedex.whatscap2.Widget.CommentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** A pick from a Pick screen goes back to whoever started PickImageActivity, as they asked for it. */
@RunWith(RobolectricTestRunner.class)
public class PickImageActivityTest {

	StubServer server;

	@Before
	public void setUp() throws Exception {
		Field self = _AbstractResourceTaker.class.getDeclaredField("_self");
		self.setAccessible(true);
		self.set(null, null);
		server = StubServer.start();
		server.useAsHttpProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void thePickOfAPickScreenIsHandedBack() throws Exception {
		Intent start = new Intent(CommentDialog.ACTION_PICKIMAGE);
		start.putExtra("EXTRA_ISFROMPHOTOCOMMENT", true);
		PickImageActivity activity = Robolectric.buildActivity(PickImageActivity.class, start).setup().get();

		activity.loadImageList(MenuFragment.TYPE_CAT, Consts.CATID_RECAPTION, "recaption", "");
		ShadowLooper.idleMainLooper();
		Intent recaption = shadowOf(activity).getNextStartedActivity();
		assertEquals(PickRecaptionActivity.class.getName(), recaption.getComponent().getClassName());
		assertEquals(CommentDialog.ACTION_PICKIMAGE, recaption.getAction());
		assertEquals(Consts.CATID_RECAPTION, recaption.getStringExtra("EXTRA_CAT"));
		assertTrue(recaption.getBooleanExtra("EXTRA_ISFROMPHOTOCOMMENT", false));

		Intent picked = new Intent().putExtra(Consts.EXTRA_PHOTOID, 5L);
		shadowOf(activity).receiveResult(recaption, Activity.RESULT_OK, picked);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(5L, shadowOf(activity).getResultIntent().getLongExtra(Consts.EXTRA_PHOTOID, 0));
	}
}
