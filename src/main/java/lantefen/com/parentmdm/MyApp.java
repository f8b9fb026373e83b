/*
 * Application subclass that sets up shared helpers when the process starts and gives the rest of
 * the app one place to reach them. onCreate stores itself in a static singleton that get()
 * returns, starts crash reporting, and builds the preference, API and file-cache helpers. It then
 * loads conf/config.json from assets into both the instance config and the static API list,
 * settles the language, and configures the image loader. The language lives in lang, is saved
 * through MDPreference and is applied to resources by changeLanguage. The dialog and keyboard
 * helpers act on whichever activity was last passed to setCurrentActivity.
 */
package lantefen.com.parentmdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.LocaleList;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import lantefen.com.parentmdm.fragment.MyDialogFragment;
import lantefen.com.parentmdm.util.APIHandler;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.FileCache;
import lantefen.com.parentmdm.util.HelpService;
import lantefen.com.parentmdm.util.MDPreference;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends MultiDexApplication {

    private final static String TAG = MyApp.class.getSimpleName();

    /**
     * Read by showCustomAlert, showAlert and the keyboard helpers. While it is null,
     * showCustomAlert only logs and the keyboard helpers do nothing.
     */
    private Activity mCurrentActivity = null;
    private MDPreference mdPreference;
    private APIHandler apiHandler;

    private FileCache fc;
    private int lang = 0;             // 0=en, 1=tc, 2=sc
    private int fontSize = 1;
    private HashMap<String, Bitmap> cachedImageList;
    private String locationString = null;

    private ProgressDialog progress;

    /**
     * Starts true and changes only through setQuit.
     */
    private boolean quitApp = true;

    /**
     * Assigned at the very start of onCreate, so get() returns null before the application object
     * has been created.
     */
    private static MyApp singleton;

    /**
     * Static, so one list serves every caller. onCreate fills it from the parsed config, and
     * getS1APIURL reads from it.
     */
    private static JSONObject APIList;

    private JSONObject configJson;

    String regid;

    private String userKey;
    private String parentEmail;
    private EditText courseSearchText;
    private HelpService service;

    /**
     * Resets to true each time the process starts, because it is not persisted.
     */
    private boolean firstOpen = true;

    public static MyApp get() {
        return singleton;
    }

    /**
     * Replaces the list for all callers. Passing null makes every later getS1APIURL call return an
     * empty string.
     */
    public static void setAPIList(JSONObject APIList){
        MyApp.APIList = APIList;
    }

    public static String getS1APIURL(String code){
        String url = "";
        try{
            if(APIList != null){
                if(APIList.has(code)) {
                    url = APIList.getString("protocol") + APIList.getString(code) + APIList.getString("path");
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return url;
    }

    public void setQuit(boolean quit){
        this.quitApp = quit;
    }

    public boolean isQuit(){
        return this.quitApp;
    }

    public APIHandler getAPIHandler(){
        return this.apiHandler;
    }

    public MDPreference getMDPreference(){
        return this.mdPreference;
    }

    public JSONObject getConfig(){
        return this.configJson;
    }

    public FileCache getFC(){
        return this.fc;
    }

    public int getLang(){
        return lang;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The super call must stay, because MultiDexApplication installs the secondary dex files
        // here, before classes from them are loaded.
        super.attachBaseContext(base);
    }

    /**
     * Saves the value through the singleton's MDPreference, so it only works after onCreate has
     * set singleton and mdPreference. Values other than 0 to 2 are still stored, but
     * changeLanguage applies them as English.
     */
    public void setLang(int lang) {
        this.lang = lang;
        singleton.getMDPreference().setLang(this.lang);
        changeLanguage(this.lang);
    }


    public String getLangStr(){
        // For example, lang 2 gives "sc", and any value other than 1 or 2 gives "en".
        return (this.lang == 1) ? "tc" : (this.lang == 2) ? "sc" : "en";
    }

    public void setLocation(String loc){
        locationString = loc;
    }

    public String getLocation(){
        return locationString;
    }

    /**
     * Uses the same mapping as changeLanguage but only returns the Locale and leaves resources
     * untouched. Unknown values give ENGLISH.
     */
    public Locale getLocale() {
        Locale locale = Locale.ENGLISH;
        if (this.lang == 0)
            locale = Locale.ENGLISH;
        else if (this.lang == 1)
            locale = Locale.TRADITIONAL_CHINESE;
        else if (this.lang == 2)
            locale = Locale.SIMPLIFIED_CHINESE;
        return locale;
    }

    /**
     * Copies the asset into memory one byte at a time and decodes it with the platform default
     * charset. An exception, such as a missing asset or invalid JSON, is swallowed, leaving
     * configJson unchanged, which is null on a fresh start.
     */
    public void initConfigJson(){
        try {
            InputStream ims = getAssets().open("conf/config.json");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try{
                int b = ims.read();
                while (b != -1) {
                    byteArrayOutputStream.write(b);
                    b = ims.read();
                }
                ims.close();
            }catch(IOException e){

            }
            this.configJson = new JSONObject(byteArrayOutputStream.toString());
        }catch(Exception e){
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        // Set before any helper is built, because setLang later in this method reaches
        // MDPreference through singleton.
        singleton = this;
        super.onCreate();

        CrittercismConfig crittercismConfig = new CrittercismConfig();
        // Include Logcat reporting
        crittercismConfig.setLogcatReportingEnabled(true);
        // Logcat capture is turned on so crash reports include recent log output.
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID", crittercismConfig);


        // These helpers must exist before setLang runs, since it writes the language through
        // mdPreference.
        mdPreference = new MDPreference(this);
        apiHandler = new APIHandler(this);
        fc = new FileCache(this);
        initConfigJson();
        // Runs only after the config is parsed. If parsing failed, null is passed and every URL
        // lookup returns "".
        setAPIList(getConfig());

        // 10 means no language chosen yet; pick one from the system locale
        int currentLang = getMDPreference().getLang();
        Log.d(TAG, "Current Lang: " + currentLang);
        if (currentLang == 10){
            Locale locale;
            // Below API 24 only the single legacy locale exists. From 24 on, the first entry of
            // the user's preferred locale list is used.
            if (Build.VERSION.SDK_INT  < 24){
                locale = getResources().getConfiguration().locale;
            }
            else{
                locale = getResources().getConfiguration().getLocales().get(0);
            }

            // Display language names ignore the region, so en_GB matches English and gives 0.
            // zh_TW and zh_CN both match the Locale.CHINESE name and give 1. Any other language
            // falls through to 0.
            if(locale.getDisplayLanguage().equals(Locale.ENGLISH.getDisplayLanguage())){
                setLang(0);
                Log.d(TAG,"Set Lang0");
            }
            else if(locale.getDisplayLanguage().equals(Locale.CHINESE.getDisplayLanguage())){
                setLang(1);
                Log.d(TAG,"Set Lang1");
            }
            else if(locale.getDisplayLanguage().equals(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage())){
                setLang(1);
                Log.d(TAG,"Set Lang1");
            }
            else if(locale.getDisplayLanguage().equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())){
                setLang(1);
                Log.d(TAG,"Set Lang1");
            }
            else {
                setLang(0);
                Log.i("Set Lang", "0");
            }
        }
        else {
            // Reapplies the saved choice to resources, which also writes the same value back to
            // preferences.
            setLang(currentLang);
        }

        // Must run before any image is requested from ImageLoader, so it is placed at the end of
        // startup.
        MyApp.initImageLoader(getApplicationContext());

    }

    public void startHelpService() {
        // Checks first so that a service that is already running is not sent another start intent.
        if (!CommonUtils.isServiceRunning(HelpService.class.getName()) ) {
            Intent i = new Intent(this, HelpService.class);
            startService(i);
        }

    }

    public void stopHelpService() {
        if (CommonUtils.isServiceRunning(HelpService.class.getName()) ) {
        }
    }

    public void onTerminate() {
        // Stops HelpService before the application's own teardown runs.
        stopService(new Intent(this, HelpService.class));
        super.onTerminate();
    }

    public void closeApplication() {
        // Kills this process at once, so no activity or application lifecycle callbacks run
        // afterwards.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void showMsg(String msg){
        // Uses the application context, so it works even when no activity is registered.
        Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
    }

    public void showMsg(String msg, int duration){
        // duration goes straight to Toast, for example Toast.LENGTH_LONG.
        Toast.makeText(getApplicationContext(), msg,
                duration).show();
    }


    public void showCustomAlert(String title, String msg){
        try{
            // The "dialog" tag keeps only one such alert on screen. If a fragment with that tag is
            // already added or visible, the new title and message are dropped and only logged.
            // Exceptions raised while showing are printed and ignored.
            if (this.mCurrentActivity == null){
                Log.e("showCustomAlert", "mCurrentActivity is null in MyApp.showCustomAlert");
            } else {
                FragmentManager fm = this.mCurrentActivity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null && prev.isAdded()){
                    Log.e("showCustomAlert", "Alert is added");
                } else if (prev != null && prev.isVisible()) {
                    Log.e("showCustomAlert", "Alert is visible");
                } else {
                    Log.e("showCustomAlert", "Alert is not added nor it is visible");
                    // Adding to the back stack lets Back remove the dialog by popping this
                    // transaction.
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    MyDialogFragment newFragment = new MyDialogFragment();
                    newFragment.setContent(title, msg);
                    newFragment.show(ft, "dialog");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void showAlert(String title, String msg){
        // The dialog is themed on mCurrentActivity, so a live activity must have been registered.
        // Each call shows a separate dark Holo dialog, and its OK button simply cancels it.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.mCurrentActivity,
                AlertDialog.THEME_HOLO_DARK)).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    public void setFirstOpen(boolean flag){
        this.firstOpen = flag;
    }

    public boolean getFirstOpen(){
        return this.firstOpen;
    }


    public void hideSoftKeyboard() {
        // Does nothing without a registered activity or a focused view. The focused view's window
        // token identifies which input to hide.
        if(mCurrentActivity != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) mCurrentActivity.getSystemService(
                            INPUT_METHOD_SERVICE);
            if(inputMethodManager != null && mCurrentActivity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        mCurrentActivity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public void showSoftKeyboard() {
        if(mCurrentActivity != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) mCurrentActivity.getSystemService(
                            INPUT_METHOD_SERVICE);
            // Uses the same guards as hideSoftKeyboard. Flag 0 requests a normal, not forced,
            // show.
            if(inputMethodManager != null && mCurrentActivity.getCurrentFocus() != null) {
                inputMethodManager.showSoftInput(mCurrentActivity.getCurrentFocus(), 0);
            }
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        // Whatever is passed here becomes the target of the dialog and keyboard helpers.
        this.mCurrentActivity = mCurrentActivity;
    }



    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer build number from the manifest. Failure to find our own
            // package is rethrown unchecked, so callers only ever receive an int.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file is named after PairActivity's simple name, so renaming that class switches to a
        // different, empty preferences file.
        return getSharedPreferences(PairActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    public void changeLanguage(int lang) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // lang 1 maps to Traditional Chinese and lang 2 to Simplified Chinese. Any other value,
        // including 0, stays English.
        Locale locale = Locale.ENGLISH;
        if (lang == 1)
            locale = Locale.TRADITIONAL_CHINESE;
        if (lang == 2)
            locale = Locale.SIMPLIFIED_CHINESE;
        Log.d(TAG, "changeLanguage: " + locale.toString());
        // On API 24 and up, the process default locale list and the configuration list are both
        // set. Below that, only the single configuration locale is set.
        if (Build.VERSION.SDK_INT > 23){
            Log.d(TAG, "API Level > 23");
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);

            conf.setLocales(localeList);
        } else {
            conf.locale = locale;
        }
        // Recorded for code that has no Context and reads GlobalVariable directly.
        GlobalVariable.locale = locale;
        // Pushes the configuration into the application resources, so strings loaded afterwards
        // use the new locale. Views already inflated keep their old text.
        res.updateConfiguration(conf, dm);
    }

    /*********[START] Callback***********/
    public interface HelpButtonCallback{
        public void onButtonClick();
    }

    /**
     * Holds at most one callback. Setting a new one replaces the previous one, and it stays null
     * until set or after unsetHelpButtonCallback.
     */
    HelpButtonCallback helpButtonCallback;

    public void setHelpButtonCallback(HelpButtonCallback callback){
        // Logs the incoming callback, then overwrites whatever was registered before.
        CommonUtils.LogI("helpButtonCallback", "helpButtonCallback, setting callback: " + callback);
        this.helpButtonCallback = callback;
    }

    public void unsetHelpButtonCallback(){
        CommonUtils.LogI("helpButtonCallback", "unsetHelpButtonCallback, setting callback: " + helpButtonCallback);
        this.helpButtonCallback = null;
    }

    public HelpButtonCallback getHelpButtonCallback(){
        return this.helpButtonCallback;
    }
    /*********[END] Callback***********/

    public static void initImageLoader(Context context) {
        // Static so that any Context can be passed in. onCreate calls it once with the application
        // context.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Weak references let the garbage collector reclaim cached bitmaps under memory pressure.
        config.memoryCache(new WeakMemoryCache());
        config.threadPriority(Thread.MAX_PRIORITY);
        // Keeps only one decoded size of each image in memory instead of one per target view size.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 × 1024 × 1024 = 52,428,800 bytes of disk cache, with file names hashed from image
        // URIs by the generator above.
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO makes the most recently requested images load first, which suits lists being
        // scrolled.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

}
