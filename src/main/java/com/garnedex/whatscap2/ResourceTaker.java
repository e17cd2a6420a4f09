/*
 * Acts as the app-wide hub: one instance, made by getInstance, builds every data taker, ad taker
 * and helper once and hands the same objects out through getters, so all screens share one set of
 * caches and network clients. It also holds the API URL templates, whose ===NAME=== tokens are
 * replaced before a request, plus report categories and event names. User state lives in two
 * stores: the UserInfo shared preferences (token, email, country, filter flags, bookmarked photo
 * ids) and the inherited getSetting/setSetting store (rating prompt, what's-new and first-run
 * flags). Bookmark writes all pass through saveFavPhotoId, which dedupes, stores a semicolon list
 * and can push both bookmark lists to SocialUtil for backup.
 */
package com.garnedex.whatscap2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garnedex.whatscap2.bean.PhotoBean;
import com.garnedex.whatscap2.taker.AdPhotoTaker;
import com.garnedex.whatscap2.taker.CategoryListTaker;
import com.garnedex.whatscap2.taker.CombinedKeywordListTaker;
import com.garnedex.whatscap2.taker.ExtraFeatureSCShareTaker;
import com.garnedex.whatscap2.taker.ExtraFeatureShareTaker;
import com.garnedex.whatscap2.taker.ExtraFeaturesEnterTaker;
import com.garnedex.whatscap2.taker.ExtraFeaturesTaker;
import com.garnedex.whatscap2.taker.ForgetPasswordTaker;
import com.garnedex.whatscap2.taker.InstantRewardHotTaker;
import com.garnedex.whatscap2.taker.InstantRewardNewTaker;
import com.garnedex.whatscap2.taker.InstantRewardTaker;
import com.garnedex.whatscap2.taker.LevelRankTableTaker;
import com.garnedex.whatscap2.taker.PhotoCommentTaker;
import com.garnedex.whatscap2.taker.PhotoCreationListTaker;
import com.garnedex.whatscap2.taker.PhotoFavListTaker;
import com.garnedex.whatscap2.taker.PhotoHotListTaker;
import com.garnedex.whatscap2.taker.PhotoNewListTaker;
import com.garnedex.whatscap2.taker.PhotoRecommendTaker;
import com.garnedex.whatscap2.taker.PostPhotoCommentTaker;
import com.garnedex.whatscap2.taker.PublishCategoryListTaker;
import com.garnedex.whatscap2.taker.PublishPhotoListTaker;
import com.garnedex.whatscap2.taker.PublishTagNatureListTaker;
import com.garnedex.whatscap2.taker.RecaptionPhotoHotListTaker;
import com.garnedex.whatscap2.taker.RecaptionPhotoLikeTaker;
import com.garnedex.whatscap2.taker.RecaptionPhotoNewListTaker;
import com.garnedex.whatscap2.taker.ReportPhotoTaker;
import com.garnedex.whatscap2.taker.SearchTaker;
import com.garnedex.whatscap2.taker.SettingTaker;
import com.garnedex.whatscap2.taker.SharePhotoTaker;
import com.garnedex.whatscap2.taker.TagListTaker;
import com.garnedex.whatscap2.taker.TagNatureListTaker;
import com.garnedex.whatscap2.taker.Top50PhotoTaker;
import com.garnedex.whatscap2.taker.UserHotPhotoListTaker;
import com.garnedex.whatscap2.taker.UserInfoTaker;
import com.garnedex.whatscap2.taker.UserNewPhotoListTaker;
import com.garnedex.whatscap2.taker.VersionCheckTaker;
import com.garnedex.whatscap2.taker.WeeklyRankTableTaker;
import com.garnedex.whatscap2.util.ADUtil;
import com.garnedex.whatscap2.util.RTPlug;
import com.garnedex.whatscap2.util.SocialUtil;
import com.evnevo.AndroidApp.AD.ADSourceTaker;
import com.evnevo.AndroidApp.AD.ADTaker;
import com.evnevo.AndroidApp.AD.CrazyADTaker;
import com.evnevo.AndroidApp.Cache.GetCacheDir;
import com.evnevo.AndroidApp.FB.FacebookRTPlugin;
import com.evnevo.AndroidApp.Logging.LogTool;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp.gcm.GCMRegister;
import com.evnevo.IO.SerializableObjectTools;
import com.evnevo.Tools.Net.NetUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Construction is protected, so getInstance is the way in; the inherited static _self holds the
 * one instance.
 */
public class ResourceTaker extends _AbstractResourceTaker {
	
	/**
	 * The ad-source endpoint is used by all four ADSourceTaker instances and the ad-list endpoint
	 * by ADTaker and CrazyADTaker; inside each group the takers differ only by the id passed with
	 * them in the constructor.
	 */
	public static final String MTEL_ADSOURCE_API = "http://ad.example/java/ad/appsadss.api";
	public static final String MTEL_MTELAD_API = "http://ad.example/java/ad/adlist.api";
	/**
	 * These ids are mutable statics, but the constructor reads them only once, so changing one
	 * after getInstance has run does not reach takers that are already built.
	 */
	public static String MTEL_ADSID = "YOUR_AD_APP_ID";
	public static String MTEL_ADSID_CARZYAD = "YOUR_CRAZY_AD_APP_ID";
	public static String MTEL_ADSID_BOTTOMBANNER = "YOUR_BOTTOM_BANNER_AD_APP_ID";
	public static String MTEL_ADSID_MEGA = "YOUR_MEGA_AD_APP_ID";
	
	/**
	 * Fallback source names and parameters for each ad slot (main, bottom banner, crazy, mega);
	 * none is read in this class. MTEL_DEFAULT_MEGASETTING is a JSON object giving a size of 250
	 * by 250.
	 */
	public static String MTEL_DEFAULT_ADSOURCE = "PIXELAD";
	public static String MTEL_DEFAULT_ADPARAM = "YOUR_PIXELAD_ID";
	public static String MTEL_DEFAULT_BOTTOMADSOURCE = "PIXELAD";
	public static String MTEL_DEFAULT_BOTTOMADPARAM = "YOUR_BOTTOM_PIXELAD_ID";
	public static String MTEL_DEFAULT_CRAZYADSOURCE = "PIXELAD";
	public static String MTEL_DEFAULT_CRAZYADPARAM = "YOUR_CRAZY_PIXELAD_ID";
	public static String MTEL_DEFAULT_MEGAADSOURCE = "DOUBLECLICK";
	public static String MTEL_DEFAULT_MEGAADPARAM = "YOUR_DOUBLECLICK_AD_UNIT";
	public static String MTEL_DEFAULT_MEGASETTING = "{\"width\":250,\"height\":250}";
	
	/**
	 * The constructor hands DATACACHEPATH to every caching taker, so their stored responses share
	 * this one folder name; IMAGECACHEPATH is not read in this class.
	 */
	public static final String DATACACHEPATH = "takerdata";
	public static final String IMAGECACHEPATH = "imgcache";

	/**
	 * Rewritten on every construction from the external cache dir; because the value is built by
	 * string concatenation, a null dir becomes the text "null".
	 */
	public static String CACHEBASEPATH = "";

	// usage report interface
	public static final String HTTPAPI_MTELREPORT = "http://report.example/java/report/reportdaily.api";
	/**
	 * The constructor passes this id and the encryption key, with HTTPAPI_MTELREPORT, to LogTool.
	 * The CAT constants below are report category names.
	 */
	public static final String MTELREPORT_APPID = "YOUR_APP_ID";
	public static final String MTELREPORT_CAT_RUNTIME = "runtime";
	public static final String MTELREPORT_CAT_APPVER = "appver";
	public static final String MTELREPORT_CAT_APPLANG = "applang";
	public static final String MTELREPORT_CAT_OSVER = "osver";
	public static final String MTELREPORT_CAT_SECTION = "section";
	public static final String MTELREPORT_CAT_FEATURE = "feature";
	public static final String MTELREPORT_CAT_APPCRASH = "appcrash";
	
	public static final String MTELREPORT_FEATURE_APPSTART = "appstart";
	/**
	 * Sent as the text "3", not as a number.
	 */
	public static final String MTELREPORT_RUNTIME_3MINS = "3";
	
	public static String MTELREPORT_LANG_ZH_TW = "zh_TW";
	public static String MTELREPORT_LANG_EN_US = "en_US";
	
	private static final boolean ISDEV = false;
	public static final String MTELREPORT_ENC_KEY = "YOUR_REPORT_ENC_KEY";
	
	/**
	 * Each app API URL below is this base plus a path. Tokens like ===COUNTRY=== must be replaced
	 * with real values, using the HTTP_PATH_PARAMETER constants as the text to find, before the
	 * URL is requested; e.g. HTTP_MTEL_SETTING with country HK and version 10 ends in
	 * app/setting/HK/android/10.json.
	 */
	private static final String HTTP_MTEL_DOMAIN = "http://api.example/java/app/apis/";
	public static final String HTTP_MTEL_VERSION_CHECK = HTTP_MTEL_DOMAIN + "app/version.json";
	public static final String HTTP_MTEL_EXTRAFEATURES = HTTP_MTEL_DOMAIN + "app/extrafeatures/===COUNTRY===/===LANG===/===DT===/===VERSION===.json";
	public static final String HTTP_MTEL_EXTRAFEATURES_ENTER = HTTP_MTEL_DOMAIN + "app/extrafeatures/enter/===FEATUREID===/===COUNTRY===/===LANG===.json";
	public static final String HTTP_MTEL_EXTRAFEATURES_SHARE = HTTP_MTEL_DOMAIN + "app/extrafeatures/shared/===FEATUREID===/===COUNTRY===/===LANG===.json";
	public static final String HTTP_MTEL_EXTRAFEATURES_SCSHARE = HTTP_MTEL_DOMAIN + "app/extrafeatures/scshared/===FEATUREID===/===COUNTRY===/===LANG===.json";
	
