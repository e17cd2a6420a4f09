/*
 * Checks, under Robolectric, that the URL a CategoryListTaker builds carries the country and
 * language held by ResourceTaker, and that a change of both outlives a fresh instance. start()
 * empties the static `_self` field of _AbstractResourceTaker by reflection before asking for the
 * instance again, so after the second start only what is kept outside that field can satisfy the
 * last asserts.
 */
package com.garnedex.whatscap2.taker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.garnedex.whatscap2.ResourceTaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The country and language the requests carry, before and after the switch in the settings. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTakerTest {

	/** A new ResourceTaker, as at the start of a run. */
	static ResourceTaker start() throws Exception {
		Field self = _AbstractResourceTaker.class.getDeclaredField("_self");
		self.setAccessible(true);
		self.set(null, null);
		return ResourceTaker.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void requestsFollowTheChosenCountryAndLanguage() throws Exception {
		ResourceTaker rat = start();
		rat.setCurrentLang("zh_HK");
		assertEquals("HK", rat.getUserCountry());
		CategoryListTaker taker = new CategoryListTaker(rat, ResourceTaker.DATACACHEPATH);
		// Before any switch, the language alone gives the country: zh_HK yields HK both from the
		// getter and in the path.
		assertTrue(taker.getHTTPUrl(rat.getCurrentLang()).contains("/category/list/android/HK/zh_HK/1.json?"));

		// SettingActivity's switch to the TW version, with the adult filter on
		rat.setUserCountry("TW");
		rat.setCurrentLang("zh_TW");
		rat.saveCurrentLanguageAsDefault();
		// The filter shows in the URL: the last path part turns from 1 into 0 between the two
		// checks, while the query also gains lang and country.
		rat.setUserFilterOn(true);
		String url = taker.getHTTPUrl(rat.getCurrentLang());
		assertTrue(url, url.contains("/category/list/android/TW/zh_TW/0.json?"));
		assertTrue(url, url.contains("lang=zh_TW") && url.contains("country=TW"));

		// a new run keeps both
		rat = start();
		assertEquals("zh_TW", rat.getCurrentLang());
		assertEquals("TW", rat.getUserCountry());
	}
}
