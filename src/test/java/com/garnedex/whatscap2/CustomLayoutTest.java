package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import start.Screens;
import stubserver.StubServer;

/** A category with its own layout (J9): from the drawer to CustomLayoutActivity's skinned lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class CustomLayoutTest {

	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aCustomLayoutCategoryOpensItsOwnScreen() {
		MainActivity main = MainActivityTest.home(server);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		JavaAppRun.clickRow(main.findViewById(R.id.lvMenu), "節日");
		CustomLayoutActivity custom = JavaAppRun.next(main, CustomLayoutActivity.class);
		assertEquals("normal", ((CategoryCustomLayoutBean) custom.getIntent().getSerializableExtra("EXTRA_CUSTOMLAYOUT")).customLayout);

		Screens.INSTANCE.idleUntil(10000, () -> Screens.INSTANCE.textsOf(custom.getWindow().getDecorView()).contains("節日快樂"));
		List<String> shown = Screens.INSTANCE.textsOf(custom.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("最新", "熱門", "收藏", "節日快樂")) && !shown.contains("貓：你講咩？"));
	}
}
