/*
 * Keeps the app's ad data in serialized files under a cache directory: the settings, the ad photo
 * list, the ad source string and a map of per-ad view counts. Saving a list whose checksum differs
 * from the stored one clears the counts. getAdPhotoBeanList orders the stored ads by rotation band
 * of those counts, and addADCounter bumps an ad's count and calls the view endpoint on a
 * background thread. Reads and writes catch their exceptions, and readers then return null or, for
 * counts, an empty map.
 */
package com.garnedex.whatscap2.util;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.evnevo.IO.SerializableObjectTools;
import com.evnevo.Tools.Net.NetUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADUtil {
	/**
	 * Copied from ResourceTaker.ISDEBUG when the instance is created; it gates all logging here.
	 */
	private boolean ISDEBUG = ResourceTaker.ISDEBUG;
	private final String TAG = "ADUtil-";
	/**
	 * Names under which objTools stores each object; the counter map has its own name so it can be
	 * cleared without touching the list.
	 */
	private final String SETTING_NAME = "adsetting";
	private final String ADPHOTOLIST_NAME = "adphotolist";
	private final String ADPHOTOLISTCOUNTER_NAME = "adphotocounter";
	private final String ADSOURCE = "adsource";
	private Map<Long, Integer> mpAdPhotoCount = new HashMap<Long, Integer>();
	ResourceTaker rat;

	protected File fleSDPath;
	protected File fleCachePath;
	private SerializableObjectTools objTools;

	/**
	 * The cache directory is strCachePath nested inside the data dir that rt returns for
	 * strCachePath, and both are created if absent. objTools gets that path with a trailing slash
	 * and the ".bin" suffix.
	 */
	public ADUtil(ResourceTaker rt, String strCachePath) {
		rat = rt;

		fleSDPath = rt.getDataDir(strCachePath);
		if (!fleSDPath.exists()) {
			fleSDPath.mkdirs();
		}

		fleCachePath = new File(fleSDPath, strCachePath);

		if (ISDEBUG)
			Log.d(getClass().getName(), "fleCachePath: " + fleCachePath.getAbsoluteFile());
		if (!fleCachePath.exists()) {
			fleCachePath.mkdirs();
		}

		if (ISDEBUG)
			Log.d(getClass().getName(), fleCachePath.getAbsolutePath());
		objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".bin");
	}

	/**
	 * A null setting is ignored, and a failed write is only logged, so callers cannot tell that it
	 * failed.
	 */
	public void saveSetting(SettingResponse setting) {
		if (setting != null) {
			try {
				objTools.saveObject(setting, SETTING_NAME);
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "save setting success");
			} catch (Exception e) {
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "fail to save setting", e);
			}
		}
	}

	/**
	 * Returns null when nothing is stored, when reading throws ClassNotFoundException, or on any
	 * other failure.
	 */
	public SettingResponse getSetting() {
		SettingResponse response = null;
		try {
			if (objTools.getObjectQuiet(SETTING_NAME) != null) {
				response = (SettingResponse) objTools.getObjectQuiet(SETTING_NAME);
			} else {
				response = null;
			}
		} catch (ClassNotFoundException e) {
			// if fail to get the object because data structure problem, ingore
			// the "Throwable" exception
			if (ISDEBUG)
				Log.d(getClass().getName(), TAG + "fail to get setting because ClassNotFoundException", e);
		} catch (Exception ex) {
			if (ISDEBUG)
				Log.d(getClass().getName(), TAG + "fail to get setting", ex);
		}
		return response;
	}
	
	public void saveADSource(String strADSource) {
		if (strADSource != null) {
			try {
				objTools.saveObject(strADSource, ADSOURCE);
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "save ad source success");
			} catch (Exception e) {
				try {
					if (ISDEBUG)
						Log.d(getClass().getName(), TAG + "fail to save ad source list", e);
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Any exception yields null.
	 */
	public String getADSource() {
		String adSource = null;
		
		try {
			if (objTools.getObjectQuiet(ADPHOTOLIST_NAME) != null) {
				adSource = (String) objTools.getObjectQuiet(ADSOURCE);
			} else {
				adSource = null;
			}
		} catch (Exception ex) {
			adSource = null;
		}

		return adSource;
	}
	
	/**
	 * The counts are reset before the new list is written when no list was stored, or when the
	 * stored checksum is non-null and differs from the new one. A stored "a1" against a new "b2"
	 * resets them; a stored null checksum keeps them.
	 */
	public void saveADPhotoList(AdPhotoListResponse response) {
		if (response != null) {
			try {
				AdPhotoListResponse old = getAdPhotoList();
				boolean bnResetCounter = false;
				if (old == null || response == null) {
					if (old == null)
						bnResetCounter = true;
				} else {
					if (old.getChecksum() != null && !old.getChecksum().equals(response.getChecksum()))
						bnResetCounter = true;
				}

				if (bnResetCounter) {
					if (ISDEBUG)
						Log.d(getClass().getName(), TAG + "reset counter/" + (old != null ? old.getChecksum() : "") + "|" + (response != null ? response.getChecksum() : ""));

					saveADCounter(new HashMap<Long, Integer>());
				}

				try {
					// The counter reset has already happened, so a failed list write still leaves
					// the counts cleared.
					objTools.saveObject(response, ADPHOTOLIST_NAME);
					if (ISDEBUG)
						Log.d(getClass().getName(), TAG + "save ad photo list success");
				} catch (Exception e) {
					if (ISDEBUG)
						Log.d(getClass().getName(), TAG + "fail to save ad photo list", e);
				}
			} catch (Exception ex) {
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "fail to save ad photo list", ex);
			}
		}
	}

	public AdPhotoListResponse getAdPhotoList() {
		AdPhotoListResponse response = null;
		try {
			if (objTools.getObjectQuiet(ADPHOTOLIST_NAME) != null) {
				response = (AdPhotoListResponse) objTools.getObjectQuiet(ADPHOTOLIST_NAME);
			} else {
				response = null;
			}
		} catch (ClassNotFoundException e) {
			// if fail to get the object because data structure problem, ingore
			// the "Throwable" exception
			if (ISDEBUG)
				Log.d(getClass().getName(), TAG + "fail to get ad photo list because ClassNotFoundException", e);
			response = null;
		} catch (Exception ex) {
			if (ISDEBUG)
				Log.d(getClass().getName(), TAG + "fail to get ad counter", ex);
			response = null;
		}

		return response;
	}

	/**
	 * Returns the stored list sorted in place by band. It returns null when the list or setting is
	 * missing, or when anything else throws.
	 */
	public List<AdPhotoBean> getAdPhotoBeanList() {
		List<AdPhotoBean> result = null;
		try {
			AdPhotoListResponse adResponse = getAdPhotoList();
			SettingResponse setting = getSetting();

			Map<Long, Integer> mpCounter = getADCounter();

			result = adResponse.adPhotoList;

			final Map<Long, Integer> mpFloor = new HashMap<Long, Integer>();
			for (AdPhotoBean b : result) {
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "before sort ad id: " + b.photoid + "/count: " + (mpCounter.get(b.photoid) == null ? 0 : mpCounter.get(b.photoid)));

				// The band is the next multiple of timestorotate above the count. With
				// timestorotate 3, counts 0 to 2 give 3 and counts 3 to 5 give 6, so an ad viewed
				// 4 times sorts after one viewed 2 times. A zero timestorotate throws, and the
				// method returns null.
				int intFloor = ((int) Math.floor((mpCounter.get(b.photoid) == null ? 0 : mpCounter.get(b.photoid)) / setting.timestorotate) + 1) * setting.timestorotate;

				mpFloor.put(b.photoid, intFloor);
			}

			final Map<Long, Integer> floorMap = mpFloor;
			// sort floor
			Collections.sort(result, new Comparator<AdPhotoBean>() {

				@Override
				public int compare(AdPhotoBean lhs, AdPhotoBean rhs) {
					int c_l = floorMap.get(lhs.photoid) != null ? floorMap.get(lhs.photoid) : 0;
					int c_r = floorMap.get(rhs.photoid) != null ? floorMap.get(rhs.photoid) : 0;
					return c_l - c_r;
				}
			});

			for (AdPhotoBean b : result) {
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "after sort ad id: " + b.photoid + "/count: " + (mpCounter.get(b.photoid) == null ? 0 : mpCounter.get(b.photoid)));
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Reads the stored map and increments this ad's count; a missing count starts at 0, so the
	 * first call stores 1. It writes the whole map back, then reports the view.
	 */
	public void addADCounter(Long intADId) {
		Map<Long, Integer> counter = getADCounter();
		Integer count = 0;

		if (counter.get(intADId) != null)
			count = counter.get(intADId);

		counter.put(intADId, ++count);

		saveADCounter(counter);
		
		viewAdPhoto(intADId);
	}
	
	/**
	 * Calls the ad view endpoint for the id on a new thread and returns at once. The response is
	 * only logged and failures are swallowed, so the caller never learns the outcome.
	 */
	public void viewAdPhoto(final Long intPhotoId) {
		Thread thread = new Thread() {
			public void run() {
				try {
					String strUrl = "http://api.example/java/WhatsCAP/apis/ad/view/===PHOTOID===";
					strUrl = strUrl.replace("===PHOTOID===", "" + String.valueOf(intPhotoId));
					strUrl += "?" + rat.getCommonParameter();

					if (ISDEBUG)
						Log.d(getClass().getName(), "viewAdPhoto: " + strUrl);
					String strResponse = NetUtil.getResult(strUrl, ResourceTaker.HTTP_TIMEOUT);
					if (ISDEBUG)
						Log.d(getClass().getName(), "viewAdPhoto: response" + strResponse);

				} catch (Exception ex) {
					if (ISDEBUG)
						Log.d(getClass().getName(), "viewAdPhoto fail", ex);
				}
			}
		};

		thread.start();
	}

	/**
	 * Follows the same fire-and-forget pattern as viewAdPhoto, against the click endpoint.
	 */
	public void clickAdPhoto(final Long intPhotoId) {
		Thread thread = new Thread() {
			public void run() {
				try {
					String strUrl = "http://api.example/java/WhatsCAP/apis/ad/click/===PHOTOID===";
					strUrl = strUrl.replace("===PHOTOID===", "" + String.valueOf(intPhotoId));
					strUrl += "?" + rat.getCommonParameter();

					if (ISDEBUG)
						Log.d(getClass().getName(), "clickAdPhoto: " + strUrl);
					String strResponse = NetUtil.getResult(strUrl, ResourceTaker.HTTP_TIMEOUT);
					if (ISDEBUG)
						Log.d(getClass().getName(), "clickAdPhoto: response" + strResponse);

				} catch (Exception ex) {
					if (ISDEBUG)
						Log.d(getClass().getName(), "clickAdPhoto fail", ex);
				}
			}
		};

		thread.start();
	}

	/**
	 * A null map is ignored; otherwise the whole map replaces the stored one.
	 */
	public void saveADCounter(Map<Long, Integer> mpCounter) {
		if (mpCounter != null) {
			try {
				objTools.saveObject(mpCounter, ADPHOTOLISTCOUNTER_NAME);
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "save ad counter success");
			} catch (Exception e) {
				if (ISDEBUG)
					Log.d(getClass().getName(), TAG + "fail to save ad counter", e);
			}
		}
	}

	/**
	 * Never returns null. A missing counter, or one whose read throws, gives a fresh empty map
	 * that callers can fill and pass back to saveADCounter.
	 */
	public Map<Long, Integer> getADCounter() {
		Map<Long, Integer> counter = new HashMap<Long, Integer>();
		try {
			if (objTools.getObjectQuiet(ADPHOTOLISTCOUNTER_NAME) != null) {
				counter = (Map<Long, Integer>) objTools.getObjectQuiet(ADPHOTOLISTCOUNTER_NAME);
			} else {
				counter = new HashMap<Long, Integer>();
			}
		} catch (ClassNotFoundException e) {
			// if fail to get the object because data structure problem, ingore
			// the "Throwable" exception
			if (ISDEBUG)
				Log.d(getClass().getName(), TAG + "fail to get ad counter because ClassNotFoundException", e);
			counter = new HashMap<Long, Integer>();
		} catch (Exception ex) {
			if (ISDEBUG)
				Log.d(getClass().getName(), TAG + "fail to get ad counter", ex);
			counter = new HashMap<Long, Integer>();
		}

		return counter;
	}
}
