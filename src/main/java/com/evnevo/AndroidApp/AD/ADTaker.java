/*
 * Fetches the ad list for one app id as XML and turns each item into an ADBean. The
 * preference-cache base class keeps the raw answer, so a cached list is parsed again when it is
 * reused. Data is kept per language, and a list older than two hours is fetched again.
 */
package com.evnevo.AndroidApp.AD;

import com.evnevo.AndroidApp._AbstractHTTPPrefCacheTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The in-house ad list of one app id, from the ad host, cached in preferences for two hours. The
 * answer is XML, one <item> per ad:
 * <itemsInfo><item><id/><image/><url/><urlmode/><timing/><logurl/></item>...</itemsInfo>
 * (timing in ms; logurl may be absent).
 */
public class ADTaker extends _AbstractHTTPPrefCacheTaker<List<ADBean>> {

	protected String strAPI;
	protected String strAppId;

	public ADTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
		super(rt);
		this.strAPI = strAPI;
		this.strAppId = strAppId;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "ADLIST-" + strAppId;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// Example: checked at 14:00, the limit is 12:00, so a list made at 11:59 is expired and
		// one made at 12:01 is not.
		Calendar gcLimit = Calendar.getInstance();
		gcLimit.add(Calendar.HOUR, -2);
		return gcDataCreationTime.before(gcLimit);
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		// rt.getCommonParameter() adds its own lang and UDID pairs after the app id.
		return strAPI + "?lang=" + strLang + "&appid=" + strAppId + "&" + rt.getCommonParameter();
	}

	@Override
	protected List<ADBean> dataProcess(String strLang, String strData) throws Exception {
		Document doc = new SAXBuilder().build(new StringReader(strData));
		List<ADBean> lstAD = new ArrayList<ADBean>();
		// getDescendants matches item elements at any depth below the root, in document order, and
		// that order becomes the list order.
		for (Element el : doc.getRootElement().getDescendants(Filters.element("item"))) {
			ADBean ad = new ADBean();
			ad.strId = el.getChildTextTrim("id");
			ad.strImageUrl = el.getChildTextTrim("image");
			ad.strUrl = el.getChildTextTrim("url");
			ad.strUrlMode = el.getChildTextTrim("urlmode");
			if (ad.strUrlMode == null)
				ad.strUrlMode = "";
			String strTiming = el.getChildTextTrim("timing");
			// An absent or empty timing gives 5000 ms. Non-numeric text throws
			// NumberFormatException, which fails the parse of the whole list.
			ad.intTiming = strTiming == null || strTiming.equals("") ? 5000 : Integer.parseInt(strTiming);
			ad.strLogUrl = el.getChildTextTrim("logurl");
			lstAD.add(ad);
		}
		return lstAD;
	}

	/** Lets go of the banners of the ads held. */
	public void freeMemory() {
		List<ADBean> lstAD = getCurrentData();
		if (lstAD != null)
			for (ADBean ad : lstAD)
				ad.freeMemory();
	}
}