	public static final String HTTP_MTEL_SETTING = HTTP_MTEL_DOMAIN + "app/setting/===COUNTRY===/android/===VERSION===.json";
	public static final String HTTP_MTEL_PHOTO_FAV = HTTP_MTEL_DOMAIN + "photo/fav.json";
	/**
	 * Hot and new lists carry seven tokens. ===CATORTAG=== and ===ID=== have no constant below, so
	 * their literal text must be matched, and ===TYPE=== is the same text as
	 * HTTP_PATH_PARAMETER_TAGNATUREID.
	 */
	public static final String HTTP_MTEL_PHOTO_HOT2 = HTTP_MTEL_DOMAIN + "photo/hot/===CATORTAG===/===COUNTRY===/===LANG===/android/===ID===/===TYPE===/===ADULT===/===PAGE===.json";
	public static final String HTTP_MTEL_PHOTO_NEW2 = HTTP_MTEL_DOMAIN + "photo/new/===CATORTAG===/===COUNTRY===/===LANG===/android/===ID===/===TYPE===/===ADULT===/===PAGE===.json";
	public static final String HTTP_MTEL_PHOTO_TOP = HTTP_MTEL_DOMAIN + "photo/top.json";
	public static final String HTTP_MTEL_PHOTO_SEARCH = HTTP_MTEL_DOMAIN + "photo/search.json";
	public static final String HTTP_MTEL_CAT_LIST = HTTP_MTEL_DOMAIN + "cattag/getcategorylist.json";
	public static final String HTTP_MTEL_CAT_LIST2 = HTTP_MTEL_DOMAIN + "cattag/category/list/android/===COUNTRY===/===LANG===/===ADULT===.json";
	public static final String HTTP_MTEL_PUBLISHCAT_LIST = HTTP_MTEL_DOMAIN + "cattag/cat/publist/android/===COUNTRY===/===LANG===/===ADULT===.json";
	public static final String HTTP_MTEL_TAGNATURE_LIST = HTTP_MTEL_DOMAIN + "cattag/tagnature/list.json";
	public static final String HTTP_MTEL_TAGNATURE_PUBLISHLIST = HTTP_MTEL_DOMAIN + "cattag/tagnature/publishlist.json";
	public static final String HTTP_MTEL_TAG_LIST = HTTP_MTEL_DOMAIN + "cattag/tag/list/android/===COUNTRY===/===LANG===/nature/===TYPE===/===ADULT===.json";
	public static final String HTTP_MTEL_REPORT = HTTP_MTEL_DOMAIN + "photo/report/===PHOTOID===";
	
	public static final String HTTP_MTEL_PHOTO_GETCOMMENT = HTTP_MTEL_DOMAIN + "photo/getcomment/===PHOTOID===.json";
	public static final String HTTP_MTEL_PHOTO_POSTCOMMENT = HTTP_MTEL_DOMAIN + "photo/comment/===PHOTOID===.json";
	/**
	 * A comment made of a photo puts both photo ids in the path; ===COMMENTPHOTO=== has no
	 * matching constant here.
	 */
	public static final String HTTP_MTEL_PHOTO_POSTCOMMENT_BYPHOTO = HTTP_MTEL_DOMAIN + "photo/comment/===PHOTOID===/by/photo/===COMMENTPHOTO===.json";
	public static final String HTTP_MTEL_PHOTO_RECOMMEND = HTTP_MTEL_DOMAIN + "photo/recommend/===COUNTRY===/===LANG===/===DT===/===ADULT===/===PAGE===.json";
	
	public static final String HTTP_MTEL_VIEWADPHOTO = HTTP_MTEL_DOMAIN + "ad/view/===PHOTOID===";
	public static final String HTTP_MTEL_CLICKPHOTO = HTTP_MTEL_DOMAIN + "ad/click/===PHOTOID===";
	
	public static final String HTTP_MTEL_LOGIN = HTTP_MTEL_DOMAIN + "user/login.json";
	public static final String HTTP_MTEL_CREATEACC = HTTP_MTEL_DOMAIN + "user/create.json";
	public static final String HTTP_MTEL_SHARE = HTTP_MTEL_DOMAIN + "photo/shared/===PHOTOID===";
	public static final String HTTP_MTEL_SHAREADPHOTO = HTTP_MTEL_DOMAIN + "ad/shared/===PHOTOID===";
	public static final String HTTP_MTEL_SHARESCADPHOTO = HTTP_MTEL_DOMAIN + "ad/scshared/===COUNTRY===/===LANG===/===PHOTOID===.json";
	public static final String HTTP_MTEL_SHARE_WITHCATTAG = HTTP_MTEL_DOMAIN + "photo/shared/===PHOTOID===/===CATID===/===TAGID===";
	public static final String HTTP_MTEL_FORGET_PASSWORD = HTTP_MTEL_DOMAIN + "user/forget.json";
	public static final String HTTP_MTEL_UPDATE_USERNAME = HTTP_MTEL_DOMAIN + "user/update/username.json";
	public static final String HTTP_MTEL_UPDATE_EMAIL = HTTP_MTEL_DOMAIN + "user/update/email.json";
	public static final String HTTP_MTEL_UPDATE_PASSWORD = HTTP_MTEL_DOMAIN + "user/update/password.json";
	/**
	 * This template uses the two-sign token ==LEVEL==, not the three-sign form the others use, so
	 * code filling it must look for that exact text.
	 */
	public static final String HTTP_MTEL_RANKTABLE_LEVEL = HTTP_MTEL_DOMAIN + "user/rank/==LEVEL==.json";
	public static final String HTTP_MTEL_RANKTABLE_WEEKLY = HTTP_MTEL_DOMAIN + "user/rank/weekly.json";
	
	public static final String HTTP_MTEL_AUTOLOGIN = HTTP_MTEL_DOMAIN + "user/login/again.json";
	public static final String HTTP_MTEL_ADPHOTOLIST = HTTP_MTEL_DOMAIN + "ad/photolist.json";
	/**
	 * HTTP_MTEL_REG_PUSH and HTTPAPI_REGISTER_PUSH hold the same address; only
	 * HTTPAPI_REGISTER_PUSH is passed to GCMRegister in the constructor.
	 */
	public static final String HTTP_MTEL_REG_PUSH = HTTP_MTEL_DOMAIN + "app/push.json";
	
	public static final String HTTP_MTEL_SOCIALCONNECT_LOGIN = HTTP_MTEL_DOMAIN + "social/login/===COUNTRY===/===LANG===/===TYPE===.json";
	public static final String HTTP_MTEL_SOCIALCONNECT_BACKUP = HTTP_MTEL_DOMAIN + "social/backup.json";
	public static final String HTTP_MTEL_SOCIALCONNECT_RELOGIN = HTTP_MTEL_DOMAIN + "social/relogin/===COUNTRY===/===LANG===.json";
	public static final String HTTP_MTEL_SOCIALCONNECT_RESTORE = HTTP_MTEL_DOMAIN + "social/restore.json";
	/**
	 * ===DT=== in these paths takes HTTP_PATH_PARAMETER_DEVICETYPE_ANDROID, the same value
	 * getCommonParameter sends as dt.
	 */
	public static final String HTTP_MTEL_SOCIALCONNECT_PUBLISHER_CREATE = HTTP_MTEL_DOMAIN + "social/publisher/create/===DT===/===COUNTRY===/===LANG===.json";
	public static final String HTTP_MTEL_SOCIALCONNECT_PUBLISHER_LINK = HTTP_MTEL_DOMAIN + "social/publisher/link/===DT===/===COUNTRY===/===LANG===.json";
	
	public static final String HTTP_MTEL_USERINFO = HTTP_MTEL_DOMAIN + "user/user/===USERID===.json";
	public static final String HTTP_MTEL_USERNEWUPLOADPHOTO = HTTP_MTEL_DOMAIN + "photo/user/===USERID===/new.json";
	public static final String HTTP_MTEL_USERHOTPHOTO = HTTP_MTEL_DOMAIN + "photo/user/===USERID===/hot.json";
	public static final String HTTP_MTEL_RECAPTION_NEW = HTTP_MTEL_DOMAIN + "photo/recaption/new.json"; // recaption
	/**
	 * The numbered recaption variants take a category and a page in the path; the plain ones have
	 * no tokens.
	 */
	public static final String HTTP_MTEL_RECAPTION_NEW2 = HTTP_MTEL_DOMAIN + "photo/recaption/===CATID===/new/===PAGE===.json"; // recaption
	public static final String HTTP_MTEL_RECAPTION_HOT = HTTP_MTEL_DOMAIN + "photo/recaption/hot.json"; // recaption
	public static final String HTTP_MTEL_RECAPTION_HOT2 = HTTP_MTEL_DOMAIN + "photo/recaption/===CATID===/hot/===PAGE===.json"; // recaption
	public static final String HTTP_MTEL_RECAPTION_CREATION = HTTP_MTEL_DOMAIN + "photo/recaption/===PHOTOID===.json"; // recaption, creation
	public static final String HTTP_MTEL_RECAPTION_PUBLISH = HTTP_MTEL_DOMAIN + "photo/recaption/user/===USERID===.json"; // recaption, publish
	public static final String HTTP_MTEL_RECAPTION_LIKE = HTTP_MTEL_DOMAIN + "photo/like/===PHOTOID===.json"; // recaption, like
	public static final String HTTP_MTEL_UPLOAD_SECONDCREATION = HTTP_MTEL_DOMAIN + "photo/upload/2ndcreation"; // 2ndcreation
	public static final String HTTP_MTEL_UPLOAD = HTTP_MTEL_DOMAIN + "photo/upload"; // upload
	public static final String HTTP_MTEL_MIGRATIONBACKUP = HTTP_MTEL_DOMAIN + "migration/backup.json"; // backup
	public static final String HTTP_MTEL_MIGRATIONRESTORE = HTTP_MTEL_DOMAIN + "migration/restore.json"; // restore
	
	public static final String HTTP_MTEL_SEARCHWORD_COMBINED = HTTP_MTEL_DOMAIN + "search/words/combined.json"; // search keyword
	
	/**
	 * The new and hot instant reward lists page through ===PAGE===; the top list has no page
	 * token.
	 */
	public static final String HTTP_MTEL_INSTANTREWARD_TOP = HTTP_MTEL_DOMAIN + "photo/irtop/photo/===COUNTRY===/===LANG===/android.json";
	public static final String HTTP_MTEL_INSTANTREWARD_NEW = HTTP_MTEL_DOMAIN + "photo/new/instant/===COUNTRY===/===LANG===/android/===PAGE===.json";
	public static final String HTTP_MTEL_INSTANTREWARD_HOT = HTTP_MTEL_DOMAIN + "photo/hot/today/===COUNTRY===/===LANG===/android/===PAGE===.json";
	
	/**
	 * Texts to search for in the templates above; HTTP_PATH_PARAMETER_DEVICETYPE_ANDROID is
	 * instead the value that replaces ===DT===.
	 */
	public static final String HTTP_PATH_PARAMETER_COUNTRY = "===COUNTRY===";
	public static final String HTTP_PATH_PARAMETER_LANG = "===LANG===";
	public static final String HTTP_PATH_PARAMETER_DEVICETYPE = "===DT===";
	public static final String HTTP_PATH_PARAMETER_DEVICETYPE_ANDROID = "android";
	public static final String HTTP_PATH_PARAMETER_VERSION = "===VERSION===";
	public static final String HTTP_PATH_PARAMETER_CATID = "===CATID===";
	public static final String HTTP_PATH_PARAMETER_TAGID = "===TAGID===";
	public static final String HTTP_PATH_PARAMETER_TAGNATUREID = "===TYPE===";
	
