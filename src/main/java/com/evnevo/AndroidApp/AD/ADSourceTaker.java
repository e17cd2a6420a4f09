/*
 * Fetches the ad network choice for one app id from an HTTP API, caches it in preferences through
 * _AbstractHTTPPrefCacheTaker, and turns the XML reply into a map keyed by MTEL_AD_SOURCE,
 * MTEL_AD_PARAM and MTEL_AD_SETTING. The base class asks this subclass for the cache key, request
 * URL, timeout and expiry rule, then hands the fetched text to dataProcess. When reading the XML
 * throws, the map falls back to MTEL_MTELADSOURCE with the app id as its parameter. With bnTest
 * on, the fetched text is ignored and fixed test values are returned instead.
 */
package com.evnevo.AndroidApp.AD;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.evnevo.AndroidApp._AbstractHTTPPrefCacheTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.XML.QuickReaderJDOM;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ADSourceTaker extends _AbstractHTTPPrefCacheTaker<Map<String, String>> {

    protected String                 strAPI            = null;
    protected String                 strAppId          = null;
    /**
     * Optional id sent as the ADS query parameter; it starts as null, and while it is null the URL
     * leaves it out. In test mode it also selects the ADSID_SNAP branch of dataProcess.
     */
    protected String                 strADSId          = null;
    protected static final String    ADSID_MTELAD      = "ADS_A4017231-B50E-4B47-389C-D3CE95926B07";
    protected static final String    ADSID_NOAD        = "ADS_F3C2AC0F-07B2-42CA-E377-8B5F04A3C01E";
    protected static final String    ADSID_VPON        = "ADS_7E88190C-E61A-884A-C3AA-97064E9A5A03";
    protected static final String    ADSID_SNAP        = "ADS_3C0176FD-84C4-99CE-3108-A00D79AEFAEC";
    protected static final String    ADSID_ADMOB       = "ADS_983DFD77-DCA5-F1D5-E624-E9BD6F4E6835";
    protected static final String    ADSID_ADMOBMED    = "ADS_FA1E3AEE-CC37-3458-C55B-96181934B295";
    protected static final String    ADSID_AMAZE       = "ADS_A01193DC-DB62-4BFA-7E38-AE7FEB755893";
    protected static final String    ADSID_DOUBLECLICK = "ADS_A146769B-DA80-5ACE-0768-113FCA0C3A6C";

    public static final String       MTEL_AD_SETTING   = "ADSETTING";
    public static final String       MTEL_AD_PARAM     = "ADPARAM";
    public static final String       MTEL_AD_SOURCE    = "ADSOURCE";
    public static final String       MTEL_MTELADSOURCE = "MTELAD";
    public static final String       MTEL_ADMODSOURCE  = "ADMOB";
    public static final String       MTEL_AMAZESOURCE  = "AMAZE";
    public static final String       MTEL_NOADSOURCE   = "NOAD";
    public static final String       MTEL_VPONSOURCE   = "VPON";
    public static final String       MTEL_PIXELADSOURCE   = "PIXELAD";
    
    public static final String       MTEL_HOTMOBSOURCE = "HOTMOB";
    public static final String       MTEL_HOTMOB_SPLIT = ";";
    
    public static final String       MTEL_ADMOBMEDSOURCE = "ADMOBMED";
    
    public static final String       MTEL_DEFAULTADSOURCE = "DOUBLECLICK";
    public static final String       MTEL_DEFAULTADPARA = "YOUR_DOUBLECLICK_AD_UNIT_ID";
    public static final String       MTEL_DOUBLECLICKSOURCE = "DOUBLECLICK";

    /**
     * When true, dataProcess ignores the fetched text and returns strTestSource and strTestPara,
     * or the placement values for ADSID_SNAP.
     */
    protected boolean                bnTest            = false;
    protected String                 strTestSource     = MTEL_ADMODSOURCE;
    protected String                 strTestPara       = "YOUR_ADMOB_PUBLISHER_ID";
    
    protected String 				 strCurSource 	   = "";
    
    /**
     * Kept so this class can call getCurrentLang and getCommonParameter on the taker it was built
     * with.
     */
    _AbstractResourceTaker rt;
    

    public ADSourceTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
        super(rt);
        this.strAPI = strAPI;
        this.strAppId = strAppId;
      this.rt=rt;
      
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractPrefCacheTaker#getDataKeyPrefix()
     */
    @Override
    protected String getDataKeyPrefix() {
        // The key includes the current language even though isRequiredLang returns false, so each
        // app id and language pair gets its own cache entry.
        return "ADSOURCEAPI-" + strAppId + "-" +  rt.getCurrentLang();
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractPrefCacheTaker#isRequiredLang()
     */
    @Override
    protected boolean isRequiredLang() {
        return false;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractHTTPPrefCacheTaker#getHTTPUrl(java.lang.String)
     */
    @Override
    protected String getHTTPUrl(String strLang) {
        // With a null strADSId and lang "en" this gives strAPI + "?lang=en&appid=" + strAppId +
        // "&" followed by the common parameters; a non-null id inserts "&ADS=" plus the id before
        // that final "&".
        String strUrl = strAPI + "?lang=" + strLang + "&appid=" + strAppId + (strADSId != null ? "&ADS=" + strADSId : "") + "&"
            + rt.getCommonParameter();
        
        if (ISDEBUG)
            Log.d(getClass().getName(), "ADSource URL: " + strUrl);
        return strUrl;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractHTTPPrefCacheTaker#getHTTPTimeout()
     */
    @Override
    protected int getHTTPTimeout() {
        // Request timeout in milliseconds, so 15 seconds.
        return 15000;
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractHTTPPrefCacheTaker#isExpired(java.util.Calendar)
     */
    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        // Data expires once it is more than two hours old: created at 09:00 and checked at 11:30,
        // the limit is 09:30 and 09:00 is before it, so it is expired; checked at 10:30, the limit
        // is 08:30 and the data is kept.
        Calendar gcLastModitifyLimited = Calendar.getInstance();
        gcLastModitifyLimited.add(Calendar.HOUR, -2);
        return gcDataCreationTime.before(gcLastModitifyLimited);
    }

    /**
     * @see com.evnevo.AndroidApp._AbstractTaker#dataProcess(java.lang.String,
     *      java.lang.String)
     */
    @Override
    protected Map<String, String> dataProcess(String strLang, String strData) throws Exception {
        
        if (ISDEBUG)
            Log.d(getClass().getName(), "ADSource (" + strAppId + "): " + strData);
        
        Map<String, String> mpReturn = new HashMap<String, String>();
        
        // Each key is only put when its tag has text, so a reply that parses but lacks a tag
        // leaves that key out of the map.
        if (!bnTest) {
            try {
            	QuickReaderJDOM qr = new QuickReaderJDOM(strData);
            	
            	
            	if (qr != null) {
            		
            		if (qr.getTagText("itemsInfo.adkey")!=null)
            		{
                		mpReturn.put(MTEL_AD_SOURCE, qr.getTagText("itemsInfo.adkey"));
                		strCurSource = qr.getTagText("adkey");
            		}
            		
            		if (qr.getTagText("itemsInfo.adparam")!=null)
            		mpReturn.put(MTEL_AD_PARAM, qr.getTagText("itemsInfo.adparam"));
            		
            		if (qr.getTagText("itemsInfo.appsettings")!=null)
            		mpReturn.put(MTEL_AD_SETTING, qr.getTagText("itemsInfo.appsettings"));
            		
            	}
               
            } 
            catch (Exception ex) {
                //parsing fail, then use MTEL AD
                if (ISDEBUG)
                    Log.d(getClass().getName(), "ADSource Fail: " + ex.toString());
                // Any exception while reading the XML falls back to MTEL_MTELADSOURCE with the app
                // id as parameter, so callers still get a source; entries put before the exception
                // stay in the map.
                mpReturn.put(MTEL_AD_SOURCE, MTEL_MTELADSOURCE);
                mpReturn.put(MTEL_AD_PARAM, strAppId);
            }
        } 
        else {
            // In test mode with ADSID_SNAP the source is MTEL_PIXELADSOURCE, and a parameter is
            // set only when strAppId matches one of three ResourceTaker ids; any other app id
            // yields a source but no MTEL_AD_PARAM.
            if (ADSID_SNAP.equals(strADSId)) {
                mpReturn.put(MTEL_AD_SOURCE, MTEL_PIXELADSOURCE);
                
                if (strAppId.equals(ResourceTaker.MTEL_ADSID))
                    mpReturn.put(MTEL_AD_PARAM, "YOUR_PIXELAD_PLACEMENT_ID_1");
                
                if (strAppId.equals(ResourceTaker.MTEL_ADSID_BOTTOMBANNER))
                    mpReturn.put(MTEL_AD_PARAM, "YOUR_PIXELAD_PLACEMENT_ID_2");

                if (strAppId.equals(ResourceTaker.MTEL_ADSID_CARZYAD))
                    mpReturn.put(MTEL_AD_PARAM, "YOUR_PIXELAD_PLACEMENT_ID_3");
                
                
            } else {
                mpReturn.put(MTEL_AD_SOURCE, strTestSource);
                mpReturn.put(MTEL_AD_PARAM, strTestPara);
            }
            
        }
        
        if (ISDEBUG)
            Log.d(getClass().getName(), "ADSource (" + strAppId + ") got Key: " + mpReturn.get(MTEL_AD_SOURCE));
        
        if (ISDEBUG)
            Log.d(getClass().getName(), "ADSource (" + strAppId + ") got Param: " + mpReturn.get(MTEL_AD_PARAM));
        
        if (ISDEBUG)
            Log.d(getClass().getName(), "ADSource (" + strAppId + ") got Setting: " + mpReturn.get(MTEL_AD_SETTING));
        
        return mpReturn;
    }

}
