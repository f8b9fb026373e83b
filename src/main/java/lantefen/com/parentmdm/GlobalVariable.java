/*
 * Shared constants for the app, all static, with one mutable value: the current locale. The string
 * constants are grouped by their comments into preference keys, cache file names, app flags, click
 * keys, intent extra names and timer values. The class has no instance state and no methods, so
 * code reads the fields directly. The only field written at run time is locale, which
 * MyApp.changeLanguage sets each time the language is applied. The hex digit table sits alongside
 * these keys.
 */
package lantefen.com.parentmdm;

import java.util.Locale;

public class GlobalVariable {

	/**
	 * Written only by MyApp.changeLanguage, which MyApp.onCreate always reaches through setLang,
	 * so it is set once the application has been created. Until then it stays null.
	 */
	public static Locale locale;

	/** Pref */
	public final static String PREF_CAL_LIST = "md_cal_list";
	/**
	 * These values are used as lookup keys, so changing a string makes values stored under the old
	 * key unreachable.
	 */
	public final static String LANG_PREF = "Lang";
	public final static String FIRST_TIME_PREF = "first_time";
	public final static String COUNTRY_PREF = "country";
	public final static String PREFERENCE_DEVICE_TOKEN = "pref_device_token";
	public final static String PREFERENCE_DEVICE_NAME = "pref_device_name";
	public final static String PREFERENCE_DEVICE_OS = "pref_device_OS";

	public final static String SCHOOL_NOTICE_FILE_CACHE = "notice_file";
	public final static String WEATHER_FILE_CACHE = "weather_file";

	public final static String PREFERENCE_SCHOOL_CAL_SET_KEY = "cal_set";

	public final static String PREF_HOSPITAL_KEY = "hospital_key";
	public final static String PREF_LIBRARY_KEY = "library_key";
	public final static String PREF_MUSEUM_KEY = "museum_key";
	public final static String PREF_PARK_KEY = "park_key";
	public final static String PREF_PLAYGROUND_KEY = "playground_key";

	public final static String PREFERENCE_KEY_KIDSPROFILE = "kids";
	public final static String PREFERENCE_KEY_USERPROFILE = "userProfile";

	public final static String PREFERENCE_KID_NAME = "pref_kid_name";
	public final static String PREFERENCE_KID_PICTURE = "pref_kid_picture";

	public final static String PREFERENCE_KID_LAT = "pref_kid_lat";
	public final static String PREFERENCE_KID_LNG = "pref_kid_lng";
	public final static String PREFERENCE_KID_LAST_SEEN = "pref_kid_last_seen";

	// app flag
	public final static String HOME = "HOME";
	public final static String DRAWER = "drawer_menu";
	public final static String PROFILE = "PROFILE";
	public final static String LOCATION = "LOCATION";
	public final static String SETTING = "SETTING";
	public final static String MDM = "MDM";
	public final static String CALENDAR = "CALENDAR";
	public final static String ALERT = "ALERT";
	public final static String FRAGMENT = "FRAGMENT";

	/******ES********/
	public final static String ES_SERVICE_KEY = "YOUR_ES_SERVICE_KEY";

	final public static String MD_APPID = "md";

	// Flurry API Key
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * EVENT_CLICK and NORMAL_CLICK are distinct string values sitting beside the CLICK_TYPE and
	 * CLICK_OBJECT key names.
	 */
	public final static String CLICK_TYPE = "click_type";
	public final static String EVENT_CLICK = "event_click";
	public final static String NORMAL_CLICK = "button_click";

	public final static String CLICK_OBJECT = "click_object";

	public final static int RC_RESOLVE = 1005;

	public final static String EXTRA_COMMAND = "extra_cmd";
	public static final String EXTRA_UDID = "extra_udid";
	public static final String EXTRA_DEVICE_TOKEN = "extra_token";
	public static final String EXTRA_DEVICE_APP_LIST = "extra_app_list";
	public static final String EXTRA_DEVICE_APP = "extra_app";
	/*************Message extra**************/
	public static final String EXTRA_MESSAGE = "extra_message";
	public static final String EXTRA_DEVICE_PLATFORM = "extra_platform";
	public static final String EXTRA_OS = "extra_os";
	public static final String EXTRA_TIMESTAMP = "extra_timestamp";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_RETRY = "extra_retry";

	public static final String EXTRA_EMAIL = "extra_email";
	/****Intent param *****/
	public static final String INTENT_PARAMS = "intent_param";

	/******************act parameter for timer**********************/

	public static final String EXTRA_TIMER_TYPE = "extra_timer_type";
	public static final String LOCAL_TIMER_LOCK_END = "local_end";
	public static final String LOCAL_TIMER_LOCK_START = "local_start";
	public static final String LOCAL_TIMER_NOTICE = "local_notice";


	// Hexadecimal digits
	public final static char[] hexArray = "0123456789ABCDEF".toCharArray();

}