	public static final String HTTP_PATH_PARAMETER_ADULT = "===ADULT===";
	
	public static final String HTTP_PATH_PARAMETER_PAGE = "===PAGE===";
	
	public static final String HTTP_PATH_PARAMETER_UID = "===USERID===";
	public static final String HTTP_PATH_PARAMETER_PHOTOID = "===PHOTOID===";
	
	/**
	 * Mutable push settings; the constructor passes the sender id, token base and this URL to
	 * GCMRegister.getInstance. REGISTER_PUSH_APPID and gcmAccount are not read in this class.
	 */
	public static String HTTPAPI_REGISTER_PUSH = "http://api.example/java/app/apis/app/push.json";
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String REGISTER_PUSH_APPID = "YOUR_APP_ID";
	public static String PUSH_TOKEN_BASE = "YOUR_PUSH_TOKEN_BASE";
	
	public static String gcmAccount = "push@mail.example";
	
	private static final long GCM_REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600 * 24 * 3; // 3 days
	
	/**
	 * Both permission arrays are passed to FacebookRTPlugin in initFacebookRTPlugin.
	 */
	public static final String FACEBOOKAPP_READ_PERMISSION[] = new String[] { "email", "public_profile", "read_friendlists" };
	public static final String FACEBOOKAPP_PUBLISH_PERMISSION[] = new String[] { "publish_actions" };
	/**
	 * Arrays.asList returns a fixed-size list backed by the array, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> FACEBOOKAPP_PUBLISH_PERMISSION_LIST = Arrays.asList(FACEBOOKAPP_PUBLISH_PERMISSION);
	
	/**
	 * Null until initFacebookRTPlugin runs; isSessionValid, facebookLogin and facebookLogout use
	 * it without a null test, so that call must come first.
	 */
	private FacebookRTPlugin facebookRT;
	/**
	 * Kept only in memory: it starts false in each process and is never saved.
	 */
	private boolean isApplicationResume = false;
	
	/**
	 * In this class it only prefixes bookmark log lines.
	 */
	public static final String FAV_IMAGE_LIST = "favlist";
	public static final String FLURRY_APPID = "YOUR_FLURRY_APP_ID";
	
	/**
	 * Event names follow, with each event's parameter names and their allowed values indented
	 * beneath it.
	 */
	public static final String FLURRY_EVENT_APPSTART = "App Start";
	public static final String FLURRY_PARAMETER_APPSTART_FROM = "FROM";
		public static final String FLURRY_PARAMETER_APPSTART_FROM_NORMAL = "normal";
		public static final String FLURRY_PARAMETER_APPSTART_FROM_PUSH = "push";
		public static final String FLURRY_PARAMETER_APPSTART_FROM_CAMERA = "camera";
		public static final String FLURRY_PARAMETER_APPSTART_FROM_EXTERNALAPP = "externalapp";
	public static final String FLURRY_PARAMETER_APPSTART_LANG = "Language";
	public static final String FLURRY_PARAMETER_APPSTART_APP_VERSION = "App Version";
	public static final String FLURRY_EVENT_CREATEACCOUNT = "Create Account";
	public static final String FLURRY_EVENT_LOGIN = "Login";
	public static final String FLURRY_EVENT_LOGOUT = "Logout";
	public static final String FLURRY_EVENT_FB_LOGIN = "FB Login";
	public static final String FLURRY_EVENT_FORGETPW = "Forget Password";
	public static final String FLURRY_PARAMETER_USERNAME = "User Name";
	public static final String FLURRY_EVENT_EDITPROFILE = "Edit Profile";
	public static final String FLURRY_EVENT_OTHERPOFILE = "Other User Profile";
	public static final String FLURRY_EVENT_OWNPROFILE = "Own Profile";
	public static final String FLURRY_EVENT_OWN_LATEST_PHOTOLIST = "Own Latest Submit Photo List";
	public static final String FLURRY_EVENT_OTHER_LATEST_PHOTOLIST = "Other User Latest Submit Photo List";
	public static final String FLURRY_EVENT_OWN_MOSTSHARE_PHOTOLIST = "Own Most Share Photo List";
	public static final String FLURRY_EVENT_OTHER_MOSTSHARE_PHOTOLIST = "Other User Most Share Photo List";
	public static final String FLURRY_EVENT_FREE_GIVEAWAY_LIST = "Free Giveaway List";
	
	public static final String FLURRY_EVNET_SELFIE = "Selfie Extra Feature";
		public static final String FLURRY_PARAMETER_SELFIE_NAME = "Name";
		public static final String FLURRY_EVNET_SELFIE_CREATION = "Creation Selfie";
		public static final String FLURRY_EVNET_ACTION_POSTIMAGEFORSELFIE = "Action - Pick Image for Selfie";
		public static final String FLURRY_EVNET_ACTION_SHARE_SELFIE = "Action - Share Selfie";
		public static final String FLURRY_EVNET_ACTION_TAKE_PHOTO = "Action - Take Photo";
		public static final String FLURRY_EVNET_ACTION_SHARE_SELFIE_WITH_SC = "Action - Facebook Share Selfie with Social Connect";
	
	public static final String FLURRY_EVENT_LOADIMAGE_BY_HOMEPAGE_RECOMMEND = "Load Recommend Photo List on Homepage";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_HOMEPAGE_HOT = "Load Hot Image List on Homepage";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_HOMEPAGE_NEW = "Load Latest Image List on Homepage";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_HOMEPAGE_FAV = "Load Bookmarked Image List on Homepage";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_CATEGORY_HOT = "Load Hot Image List By Category";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_CATEGORY_NEW = "Load Latest Image List By Category";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_CATEGORY_FAV = "Load Bookmarked Image List By Category";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_CATEGORY_RECOMMEND = "Load Recommend Photo List";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_TAG_HOT = "Load Hot Image List By Tag";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_TAG_NEW = "Load Latest Image List By Tag";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_TAG_FAV = "Load Bookmarked Image List By Tag";
	public static final String FLURRY_EVENT_LOADIMAGE_BY_HOMEPAGE_SECONDCREATION = "Load SecondCreation Photo List on Homepage";
	public static final String FLURRY_EVENT_LOADIMAGE_TOP50 = "Top 50 Image List";
	public static final String FLURRY_PARAMETER_LOADIMAGE_BY_CATEGORY_CATEGORY_NAME = "Category Name";
	public static final String FLURRY_PARAMETER_LOADIMAGE_BY_TAG_TAGNATURE = "Tag Nature Name";
		public static final String FLURRY_PARAMETER_LOADIMAGE_BY_TAG_TAGNATURE_GENERAL = "General";
	public static final String FLURRY_PARAMETER_LOADIMAGE_BY_TAG_TAGNAME = "Tag Name";
		public static final String FLURRY_PARAMETER_LOADIMAGE_BY_TAG_TAGNAME_ALL = "All";
	public static final String FLURRY_PARAMETER_LOADIMAGE_ISLOADMORE = "Is Load More";
		public static final String FLURRY_PARAMETER_LOADIMAGE_ISLOADMORE_YES = "Y";
		public static final String FLURRY_PARAMETER_LOADIMAGE_ISLOADMORE_NO = "N";
	
	public static final String FLURRY_EVENT_RECAPTION_CREATION = "Create Recaption";
	public static final String FLURRY_EVENT_LOADING_BY_RECAPTION_HOT = "Load Hot Recaption Image List";
	public static final String FLURRY_EVENT_LOADING_BY_RECAPTION_NEW = "Load New Recaption Image List";
	public static final String FLURRY_EVENT_LOADING_BY_RECAPTION_FAV = "Load Bookmarked Recaption Image List";
	public static final String FLURRY_EVENT_LOADING_BY_RECAPTION_USER = "Load User Recaption Image List";
	public static final String FLURRY_EVENT_LOADING_BY_RECAPTION_CREATE = "Load Created Recaption Image List";
	public static final String FLURRY_EVENT_ACTION_RECAPTION_PUBLISH = "Action - Publish Recaption";
	public static final String FLURRY_EVENT_ACTION_RECAPTION_SHARE = "Action - Share Recaption";
	public static final String FLURRY_EVENT_ACTION_RECAPTION_SAVE = "Action - Save Recaption";
	
	public static final String FLURRY_EVENT_RANKING_ALLTIME = "Most Share Table All Time";
	public static final String FLURRY_EVENT_RANKING_WEEKLY = "Most Share Table Weeky";
	public static final String FLURRY_PARAMETER_RANKING_LEVEL = "Level";
	
	public static final String FLURRY_PARAMETER_POST_COMMENT_WITH = "With";
		public static final String FLURRY_PARAMETER_POST_COMMENT_WITH_PHOTO = "With";
		public static final String FLURRY_PARAMETER_POST_COMMENT_WITH_TEXT = "With";
		
	public static final String FLURRY_EVENT_VISIT_AD = "Visit Ad Photo Url";
	public static final String FLURRY_PARAMETER_VISIT_AD_PHOTOID = "Photo Id";
	
	public static final String FLURRY_EVENT_REPORTIMAGE = "Report Image";
	
	public static final String FLURRY_EVENT_UPLOADIMAGE = "Upload Image";
	
	public static final String FLURRY_EVENT_SEARCHIMAGE = "Search Image";
	public static final String FLURRY_PARAMETER_SEARCHIMAGE_SUGGESTEDFROM = "From suggested keywords";
	public static final String FLURRY_PARAMETER_SEARCHIMAGE_SUGGESTEDFROM_SELF = "Self";
	public static final String FLURRY_PARAMETER_SEARCHIMAGE_SUGGESTEDFROM_RECENT = "Recent";
	public static final String FLURRY_PARAMETER_SEARCHIMAGE_SUGGESTEDFROM_TOP = "Top";
	public static final String FLURRY_PARAMETER_SEARCHIMAGE = "Search keywords";
	
