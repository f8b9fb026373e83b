/*
 * Holds the app's fixed values as public static finals: server API addresses grouped by platform,
 * intent actions and extra keys, result codes, SharedPreferences keys, barcode scanner intent keys
 * and storage folder names. Nothing here changes at run time, and other classes read these fields
 * directly, as FileStorage does with FILE_DIR.
 */
package lantefen.com.parentmdm.util;

/**
 * Defines application-wide constants
 */
public class Constants {
	// constants for logging
	  public static final boolean logging = true;

	/**
	 * Defines a Intent action
	 */
	public static final String RECEIVER = "lantefen.com.parentmdm.receiver";

	/**
	 * Both values start with the package name, as RECEIVER does.
	 */
	public static final String LOCATION_DATA_EXTRA = "lantefen.com.parentmdm.LOCATION_DATA_EXTRA";

	public static final String RESULT_DATA_KEY = "lantefen.com.parentmdm.RESULT_DATA_KEY";

	/**
	 * Plain extra keys for a title, content text and an image resource; unlike the keys above,
	 * they carry no package prefix.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_IMAGE = "img_res";

	public static final int PIGGY_BANK = 10101;

	
	
	public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

	
	

	/**
	 * Base address of the first platform's API, which the s1 and s2 entry points below share;
	 * EST_URL holds the s1/ segment and ESP_URL holds the s2/ segment as relative paths.
	 */
	public final static String LANTEFEN_URL = "https://www.platform-a.example/api/3.0/";
	public final static String EST_APIURL = "https://www.platform-a.example/api/3.0/s2/index.php";
	public final static String ES_APIURL = "https://www.platform-a.example/api/3.0/s1/index.php";
	
	/**
	 * Uses the same s1 entry point path as ES_APIURL, but on a different host.
	 */
	public final static String ES_FAKE_APIURL = "https://www.platform-a1.example/api/3.0/s1/index.php";
	
	public final static String EST_URL = "s1/";
	public final static String ESP_URL = "s2/";
	public final static String ES_SERVICE_KEY = "YOUR_SERVICE_KEY";

	public final static String SCHOOL_INFO_API = "https://www.platform-a.example/api/3.0/s1/school_info_api.php";
	
	
	
	public static final long EXPIRED_DATE = 63072000L;
	

	/**
	 * These are paired with RESULT_DATA_KEY, and a receiver tells outcomes apart by comparing the
	 * code with these two values.
	 */
	public static final int SUCCESS_RESULT = 0;

	public static final int FAILURE_RESULT = 1;
	
	
	public static final String PACKAGE_NAME = "lantefen.com.parentmdm";
	
	
	
	
	
	/**
	 * Each platform below has an identifier string, a keyword and a display name. Three of them
	 * (lantefen, kiddi and tw) share the same display name, so the name alone cannot tell them
	 * apart.
	 */
	public static final String LANTEFEN_PLATFORM = "lantefen";
	public static final String LANTEFEN_KEYWORD = "www.platform-a"; 
	public static final String LANTEFEN_PLATFORM_NAME = "eSchoolPad";
	 
	
	
	public static final String KIDDI_APIURL = "https://mdm.platform-b.example/api/2.0/index.php";
	public static final String KIDDI_URL = "https://mdm.platform-b.example/api/2.0/";
	public static final String KIDDI_PLATFORM = "kiddi";
	public static final String KIDDI_KEYWORD = "mdm.platform-c"; 
	public static final String KIDDI_PLATFORM_NAME = "eSchoolPad";
	
	
	/**
	 * This group carries its own s1 and s2 entry points in the same path layout as the first
	 * platform.
	 */
	public static final String ECLASS_PLATFORM = "eclass";
	public static final String ECLASS_KEYWORD = "platform-d"; 
	public static final String ECLASS_PLATFORM_NAME = "eClass MDM";
	public static final String ECLASS_ES_APIURL = "https://mdm.platform-d.example/api/3.0/s1/index.php";
	public static final String ECLASS_EST_APIURL = "https://mdm.platform-d.example/api/3.0/s2/index.php";
	

	public static final String TW_PLATFORM = "tw";
 
	public static final String TW_KEYWORD =  "tw.platform-a";  
	
	public static final String TW_PLATFORM_NAME =  "eSchoolPad";
	
	public static final String TW_ES_APIURL =  "https://tw.platform-a.example/api/3.0/s1/index.php";
	public static final String TW_EST_APIURL =  "https://tw.platform-a.example/api/3.0/s2/index.php";
	
	/**
	 * The HKT addresses come ahead of their identifier fields: a base address, the s1 and s2 entry
	 * points, and two further s1 entry points on other hosts.
	 */
	public final static String HKT_URL = "https://mdm.platform-b.example/api/3.0/";
	public final static String HKT_ES_APIURL = "https://mdm.platform-e.example/api/3.0/s1/index.php";
	public final static String HKT_UAT_ES_APIURL = "https://ios.platform-e.example/api/3.0/s1/index.php";
	
