package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A category with its own layout (J9): from the drawer to CustomLayoutActivity's skinned lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h2000dp")
public class CustomLayoutTest extends JavaJobBase {
	@Test
	public void aCustomLayoutCategoryOpensItsOwnScreen() {
		MainActivity main = home();
		menu(main, "節日");
		CustomLayoutActivity custom = next(main, CustomLayoutActivity.class);
		assertEquals("normal", ((CategoryCustomLayoutBean) custom.getIntent().getSerializableExtra("EXTRA_CUSTOMLAYOUT")).customLayout);

		until("the category's photos", () -> texts(custom).contains("節日快樂"));
		List<String> shown = texts(custom);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("最新", "熱門", "收藏", "節日快樂")) && !shown.contains("貓：你講咩？"));
	}
}