	public static final String FLURRY_EVENT_SETTING = "Setting";
	public static final String FLURRY_EVENT_INSTANTREWARD = "Instant Rewards";
	public static final String FLURRY_EVENT_INSTANTREWARD_GUIDE = "Load Instant Rewards Guide";
	public static final String FLURRY_EVENT_INSTANTREWARD_HOT = "Load Instant Rewards Hot";
	public static final String FLURRY_EVENT_INSTANTREWARD_NEW = "Load Instant Rewards New";
	public static final String FLURRY_EVENT_COMMENTDIALOG = "Comment Dialog";
	public static final String FLURRY_EVENT_USERSETTING = "User-Setting";
	public static final String FLURRY_EVENT_PICKIMAGE = "Pick Image";
	public static final String FLURRY_EVENT_PICKIMAGE_RECAPTION = "Pick Recaption Image";
	public static final String FLURRY_EVENT_PICKIMAGE_TOP50 = "Pick Top 50 Image List";
	public static final String FLURRY_EVENT_CUSTOMLAYOUT = "Custom Layout";
	
	public static final String FLURRY_EVENT_ACTION_SHARE_AD = "Action - Share Ad Photo";
	
	public static final String FLURRY_EVENT_MIGRATION = "Migration";
		public static final String FLURRY_EVENT_ACTION_GETCODE = "Action - Get Migration Code";
		public static final String FLURRY_EVENT_ACTION_PUTCODE = "Action - Input Migration Code";
	
	public static final String FLURRY_PARAMETER_SETTING_COUNTRY = "Country";
	
	public static final String FLURRY_PARAMETER_SETTING_COUNTRY_HK = "HK";
	public static final String FLURRY_PARAMETER_SETTING_COUNTRY_TW = "TW";
	public static final String FLURRY_PARAMETER_SETTING_COUNTRY_CN = "CN";
	public static final String FLURRY_PARAMETER_SETTING_COUNTRY_INT = "INT";
	
	public static final String FLURRY_PARAMETER_SETTING_FILTER = "Filter";
	
	public static final String FLURRY_PARAMETER_SETTING_FILTER_ON = "On";
	public static final String FLURRY_PARAMETER_SETTING_FILTER_OFF = "Off";
	
	public static final String FLURRY_PARAMETER_SETTING_LOGINSTATUS = "LoginStatus";
	public static final String FLURRY_PARAMETER_SETTING_LOGINSTATUS_BOTH = "Both";
	public static final String FLURRY_PARAMETER_SETTING_LOGINSTATUS_PUBLISHER = "Publisher Only";
	public static final String FLURRY_PARAMETER_SETTING_LOGINSTATUS_FB = "Facebook Only";
	public static final String FLURRY_PARAMETER_SETTING_LOGINSTATUS_SEPARATE = "Separate";
	public static final String FLURRY_PARAMETER_SETTING_LOGINSTATUS_NONE = "None";
	
	public static final String FLURRY_EVENT_ACTION_SHARE = "Action - Share Image";
		public static final String FLURRY_PARAMETER_ACTION_SHARE_TO = "To";
		public static final String FLURRY_PARAMETER_ACTION_SHARE_AD_TO = "To";
			public static final String FLURRY_PARAMETER_ACTION_SHARE_TO_OTHER = "Other";
	public static final String FLURRY_EVENT_ACTION_SHARETOFRIENDS = "Action - Share to friends";
	public static final String FLURRY_EVENT_ACTION_SAVEIMAGE = "Action - Download Image";
	public static final String FLURRY_EVENT_ACTION_PICKIMAGE = "Action - Pick Image";
	public static final String FLURRY_EVENT_ACTION_BOOKMARK = "Action - Bookmark Image";
	public static final String FLURRY_EVENT_ACTION_UNBOOKMARK = "Action - Un-bookmark Image";
	public static final String FLURRY_EVENT_ACTION_POST_COMMENT = "Action - Post Comment";
	public static final String FLURRY_EVENT_ACTION_GOTORATE = "Action - Go to Rate";
	public static final String FLURRY_EVENT_ACTION_UPLOADIMAGE = "Action - upload image";
	
	public static final String FLURRY_EVENT_ACTION_OPENMENU = "Action - Open Menu";
	public static final String FLURRY_EVENT_ACTION_OPENSUBMENU = "Action - Open Sub Menu";
		public static final String FLURRY_PARAMETER_ACTION_OPENSUBMENU_NAME = "Sub Menu Name";
	public static final String FLURRY_EVENT_ACTION_FB_LOGIN = "Action - FB Login";
	public static final String FLURRY_EVENT_ACTION_FB_LOGOUT = "Action - FB Logout";

	
	/**
	 * Keys inside the UserInfo preferences file. Any key passed as type to the bookmark methods
	 * holds a semicolon-separated id list; PREFS_FAVPHOTO and PREFS_RECAPTION_FAVPHOTO are the two
	 * lists syncFavPhoto backs up.
	 */
	protected static final String PREFS_USER_INFO = "UserInfo";
	protected static final String PREFS_EMAIL = "email";
	protected static final String PREFS_TOKEN = "token";
	protected static final String PREFS_UID = "uid";
	protected static final String PRERS_FILTERON = "filteron";
	protected static final String PRERS_FILTERALERT = "filteralert";
	protected static final String PREFS_FAVPHOTO = "favphotos";
	protected static final String PREFS_RESTOREKEY = "restorekey";
	protected static final String PREFS_RESTOREKEY_GETDATE = "restorekeydate";
	protected static final String PREFS_RECAPTION_LIKEPHOTO = "recaptionlikephotos";
	protected static final String PREFS_SECONDCREATION_LIKEPHOTO = "secondcreationlikephotos";
	protected static final String PREFS_RECAPTION_FAVPHOTO = "recaptionfavphotos";
	protected static final String PREFS_FOOTBALLRECAPTION_FAVPHOTO = "footballrecaptionfavphotos";
	protected static final String PREFS_COUNTRY = "country";
	
	private static final String PREF_SOCIALCONID = "PREF_SOCIALCONID";
	private static final String PREF_USERTOKEN = "PREF_USERTOKEN";
	
	private LogTool logTool = null;
	
	private ADUtil adUtil = null;

	/**
	 * One instance of each taker, built in the constructor and never replaced. Most receive
	 * DATACACHEPATH as their cache folder; the ones built with only this (post comment, report,
	 * share, user info, forget password, like, extra-feature enter and both shares, publish
	 * category) receive none.
	 */
	CategoryListTaker categoryListTaker = null;
	PublishCategoryListTaker publishCategoryListTaker = null;
	TagListTaker tagListTaker = null;
	TagNatureListTaker tagNatureListTaker = null;
	PublishTagNatureListTaker publishTagNatureListTaker = null;
	PhotoRecommendTaker photoRecommendTaker = null;
	PhotoHotListTaker photoHotTaker = null;
	PhotoNewListTaker photoNewTaker = null;
	PhotoFavListTaker photoFavTaker = null;
	PhotoCommentTaker photoCommentTaker = null;
	PostPhotoCommentTaker postPhotoCommentTaker = null;
	SearchTaker photoSearchTaker = null;
	Top50PhotoTaker top50PhotoTaker = null;
	
	VersionCheckTaker versioncheckTaker = null;
	SettingTaker settingTaker = null;
	ReportPhotoTaker reportPhotoTaker = null;
	AdPhotoTaker adPhotoListTaker = null;
	SharePhotoTaker sharePhotoTaker = null;
	UserInfoTaker userInfoTaker = null;
	UserNewPhotoListTaker userNewPhotoListTaker = null;
	UserHotPhotoListTaker userHotPhotoListTaker = null;
	
	ForgetPasswordTaker forgetPasswordTaker = null;
	
	LevelRankTableTaker levelRankTableTaker = null;
	WeeklyRankTableTaker weeklyRankTableTaker = null;
	
	RecaptionPhotoNewListTaker recaptionPhotoNewListTaker = null;
	RecaptionPhotoHotListTaker recaptionPhotoHotListTaker = null;
	PublishPhotoListTaker publishPhotoListTaker = null;
	PhotoCreationListTaker photoCreationListTaker = null;
	RecaptionPhotoLikeTaker recaptionPhotoLikeTaker = null;
	
	ExtraFeaturesTaker extraFeaturesTaker = null;
	ExtraFeaturesEnterTaker extraFeaturesEnterTaker = null;
	ExtraFeatureSCShareTaker extraFeatureSCShareTaker = null;
	ExtraFeatureShareTaker extraFeatureShareTaker = null;
	
	String FAVPHOTOLIST_FILENAME = "favph";

	/**
	 * One ad-source taker per slot (bottom banner, main, mega, crazy) plus the ad-list takers for
	 * the main and crazy slots.
	 */
	ADSourceTaker takerBottomBannerADSource;
	ADSourceTaker takerADSource;
	ADTaker takerAD;
	ADSourceTaker takerMegaADSource;
	ADSourceTaker takerCarzyADSource;
	CrazyADTaker takerCrazyAD;
	
	/**
	 * Set up in the constructor with a temp folder and the .bin suffix; no getter here hands it
	 * out.
	 */
	SerializableObjectTools objTools;
	NotificationManager mNotificationManager;

	CombinedKeywordListTaker combinedKeywordListTaker;
	InstantRewardHotTaker instantRewardHotTaker;
	InstantRewardNewTaker instantRewardNewTaker;
	InstantRewardTaker instantRewardTaker;
	
	/**
	 * Static, so it is not tied to one ResourceTaker; GCMRegister.getInstance receives this object
	 * and the push settings.
	 */
	static GCMRegister gcmRegister;
	
	private RTPlug rtplug;
	private SocialUtil socialUtil;
	