	public final static String HKT_EST_APIURL = "https://mdm.platform-e.example/api/3.0/s2/index.php";
	
	public static final String HKT_FAKE_ES_APIURL = "https://mdm.platform-e1.example/api/3.0/s1/index.php";
	
	public static final String HKT_PLATFORM = "hkt";
	public static final String HKT_KEYWORD = "platform-e"; 
	public static final String HKT_PLATFORM_NAME = "HKTE MDM";
	
	
	/**
	 * These MD addresses all sit on one host and are served over http, unlike the platform
	 * addresses above.
	 */
	public final static String MD_APIURL_HOME = "http://md.platform-f.example/api/index.php";
	
	public final static String MD_APIURL = "http://md.platform-f.example/api";   
	public final static String MD_ICON_URL = "http://md.platform-f.example/calendars/icon/";
	public final static String MD_APPID = "md";

	public final static String API_LIST_URL = "http://md.platform-f.example/api/config_json.php";
 
    
	/** SharedPreferences file name */
	public static final String PREF_NAME = "parent_mdm";

	public static final String PREF_DEVICE_LIST = "DEVICE_LIST";
	
	public static final String PREF_DEVICE_NAME = "custom_device_name";

	public static final String PREF_SCHOOL_LIST = "school_id";

	/**
	 * These values, together with PREF_UPDATE_TIME, begin with an underscore, unlike the other
	 * preference keys here.
	 */
	public static final String PREF_SCHOOL_ID = "_school";
	public static final String PREF_SCHOOL_ENG = "_en";
	public static final String PREF_SCHOOL_CHI_TC = "_tc";
	public static final String PREF_SCHOOL_CHI_SC = "_sc";
	public static final String PREF_SCHOOL_LOGO = "_logo";
	public static final String PREF_SCHOOL_PHONE = "_phone";
	public static final String PREF_SCHOOL_EMAIL = "_email";
	public static final String PREF_SCHOOL_LAT = "_lat";
	public static final String PREF_SCHOOL_LNG = "_lng";
	public static final String PREF_SCHOOL_BUS = "_bus";
	
	public static final String PREF_UPDATE_TIME = "_update_time";
	
	public static final String PREF_READ_NOTICE = "read_notice";
	public static final String PREF_SAY_THANKYOU = "thank_you"; 
	public static final String PREF_HELP_DONE = "help_done";
	

	public static final String PREF_REPEAT = "repeat";
	
	/**
	 * Start and end each have a base key plus separate time, hour and minute keys. Keep every
	 * value distinct, because two settings sharing one key would overwrite each other.
	 */
	public static final String PREF_START= "start";
	public static final String PREF_START_HOUR= "start_hour";
	public static final String PREF_START_MINUTE= "start_minute";
	public static final String PREF_START_TIME= "start_time";
	
	public static final String PREF_END = "end";
	public static final String PREF_END_TIME = "end_time";
	public static final String PREF_END_HOUR = "end_hour";
	public static final String PREF_END_MINUTE = "end_minute";
	
	
	
	
	/**
	 * Intent actions, extra keys and type values for a barcode scanner's encode and scan flows.
	 */
	public static final String QR_FORMAT = "format";

	/**
	 * These actions use another package's namespace rather than PACKAGE_NAME.
	 */
	public static final String QR_ENCODE_INTENT = "com.phonegap.plugins.barcodescanner.ENCODE";
	public static final String QR_SCAN_INTENT = "com.phonegap.plugins.barcodescanner.SCAN";

	public static final String QR_TYPE = "type";
	public static final String QR_SCAN = "scan";
	public static final String QR_ENCODE = "encode";

	public static final String QR_TEXT = "text";
	public static final String QR_ENCODE_DATA = "ENCODE_DATA";
	public static final String QR_ENCODE_TYPE = "ENCODE_TYPE";
	public static final String QR_TEXT_TYPE = "TEXT_TYPE";
	public static final String QR_PHONE_TYPE = "PHONE_TYPE";
	public static final String QR_SMS_TYPE = "SMS_TYPE";
	public static final String QR_EMAIL_TYPE = "EMAIL_TYPE";

	public static final String QR_CANCELLED = "cancelled";

	/**
	 * An activity result is matched by its request code, so this value must not equal another
	 * request code used by the same activity.
	 */
	public static final int QR_REQUEST_CODE = 195543262;

	/**
	 * Both are folder names; FileStorage creates FILE_DIR under the external storage root.
	 */
	public final static String CACHE_DIR = "M.D"; 
	public final static String FILE_DIR = "MommyDaddy"; 
	public final static String MD_GOOGLE_TOKEN = "GoogleTOKEN"; 
	
	public final static String QR_DATA = "data";
	
}