	/**
	 * The UserInfo preferences in MODE_PRIVATE; every user-data getter and setter reaches it
	 * through getUserPreferences.
	 */
	SharedPreferences userInfo;

	
	/**
	 * Runs once per process through getInstance. Order matters: NetUtil gets the user agent before
	 * any taker exists, and userInfo is assigned only after all takers and SocialUtil are built,
	 * so anything reading user preferences before that point finds a null field.
	 */
	protected ResourceTaker(Context ctx) {
		super(ctx);

		CACHEBASEPATH = "" + GetCacheDir.wrap(ctx).getExternalCacheDir();
		
		logTool = new LogTool(this, logtoolsp, HTTPAPI_MTELREPORT, MTELREPORT_APPID, MTELREPORT_ENC_KEY);
		
		// Heap limit in kilobytes divided by eight, used only for the log line: a 64 MB limit
		// gives 65536 / 8 = 8192.
		long size = Runtime.getRuntime().maxMemory() / 1024;
		int cacheSize = (int) size / 8;

		if(ISDEBUG) {
			Log.d( this.getClass().getName(), "cacheSize: " + cacheSize );
		}
		
		// The main source and ADTaker share MTEL_ADSID, and the crazy source and CrazyADTaker
		// share MTEL_ADSID_CARZYAD, so a slot's source lookup and ad list use one id.
		takerBottomBannerADSource = new ADSourceTaker(this, MTEL_ADSOURCE_API, MTEL_ADSID_BOTTOMBANNER);
		takerADSource = new ADSourceTaker(this, MTEL_ADSOURCE_API, MTEL_ADSID);
		takerAD = new ADTaker(this, MTEL_MTELAD_API, MTEL_ADSID);
		takerMegaADSource = new ADSourceTaker(this, MTEL_ADSOURCE_API, MTEL_ADSID_MEGA);
		takerCarzyADSource = new ADSourceTaker(this, MTEL_ADSOURCE_API, MTEL_ADSID_CARZYAD);
		takerCrazyAD = new CrazyADTaker(this, MTEL_MTELAD_API, MTEL_ADSID_CARZYAD);
		
		if(ISDEBUG) Log.d(this.getClass().getName(), "user-agent: " + getUserAgent());
		// Set as NetUtil's user agent before any taker is created below.
		NetUtil.setUseragent(getUserAgent());
		
		if(objTools==null) {
			if(ISDEBUG) Log.i(this.getClass().getName(), "objTools is null");
			
			// The object cache lives in temp/temp under the data dir; mkdirs creates any level
			// that is missing.
			File fleSDPath = getDataDir("temp");
			if(ISDEBUG) Log.i(this.getClass().getName(), "fleSDPath.getAbsolutePath(): " + fleSDPath.getAbsolutePath());
			
			File fleCachePath= new File(fleSDPath.getAbsolutePath() + "/" + "temp");
			if(ISDEBUG) Log.i(this.getClass().getName(), "fleCachePath.getAbsolutePath(): " + fleCachePath.getAbsolutePath());
			
			if(!fleCachePath.exists()) {
				fleCachePath.mkdirs();
				
				if(ISDEBUG) Log.i(this.getClass().getName(), "fleCachePath.mkdirs()");
			}
			
			objTools = new SerializableObjectTools(fleCachePath.getAbsolutePath() + "/", ".bin");
			if(ISDEBUG) Log.i(this.getClass().getName(), "objTools: " + (objTools == null ? "objTools is null" : "objTools not null"));
		}
		
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		categoryListTaker = new CategoryListTaker(this, DATACACHEPATH);
		publishCategoryListTaker = new PublishCategoryListTaker(this);
		tagListTaker = new TagListTaker(this, DATACACHEPATH);
		tagNatureListTaker = new TagNatureListTaker(this, DATACACHEPATH);
		publishTagNatureListTaker = new PublishTagNatureListTaker(this, DATACACHEPATH);
		photoRecommendTaker = new PhotoRecommendTaker(this, DATACACHEPATH);
		photoHotTaker = new PhotoHotListTaker(this, DATACACHEPATH);
		photoNewTaker = new PhotoNewListTaker(this, DATACACHEPATH);
		photoFavTaker = new PhotoFavListTaker(this, DATACACHEPATH);
		photoCommentTaker = new PhotoCommentTaker(this, DATACACHEPATH);
		postPhotoCommentTaker = new PostPhotoCommentTaker(this);
		photoSearchTaker = new SearchTaker(this, DATACACHEPATH);
		top50PhotoTaker = new Top50PhotoTaker(this, DATACACHEPATH);
		
		versioncheckTaker = new VersionCheckTaker(this, DATACACHEPATH);
		settingTaker = new SettingTaker(this, DATACACHEPATH);
		reportPhotoTaker = new ReportPhotoTaker(this);
		adPhotoListTaker = new AdPhotoTaker(this, DATACACHEPATH);
		sharePhotoTaker = new SharePhotoTaker(this);
		userInfoTaker = new UserInfoTaker(this);
		userNewPhotoListTaker = new UserNewPhotoListTaker(this, DATACACHEPATH);
		userHotPhotoListTaker = new UserHotPhotoListTaker(this, DATACACHEPATH);
		
		forgetPasswordTaker = new ForgetPasswordTaker(this);
		
		levelRankTableTaker = new LevelRankTableTaker(this, DATACACHEPATH);
		weeklyRankTableTaker = new WeeklyRankTableTaker(this, DATACACHEPATH);
		
		recaptionPhotoNewListTaker = new RecaptionPhotoNewListTaker(this, DATACACHEPATH);
		recaptionPhotoHotListTaker = new RecaptionPhotoHotListTaker(this, DATACACHEPATH);
		publishPhotoListTaker = new PublishPhotoListTaker(this, DATACACHEPATH);
		photoCreationListTaker = new PhotoCreationListTaker(this, DATACACHEPATH);
		recaptionPhotoLikeTaker = new RecaptionPhotoLikeTaker(this);
		
		extraFeaturesTaker = new ExtraFeaturesTaker(this, DATACACHEPATH);
		extraFeaturesEnterTaker = new ExtraFeaturesEnterTaker(this);
		extraFeatureSCShareTaker = new ExtraFeatureSCShareTaker(this);
		extraFeatureShareTaker = new ExtraFeatureShareTaker(this);

		combinedKeywordListTaker = new CombinedKeywordListTaker(this, DATACACHEPATH);
		instantRewardHotTaker = new InstantRewardHotTaker(this, DATACACHEPATH);
		instantRewardNewTaker = new InstantRewardNewTaker(this, DATACACHEPATH);
		instantRewardTaker = new InstantRewardTaker(this, DATACACHEPATH);
		
		// SocialUtil is a shared instance fetched with this object; syncFavPhoto and
		// getSocialConId rely on it.
		rtplug = new RTPlug(this);
		socialUtil = SocialUtil.getInstance(ctx, this);
		
		userInfo = ctx.getSharedPreferences(PREFS_USER_INFO, Context.MODE_PRIVATE);
		
		// In a new object adUtil is still null here, so an ADUtil using the addata folder is built
		// on every construction.
		if(adUtil==null) {
			adUtil = new ADUtil(this, "addata");
		}

		// push: register (again, when the id is missing or expired) and tell the server
		gcmRegister = GCMRegister.getInstance(ctx, this, GCM_SENDER_ID, PUSH_TOKEN_BASE, HTTPAPI_REGISTER_PUSH);
		gcmRegister.checkGCMRegId();
	}

	/**
	 * Name and version are read from string resources, so they follow the packaged resources
	 * rather than code.
	 */
	@Override
	public String getApplicationName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	public String getApplicationVersion() {
		return getResources().getString(R.string.app_version);
	}

	@Override
	public String[] getSupportedLanguage() {
		return new String[]{"zh_HK", "zh_TW", "en_US"};
	}

	@Override
	public String getDefaultLanguage() {
		return "zh_HK";
	}

	/**
	 * Synchronized so two threads cannot each build an instance. The context is used only by the
	 * first call; later calls return the stored _self whatever context they pass.
	 */
	public static synchronized ResourceTaker getInstance(Context ctx) {
		if(_self != null) {
			return (ResourceTaker) _self;
		}
		_self = new ResourceTaker( ctx );
		return (ResourceTaker) _self;
	}
	
	public RTPlug getRTPlug() {
		return rtplug;
	}
	
	@Override
	public String getCurrentLang() {
		return super.getCurrentLang();
	}
	
	/**
	 * Adds the time-zone id to the common query, e.g. ...&country=HK&timezone=Asia/Hong_Kong for a
	 * device set to that zone.
	 */
	public String getCommonParameterWithTimeZone() {
		return getCommonParameter() + "&timezone=" + getTimeZone().getID();
	}

	@Override
	public String getCommonParameter() {
		String strParameter = ("dt=" + HTTP_PATH_PARAMETER_DEVICETYPE_ANDROID +
				"&lang=" + getCurrentLang() +
				"&UDID=" + this.getDeviceId() + 
				"&country=" + getUserCountry());
		
		if (thrLastError != null) {
			strParameter += "&lasterror=" + URLEncoder.encode(thrLastError.toString());
			thrLastError = null;
		}
		return strParameter;
	}
	
	/**
	 * A country stored by setUserCountry takes precedence over the inherited default.
	 */
	@Override
	public String getUserCountry(){
		SharedPreferences prefs = getUserPreferences();
		// Until the user picks a version in the settings, the country of the current language
		// (zh_HK gives HK), as SettingActivity pairs them; the takers put it into their URLs.
		return prefs.getString( PREFS_COUNTRY, super.getUserCountry() );
	}
	
	/**
	 * commit writes synchronously, so a read right after sees the new value; its boolean result is
	 * ignored here and in the other setters.
	 */
	public void setUserCountry( String country ) {
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putString(PREFS_COUNTRY, country);
		editor.commit();
	}
	
	public LogTool getLogTool() {
		return logTool;
	}
	
	/**
	 * Each ad getter returns the instance built in the constructor; the Carzy source and the crazy
	 * taker serve the same slot.
	 */
	public ADSourceTaker getCarzyADSourceTaker() {
		return takerCarzyADSource;
	}
	
	public ADSourceTaker getADSourceTaker() {
		return takerADSource;
	}
	
	public ADSourceTaker getBottomBannerADSourceTaker() {
		return takerBottomBannerADSource;
	}
	
	public ADSourceTaker getMegaADSourceTaker() {
		return takerMegaADSource;
	}
	
	public ADTaker getADTaker() {
		return takerAD;
	}
	
	public CrazyADTaker getCrazyADTaker() {
		return takerCrazyAD;
	}
	
	/**
	 * Taker getters never return null after construction and always return the same object, so any
	 * cache or state inside a taker is shared by every caller.
	 */
	public CategoryListTaker getCategoryListTaker() {
		return categoryListTaker;
	}	
	public PublishCategoryListTaker getPublichCategoryListTaker() {
		return publishCategoryListTaker;
	}
	
	public TagListTaker getTagListTaker() {
		return tagListTaker;
	}
	
	public TagNatureListTaker getTagNatureListTaker() {
		return tagNatureListTaker;
	}
	
	public PublishTagNatureListTaker getPublishTagNatureListTaker() {
		return publishTagNatureListTaker;
	}
	
	public PhotoRecommendTaker getPhotoRecommendTaker() {
		return photoRecommendTaker;
	}
	
	public PhotoHotListTaker getPhotoHotListTaker() {
		return photoHotTaker;
	}	
	
	public PhotoNewListTaker getPhotoNewListTaker() {
		return photoNewTaker;
	}
	
	public PhotoFavListTaker getPhotoFavListTaker() {
		return photoFavTaker;
	}
	
	public PhotoCommentTaker getPhotoCommentTaker() {
		return photoCommentTaker;
	}
	
	public PostPhotoCommentTaker getPostPhotoCommentTaker() {
		return postPhotoCommentTaker;
	}

	public SearchTaker getPhotoSearchTaker() {
		return photoSearchTaker;
	}
	
	public Top50PhotoTaker getTop50PhotoTaker() {
		return top50PhotoTaker;
	}
	
	public VersionCheckTaker getVersionCheckTaker() {
		return versioncheckTaker;
	}
	public SettingTaker getSettingTaker() {
		return settingTaker;
	}
	
	public ReportPhotoTaker getReportPhotoTaker() {
		return reportPhotoTaker;
	}

	public AdPhotoTaker getAdPhotoTaker() {
		return adPhotoListTaker;
	}
	
	public SharePhotoTaker getSharePhotoTaker() {
		return sharePhotoTaker;
	}
	
	public UserInfoTaker getUserInfoTaker() {
		return userInfoTaker;
	}
	
	public UserNewPhotoListTaker getUserNewPhotoListTaker() {
		return userNewPhotoListTaker;
	}
	
	public UserHotPhotoListTaker getUserHotPhotoListTaker() {
		return userHotPhotoListTaker;
	}

	public ForgetPasswordTaker getForgetPasswordTaker() {
		return forgetPasswordTaker;
	}
	
	public LevelRankTableTaker getLevelRankTableTaker() {
		return levelRankTableTaker;
	}
	
	public WeeklyRankTableTaker getWeeklyRankTableTaker() {
		return weeklyRankTableTaker;
	}
	
	public RecaptionPhotoNewListTaker getRecaptionPhotoNewListTaker() {
		return recaptionPhotoNewListTaker;
	}
	
	public RecaptionPhotoHotListTaker getRecaptionPhotoHotListTaker() {
		return recaptionPhotoHotListTaker;
	}
	
	public PublishPhotoListTaker getPublishPhotoListTaker() {
		return publishPhotoListTaker;
	}
	
	public PhotoCreationListTaker getPhotoCreationListTaker() {
		return photoCreationListTaker;
	}

	public RecaptionPhotoLikeTaker getRecaptionPhotoLikeTaker() {
		return recaptionPhotoLikeTaker;
	}
	
	public ExtraFeaturesTaker getExtraFeaturesTaker() {
		return extraFeaturesTaker;
	}
	
	public ExtraFeaturesEnterTaker getExtraFeaturesEnterTaker() {
		return extraFeaturesEnterTaker;
	}
	
	public ExtraFeatureSCShareTaker getExtraFeatureSCShareTaker() {
		return extraFeatureSCShareTaker;
	}
	
	public ExtraFeatureShareTaker getExtraFeatureShareTaker() {
		return extraFeatureShareTaker;
	}
	
	public CombinedKeywordListTaker getCombinedKeywordListTaker() {
		return combinedKeywordListTaker;
	}
	
	public InstantRewardHotTaker getInstantRewardHotTaker() {
		return instantRewardHotTaker;
	}
	
	public InstantRewardNewTaker getInstantRewardNewTaker() {
		return instantRewardNewTaker;
	}
	
	public InstantRewardTaker getInstantRewardTaker() {
		return instantRewardTaker;
	}
	
	/**
	 * Returns the field assigned near the end of the constructor; before that point it is null.
	 */
	private SharedPreferences getUserPreferences() {
		return userInfo;
	}
	
	public void setUserEmail(String strEmail){
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putString(PREFS_EMAIL, strEmail);
		editor.commit();
	}
	
	/**
	 * A missing email or token reads as an empty string, never null.
	 */
	public String getUserEmail(){
		SharedPreferences prefs = getUserPreferences();
		return prefs.getString( PREFS_EMAIL, "" );
	}
	
	public void setUserToken(String strToken){
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putString(PREFS_TOKEN, strToken);
		editor.commit();
	}
	
	public String getUserToken(){
		SharedPreferences prefs = getUserPreferences();
		return prefs.getString( PREFS_TOKEN, "" );
	}
	
	/**
	 * Logged in means only that a non-empty token is stored; nothing is checked with the server.
	 */
	public boolean isUserLogined() {
		return !TextUtils.isEmpty( getUserToken() );
	}

	public void setUserId(String uid){
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putString(PREFS_UID, uid);
		editor.commit();
	}
	
	public String getUserId(){
		SharedPreferences prefs = getUserPreferences();
		return prefs.getString( PREFS_UID, "" );
	}
	
	/**
	 * Both filter flags read false until set.
	 */
	public boolean getUserFilterOn(){
		SharedPreferences prefs = getUserPreferences();
		return prefs.getBoolean( PRERS_FILTERON, false );
	}
	
	public void setUserFilterOn(boolean isOn){
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putBoolean(PRERS_FILTERON, isOn);
		editor.commit();
	}
	
	public boolean getUserFilterAlert(){
		SharedPreferences prefs = getUserPreferences();
		return prefs.getBoolean( PRERS_FILTERALERT, false );
	}
	
	public void setUserFilterAlert(boolean isShow){
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putBoolean(PRERS_FILTERALERT, isShow);
		editor.commit();
	}
	
	/**
	 * Uses the general bookmark list; the two-argument form accepts any preference key as the
	 * list.
	 */
	public boolean addFavPhoto(PhotoBean bean) {
		return addFavPhoto(PREFS_FAVPHOTO, bean);
	}

	/**
	 * Reads the list, appends the id when the scan finds no equal Long, and saves through
	 * saveFavPhotoId, which also starts a backup sync. Returns false only when saving throws; when
	 * the id is found nothing is written and true is returned.
	 */
	public boolean addFavPhoto(String type, PhotoBean bean) {
		boolean success = true;
		List<Long> listId = getFavPhotoId(type);
		
		boolean found = false;
		for(Long photoId : listId) {
			if (photoId.equals(bean.photoid)) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			listId.add( (long) bean.photoid );

			try{
				if(ISDEBUG) Log.d(this.getClass().getName(), FAV_IMAGE_LIST + ": add: " + bean.photoid);
				saveFavPhotoId(type, listId);
			}catch(Exception e){
				e.printStackTrace();
				success = false;
			}
		}
		
		return success;
	}
	
	public boolean delFavPhoto(PhotoBean bean) {
		return delFavPhoto(PREFS_FAVPHOTO, bean);
	}
	
	/**
	 * Removes every matching id through the iterator, since removing inside a for-each throws
	 * ConcurrentModificationException, then always saves and syncs, even when nothing matched. The
	 * result reports whether saving worked, not whether an id was removed.
	 */
	public boolean delFavPhoto(String type, PhotoBean bean) {
		boolean success = false;
		List<Long> listId = getFavPhotoId(type);
		
		if(ISDEBUG) Log.d(this.getClass().getName(), FAV_IMAGE_LIST + ": try to remove: " + bean.photoid );
		for (Iterator<Long> i = listId.iterator(); i.hasNext(); ) {
		   Long photoId = i.next();
		   if (photoId.equals(bean.photoid)) {
			   if(ISDEBUG) Log.d(this.getClass().getName(), FAV_IMAGE_LIST + ": remove: " + bean.photoid );
			   i.remove();
		   }
		}
		
		try{
			if(ISDEBUG) Log.d(this.getClass().getName(), FAV_IMAGE_LIST + ": final list size: " + listId.size() );
			saveFavPhotoId(type, listId);
			
			success = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return success;
	}

	public void saveFavPhotoId(List<Long> idList){
		saveFavPhotoId(PREFS_FAVPHOTO, idList);
	}
	
	public void saveFavPhotoId(String type, List<Long> idList){
		saveFavPhotoId(type, idList, true);
	}

	/**
	 * Dedupes, then writes each id followed by a semicolon: [12, 34, 12] is stored as "12;34;". An
	 * empty list stores "", which getFavPhotoId reads back as an empty list. Pass false for
	 * bnSyncToSocialConnect to write without calling syncFavPhoto.
	 */
	public void saveFavPhotoId(String type, List<Long> idList, boolean bnSyncToSocialConnect){
		List<Long> list = distantPhotoIdList(idList);
		String strId = "";
		for (int i = 0; i < list.size(); i++) {
			Long id = list.get(i);
			
			strId += id + ";";
		}

		if(ISDEBUG) Log.d(this.getClass().getName(), "fav: list id to save: " + strId);
		
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putString(type, strId);
		editor.commit();
		
		if (bnSyncToSocialConnect) {
			syncFavPhoto();
		}
	}

	/**
	 * Runs only when SocialUtil allows sync, sending the general and recaption bookmark lists as
	 * read back from preferences, with null as the third argument; lists under other keys are not
	 * sent.
	 */
	public void syncFavPhoto(){
		if (socialUtil.isEnableSync()) {
			List<Long> favPhotoId = getFavPhotoId(PREFS_FAVPHOTO);
			List<Long> favRecapPhotoId = getFavPhotoId(PREFS_RECAPTION_FAVPHOTO);
			socialUtil.backup(favPhotoId, favRecapPhotoId, null);
		}
	}
	
	/**
	 * Keeps the first occurrence of each id in its original order: [5, 3, 5, 7] gives [5, 3, 7].
	 */
	public List<Long> distantPhotoIdList(List<Long> idList){
		List<Long> result = new ArrayList<Long>();
		for(Long id : idList){
			if(!result.contains(id))
				result.add(id);
		}
		return result;
	}
	
	public List<Long> getFavPhotoId() {
		return getFavPhotoId(PREFS_FAVPHOTO);
	}
	
	/**
	 * Parses the stored string back into ids. split drops trailing empty strings, so "12;34;"
	 * gives ["12", "34"]; a missing value gives [""], whose Long.valueOf throws and is skipped,
	 * leaving an empty list. Duplicates are dropped and order is kept; a new list is built on each
	 * call, so callers may change it.
	 */
	public List<Long> getFavPhotoId(String type) {
		List<Long> list = new ArrayList<Long>();
		
		SharedPreferences prefs = getUserPreferences();
		final String strIds = prefs.getString(type, "");
		
		if(ISDEBUG) Log.d(this.getClass().getName(), "fav: list id string from pref: " + strIds);
		
		String[] strId = strIds.split(";");
		if(ISDEBUG) Log.d(this.getClass().getName(), "fav: list id string array size: " + strId.length);
		
		if (strId != null && strId.length > 0) {
			for (int i=0; i<strId.length; i++) {
				try{
					Long photoid = Long.valueOf(strId[i]);
					if (photoid != null && !list.contains(photoid)) {
						list.add(photoid);
					}
				}catch(Exception e){
					// skip entries that are not numbers
				}
			}
		}
		
		if(ISDEBUG) Log.d(this.getClass().getName(), "fav: list id size: " + list.size());
		
		return list;
	}
	
	/**
	 * True when the sizes match and every id of list1 is found in list2 by equals, in any order:
	 * [3, 5] against [5, 3] gives true, [3, 5] against [3, 6] gives false. Repeated ids are not
	 * counted.
	 */
	public boolean checkPhotoIdListIsSame(List<Long> list1, List<Long> list2){
		boolean result = true;
		
		if (list1.size() != list2.size()) {
			result = false;
		} else {
			boolean bnFoundAll = true;
			for (Long id : list1) {
				boolean bnFound = false;
				for (Long id2 : list2) {
					if (id.equals(id2)) {
						bnFound = true;
					}
				}
				// Once one id is missing, bnFoundAll stays false for the rest of the loop.
				if (bnFoundAll && bnFound) {
					bnFoundAll = true;
				} else {
					bnFoundAll = false;
				}
			}
			
			result = bnFoundAll;
		}
		
		return result;
	}
	

	/**
	 * An empty or missing key comes back as null, so callers test for null, not for empty.
	 */
	public String getRestoreKey(){
		String restorekey = getUserPreferences().getString(PREFS_RESTOREKEY, "");
		if(TextUtils.isEmpty(restorekey)){
			restorekey = null;
		}
		return restorekey;
	}
	
	/**
	 * Stores the key together with the time it was saved, as yyyy-MM-dd HH:mm:ss in GMT+8 whatever
	 * the device zone is; both values go in one commit.
	 */
	public void setRestoreKey(String key){
		SharedPreferences.Editor editor = getUserPreferences().edit();
		editor.putString(PREFS_RESTOREKEY, key);
		
		Date dtnow = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone( "GMT+8:00" ));
		editor.putString(PREFS_RESTOREKEY_GETDATE, sdf.format(dtnow));
		
		editor.commit();
	}
	
	/**
	 * Each timestamp is cut to whole minutes before subtracting, so a comment at 10:00:59 viewed
	 * at 10:01:00 counts as 1 minute. Zero or negative (same minute or a future date) becomes 1.
	 * Under 60 gives minutes plus mins_before; under 720, i.e. 12 hours, whole hours, so 90 gives
	 * 1 and 719 gives 11; from 720 on, the date as dd-MM-yyyy. Null gives "".
	 */
	public String getCommentDisplayTime(Date dtComment){
		String strDisplayTime;
		if(dtComment != null){
			SimpleDateFormat commentDisplaySdf = new SimpleDateFormat("dd-MM-yyyy");
			try{
				Date dtNow = new Date();
				int intMinuteDiff = (int)( (dtNow.getTime()/ (1000*60)) - (dtComment.getTime()/ (1000*60)) ); // in minute
				if(intMinuteDiff <= 0)
					intMinuteDiff = 1;
				if(intMinuteDiff < 60){
					strDisplayTime = intMinuteDiff + getResources().getString(R.string.mins_before);
				}else{
					if(intMinuteDiff < 720){
						int intHourDiff = (intMinuteDiff / (60));
						strDisplayTime = intHourDiff + getResources().getString(R.string.hours_before);
					}else{
						strDisplayTime = commentDisplaySdf.format(dtComment);
					}
				}
			}catch (Exception e){
				strDisplayTime = commentDisplaySdf.format(dtComment);
			}
			
		}else{
			strDisplayTime = "";
		}
		return strDisplayTime;
	}
	
	/**
	 * Applies the same rules as getCommentDisplayTime; a change to one has to be made in the other
	 * to keep both displays alike.
	 */
	public String getPhotoCommentDisplayTime(Date dtComment){
		String strDisplayTime;
		if(dtComment != null){
			SimpleDateFormat commentDisplaySdf = new SimpleDateFormat("dd-MM-yyyy");
			try{
				Date dtNow = new Date();
				int intMinuteDiff = (int)( (dtNow.getTime()/ (1000*60)) - (dtComment.getTime()/ (1000*60)) ); // in minute
				if(intMinuteDiff <= 0)
					intMinuteDiff = 1;
				if(intMinuteDiff < 60){
					strDisplayTime = intMinuteDiff + getResources().getString(R.string.mins_before);
				}else{
					if(intMinuteDiff < 720){
						int intHourDiff = (intMinuteDiff / (60));
						strDisplayTime = intHourDiff + getResources().getString(R.string.hours_before);
					}else{
						strDisplayTime = commentDisplaySdf.format(dtComment);
					}
				}
			}catch (Exception e){
				strDisplayTime = commentDisplaySdf.format(dtComment);
			}
			
		}else{
			strDisplayTime = "";
		}
		return strDisplayTime;
	}

	/**
	 * Keys for the inherited settings store, not the UserInfo preferences; the rating keys feed
	 * isShowRatingDialog.
	 */
	private static final String PREF_ASKFORRATING_DATETIME = "PREF_ASKFORRATING_DATETIME";
	private static final String PREF_ISRATED = "PREF_ISRATED";
	private static final String PREF_ISDECLINED = "PREF_ISDECLINED";
	private static final String PREF_INSTALL_TIME = "PREF_INSTALL_TIME";
	private static final String PREF_OPENAPP_TIME = "PREF_OPENAPP_TIME";
	private static final String PREF_RATEDVERSIONCODE = "PREF_RATEDVERSIONCODE";

	/**
	 * The old-version message methods append a version number to this prefix.
	 */
	private static final String PREF_SHOWN_ATTENDION_MSG_VERSION = "PREF_SHOWN_ATTENDION_MSG_VERSION_";
	
	// Rating dialog.
	
	public Calendar getLastAskForRating() {
		// A stored 0, which is also the default, means never asked and returns null instead of a
		// calendar.
		Calendar clLstTime = Calendar.getInstance();
		Long lngTime = (Long) getSetting(ResourceTaker.PREF_ASKFORRATING_DATETIME, (long) 0);
		if(lngTime > 0) {
			clLstTime.setTimeInMillis(lngTime);
		} else {
			clLstTime = null;
		}
		return clLstTime;
	}

	/**
	 * clLstTime must not be null; resetRateData writes 0 directly to mean never asked.
	 */
	public void setLastAskForRating(Calendar clLstTime) {
		this.setSetting(ResourceTaker.PREF_ASKFORRATING_DATETIME, clLstTime.getTimeInMillis());
	}

	/**
	 * The prompt shows only when every test passes: installed over two days ago, opened at least
	 * once, not declined, not rated, not asked within a day. Tests stop at the first failure, and
	 * isInstallLongEnough records the install time on its first call, so the very first call
	 * returns false and starts the two-day wait.
	 */
	public boolean isShowRatingDialog() {
		boolean bnResult = true;

		if(!isInstallLongEnough()){
			bnResult = false;
		} else if(!isOpenEnoughTime()){
			bnResult = false;
		} else if(isUserDeclined()){
			bnResult = false;
		} else if(isUserRated()){
			bnResult = false;
		}else if(!remindedADayBefore()){
			bnResult = false;
		} else {
			bnResult = true;
		}
		
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: isShowRatingDialog: " + bnResult);
		}
		
		return bnResult;
	}
	
	/**
	 * True when never asked or when the last prompt is strictly before now minus one day: asked at
	 * 09:00 yesterday, it turns true just after 09:00 today.
	 */
	public boolean remindedADayBefore(){
		Calendar clLstTime = getLastAskForRating();
		boolean bnResult = true;	
		if(clLstTime != null){
			bnResult = false;
			Calendar gcLastModitifyLimited = Calendar.getInstance();
			gcLastModitifyLimited.add(Calendar.DATE, -1); // a day
			if( clLstTime.before(gcLastModitifyLimited) ) // the last reminder is more than 1 day ago
				bnResult = true;
		}else{
			bnResult = true;
		}
		if(ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: LastRemind Time: " + (getLastAskForRating() != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( getLastAskForRating().getTime() ) : "null") + "/ " + bnResult);
		}
		return bnResult;
	}
	
	public boolean isUserRated() {
		boolean bnResult = false;
		// Stored as the strings "true" or "false"; any other stored text counts as not rated.
		String strResult = (String) this.getSetting(ResourceTaker.PREF_ISRATED, "false");
		bnResult = strResult.equals("true");
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: isUserRated: " + bnResult);
		}
		return bnResult;
	}

	/**
	 * Writes the string form that isUserRated compares against.
	 */
	public void setUserRated(boolean bnReuslt) {
		if(bnReuslt) {
			this.setSetting(ResourceTaker.PREF_ISRATED, "true");
		} else {
			this.setSetting(ResourceTaker.PREF_ISRATED, "false");
		}
	}
	
	public boolean isUserDeclined() {
		boolean bnResult = false;
		String strResult = (String) this.getSetting(ResourceTaker.PREF_ISDECLINED, "false");
		bnResult = strResult.equals("true");
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: isUserDeclined: " + bnResult);
		}
		return bnResult;
	}

	public void setUserDeclined(boolean bnReuslt) {
		if(bnReuslt) {
			this.setSetting(ResourceTaker.PREF_ISDECLINED, "true");
		} else {
			this.setSetting(ResourceTaker.PREF_ISDECLINED, "false");
		}
	}

	// Remember when the application was first used. Do not show the Rating
	// dialog within two days from then.

	public void setUserInstallAppTime(Calendar c) {
		// A stored time is never overwritten here; only after resetRateData writes 0 can a later
		// call record a new one.
		if (getUserInstallAppTime() == null) { // when it is null means user
												// never install before
			Long lngTime = c.getTimeInMillis();
			this.setSetting(ResourceTaker.PREF_INSTALL_TIME, lngTime);
		}
	}

	/**
	 * Zero, the default and the value resetRateData writes, reads as null.
	 */
	public Calendar getUserInstallAppTime() {
		Calendar clLastInstallTime = null;

		Long lngTime = (Long) getSetting(ResourceTaker.PREF_INSTALL_TIME,(long) 0);
		if (lngTime > 0) {
			clLastInstallTime = Calendar.getInstance();
			clLastInstallTime.setTimeInMillis(lngTime);
		} else {
			clLastInstallTime = null;
		}
		return clLastInstallTime;
	}

	/**
	 * When no time is stored it records now and returns false. Otherwise true only when the
	 * install time is strictly before now minus two days: installed Monday 10:00, it becomes true
	 * after Wednesday 10:00.
	 */
	public boolean isInstallLongEnough() {
		boolean bnResult = false;

		if (getUserInstallAppTime() == null) {
			setUserInstallAppTime(Calendar.getInstance()); // Calendar.getTime() return current date
			bnResult = false;
		} else {
			Calendar clInstall = getUserInstallAppTime();
			Calendar clMonthAgo = Calendar.getInstance();	// get current date
			
			clMonthAgo.add(Calendar.DATE, -2); // two days
			
			if (clInstall.before(clMonthAgo)) {
				bnResult = true;
			} else {
				bnResult = false;
			}
		}
		
		if ( ISDEBUG ) {
			Log.d(this.getClass().getName(), "Remind: Install Time: " + (getUserInstallAppTime() == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( getUserInstallAppTime().getTime() )) + ": " + bnResult);
		}

		return bnResult;
	}

	// Show Rating dialog only if user have opened this program for more than
	// certain times.

	public boolean isOpenEnoughTime() {
		// The threshold is one, so any recorded open passes; the count rises only through
		// addOpenAppTime.
		boolean bnResult = false;

		int intTime = getOpenAppTime();
		if (intTime >= 1) {
			bnResult = true;
		}else{
			bnResult = false;
		}
			
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: isOpenEnoughTime: " + bnResult);
		}

		return bnResult;
	}

	/**
	 * The count is stored as a string; a missing or non-numeric value reads as 0.
	 */
	public int getOpenAppTime() {
		int intResult = 0;
		String strTimes = (String) getSetting(ResourceTaker.PREF_OPENAPP_TIME, "0");

		try {
			intResult = Integer.valueOf(strTimes);
		} catch (Exception e) {
			// keep 0 when the stored value is not a number
		}
		
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: OpenAppTime: " + intResult);
		}
		return intResult;
	}

	/**
	 * Stores the count plus one as a string, so "4" becomes "5".
	 */
	public void addOpenAppTime() {
		int intResult = getOpenAppTime();
		intResult++;
		setSetting(ResourceTaker.PREF_OPENAPP_TIME, "" + intResult);
	}
	
	/**
	 * Stored as a string like the open count; a non-numeric value reads as 0. isShowRatingDialog
	 * does not consult it.
	 */
	public int getUserRatedVersionCode() {
		int intVersionCode = 0;
		
		String strVersionCode = (String) getSetting(ResourceTaker.PREF_RATEDVERSIONCODE, "0");
		try{
			intVersionCode = Integer.valueOf(strVersionCode);
		}catch (Exception e){
			// keep 0 when the stored value is not a number
		}
			
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Remind: UserRatedVersionCode: " + intVersionCode);
		}

		return intVersionCode;
	}
	
	public void setUserRatedVerisonCode(int intVersion) {
		setSetting(ResourceTaker.PREF_RATEDVERSIONCODE, "" + intVersion);
	}
	
	/**
	 * Returns the prompt to its fresh-install state: open count 0, install time 0 so the next
	 * isInstallLongEnough starts a new two-day wait, not declined, not rated, never asked. The
	 * rated version code is left unchanged.
	 */
	public void resetRateData() {
		setSetting(ResourceTaker.PREF_OPENAPP_TIME, "0");
		setSetting(ResourceTaker.PREF_INSTALL_TIME, (long)0);
		setUserDeclined(false);
		setUserRated(false);
		setSetting(ResourceTaker.PREF_ASKFORRATING_DATETIME, (long)0);
	}

	public void setIsApplicationResume(boolean value) {
		isApplicationResume = value;
	}
	
	public boolean isApplicationResume() {
		return isApplicationResume;
	}
	
	public ADUtil getADUtil() {
		return adUtil;
	}
	
	private static final String PREF_WHATSNEW_ = "PREF_WHATSNEW_";
	/**
	 * One flag per version, under keys such as PREF_WHATSNEW_7, defaulting to false until
	 * setShowWhatsNewMessage stores a value.
	 */
	public boolean isShowWhatsNewMessage(int intVersion) {
		String strKey = PREF_WHATSNEW_ + intVersion;
		boolean bnReturn = getSetting(strKey, false);
		
		return bnReturn;
	}
	
	public void setShowWhatsNewMessage(int intVersion, boolean bnSet) {
		String strKey = PREF_WHATSNEW_ + intVersion;
		setSetting(strKey, bnSet);
	}
	
	private static final String PREF_FIRSTINSTALL = "PREF_FIRSTINSTALL";
	/**
	 * Reads true until setFirstInstall stores a value.
	 */
	public boolean isFirstInstall() {
		return getSetting(PREF_FIRSTINSTALL, true);
	}
	
	public void setFirstInstall(boolean value) {
		setSetting(PREF_FIRSTINSTALL, value);
	}
	
	/**
	 * Only version 7 has a message; every other version yields null, which callers must handle.
	 */
	public String getWhatsNewMessage(int intVersion) {
		String strMessage = null;
		if(intVersion == 7) {
			strMessage = getResources().getString(R.string.whatsnew_7);
		}
		return strMessage;
	}
	
	public SocialUtil getSocialUtil() {
		return socialUtil;
	}
	
	/**
	 * Gives an empty string when no SocialUtil is present, otherwise its connection id.
	 */
	public String getSocialConId() {
		return (getSocialUtil() != null ? socialUtil.getConnectionId() : "");
	}
	
	/**
	 * Chooses an intent for a link without starting it; null or empty input gives null. mailto:
	 * becomes a send intent, tel: opens the dialer, hosts containing play.google.com are viewed
	 * outside the app, and other valid links open CommonWebActivity with the URL in EXTRA_URL.
	 */
	public Intent getIntentOpenURL(Context ctx, String url) {
		Intent intent = null;
		if (url != null && url.length() > 0) {
			if (ISDEBUG) {
				Log.d(this.getClass().getName(), "openAdUrl: url: " + url);
			}

			try {
				if( url.startsWith("mailto:") ) {
					// replaceAll strips every copy of the prefix, and anything from '?' on, such
					// as a subject query, is cut, so only the address remains as the recipient.
					String strEmail = url.replaceAll("mailto:", "");
					if (strEmail.indexOf('?') >= 0) {
						strEmail = strEmail.substring(0, strEmail.indexOf('?'));
					}
					
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					String[] recipients = { strEmail };
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
					intent.setType("text/html");
				} else if (url.startsWith("tel:")) {
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(uri);
				} else {
					// java.net.URL accepts only schemes the runtime has handlers for; any other
					// scheme throws MalformedURLException and is handled in the catch below.
					URL urlAD = new URL(url);
					String host = urlAD.getHost();
					if (ISDEBUG) {
						Log.d(this.getClass().getName(), "openAdUrl: host: " + host);
					}

					if (host.indexOf("youtube") > -1) {
					}

					String playStore = "play.google.com";
					if (host.indexOf(playStore) > -1) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					} else {

						intent = new Intent(ctx, CommonWebActivity.class);

						intent.putExtra("EXTRA_URL", url);

					}
				}

			} catch (MalformedURLException e) {
				// schemes java.net.URL does not know, such as youtube: and market:
				if( (url!=null && url.startsWith("youtube:")) || (url!=null && url.startsWith("market:")) ) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}else{
					// Any other text that cannot be parsed is still handed to the in-app web view.
					intent = new Intent(ctx, CommonWebActivity.class);
					intent.putExtra("EXTRA_URL", url);
				}
			}
		}
		
		return intent;
	}
	
	/**
	 * Builds a new plugin bound to this activity on every call, replacing any earlier one; the app
	 * id comes from the fb_app_id string resource.
	 */
	public void initFacebookRTPlugin(Activity activity, Bundle savedInstanceState) {
		facebookRT = new FacebookRTPlugin(activity, this, savedInstanceState, getResources().getString(R.string.fb_app_id), FACEBOOKAPP_READ_PERMISSION, FACEBOOKAPP_PUBLISH_PERMISSION);
	}
	
	public FacebookRTPlugin getFacebookPlugin() {
		return facebookRT;
	}
	
	public boolean isSessionValid() {
		return facebookRT.isSessionValid();
	}

	public void facebookLogin(Activity activity) {
		facebookRT.facebookLogin(activity);
	}
	
	public void facebookLogout(Activity activity) {
		facebookRT.facebookLogout(activity);
	}
	
	private boolean checkCameraHardware(Context context) {
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}
	
	/**
	 * getLaunchIntentForPackage returns null when that package is not installed or has no launcher
	 * activity, which gives false.
	 */
	public boolean isOldPackageExist(Context ctx) {
		boolean bnResult = false;
		
		try{
		     Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.garnedex.whatscap");
		     if(intent != null){
		       bnResult = true;
		     }else{
		       bnResult = false;
		     }
		}catch(ActivityNotFoundException e){
			
		}

		return bnResult;
	}
	
	/**
	 * Versions below 10 always report shown, so the message never appears for them. From 10 on,
	 * every version reads the same key ending in 10: versions 10 and 12 both use
	 * PREF_SHOWN_ATTENDION_MSG_VERSION_10, so setting it once covers all later versions.
	 */
	public boolean isShownOldVersionMessage(int versionCode) {
		boolean shown;
		if (versionCode < 10) {
			shown = true;
		} else {
			int keyVersion = 10;
			String prefKey = PREF_SHOWN_ATTENDION_MSG_VERSION + keyVersion;
			shown = getSetting(prefKey, false);
		}
		return shown;
	}

	/**
	 * Calls with a version below 10 store nothing, matching the read side.
	 */
	public void setShownOldVersionMessage(int versionCode, boolean value) {
		if (versionCode >= 10) {
			int keyVersion = 10;
			String prefKey = PREF_SHOWN_ATTENDION_MSG_VERSION + keyVersion;
			setSetting(prefKey, value);
		}
	}
	
	private static final String PREF_ISFIRSTTIME_INSTANTREWARDS = "PREF_ISFIRSTTIME_INSTANTREWARDS";
	
	/**
	 * Reads true until setIsFirstTimeInstantReward stores a value.
	 */
	public boolean isFirstTimeInstantReward() {
		return getSetting(PREF_ISFIRSTTIME_INSTANTREWARDS, true);
	}
	
	public void setIsFirstTimeInstantReward(boolean value) {
		setSetting(PREF_ISFIRSTTIME_INSTANTREWARDS, value);
	}

	private static final String PREF_SEARCH_SUGGESTED_FROM = "PREF_SEARCH_SUGGESTED_FROM";

	/**
	 * Stores any string; getSuggestedSearchFrom returns "" when unset, the same value
	 * clearSuggestedSearchFrom writes.
	 */
	public void setSuggestedSearchFrom(String value) {
		setSetting(PREF_SEARCH_SUGGESTED_FROM, value);
	}

	public String getSuggestedSearchFrom() {
		return getSetting(PREF_SEARCH_SUGGESTED_FROM, "");
	}

	public void clearSuggestedSearchFrom() {
		setSuggestedSearchFrom("");
	}
}
