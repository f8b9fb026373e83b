/*
 * Runs the parent's main control screen for paired devices. onCreate asks every stored API for its
 * device list through getBYODDevice, and each answer fills deviceEntries, the per-token pager maps
 * and the preferences, then selects the first device. selectedDevice loads that device's apps on a
 * background task and builds the all-apps and favourites pagers. The tab methods (setupAllApp,
 * favoPage, openControlMenu, timer, openMap, openSetting) swap what pagerLayout shows and set the
 * shared tab flags. Lock, unlock, profile and timer commands are built as JSON and posted by the
 * static callAPI, bracketed by openLoading, onSend and onResponseReceived, and followed by
 * pollingDeviceStatus, whose thread re-reads getBYOD every 10 seconds until the device reports
 * status 5 or polling stops. Much of the state (currentDevice, allowedAppList, tempAllowedAppList,
 * the flags) is shared between the UI thread and these background tasks.
 */
package lantefen.com.parentmdm.mdm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.GlobalVariable;
import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.PairActivity;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.fragment.DeviceSettingFragment;
import lantefen.com.parentmdm.fragment.LoadingFragment;
import lantefen.com.parentmdm.fragment.Setting;
import lantefen.com.parentmdm.fragment.TimerFragment;
import lantefen.com.parentmdm.map.FetchAddressIntentService;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.Constants;
import lantefen.com.parentmdm.util.ContextWrapper;
import lantefen.com.parentmdm.util.HelpService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the device strip (onSelected, onClick, onLongClick, onRemove), for the
 * page changes of every app and control pager, for the school-time check (onOk, onNotOk, isRetry),
 * for the help button, and for map readiness and location client callbacks.
 */
public class MDM extends FragmentActivity implements
        DeviceSelectedListener, ViewPager.OnPageChangeListener,
        CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    public static final String ES_SERVICE_KEY = "YOUR_SERVICE_KEY";

    /**
     * Request code passed to requestPermissions in checkLocationPermission;
     * onRequestPermissionsResult only acts on results that carry this value.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 3457;

    /**
     * Lookup table for bytesToHex: an index from 0 to 15 is one nibble and gives its upper-case
     * hex digit.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Timer window chosen in timer(), in 24-hour form. The fields are static, so the time picker
     * listeners and the start button all read and write the same four values.
     */
    static int endHour;
    static int endMinute;
    static int startHour;
    static int startMinute;
    /**
     * Connection state: 1 once a device list was loaded, 0 when no API answered or none has
     * devices, -1 after callAPI met an unknown host. It is static because the static callAPI
     * writes it.
     */
    static int deviceConnected = 0;
    /**
     * Count of getBYOD answers still awaited. onCreate sets it to the number of stored APIs and
     * each answer, good or failed, takes one off, so 0 means every API has answered.
     */
    static int numberOfAPI = 4;
    /**
     * True between onStart and onStop; selectedDevice only shows its loading dialog while it is
     * set.
     */
    static boolean isActive = false;


    /** Converts a byte array into an upper-case hex string. */
    public static String bytesToHex(byte bytes[]) {
        // The result has two characters per byte, so the 20 bytes of an HMAC-SHA1 give 40
        // characters.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so the shift cannot give a
            // negative index. Example: byte -81 becomes 175; 175 >>> 4 is 10, giving 'A', and 175
            // & 0x0F is 15, giving 'F', so the pair is "AF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private RelativeLayout activityRoot;

    private ImageView drawerHandle;

    private int deviceCount;

    /**
     * Static connection icon; the polling thread's handlers switch it to the not-connected image
     * when deviceConnected is -1.
     */
    static ImageView connectionImage;

    /**
     * Holds the map; openMap shows it and the other tab methods hide it.
     */
    private RelativeLayout mapRoot;

    private ArrayList<LinearLayout> deviceRows;
    /**
     * Devices gathered from all API answers, sorted by name after each answer. It is also the only
     * page inside deviceEntriesPages, so the strip shows this list directly.
     */
    private ArrayList<DeviceEntry> deviceEntries;
    /**
     * Single-page wrapper around deviceEntries that onCreate hands to DevicePagerAdapter.
     */
    private ArrayList<ArrayList<DeviceEntry>> deviceEntriesPages;

    private String deviceAddress;
    private TextView deviceName;
    private String email;

    private ViewPager devicePager;
    private ArrayList<RelativeLayout> devicesView;

    private ArrayList<ImageView> imageViewList;
    private ArrayList<TextView> textViewList;

    private int currentTotalPage;
    private int height;
    private float density;

    private FrameLayout drawer;
    RelativeLayout connectionDisplay;
    TextView connectionText;

    private DevicePagerAdapter devicePagerAdapter;
    private ArrayList<String> deviceNames;
    private Set<String> deviceNamesSet;
    /**
     * Device udids from getBYOD answers; cleared together with deviceEntries when the first answer
     * arrives.
     */
    HashSet<String> deviceUUIDList;

    private RelativeLayout settingLayout;
    private ImageView unlockBtn;
    private ImageView lockBtn;
    private TextView settingsBtn;
    private TextView map;
    private Button showDeviceLocation;
    private ToggleButton showParentLocation;
    /**
     * Set by the refresh button before selectedDevice reloads; it lets a reload keep the control
     * or favourites tab instead of falling back to all apps.
     */
    private boolean refresh;
    private Typeface fontAwesome;
    private ImageButton deviceSettingBtn;
    private ImageButton addDevice;
    private TextView reminderText;
    private RelativeLayout pagerLayout;
    private ImageView timerAndRefresh;
    /**
     * Each mode replaces the OK image and listener, so a click confirms whatever change was armed
     * last (lock, unlock, app selection or profile actions); an empty listener means nothing is
     * pending.
     */
    private ImageView okButton;
    private ImageView next_page_indicator;
    /**
     * Overlay shown over the app area when the selected device cannot be accessed; see
     * setAccessible.
     */
    private RelativeLayout inaccessibleHint;

    /**
     * Profiles toggled in the control pages and not yet confirmed. updateToPendingProfile adds and
     * removes entries, and the 30-second failure runnable of openLoading reverts their stored
     * state.
     */
    private ArrayList<MDMProfile> pendingProfileList;
    /**
     * Progress dialog shared by many tasks; several replace it with a new instance, and the paths
     * that end loading dismiss whichever instance is current.
     */
    private ProgressDialog pDialog;
    ProgressDialog simpleLoading;
    /**
     * Overlay created by openLoading; onSend, onResponseReceived, timerFail and notifyDeviceUpdate
     * push command progress into it while it exists.
     */
    DialogFragment loadingFragment;
    /**
     * Every alert built on this screen is added here so onPause can dismiss any that are still
     * showing.
     */
    private ArrayList<AlertDialog> alertDialogs;

    private TextView allAppButn;
    private TextView favAppButn;
    private ImageView currentArrowAllButn;
    private ImageView currentArrowFavButn;
    /**
     * Tab flags. updateIndicator, onPageSelected and the command tasks' onPostExecute read them to
     * choose which indicator row or adapter to refresh.
     */
    private boolean allSelected;
    private boolean favSelected;
    private boolean controlSelected;
    private boolean timerSelected;

    private TextView controlIcon;
    private TableRow controlIndicatorHolder;
    private ViewPager appChooser;
    private TableRow appPageIndicator;
    private TableRow currentIndicatorHolder;
    private TableRow favCurrentIndicatorHolder;

    private TextView cameraPol;
    private TextView gameCenterPol;
    private TextView installAppPol;
    private TextView disabledApps;
    private TextView totalApps;

    private TextView startTime;
    private TextView endTime;
    private Date startTimeTimerRef;
    /**
     * Arguments of the last setTimer call, kept so retryLastestTimer can send the same timer
     * again.
     */
    private Date endTimeTimerRef;
    private LinearLayout timerHolder;
    private ImageView timerindicator;
    /**
     * App picked in showAppPicker; timerLock puts its package into the iOS start alarm.
     */
    private AppEntry timerSingleApp;

    /**
     * Package names allowed on the current device; saved per device id in preferences when
     * switching device, changing tab or pausing.
     */
    Set<String> allowedAppList;
    /**
     * Copy of allowedAppList taken before a change is sent; cancelCMD puts it back through
     * restoreAllowAppList.
     */
    Set<String> backupAllowedAppList;
    private Set<String> apiList;

    /**
     * Callback given to the current app adapter; setUPallAppAdpater and setUpFavAppAdapter each
     * replace it with their own.
     */
    private transient AppSelectedCallBack cb;//do something when application is selected
    public ArrayList<AppEntry> selectedApps;

    private DeviceEntry currentDevice;
    /**
     * Apps of the selected device, rebuilt by queryDeviceAppList on a background thread each time
     * a device is selected.
     */
    private ArrayList<AppEntry> currentDeviceAppList;
    /**
     * Favourite apps of the selected device, written per device token by writeFavAppList and
     * restored by setUpFavAppList.
     */
    private ArrayList<AppEntry> currentDeviceFavAppList;
    private ArrayList<ArrayList<AppEntry>> currentAppListPages;
    private ArrayList<ArrayList<AppEntry>> currentFavAppListPages;
    private HashMap<String, ArrayList<AppEntry>> deviceAppListMap;
    private HashMap<String, ArrayList<AppEntry>> deviceFavAppListApp;
    private HashMap<String, ArrayList<AppEntry>> devicesAppList;

    /**
     * Bitmap cache measured in kilobytes; onCreate sizes it and its sizeOf counts each bitmap in
     * the same unit.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * openLoading posts setFail on failHandler to run after 30 seconds, and onResponseReceived
     * posts closeCMD on receivedHandler to run after 3 seconds; closeLoading removes both, so a
     * finished command does not also report failure.
     */
    Handler failHandler;
    Handler receivedHandler;
    Runnable closeCMD;
    Runnable setFail;
    /**
     * Cancelled in onDestroy when it has been set.
     */
    AsyncTask initLoad;
    /**
     * Queue for applyProfileSetting: the head is the task running now, and each task starts the
     * next one when it finishes.
     */
    private ArrayList<AsyncTask> profileTaskList;

    /**
     * Set by the retry methods and cleared when a command finishes or is cancelled; isRetry()
     * hands it to the school-time check.
     */
    boolean isRetry;
    private boolean islocked;
    private boolean nonTimerLock;
    /**
     * Together with lockClicked and appClicked, decides whether an app tap starts from the saved
     * allowed list or keeps editing the temporary one.
     */
    private boolean unlockedClicked;


    // GOOGLE MAP

    Location mCurrentLocation;

    /**
     * Set in onMapReady; setMapMarker and displayAddressOutput only draw while mapReady is also
     * true.
     */
    GoogleMap googleMap;
    private ImageView currentControlArrow;
    /**
     * Page count of the control pager, used by onPageSelected while the control tab is open.
     */
    private int currentControlPage;

    /**
     * Pending profile actions keyed by profile id; setProfileAction fills it, the control tab's OK
     * sends it as one batch, and the batch task clears it.
     */
    private HashMap<String, String> profileAction;

    /**
     * Per device token pager, adapter and indicator maps built in getBYODDevice. The all-apps and
     * favourites pager maps hold the same ViewPager for a token, so the two tabs take turns
     * setting their adapter on one view.
     */
    private HashMap<String, TableRow> indicatorHolderMap;
    private HashMap<String, TableRow> favIndicatorHolderMap;
    private HashMap<String, ViewPager> pagerHashMap;
    private HashMap<String, ViewPager> favPagerHashMap;
    private HashMap<String, LauncherPagerAdapter> pagerAdapterHashMap;
    private HashMap<String, LauncherPagerAdapter> favPagerAdapterHashMap;
    private int currentFavTotalPage;

    private Semaphore apiLock = new Semaphore(1);

    /**
     * Hint shown for a moment when the add sign of the empty favourites page is tapped.
     */
    RelativeLayout long_press_tutorial;

    private String TAG = MDM.class.getSimpleName();

    public int interval = 15;
    /**
     * 1440 minutes in a day divided by the 15-minute interval gives 96 steps.
     */
    public int timeToDegree = 1440 / interval;
    private String FILENAME = "eSchoolTab_device_list";
    private String FILENAME_APP = "eSchoolTab_device_app_list";
    private String selectedAppID = "";
    /**
     * Prefix of the private favourites file; the device token follows it, giving one file per
     * device.
     */
    private String FILENAME_FAV = "fav_app_list_";
    private String space = "     ";

    /**
     * True while the current time lies inside the stored timer window; setupAllApp and favoPage
     * refuse to show apps while it is set.
     */
    boolean isTimerLocking = false;

    /**
     * Whether the current device has a timer; read from preferences in timer() and
     * setUPallAppAdpater and flipped by the timer switch.
     */
    boolean isTimerSet = false;
    boolean pickingStart = true;
    Set<String> tempAllowedAppList = new HashSet<>(); // temp app list, only apply 'ok' is clicked will it apply to perm app list
    boolean animatinOn = false;
    /**
     * Profiles per device token, parsed from getBYOD and polling answers; openControlMenu reads
     * it.
     */
    private HashMap<String, ArrayList<MDMProfile>> profileList = new HashMap<>();
    private int disabledAppsNum = 0;
    private int totalAppsNum = 0;
    /**
     * Taken from the launch intent; when set, the device menu opens once every API has answered.
     */
    private boolean openDeviceMenuOnStart = false;
    private boolean lockClicked = false;
    /**
     * Number of APIs asked at start and number that failed; only when every one has failed is the
     * no-connection text shown.
     */
    private int apiToCall = 0;
    private int disconnect = 0;
    /**
     * Set by queryDeviceAppList when an Android device runs a student app older than the required
     * version; openTimerSetting then shows the upgrade dialog instead of the timer.
     */
    private boolean needUpdateStudentApp = false;
    boolean accessLocationGranted = false;
    boolean mapOpened = false;
    /**
     * Shared stop flag for the polling thread, cleared by onPause. A polling thread reads
     * pollingIndex when it starts and only reports a response while the value is unchanged.
     */
    boolean polling = false;
    int pollingIndex = 0;


    ResultReceiver receiver;

    /**
     * True while a queued profile task runs, so applyProfileSetting only starts the queue when it
     * is idle.
     */
    private boolean profileTasking = false;

    private boolean appClicked = false;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    LocationRequest mLocationRequest;
    /**
     * False from openMap's map request until onMapReady, so location and address updates do not
     * draw before the map is ready.
     */
    boolean mapReady = false;
    double parentLat = 0.0;
    double parentLng = 0.0;
    boolean hasTimer = false;
    /**
     * Zoom used when centring the camera; setMapMarker sets it to the map's maximum zoom capped at
     * 15.
     */
    float zoomLevel = 0.0F;
    /**
     * Distance from the parent to the device in metres, or -1 while the parent's position is
     * unknown.
     */
    float distanceVal = 0.0F;

    private String weekdaysRef;

    /**
     * Builds the location client once; it is connected in onStart, or after the permission is
     * granted.
     */
    private void setUpGoogleLocationApi(){
        Log.i("map","set up");
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Switches to the map tab: clears the other tab flags, closes any overlay fragment, hides the
     * app pager and asks the map fragment for its map.
     */
    private void openMap(){
        // Asks for location permission when it is missing; the map opens either way, and the
        // parent's marker only appears once a location arrives.
        if (checkLocationPermission()){
        }
        allSelected = false;
        favSelected = false;
        controlSelected = false;
        mapOpened = true;

        // Every overlay (settings, loading, timer and device menu) is added with the tag "dialog",
        // so removing this tag closes whichever one is open.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();


        settingLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.VISIBLE);
        pagerLayout.setVisibility(View.GONE);
        // The MapFragment added in onCreate; getMapAsync calls onMapReady, which sets mapReady
        // again and draws the markers.
        MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_frag);
        mapReady =false;
        mMapFragment.getMapAsync(this);


        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_02, 0, 0);
        lockBtn.setVisibility(View.GONE);
        unlockBtn.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        timerAndRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the all-apps tab with default button images. With a connected, selected device it
     * also enables lock and unlock and rebuilds the all-apps pager; otherwise those two buttons
     * stop taking clicks.
     */
    private void resetView(){
        lockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setVisibility(View.VISIBLE);
        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        currentArrowFavButn.setImageResource(R.drawable.arrow_down);
        unlockBtn.setImageResource(R.drawable.b_all_yes_01);
        lockBtn.setImageResource(R.drawable.b_all_no_01);
        if (deviceConnected == 1 && currentDevice != null) {
            unlockBtn.setClickable(true);
            lockBtn.setClickable(true);
            currentControlArrow.setVisibility(View.INVISIBLE);
            currentArrowAllButn.setVisibility(View.INVISIBLE);
            currentArrowFavButn.setVisibility(View.INVISIBLE);
            favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
            allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_02, 0, 0);
            controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
            settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
            map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
            favSelected = false;
            allSelected = true;
            mapOpened = false;
            controlSelected = false;
            timerSelected = false;
            if (currentDevice != null) {
                setupAllApp();
                setUPallAppAdpater(currentDevice);
            }
        } else {
            unlockBtn.setClickable(false);
            lockBtn.setClickable(false);
            currentControlArrow.setVisibility(View.INVISIBLE);
            currentArrowAllButn.setVisibility(View.INVISIBLE);
            currentArrowFavButn.setVisibility(View.INVISIBLE);
            favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
            allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
            controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
            settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
            map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
            favSelected = false;
            allSelected = true;
            mapOpened = false;
            controlSelected = false;
            timerSelected = false;
        }
    }

    /**
     * Starts a background loop for the current device that waits 10 seconds, asks getBYOD, stores
     * the status and location from the answer, and stops when the device reports
     * last_command_status 5, when another device is selected, when onPause clears polling, or when
     * the answer lists no devices. A device already marked as polling is skipped, so a second call
     * while it polls starts no new loop.
     */
    private void pollingDeviceStatus() {
        if (currentDevice != null) {
            if(currentDevice.isPolling()) {
                Log.i("polling",currentDevice.getDeviceName()+" is polling");
                return;
            }
            Thread thread = (new Thread(new Runnable() {
                // This handler is created when the Runnable is built, so it is bound to the
                // calling thread's Looper; every caller shown runs in an AsyncTask's
                // onPostExecute, so handleMessage refreshes the status icon on the UI thread.
                private final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        notifyDeviceUpdate();
                        if (deviceConnected == -1) {
                            connectionImage.setImageResource(R.drawable.g_not_connected);
                        }
                    }
                };
                private final Handler doneHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        notifyDeviceUpdate();
                        if (deviceConnected == -1) {
                            connectionImage.setImageResource(R.drawable.g_not_connected);
                        }
                    }
                };

                @Override
                public void run() {
                    if (polling) {

                    }
                    // Captures pollingIndex so a later answer is only reported if the index has
                    // not changed since this loop began.
                    int currentPollIndex = pollingIndex;
                    // the loop runs on this local flag; the shared flag only signals a stop from outside
                    boolean polling = true;
                    MDM.this.polling = true;
                    // The device this loop watches; currentDevice may change while the thread
                    // sleeps.
                    DeviceEntry pollDevice = currentDevice;

                    while (polling) {
                        Log.i("polling", pollDevice.getDeviceName() + "set polling from" + pollDevice.isPolling()+" "+Thread.currentThread().getId());
                        // Marks the device so pollingDeviceStatus skips it until this loop ends.
                        pollDevice.setPolling(true);
                        try {
                            // The first query is only sent after this wait, giving a new command
                            // 10 seconds to reach the device.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The shared flag is cleared from outside (onPause); the loop sees it
                        // after the current sleep.
                        if (!MDM.this.polling) {
                            Log.i("polling", pollDevice.getDeviceName() + "!MDM.this.polling"+Thread.currentThread().getId());
                            break;
                        }
                        // Selecting another device ends this loop and frees the device for a later
                        // poll.
                        if (!currentDevice.getDeviceId().equals(pollDevice.getDeviceId())) {
                            Log.i("polling", pollDevice.getDeviceName() + " is finishing polling "+Thread.currentThread().getId());
                            pollDevice.setPolling(false);
                            break;
                        }
                        Log.i("poll", "sleep"+Thread.currentThread().getId());
                        JSONObject object = null;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("userid", email);
                        params.put("appid", GlobalVariable.MD_APPID);
                        params.put("requestType", "getBYOD");
                        // The stored platform URL of a device chooses the server. Android devices
                        // use CommonUtils.getS2APIURL of it with osType 4, mac uses 3 and every
                        // other OS 1; the same rule is repeated in each request builder below.
                        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId());
                        params.put("api", apiURL);
                        if (currentDevice.getDeviceOS().equals("Android")) {
                            params.put("api", CommonUtils.getS2APIURL(apiURL));
                            params.put("osType", "4");
                        } else if (currentDevice.getDeviceOS().equalsIgnoreCase("mac")) {
                            params.put("osType", "3");
                        } else {
                            params.put("osType", "1");
                        }
                        // Blocks on the network and returns null on any failure;
                        // response.toString() then throws, the catch below logs it, and the loop
                        // tries again after the next sleep.
                        object = MDM.callAPI(null, params, null, email);
                        try {
                            JSONObject response = object;
                            JSONArray data;
                            // Each answer posts a message, so the status icon is refreshed even
                            // while the command is not finished.
                            Message msgObj = handler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putString("message", "");
                            msgObj.setData(b);
                            handler.sendMessage(msgObj);
                            // response is there
                            Log.i("response", response.toString());
                            data = response.getJSONArray("data");
                            // An empty device list stops polling for good.
                            if (data.length() != 0) {

                                for (int q = 0; q < data.length(); q++) {
                                    String deviceToken = data.getJSONObject(q).getString("token");
                                    Log.d("Device status", data.getJSONObject(q).getInt("last_command_status") + "");
                                    // Stores the status of every device in the answer, not only
                                    // the polled one, so notifyDeviceUpdate can colour whichever
                                    // device is current.
                                    MyApp.get().getMDPreference().setDeviceStatus(data.getJSONObject(q).getString("device_udid"), data.getJSONObject(q).getInt("last_command_status"));
                                    // Location and last-location time are only taken from the
                                    // entry whose token matches the polled device.
                                    if (pollDevice.getDeviceToken().equals(deviceToken)) {
                                        if (data.getJSONObject(q).has("lat") && data.getJSONObject(q).has("lng")) {
                                            String lat = data.getJSONObject(q).getString("lat");
                                            String lng = data.getJSONObject(q).getString("lng");

                                            Log.i("poll map device", pollDevice.getDeviceName() + " " + lat + " " + lng);
                                            float latF, lngF;
                                            try {
                                                // Text that is not a number gives 0 and 0, which
                                                // checkLocationValidity in setMapMarker reports as
                                                // no location.
                                                latF = Float.parseFloat(lat);
                                                lngF = Float.parseFloat(lng);
                                            } catch (Exception e) {
                                                latF = 0;
                                                lngF = 0;
                                            }
                                            // Only a changed position updates the entry, asks for
                                            // a new address and redraws the marker.
                                            if (latF != pollDevice.getLat() || lngF != pollDevice.getLng()) {
                                                pollDevice.setLatLng(latF, lngF);
                                                // The map shows only the selected device; another
                                                // device just keeps its new position.
                                                if (pollDevice == currentDevice){
                                                    getLocationAddress(pollDevice, latF, lngF);
                                                    if (mapReady && googleMap!=null) {
                                                        try {

                                                            setMapMarker(googleMap, false);
                                                        } catch (Exception e) {
                                                            //TODO may crash on early access
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                        if (data.getJSONObject(q).has("last_location_date")) {
                                            String lastLocationDateStr = data.getJSONObject(q).getString("last_location_date");
                                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                            try {
                                                Date lastLocationDate = df.parse(lastLocationDateStr);
                                                // Milliseconds since the device's last fix, e.g. a
                                                // fix 90 seconds old gives 90000; a date that cannot
                                                // be parsed leaves the old value.
                                                long timelapsed = System.currentTimeMillis() - lastLocationDate.getTime();
                                                pollDevice.setLocationLastTimePassed(timelapsed);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Status "5" for the polled device ends the loop; its profile
                                    // list is rebuilt first so the control tab reflects what the
                                    // device now reports.
                                    if (data.getJSONObject(q).getString("last_command_status").equals("5") && pollDevice.getDeviceToken().equals(deviceToken)) {
                                        if (data.getJSONObject(q).has("device_udid") && data.getJSONObject(q).has("mdm_profiles")) {
                                            String udid = data.getJSONObject(q).getString("device_udid");
                                            JSONArray mdmProfilesJson = data.getJSONObject(q).getJSONArray("mdm_profiles");
                                            ArrayList<MDMProfile> profileArrayList = new ArrayList<>();
                                            for (int m = 0; m < mdmProfilesJson.length(); m++) {
                                                JSONObject profile = mdmProfilesJson.getJSONObject(m);
                                                // Profiles missing any of the four keys are skipped.
                                                // For the rest, an installed value above 0 stores
                                                // the profile as installed, and a missing, zero or
                                                // non-numeric value stores it as not installed.
                                                if (profile.has("pid") && profile.has("profile_name") && profile.has("profile_id") && profile.has("profile_attribute")) {
                                                    String pid = (String) profile.get("pid");
                                                    String profileName = (String) profile.get("profile_name");
                                                    String profileId = (String) profile.get("profile_id");
                                                    String profileAttr = profile.getString("profile_attribute");
                                                    MDMProfile p = new MDMProfile(pid, profileName, profileId);
                                                    if (profile.has("installed")) {
                                                        String installedVal = profile.getString("installed");
                                                        int installedNum = 0;
                                                        if (installedVal != null) {
                                                            try {
                                                                installedNum = Integer.parseInt(installedVal);
                                                            } catch (NumberFormatException nfe) {
                                                                installedNum = 0;
                                                            }
                                                        }

                                                        if (installedNum > 0) {
                                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName, true);
                                                        } else {
                                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName, false);
                                                        }
                                                    } else {
                                                        MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName, false);
                                                    }
                                                    // An empty attribute string gives the default
                                                    // settings icon in black; otherwise the attribute's
                                                    // JSON supplies the display key, icon and icon
                                                    // colour.
                                                    if (!profileAttr.isEmpty()) {
                                                        JSONObject profileAttrObj = new JSONObject(profileAttr);
                                                        p.setProfileDisplayName(profileAttrObj.getString("langkey"));
                                                        p.setProfileIcon(profileAttrObj.getString("icon"));
                                                        p.setProfileIconColor(profileAttrObj.getString("icon-color"));
                                                    } else {
                                                        p.setProfileIcon(getResources().getString(R.string.setting_icon));
                                                        p.setProfileIconColor("#000000");
                                                    }
                                                    profileArrayList.add(p);
                                                    // The same list object is stored on each pass, so
                                                    // after the loop the token maps to every valid
                                                    // profile in answer order.
                                                    profileList.put(deviceToken, profileArrayList);
                                                }
                                            }
                                        }
                                        // Only the loop started under the current index reports
                                        // the response, which leads the loading overlay to close.
                                        if(pollingIndex == currentPollIndex){
                                            Log.i("Polling","Global index: "+pollingIndex+" Local index: "+currentPollIndex);
                                            onResponseReceived(pollDevice);
                                        }
                                        // Ends this loop through its local flag while the shared
                                        // flag stays set; the break also stops scanning the
                                        // remaining devices.
                                        polling = false;
                                        pollDevice.setPolling(false);
                                        Message doneMsgObj = doneHandler.obtainMessage();
                                        b.putString("message", "");
                                        doneMsgObj.setData(b);
                                        handler.sendMessage(doneMsgObj);
                                        break;
                                    }
                                }
                                // Refreshes the status icon after the whole answer has been
                                // stored.
                                notifyDeviceUpdate();
                            }else {
                                pollDevice.setPolling(false);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            }));

            thread.start();

        }
    }

    /**
     * Starts FetchAddressIntentService to turn the coordinates into an address and stores the
     * result on the given entry.
     */
    private void getLocationAddress(final DeviceEntry entry, float latF, float lngF) {
        Location location = new Location("");
        location.setLatitude(latF);
        location.setLongitude(lngF);

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // The receiver is made with no Handler, so onReceiveResult runs on whichever thread sends
        // the result; the map redraw is therefore posted to the UI thread.
        intent.putExtra(Constants.RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                String deviceAddress = resultData.getString(Constants.RESULT_DATA_KEY);
                Log.i("Address",deviceAddress);
                Log.i("Address","Display");

                entry.setAddress(deviceAddress);
                MDM.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        displayAddressOutput();

                    }
                });
            }
        });
        // The service gets the location under Constants.LOCATION_DATA_EXTRA and answers through
        // the receiver passed under Constants.RECEIVER.
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

	/**
	 * Result of showAppPicker: done after an app was chosen and the timer sent, cancel when the
	 * parent backed out.
	 */
	interface OnAppChoose {
		void cancel();

		void done();
	}

	/**
	 * Opens the control tab: shows the current device's MDM profiles in a pager of six per page,
	 * with an indicator row and an OK button that sends the pending profile actions as one batch.
	 */
	private void openControlMenu() {
		mapOpened = false;

		favSelected = false;
		allSelected = false;
		controlSelected = true;
		timerSelected = false;
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();

		settingLayout.setVisibility(View.GONE);
		mapRoot.setVisibility(View.GONE);

		pagerLayout.setVisibility(View.VISIBLE);
		pagerLayout.setBackgroundColor(getResources().getColor(R.color.mdm_background));
		lockBtn.setVisibility(View.GONE);
		unlockBtn.setVisibility(View.GONE);
		currentArrowFavButn.setImageResource(R.drawable.arrow_down);
		timerAndRefresh.setImageResource(R.drawable.b_refresh);
		timerAndRefresh.setVisibility(View.GONE);
		unlockBtn.setImageResource(R.drawable.b_all_yes_01);
		lockBtn.setImageResource(R.drawable.b_all_no_01);
		unlockBtn.setClickable(true);
		lockBtn.setClickable(true);
		unlockBtn.setVisibility(View.GONE);
		lockBtn.setVisibility(View.GONE);
		currentArrowAllButn.setVisibility(View.INVISIBLE);
		currentArrowFavButn.setVisibility(View.INVISIBLE);
		currentControlArrow.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.VISIBLE);
		controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_02, 0, 0); // top
		favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0); // top
		allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0); // top
		settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0); // top
		map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0); // top

		// With no device the tab buttons still switch, but nothing is drawn in the pager area.
		if (currentDevice == null) {
			return;
		}
		pagerLayout.removeAllViews();
		// A device with no parsed profiles is treated as an empty list, which ends in the "no
		// profile" message below.
		ArrayList<MDMProfile> list_temp = profileList.get(currentDevice.getDeviceToken());
		ArrayList<MDMProfile> list = new ArrayList<>();
		if (list_temp == null) {
			list_temp = new ArrayList<>();
		}
		if (MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId()).contains("hkt")) {

		}

		list.addAll(list_temp);

		ArrayList<ArrayList<MDMProfile>> profilePageList = new ArrayList<>();

		// six profiles per page
		for (int i = 0; i < list.size(); i++) {
			// A new page starts at every sixth profile; with 14 profiles the pages hold 6, 6 and
			// 2, and profile 13 goes to page 13 / 6 = 2.
			if (i % 6 == 0) {
				profilePageList.add(new ArrayList<MDMProfile>());
			}

			profilePageList.get(i / 6).add(list.get(i));
		}



		// A fresh pager with the fixed id R.id.controlpager is built each time the tab opens.
		final ViewPager controlPager = new ViewPager(this);
		controlPager.setId(R.id.controlpager);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		controlPager.setPadding(40, 120, 40, 0);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		controlPager.setLayoutParams(params);
		ControlPagerAdapter controlPagerAdapter = new ControlPagerAdapter(
				this, getSupportFragmentManager(), currentDevice, email, this);
		controlPagerAdapter.setData(profilePageList);
		controlPager.setAdapter(controlPagerAdapter);
		// Keeps up to 10 pages on each side alive, so swiping back does not rebuild their
		// fragments.
		controlPager.setOffscreenPageLimit(10);

		pagerLayout.addView(controlPager);

		controlIndicatorHolder = new TableRow(this);
		// Page count, e.g. 3 for 14 profiles; onPageSelected passes it to updateIndicator.
		currentControlPage = profilePageList.size();
		RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		indicatorParams.setMargins(0, 0, 0, 20);
		indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		controlIndicatorHolder.setLayoutParams(indicatorParams);

		// Draws the first page's indicator now, since controlSelected is already true.
		updateIndicator(0, currentControlPage);

		controlPager.setOnPageChangeListener(this);
		pagerLayout.addView(controlIndicatorHolder);
		okButton.setImageResource(R.drawable.b_ok);
		// Actions left from an earlier visit are dropped, so OK starts disabled until
		// setProfileAction records a change.
		if (profileAction != null) {
			profileAction.clear();
		}
		if (profileAction == null || profileAction.isEmpty()) {
            okButton.setImageResource(R.drawable.b_ok_no);
		}
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends nothing while no action is pending; otherwise the command goes through the
				// school-time check with this activity as callback, and onOk handles its type
				// "profile".
				if (profileAction != null && !profileAction.isEmpty()) {
					boolean reApply = false;
					CommonUtils.CommandObject c = new CommonUtils.CommandObject(true,
							profileAction, email, currentDevice, "profile");

					c.reApply = reApply;
					CommonUtils.mdmSchoolTimeCheck(MDM.this, MDM.this, c,
							currentDevice.getDeviceOS(), currentDevice.getDeviceName(), null, "DEVICE_CONTROL", false);
				}
			}
		});

		// With no profiles the pager and indicator are replaced by a centred message, and OK does
		// nothing.
		if (profilePageList.isEmpty()) {
			TextView view = new TextView(this);
			view.setText(getResources().getString(R.string.no_mdm_profile));
			view.setTextSize(18);
			pagerLayout.removeAllViews();
			pagerLayout.addView(view);

			RelativeLayout.LayoutParams emptyParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			view.setGravity(Gravity.CENTER);
			view.setLayoutParams(emptyParams);
			okButton.setImageResource(R.drawable.b_ok_no);
			okButton.setOnClickListener(new OnClickListener() { @Override
				public void onClick(View view) { } });
		}
	}

	/**
	 * Builds the control tab as a vertical list instead of a pager: one row per profile with its
	 * display name and an image that reflects the stored install state; tapping the image does
	 * nothing.
	 */
	@SuppressWarnings("unused")
	private void openControlMenuOld() {
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		android.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();

		settingLayout.setVisibility(View.GONE);
		pagerLayout.setBackgroundColor(getResources().getColor(R.color.mdm_background));
		lockBtn.setVisibility(View.GONE);
		unlockBtn.setVisibility(View.GONE);
		currentArrowFavButn.setImageResource(R.drawable.arrow_down);
		timerAndRefresh.setImageResource(R.drawable.b_fav_timer_01);
		unlockBtn.setImageResource(R.drawable.b_app_all_on);
		lockBtn.setImageResource(R.drawable.b_app_all_off);
		unlockBtn.setClickable(true);
		lockBtn.setClickable(true);
		currentArrowAllButn.setVisibility(View.INVISIBLE);
		currentArrowFavButn.setVisibility(View.INVISIBLE);
		currentControlArrow.setVisibility(View.INVISIBLE);
		controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_02, 0, 0); // top
		favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0); // top
		allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0); // top
		settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0); // top
		if (currentDevice == null) {
			return;
		}
		pagerLayout.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.control_menu, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(40, 60, 40, 0);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(params);

		RelativeLayout.LayoutParams menu_params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams text_params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		menu_params.setMargins(0, 0, 0, 20);
		menu_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ArrayList<MDMProfile> list = profileList.get(currentDevice.getDeviceToken());

		CommonUtils.LogI("MDM", "currentDevice.getDeviceToken(): " + currentDevice.getDeviceToken());
		CommonUtils.LogI("MDM", "MDM profile: " + profileList.size());
		textViewList.clear();
		imageViewList.clear();
		if (list != null) {

			for (int i = 0; i < list.size(); i++) {
				RelativeLayout textViewLayout = new RelativeLayout(getApplicationContext());

				final ImageView onOff = new ImageView(getApplicationContext());
				onOff.setTag(list.get(i));
				onOff.setImageResource(R.drawable.b_control_disable);

				// The enable image means the preferences mark the profile as installed on this
				// device.
				if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(), list.get(i).profileName)) {
					onOff.setImageResource(R.drawable.b_control_enable);
				}

				onOff.setLayoutParams(menu_params);
				onOff.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				int height = onOff.getHeight();
				Log.d("MDM", height +"");
				onOff.getWidth();

				TextView textView = new TextView(getApplicationContext());

				// The display name is looked up as a string resource of that name; when none
				// exists (id 0) or reading it fails, the raw profile name is shown.
				int id = getResources().getIdentifier(list.get(i).getProfileDisplayName(), "string", getPackageName());
				String displayName = list.get(i).profileName;
				if (id != 0) {
					try {
						displayName = getResources().getText(id).toString();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
				}

				textView.setText(displayName);
				textView.setTextSize(12);
				textView.setLayoutParams(text_params);
				textView.setWidth(800);
				textView.setTag(list.get(i));
				textView.setTextColor(Color.parseColor("#000000"));
				textViewLayout.addView(textView);
				textViewLayout.addView(onOff);
				textViewList.add(textView);
				imageViewList.add(onOff);
				layout.addView(textViewLayout);
			}
		}

		pagerLayout.addView(layout);
	}

	/**
	 * Opens the timer tab for the current device, which must not be null. It shows the stored
	 * window or a default of 18:00 to 21:00, lets the parent pick start and end times, and its
	 * switch turns the timer on or off.
	 */
	public void timer() {
		favSelected = false;
		allSelected = false;
		controlSelected = false;
		timerSelected = true;
		mapOpened = false;
		pagerLayout.setBackgroundColor(getResources().getColor(R.color.timer_red));
		lockBtn.setVisibility(View.VISIBLE);
		// iOS devices get no lock button on this tab.
		if (currentDevice.getDeviceOS().equalsIgnoreCase("ios")) {
			lockBtn.setVisibility(View.GONE);
		}
		unlockBtn.setVisibility(View.VISIBLE);
		unlockBtn.setImageResource(R.drawable.b_app_all_red);
		lockBtn.setImageResource(R.drawable.b_app_all_red);
		unlockBtn.setClickable(false);
		lockBtn.setClickable(false);
		timerAndRefresh.setImageResource(R.drawable.b_clock);

		currentArrowFavButn.setImageResource(R.drawable.arrow_down_red);
		// Inside an active window the lock buttons show their normal images instead of the red
		// ones.
		if (isTimerLocking) {
			unlockBtn.setImageResource(R.drawable.b_all_yes_01);
			lockBtn.setImageResource(R.drawable.b_all_no_01);
		}

		pagerLayout.removeAllViews();

		LayoutInflater inflator = getLayoutInflater();
		final RelativeLayout layout = (RelativeLayout) inflator.inflate(R.layout.timer_menu, null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(param);
		final TextView startTime = (TextView) layout.findViewById(R.id.start_time);
		final TextView endTime = (TextView) layout.findViewById(R.id.end_time);
		ImageView back_button = (ImageView) layout.findViewById(R.id.back_button);
		// Defaults used when the device has no stored timer; they go into the static fields so the
		// switch can use them unchanged.
		if (!MyApp.get().getMDPreference().isDeviceTimerSet(currentDevice.getDeviceId())) {
			startTime.setText("06 : 00 pm");
			endTime.setText("09 : 00 pm");
			startHour = 18;
			startMinute = 00;
			endHour = 21;
			endMinute = 00;
		} else {
			startHour = MyApp.get().getMDPreference().getDeviceTimerStartHour(currentDevice.getDeviceId());
			startMinute = MyApp.get().getMDPreference().getDeviceTimerStartMinute(currentDevice.getDeviceId());
			endHour = MyApp.get().getMDPreference().getDeviceTimerEndHour(currentDevice.getDeviceId());
			endMinute = MyApp.get().getMDPreference().getDeviceTimerEndMinute(currentDevice.getDeviceId());
			startTime.setText(CommonUtils.getAmPmText(startHour, startMinute));
			endTime.setText(CommonUtils.getAmPmText(endHour, endMinute));
		}
		LinearLayout timeLayer = (LinearLayout) layout.findViewById(R.id.time_layer);
		back_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going back to favourites is blocked while the window is active, when favoPage
				// would refuse anyway.
				if (!isTimerLocking) {
					favoPage();
				}
			}
		});
		startTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				Calendar mcurrentTime = Calendar.getInstance();
				// The picker opens at the current time in 24-hour mode.
				int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				int minute = mcurrentTime.get(Calendar.MINUTE);

				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(MDM.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
						// Only the static fields and the label change here; nothing is stored or
						// sent until the switch is pressed.
						startHour = selectedHour;
						startMinute = selectedMinute;
						startTime.setText(CommonUtils.getAmPmText(startHour, startMinute));
					}
				}, hour, minute, true);
				mTimePicker.setTitle("Select Time");
				mTimePicker.show();

			}
		});

		endTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar mcurrentTime = Calendar.getInstance();
				int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				int minute = mcurrentTime.get(Calendar.MINUTE);
				TimePickerDialog mTimePicker;

				mTimePicker = new TimePickerDialog(MDM.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
						// Same as the start picker, for the end of the window.
						endHour = selectedHour;
						endMinute = selectedMinute;
						endTime.setText(CommonUtils.getAmPmText(endHour, endMinute));
					}
				}, hour, minute, true);
				mTimePicker.setTitle("Select Time");
				mTimePicker.show();
			}
		});
		// The switch in the timer layout; its image tracks isTimerSet.
		final ImageView startTimer = (ImageView) layout.findViewById(R.id.lock_btn);

		isTimerSet = MyApp.get().getMDPreference().isDeviceTimerSet(currentDevice.getDeviceId());

		if (isTimerSet) {
			startTimer.setImageResource(R.drawable.timer_enable);
		} else {
			startTimer.setImageResource(R.drawable.timer_disable);
		}
		startTimer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Turning off clears the stored flag. Android and "kiddi" devices are unlocked
				// with isTimer true so the request carries the timer flag, while other devices
				// have their local alarms cancelled and get a plain unlock.
				if (isTimerSet) {
					((ImageView) view).setImageResource(R.drawable.timer_disable);
					MyApp.get().getMDPreference().unsetDeviceTimerSet(currentDevice.getDeviceId());
					isTimerLocking = false;
					isTimerSet = false;
					if (currentDevice.getDeviceOS().equalsIgnoreCase("kiddi")) {
						unlockApp(true);
					}else if(currentDevice.getDeviceOS().equalsIgnoreCase("Android")){
						unlockApp(true);
					} else {
						MDMAlarmReceiver alarmReceiver = new MDMAlarmReceiver();
						alarmReceiver.cancelAlarm(MDM.this, currentDevice.getDeviceToken(), currentDevice.getDeviceId());
						unlockApp(false);
					}

				} else {
					// Only a window accepted by CommonUtils.timeOk is sent; otherwise a conflict
					// toast appears and the timer stays off.
					if (CommonUtils.timeOk(startHour, startMinute, endHour, endMinute)) {
						// On iOS the icon and isTimerSet only change once the app picker reports
						// done or cancel.
						if (currentDevice.getDeviceOS().equalsIgnoreCase("ios")) {
							showAppPicker(new OnAppChoose() {
								@Override
								public void done() {
									((ImageView) view).setImageResource(R.drawable.timer_enable);
									isTimerSet = true;
									notifyDeviceUpdate();
								}

								@Override
								public void cancel() {
									((ImageView) view).setImageResource(R.drawable.timer_disable);
								}
							}, startHour, startMinute, endHour, endMinute);
						} else {
							((ImageView) view).setImageResource(R.drawable.timer_enable);
							// Devices other than iOS are marked as set at once and timerLock sends
							// the window.
							isTimerSet = true;
							timerLock(currentDevice, startHour, startMinute, endHour, endMinute);
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
					}

					// Decides whether the window is running right now. Example, window 18:00 to
					// 21:00: at 18:30 the hour is in range and not before the start minute, so it
					// is locking; at 21:05 the end-hour test turns it off; at 17:50 the hour is
					// out of range and the flag keeps its earlier value.
					int currentHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);

					if (currentHours >= startHour && currentHours <= endHour) {
						isTimerLocking = !(currentHours == startHour && currentMinutes < startMinute);
						if (currentHours == endHour && currentMinutes > endMinute) {
							isTimerLocking = false;
						}
					}
				}


				// Refreshes the status icon and the disabled-apps count.
				notifyDeviceUpdate();
			}
		});

		pagerLayout.addView(layout);
	}

    /**
     * Sets a daily timer from the given hours and minutes. Android devices get a server timerCMD
     * that keeps only the favourites; other devices get local alarms for the start, the end and a
     * notice, plus a push message that names the window. The hours and minutes are stored for the
     * device in both cases.
     */
    public void timerLock(final DeviceEntry d, int startHour, int startMinute, int endHour, int endMinute) {
        Calendar c = Calendar.getInstance();
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        // Start and end are placed on today's date; set() with five fields leaves the current
        // seconds, the same as in c.
        cStart.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                startHour, startMinute);
        cEnd.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                endHour, endMinute);
        long startMilli, endMilli;
        // A start time already past today is scheduled for tomorrow (one day in milliseconds)
        if (cStart.getTimeInMillis() < c.getTimeInMillis()) {
            // Example at 20:00 for a window of 18:00 to 21:00: the start was 7,200,000 ms ago, so
            // startMilli = 86,400,000 - 7,200,000 = 79,200,000 (22 hours), and endMilli adds the
            // 10,800,000 ms window to reach 90,000,000.
            startMilli = 86400000L - (c.getTimeInMillis() - cStart.getTimeInMillis());
            endMilli = startMilli + (cEnd.getTimeInMillis() - cStart.getTimeInMillis());
        } else {
            // Example at 17:00 for a start of 18:00: startMilli is 3,600,000, and endMilli adds
            // the window length.
            startMilli = cStart.getTimeInMillis() - c.getTimeInMillis();
            endMilli = startMilli + (cEnd.getTimeInMillis() - cStart.getTimeInMillis());
        }
        // The favourites' packages are the app list of the Android timer command.
        ArrayList<String> appPackageList = new ArrayList<String>();
        for (AppEntry a : currentDeviceFavAppList) {
            appPackageList.add(a.getPackageName());
        }

        // Stores the window so timer() and setUPallAppAdpater can show it and test whether it is
        // running.
        MyApp.get().getMDPreference().setDeviceTimerStartHour(d.getDeviceId(), startHour);
        MyApp.get().getMDPreference().setDeviceTimerStartMinute(d.getDeviceId(), startMinute);
        MyApp.get().getMDPreference().setDeviceTimerEndHour(d.getDeviceId(), endHour);
        MyApp.get().getMDPreference().setDeviceTimerEndMinute(d.getDeviceId(), endMinute);

        CommonUtils.LogI("Timer", "currentDevice.getDeviceOS(): " + currentDevice.getDeviceOS());
        // This local email is read from preferences and shadows the field for the rest of the
        // method.
        String email = MyApp.get().getMDPreference().getParentEmail();
        CommonUtils.LogI("email check", "email in command object: " + email);
        if (currentDevice.getDeviceOS().equalsIgnoreCase("Android")) {
            // Start and end are sent as "yyyy-MM-dd HH:mm:ss" text for today's date, formatted
            // with an English locale.
            final String timerStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(cStart.getTime());
            final String timerEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(cEnd.getTime());
            final ArrayList<String> appPackageListFinal = appPackageList;
            AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Runs off the UI thread: the icon is set to "next command", then the blocking
                    // timer request goes out with repeat type 1 and no weekdays.
                    onNextCommand(currentDevice);
                    lockMultipleApp(currentDevice, email, appPackageListFinal, true, 1, timerStart, timerEnd, "");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Polling starts once the request has returned, so the loop waits for the
                    // device to confirm.
                    pollingDeviceStatus();
                }
            };
            t.execute();
        } else {

            CommonUtils.LogI("Timer", "email: " + email);
            // Zero-padded 24-hour text for the notice, e.g. 6 and 5 give "06:05".
            final String startTime = String.format("%02d:%02d", startHour, startMinute);
            final String endTime = String.format("%02d:%02d", endHour, endMinute);
            CommonUtils.LogI("MDM MDMCommandService", "d: " + d);
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_OS: " + d.getDeviceOS());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_DEVICE_PLATFORM: " + d.getDevicePlatform());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_DEVICE_TOKEN: " + d.getDeviceOS());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_EMAIL: " + email);
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_UDID: " + d.getDeviceToken());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_DEVICE_APP_LIST: " + appPackageList);
            // timerSingleApp must be set on this path. It is dereferenced here, and its package
            // goes into the iOS start alarm.
            CommonUtils.LogI("MDM MDMCommandService", "timerSingleApp: " + timerSingleApp.getPackageName());


            // Each alarm gets its own value, 0, 1 or 2, in the same argument, along with the delay
            // computed above; only iOS gets the start alarm, which carries the single app chosen
            // in showAppPicker.
            MDMAlarmReceiver alarmReceiver = new MDMAlarmReceiver();
            if (currentDevice.getDeviceOS().equalsIgnoreCase("ios")) {
                alarmReceiver.setAlarm(
                        this,
                        d.getDeviceId(), GlobalVariable.LOCAL_TIMER_LOCK_START, email, 0,
                        d.getDeviceOS(), d.getDevicePlatform(), d.getDeviceToken(),
                        1L, 0, startMilli, timerSingleApp.getPackageName());
            }

            // The end alarm fires endMilli milliseconds from now.
            alarmReceiver.setAlarm(this,
                    d.getDeviceId(), GlobalVariable.LOCAL_TIMER_LOCK_END, email, 1,
                    d.getDeviceOS(), d.getDevicePlatform(), d.getDeviceToken(),
                    1L, 0, endMilli, null);
            // The notice alarm fires at the start of the window and carries the timer lock message
            // text.
            alarmReceiver.setAlarm(this,
                    d.getDeviceId(), GlobalVariable.LOCAL_TIMER_NOTICE, email, 2,
                    d.getDeviceOS(), d.getDevicePlatform(), d.getDeviceToken(),
                    1L, 0, startMilli, getResources().getString(R.string.timer_lock_msg));

            // Sends the device a push message naming the window, then starts polling for its
            // answer.
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected JSONObject doInBackground(
                        Void... params) {
                    HashMap<String, String> jsonParams = new HashMap<String, String>();
                    jsonParams.put("requestType", "pushMessage");
                    jsonParams.put("commandDetail", "pushMessage");
                    jsonParams.put("deviceToken", d.getDeviceToken());
                    jsonParams.put("userid", email);
                    jsonParams.put("appid", GlobalVariable.MD_APPID);
                    jsonParams.put("title", "Message from MommyDaddy");
                    jsonParams.put("message", "Your Device will be locked from " + startTime + " to " + endTime);
                    JSONObject response = null;
                    try {
                        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                        jsonParams.put("api", apiURL);
                        if (d.getDeviceOS().equals("Android")) {
                            jsonParams.put("api", CommonUtils.getS2APIURL(apiURL));
                            jsonParams.put("osType", "4");

                        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
                            jsonParams.put("osType", "3");
                        } else {
                            jsonParams.put("osType", "1");

                        }
                    } catch (Exception e) {
                        CommonUtils.LogI("exception", "error: " + e);
                    }
                    // callAPI blocks here on the background thread and returns null on failure;
                    // onPostExecute ignores the result and starts polling.
                    response = callAPI(null, jsonParams, null, email);
                    return response;
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    pollingDeviceStatus();

                }
            }.execute();
        }
    }

    /**
     * Queues a task that flips one profile's stored install state and sends the matching
     * InstallProfile or RemoveProfile command. Tasks run one after another: each finished task
     * starts the next in profileTaskList.
     */
    public void applyProfileSetting(final MDMProfile pf, final String email, final DeviceEntry d, final boolean reApply) {
        // The queue is created on first use and kept for the life of the activity.
        if (profileTaskList == null) profileTaskList = new ArrayList<AsyncTask>();
        AsyncTask<Object, Void, JSONObject> applyProfileTask = new AsyncTask<Object, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(
                    Object... params) {
                String action;
                if (pf.installed) {
                }

                pf.sendCommand();
                // Stored state and reApply pick the command: installed with reApply sends
                // InstallProfile and keeps it installed; installed without reApply sends
                // RemoveProfile; not installed with reApply sends RemoveProfile; not installed
                // without reApply sends InstallProfile. The store is updated before the request is
                // sent.
                if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(), pf.profileName)) {
                    boolean profileValue = reApply;
                    if (reApply) {
                        action = "InstallProfile";
                        profileValue = true;
                    } else {
                        action = "RemoveProfile";
                        profileValue = false;
                    }
                    MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), pf.profileName, profileValue);
                } else {
                    boolean profileValue = reApply;
                    if (reApply) {
                        action = "RemoveProfile";
                        profileValue = false;
                    } else {
                        action = "InstallProfile";
                        profileValue = true;
                    }
                    MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), pf.profileName, profileValue);
                }

                Log.d("Profile", pf.profileName + " " + action);
                HashMap<String, String> jsonParams = new HashMap<String, String>();
                jsonParams.put("requestType", "sendCMD");
                jsonParams.put("deviceToken", d.getDeviceToken());
                jsonParams.put("userid", email);
                jsonParams.put("appid", GlobalVariable.MD_APPID);
                jsonParams.put("commandDetail", action);
                // The profile id travels in the extra object as "pid".
                HashMap<String, String> extra = new HashMap<>();
                extra.put("pid", pf.pid);
                Log.d("Update profile", jsonParams.toString());
                JSONObject response = null;
                try {
                    String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                    jsonParams.put("api", apiURL);
                    if (d.getDeviceOS().equals("Android")) {
                        jsonParams.put("api", CommonUtils.getS2APIURL(apiURL));
                        jsonParams.put("osType", "4");

                    } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
                        jsonParams.put("osType", "3");
                    } else {
                        jsonParams.put("osType", "1");

                    }
                } catch (Exception e) {
                    CommonUtils.LogI("Exception at MDM making JSON", "" + e.toString());
                }

                // Blocks until the server answers; null on failure.
                response = callAPI(null, jsonParams, extra, email);
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // Marks the command as sent and starts polling for the device's answer.
                onSend(d);
                pollingDeviceStatus();
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MDM", "Update profile button");
                            Log.d("MDM", "ImageView list " + ControlFragment.imageViewList.size());
                            // Redraws ControlFragment's images from the stored state: an installed
                            // profile gets b_control_disable and any other gets b_control_enable.
                            for (ImageView view : ControlFragment.imageViewList) {
                                if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId()
                                        , ((MDMProfile) view.getTag()).profileName))
                                    view.setImageResource(R.drawable.b_control_disable);
                                else {
                                    view.setImageResource(R.drawable.b_control_enable);
                                }
                            }
                        }
                    });
                }
                // Run the next queued profile task, if any
                if (profileTaskList != null) {
                    // Removes the task that just ended, which is the head, then starts the next;
                    // an AsyncTask runs only once, so each queued entry is a fresh instance.
                    profileTaskList.remove(0);
                    if (profileTaskList.size() > 0) {
                        profileTaskList.get(0).execute();
                    } else {
                        profileTasking = false;
                    }
                }
            }
        };
        profileTaskList.add(applyProfileTask);
        // Only the first task of an idle queue is started here; later ones wait for the running
        // task to start them.
        if (!profileTasking) {
            profileTaskList.get(0).execute();
            profileTasking = true;
        }
    }

    /**
     * Paints the view with the enabled or the disabled policy background.
     */
    @SuppressWarnings("deprecation")
    public void setPolicyButtonBackaground(boolean value, TextView paramView) {
        Drawable onPolicy = getResources().getDrawable(R.drawable.b_enable);
        Drawable offPolicy = getResources().getDrawable(R.drawable.b_disable);
        if (value == true) {
            // setBackground exists from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                paramView.setBackground(onPolicy);
            } else {
                paramView.setBackgroundDrawable(onPolicy);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                paramView.setBackground(offPolicy);
            } else {
                paramView.setBackgroundDrawable(offPolicy);
            }
        }
    }

    /**
     * Registers this activity with MyApp before the superclass resumes it.
     */
    @Override
    protected void onResume() {
        MyApp.get().setCurrentActivity(this);
        super.onResume();
    }

    /**
     * Tears the screen down whenever it leaves the foreground: stops polling, closes dialogs,
     * saves the allowed list and favourites, detaches adapter callbacks, stops the help service
     * and finishes the activity, so coming back always starts again from onCreate.
     */
    @Override
    protected void onPause() {
        CommonUtils.LogE("MDM", "onPause");
        // The polling thread sees this after its current sleep and exits.
        polling = false;
        try {
            // Dialog errors here are ignored so the rest of the teardown still runs.
            if (CommonUtils.schoolTimeCheckDialog != null) {
                if (CommonUtils.schoolTimeCheckDialog.isShowing()) {
                    CommonUtils.schoolTimeCheckDialog.dismiss();
                }
            }
            for (AlertDialog a : alertDialogs) {
                if (a != null && a.isShowing()) {
                    a.dismiss();
                }
            }
        } catch (Exception exp) {

        }

        // Saves the allowed list under the current device; selectedDevice sets both together.
        if (allowedAppList != null) {
            MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(),
                    new HashSet<String>(allowedAppList));
        }


        // Detaching the callbacks keeps the adapters from calling into this finishing activity.
        for (LauncherPagerAdapter adapter : favPagerAdapterHashMap.values()
                ) {
            adapter.removeCallback();
        }
        for (LauncherPagerAdapter adapter : pagerAdapterHashMap.values()
                ) {
            adapter.removeCallback();
        }

        try {
            Class cls = Class.forName("lantefen.com.parentmdm.mdm.MDM$36");
            for (int i = 0; i < cls.getMethods().length; i++) {
                Log.i("MDM", cls.getMethods()[i].toString());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Favourites are only written when a device's list was loaded.
        if (currentDeviceFavAppList != null)
            writeFavAppList(currentDevice);
        Log.d("MDM", "onpause after fav list");

        if (pDialog != null) {
            pDialog.dismiss();
        }
        Log.d("MDM", "Stop help service");
        // A pending 3-second close is dropped; closeLoading below also removes it along with the
        // 30-second failure runnable.
        if (receivedHandler != null && closeCMD != null)
            receivedHandler.removeCallbacks(closeCMD);
        closeLoading();
        // Stops the help service started in onCreate.
        stopService(new Intent(this, HelpService.class));
        // Stops the image loader's pending work.
        ImageLoader.getInstance().stop();
        Log.d("MDM", "before super.onPause()");
        super.onPause();
        Log.d("MDM", "super.onPause()");
        // finish() follows super.onPause, so this activity does not stay in the back stack.
        finish();
    }

    /**
     * Writes the current favourites to the private file named after the device token, replacing
     * any earlier copy; any error, including an entry that cannot be serialized, is only logged.
     */
    private void writeFavAppList(final DeviceEntry d) {
        try {

            // MODE_PRIVATE overwrites an existing file rather than appending.
            FileOutputStream fos = openFileOutput((FILENAME_FAV + d.getDeviceToken()), Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The logged size is of the all-apps list, not of the favourites.
            Log.d("write fav list", "size " + currentDeviceAppList.size());
            oos.writeObject(currentDeviceFavAppList);
            oos.close();
            Log.d("write fav", "success" + (FILENAME_FAV + d.getDeviceToken()));
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.LogE("write fav", "error: " + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        CommonUtils.LogE("MDM", "onDestroy");
        if (currentDeviceFavAppList != null)
            writeFavAppList(currentDevice);
        // Cancels the initial load task when one was set.
        if (initLoad != null) {
            initLoad.cancel(true);
        }
        super.onDestroy();
        Log.d("MDM", "super.onDestroy");
    }

    /**
     * Keeps the first bitmap stored under a key; later puts for that key are ignored while it
     * stays cached.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (getBitmapFromCache(key) == null) {
            mMemoryCache.put(key, bitmap);
            MyApp.get();
        }
    }

    /**
     * Null when the key was never stored or has been evicted.
     */
    public Bitmap getBitmapFromCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Computes HMAC-SHA1 of data keyed by key and returns it as 40 upper-case hex characters; any
     * failure is rethrown as a SignatureException.
     */
    private static String calculateRFC2104HMAC(String data, String key)
            throws java.security.SignatureException {
        // Key and data bytes come from String.getBytes(), the platform default charset, which is
        // UTF-8 on Android.
        try {
            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // Convert raw bytes to Hex
            String result = bytesToHex(rawHmac);
            return result;
        } catch (Exception e) {
            // Wraps any JCE failure, such as a missing algorithm or a bad key, in the checked
            // exception.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    /**
     * Builds the X-HASH value: HMAC-SHA1 of publicKey followed by timestamp, keyed by privateKey,
     * in lower case. Example: "user" and "1000" are signed as "user1000". Returns null when
     * signing fails.
     */
    private static String getHMAC(String publicKey, String privateKey, String timestamp) {
        String hashRaw = publicKey + timestamp;
        Log.d("hashRaw", hashRaw);
        String hashEncrypted = null;
        try {
            hashEncrypted = calculateRFC2104HMAC(hashRaw, privateKey);
            // callAPI sends this lower-case form.
            hashEncrypted = hashEncrypted.toLowerCase();
            Log.d("hash_Encrypted", hashEncrypted);
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return hashEncrypted;
    }

    /**
     * Asks one API for its devices and merges the answer into the screen. The request runs through
     * the app's API handler, whose result arrives on the Handler below. A failure shows a service
     * alert; a success rebuilds deviceEntries, the per-device pagers and the stored device data,
     * then selects the first device or sends the user to pairing when nothing is left.
     */
    public void getBYODDevice(String email, String URL) throws JSONException {
        JSONObject requestParams = new JSONObject();
        requestParams.put("email", email);
        requestParams.put("appid", GlobalVariable.MD_APPID);
        requestParams.put("requestType", "getBYOD");
        requestParams.put("api", URL);

        // Ids seen in this API's answer; compared below with those stored under the API to find
        // devices that are gone.
        final Set<String> currentAPIEntries = new HashSet<>();

        // The Handler is created on the calling thread, the UI thread in onCreate, so every update
        // below runs there.
        MyApp.get().getAPIHandler().callESAPI(requestParams, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String response = msg.getData().getString("response");
                String deviceOS ="";
                String platform = "";
                String platformName = "";
                // A failed request counts as an answer as well as a disconnect, and shows an alert
                // offering OK or pairing again.
                if (msg.getData().containsKey("exception")){
                    Exception e = (Exception) msg.getData().getSerializable("exception");
                    pDialog.dismiss();
                    TextView noConnection = (TextView) findViewById(R.id.no_connection_text);
                    // The no-connection text only appears once every API has failed, e.g. 2 of 2.
                    disconnect++;
                    if (disconnect == apiToCall){
                        deviceConnected = 0;
                        noConnection.setText(R.string.mdm_no_connection);
                    }
                    numberOfAPI--;
                    AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this);
                    alert.setTitle(platformName);
                    alert.setMessage(getResources().getString(R.string.service_na));

                    alert.setPositiveButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();

                                    // After OK, an empty device list also shows the no-connection
                                    // text, and the device menu opens if the launch asked for it.
                                    if ((deviceEntries == null || deviceEntries.isEmpty())) {
                                        deviceConnected = 0;
                                        noConnection.setText(R.string.mdm_no_connection);

                                    }
                                    if (openDeviceMenuOnStart) {
                                        openDeviceSetting();
                                    }
                                }
                            });
                    // Offers registering the device again.
                    alert.setNegativeButton(R.string.reg_device_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(MDM.this, NewPairActivity.class);
                            startActivity(intent);
                        }
                    });
                    alert.setCancelable(false);
                    AlertDialog alertDialog = alert.create();
                    // Kept so onPause can dismiss it.
                    alertDialogs.add(alertDialog);
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                }else {
                try {
                    // Only the first answer clears the lists, while numberOfAPI still equals
                    // apiToCall; later answers append. With 3 APIs and no failure before it, the
                    // first success sees 3 == 3 and clears.
                    if (numberOfAPI == apiToCall) {
                        deviceEntries.clear();
                        deviceUUIDList.clear();
                    }
                    CommonUtils.LogI("device name and platform", "JSON Response: " + response);
                    // An answer without "data" throws JSONException, handled at the end.
                    JSONArray jaDeviceList = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < jaDeviceList.length(); i++) {
                        JSONObject joDevice = jaDeviceList.getJSONObject(i);
                        String deviceName = joDevice.getString("DeviceName");
                        String token = joDevice.getString("token");
                        String osVersion = "";

                        // device_type 4 means Android, 3 mac, and any other value iOS.
                        if (joDevice.getInt("device_type") == 4) {
                            deviceOS = "Android";
                        } else if (joDevice.getInt("device_type") == 3) {
                            deviceOS = "mac";
                        } else {
                            deviceOS = "iOS";
                        }

                        String udid = ""; // a Unique Identifier of device
                        // A device without a udid is kept with an empty id.
                        try{
                        udid = joDevice.getString("device_udid");}
                        catch(Exception e){e.printStackTrace();}
                        deviceUUIDList.add(udid);
                        // Records that this API and this device belong together, for the removal
                        // check below and for routing later commands.
                        MyApp.get().getMDPreference().putAPIList(URL);
                        MyApp.get().getMDPreference().putToAPIDeviceList(URL, udid);

                        try {
                            osVersion = joDevice.getString("OSVersion");
                        } catch (Exception e) {
                        }


                        // A name stored for the udid wins over the server's name.
                        if (!MyApp.get().getMDPreference().getDeviceName(udid).equals("")) {
                            deviceName = MyApp.get().getMDPreference().getDeviceName(udid);
                        }
                        boolean islocked = false;
                        // app_locked "1" marks the entry as locked.
                        if (jaDeviceList.getJSONObject(i).getString("app_locked").equals("1")) {
                            islocked = true;
                        }

                        // Profiles are parsed the same way as in the polling loop.
                        if (jaDeviceList.getJSONObject(i).has("mdm_profiles")) {
                            JSONArray mdmProfilesJson = jaDeviceList.getJSONObject(i).getJSONArray("mdm_profiles");
                            ArrayList<MDMProfile> profileArrayList = new ArrayList<>();
                            Log.d("MDM profile list", jaDeviceList.getJSONObject(i).get("mdm_profiles").toString());
                            for (int b = 0; b < mdmProfilesJson.length(); b++) {
                                JSONObject profile = mdmProfilesJson.getJSONObject(b);
                                if (profile.has("pid") && profile.has("profile_name") && profile.has("profile_id") && profile.has("profile_attribute")) {
                                    String pid = (String) profile.get("pid");
                                    String profileName = (String) profile.get("profile_name");
                                    String profileId = (String) profile.get("profile_id");
                                    String profileAttr = profile.getString("profile_attribute");
                                    Log.i("Profile Attr", profileAttr);
                                    MDMProfile p = new MDMProfile(pid, profileName, profileId);
                                    if(profile.has("installed")){
                                        String installedVal = profile.getString("installed");
                                        Log.i("Profile", installedVal);
                                        int installedNum = 0;
                                        if(installedVal!=null){
                                            try{
                                                installedNum=Integer.parseInt(installedVal);
                                            }catch(NumberFormatException e){
                                                installedNum = 0;
                                            }
                                        }
                                        if(installedNum>0) {
                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName,true);
                                        }else{
                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName,false);
                                        }
                                    }else{
                                        MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName,false);
                                    }
                                    if (!profileAttr.isEmpty()) {
                                        JSONObject profileAttrObj = new JSONObject(profileAttr);
                                        p.setProfileDisplayName(profileAttrObj.getString("langkey"));
                                        p.setProfileIcon(profileAttrObj.getString("icon"));
                                        p.setProfileIconColor(profileAttrObj.getString("icon-color"));
                                    } else {
                                        p.setProfileIcon(getResources().getString(R.string.setting_icon));
                                        p.setProfileIconColor("#000000");
                                    }
                                    Log.d("MDM", jaDeviceList.getJSONObject(i).getJSONArray("mdm_profiles").getJSONObject(b).toString());
                                    profileArrayList.add(p);
                                    profileList.put(token, profileArrayList);
                                }
                            }
                        }
                        CommonUtils.LogI("MDM", "MDM profile: " + jaDeviceList.getJSONObject(i).toString());
                        DeviceEntry newEntry = new DeviceEntry(deviceName, udid, deviceOS, token, platform, false, false, false, osVersion);
                        newEntry.setLock(islocked);
                        // md_access 1 makes the device inaccessible; a missing or different value
                        // leaves it accessible.
                        if (joDevice.has("md_access") && joDevice.getInt("md_access") == 1) {
                            newEntry.setCanBeAccess(false);
                        } else {
                            newEntry.setCanBeAccess(true);
                        }
                        deviceEntries.add(newEntry);
                        currentAPIEntries.add(newEntry.getDeviceId());
                        // setting LatLng

                        if (joDevice.has("lat") && joDevice.has("lng")) {
                            // Text that is not a number gives 0 and 0, which the map treats as no
                            // location.
                            String lat = joDevice.getString("lat");
                            String lng = joDevice.getString("lng");
                            float latF;
                            float lngF;
                            try {
                                latF = Float.parseFloat(lat);
                                lngF = Float.parseFloat(lng);
                            } catch (Exception e) {
                                latF = 0;
                                lngF = 0;
                            }
                            newEntry.setLatLng(latF, lngF);
                            // Each device with coordinates gets its address looked up at once.
                            getLocationAddress(newEntry, latF, lngF);
                        }

                        if (joDevice.has("last_location_date")) {
                            String lastLocationDateStr = joDevice.getString("last_location_date");
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            try {
                                Date lastLocationDate = df.parse(lastLocationDateStr);
                                // Milliseconds since the last fix, as in the polling loop.
                                long timelapsed = System.currentTimeMillis() - lastLocationDate.getTime();
                                newEntry.setLocationLastTimePassed(timelapsed);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        CommonUtils.LogI("device name and platform", "name: " + deviceName);
                        CommonUtils.LogI("device name and platform", "platform: " + platform);
                        CommonUtils.LogI("device name and platform", "OS: " + deviceOS);
                        // These values are read back by udid elsewhere; the stored platform URL
                        // decides which server later commands for the device go to.
                        MyApp.get().getMDPreference().setDeviceName(udid, deviceName);
                        MyApp.get().getMDPreference().setDeviceLat(udid, joDevice.optString("lat"));
                        MyApp.get().getMDPreference().setDeviceLng(udid, joDevice.optString("lng"));
                        MyApp.get().getMDPreference().setDeviceToken(udid, joDevice.getString("token"));
                        MyApp.get().getMDPreference().setDevicePlatform(udid, URL);
                        MyApp.get().getMDPreference().setDeviceOS(udid, deviceOS);
                        MyApp.get().getMDPreference().setDeviceKid(udid, joDevice.getString("ref_id"));
                        MyApp.get().getMDPreference().setDeviceOS(udid, deviceOS);
                    }

                    deviceAppListMap = new HashMap<String, ArrayList<AppEntry>>();
                    // Sorted by name ignoring case, so the strip order and the default first
                    // device do not depend on which API answered first.
                    Collections.sort(deviceEntries, new Comparator<DeviceEntry>() {
                        @Override
                        public int compare(DeviceEntry deviceEntry, DeviceEntry deviceEntry2) {
                            return deviceEntry.getDeviceName().compareToIgnoreCase(deviceEntry2.getDeviceName());
                        }
                    });

                    // Rebuilds the pager and adapter entries for every device in the merged list,
                    // including devices from earlier answers, which get fresh objects.
                    for (int i = 0; i < deviceEntries.size(); i++) {
                        String token = deviceEntries.get(i).getDeviceToken();
                        ViewPager pager = new ViewPager(MDM.this);
                        // Setup Pager Layout
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 60, 0, 0);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        pager.setLayoutParams(params);
                        // Ids 4096, 4097 and so on, one per position in the sorted list.
                        pager.setId(i + 4096);

                        pagerHashMap.put(token, pager);
                        pagerAdapterHashMap.put(token, new LauncherPagerAdapter(MDM.this, getSupportFragmentManager()));
                        indicatorHolderMap.put(token, new TableRow(MDM.this));
                        // The favourites map gets the same pager object as the all-apps map.
                        favPagerHashMap.put(token, pager);
                        favPagerAdapterHashMap.put(token, new LauncherPagerAdapter(MDM.this, getSupportFragmentManager()));
                        favIndicatorHolderMap.put(token, new TableRow(MDM.this));
                    }
                    // Setting the adapter again redraws the strip with the merged list.
                    devicePager.setAdapter(devicePagerAdapter);

                    pDialog.dismiss();


                    // Any udid stored under this API but missing from the answer is dropped from
                    // both stored lists, and an alert below tells the user.
                    boolean deviceRemoved = false;
                    HashSet<String> temp = new HashSet<String>(MyApp.get().getMDPreference().getAPIDeviceList(URL));
                    for (String s : temp) {
                        if (!currentAPIEntries.contains(s)) {
                            deviceRemoved = true;
                            MyApp.get().getMDPreference().removeDeviceFromList(s);
                            MyApp.get().getMDPreference().removeDeviceFromAPIList(URL, s);
                        }
                    }

                    Log.i("device rm", URL + " " + deviceRemoved);
                    Log.i("device list after", URL + " " + deviceEntries.size());
                    Log.i("api num", URL + " " + numberOfAPI);

                    // Counts this successful answer.
                    numberOfAPI--;
                    if (deviceEntries != null && deviceEntries.size() > 0) {
                        connectionDisplay.setVisibility(View.GONE);
                        deviceConnected = 1;
                        if (deviceEntries.size() > 0 && deviceConnected == 1) {
                            // The first device is selected only if none is selected yet.
                            if (currentDevice == null) {
                                currentDevice = deviceEntries.get(0);
                                selectedDevice(currentDevice);
                                notifyDeviceUpdate();
                            }
                        }

                        // The device menu opens only after the last API has answered.
                        if (numberOfAPI == 0 && openDeviceMenuOnStart) {
                            openDeviceSetting();
                        }
                        pDialog.dismiss();
                        if (deviceRemoved) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this);
                            alert.setMessage(getResources().getString(R.string.device_removed));

                            alert.setPositiveButton(getResources().getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                            alert.setCancelable(false);
                            AlertDialog alertDialog = alert.create();
                            alertDialogs.add(alertDialog);
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    } else {
                        // An API that returns no devices is dropped from the stored list.
                        MyApp.get().getMDPreference().removeAPIFromList(URL);
                        if (deviceRemoved) {
                            Log.i("api num", "api empty " + URL + " " + numberOfAPI);
                            AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this);
                            alert.setMessage(getResources().getString(R.string.device_removed));

                            alert.setPositiveButton(getResources().getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            // The pairing screen opens only when all APIs have
                                            // answered, none failed, and no device remains.
                                            if (numberOfAPI == 0 && disconnect == 0 && (deviceEntries == null || deviceEntries.isEmpty())) {
                                                Intent pairIntent = new Intent(MDM.this, NewPairActivity.class);
                                                pairIntent.putExtra("ERROR", "ERROR");
                                                startActivity(pairIntent);
                                                finish();
                                            }
                                        }
                                    });
                            alert.setCancelable(false);
                            AlertDialog alertDialog = alert.create();
                            alertDialogs.add(alertDialog);
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        } else {
                            // Same rule without the removal alert.
                            if (numberOfAPI == 0 && disconnect == 0 && (deviceEntries == null || deviceEntries.isEmpty())) {
                                Intent pairIntent = new Intent(MDM.this, NewPairActivity.class);
                                pairIntent.putExtra("ERROR", "ERROR");
                                startActivity(pairIntent);
                                finish();
                            }
                        }
                        pDialog.dismiss();
                    }
                    pDialog.dismiss();
                    Log.i("Profile", "Device api:" + URL);
                    Log.i("Profile", "Device List(" + deviceOS + "):" + response);
                }  catch (JSONException | NullPointerException e) {
                    Log.e("Profile", "Device List error: ");
                        e.printStackTrace();
                        // JSON errors come before the count above, so this answer is counted here.
                        if (e instanceof JSONException) {
                            numberOfAPI--;
                        }
                        pDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Builds and sends a checkBYOD request for one device token; returns the parsed answer, or
     * null on failure.
     */
    private JSONObject getDeviceInfo(String deviceToken, String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", GlobalVariable.MD_APPID);
        params.put("deviceToken", deviceToken);
        params.put("requestType", "checkBYOD");
        JSONObject response = callAPI(null, params, null, email);
        return response;
    }

    /**
     * Loads the device's app list from the server on a background thread, replacing
     * currentDeviceAppList, advancing pDialog one step per app and setting the total count. For
     * Android devices it also checks the installed student app version.
     */
    private void queryDeviceAppList(DeviceEntry d, String email) {
        Log.d("LEOLEO", "queryDeviceAppList");

        MyApp app = MyApp.get();
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", GlobalVariable.MD_APPID);
        params.put("requestType", "queryMyDeviceAppList");
        params.put("deviceToken", d.getDeviceToken());
        // The parent is identified by the MD5 of this phone's UUID.
        params.put("parent_udid", CommonUtils.md5(CommonUtils.getUUID(app)));
        String apiURL = app.getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);

        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }

        // Blocks until the answer arrives; a null answer leaves the previous list untouched.
        JSONObject response = callAPI(null, params, null, email);
        DisplayMetrics metrics = new DisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        // 50 dp in pixels, e.g. 100 at density 2.
        final int size = (int) (50 * density);

        if (response != null) {
            try {
                Log.d("MDM", response.toString());
                final JSONArray data = response.getJSONArray("data");
                CommonUtils.LogI("bitmap no of apps", data.length() + "");
                CommonUtils.LogI("applist", data.toString());
                // The progress maximum is set on the UI thread to the number of apps.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.setMax(data.length());
                    }
                });

                // A new list object, so adapters built earlier keep their old entries until
                // rebuilt.
                currentDeviceAppList = new ArrayList<>();
                // Reset on every load; set again below when an old student app is found.
                needUpdateStudentApp = false;
                for (int i = 0; i < data.length(); i++) {
                    String appName = data.getJSONObject(i).getString("app_name");
                    String bundle_id = data.getJSONObject(i).getString("bundle_identifier");
                    String imageUrlNotDecoded = data.getJSONObject(i).getString("app_image");
                    String version = "0";
                    // A missing version counts as "0"; e.g. "v1.7.0-beta" is trimmed below to
                    // "1.7.0".
                    if (data.getJSONObject(i).has("app_version")) {
                        version = data.getJSONObject(i).getString("app_version");
                    }
                    //trim chars from version string
                    version = version.replaceAll("[^\\d.]", "");
                    // Two student app packages are checked against minimum versions 1.7.0 and
                    // 1.1.6; an older version sets needUpdateStudentApp, and a comparison that
                    // throws is ignored.
                    if (d.getDeviceOS().equalsIgnoreCase("Android")) {
                        try {
                            if (bundle_id != null && bundle_id.equals("com.lantefen.eschooltab")) {
                                CommonUtils.LogI("applist", version);
                                if (!compareStudentAppVersion(version, "1.7.0")) {
                                    needUpdateStudentApp = true;
                                    CommonUtils.LogI("applist", "need update");
                                }
                            }

                            if (bundle_id != null && bundle_id.equals("com.hkte.student")) {
                                CommonUtils.LogI("applist", version);
                                if (!compareStudentAppVersion(version, "1.1.6")) {
                                    needUpdateStudentApp = true;
                                    CommonUtils.LogI("applist", "need update");
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        // Devices other than Android never need the upgrade.
                        needUpdateStudentApp = false;
                    }
                    // Removes the backslashes of escaped JSON slashes, so "\/" becomes "/".
                    String urlString = imageUrlNotDecoded.replace("\\", "");
                    System.out.println("APP_NAME:" + bundle_id);
                    Log.d("APP", urlString);
                    currentDeviceAppList.add(new AppEntry(appName, bundle_id, urlString));
                    // One progress step per app, on the UI thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog.incrementProgressBy(1);
                        }
                    });
                }
                // Total shown on screen and used in the disabled count and in the block message.
                totalAppsNum = currentDeviceAppList.size();
                MDM.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalApps.setText(totalAppsNum + "");
                    }
                });
                pDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("APPError", e.getMessage());
            }
        }
    }

    /**
     * True when CommonUtils.versionCompare ranks the device version equal to or above the required
     * one.
     */
    private boolean compareStudentAppVersion(String versionInDevice, String compatibleVersion) {
        if (CommonUtils.versionCompare(versionInDevice, compatibleVersion) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Locks a single app on devices without multi-lock: sends LockApp with appId[0], ignoring any
     * other elements, and on responseCode "0" marks the current device as locked and sent.
     */
    private void lockApp(DeviceEntry d, String email, String[] appId) {
        Log.d("locking", "single lock");
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", GlobalVariable.MD_APPID);
        params.put("requestType", "sendCMD");
        params.put("commandDetail", "LockApp");
        params.put("deviceToken", d.getDeviceToken());
        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        HashMap<String, String> extra = new HashMap<>();
        extra.put("appId", appId[0]);
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");
        // A null answer makes the next lines throw NullPointerException, which is caught and
        // logged.
        JSONObject response = callAPI(null, params, extra, email);
        Log.d("mlock params", params.toString());
        try {
            Log.d("mlock response", response.toString());
            if (response.getString("responseCode").equals("0")) {
                currentDevice.setLock(true);
                onSend(currentDevice);
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            CommonUtils.LogI("", "mlock error:" + e.toString());
        }
    }

    /**
     * Wraps the base context with the app's chosen locale before the superclass attaches it, so
     * every resource lookup in this activity uses that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = MyApp.get().getLocale();
        Log.d(TAG, "Attach base Context " + newLocale);
        Context context = ContextWrapper.wrap(newBase, newLocale);
        super.attachBaseContext(context);
    }

    /**
     * Sends LockApp for a list of packages as one JSON body. isTimer picks timerCMD with start,
     * end and weekdays instead of sendCMD. A timer answer counts as accepted only when data.status
     * is 1; anything else calls timerFail.
     */
    private void lockMultipleApp(DeviceEntry d, String email, ArrayList<String> appList, boolean isTimer,
                                 int repeatType, String startTime, String endTime, String weekdays) {
        Log.d("mlock", "locking");
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", GlobalVariable.MD_APPID);
        if (isTimer) {
            params.put("requestType", "timerCMD");
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("weekdays", weekdays);
        } else {
            params.put("requestType", "sendCMD");
        }
        params.put("commandDetail", "LockApp");
        // Preset that the OS branch below overwrites.
        params.put("osType", "4");

        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        params.put("deviceToken", d.getDeviceToken());

        HashMap<String, String> extra = new HashMap<>();
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");

        // The body is the params map plus an "extra" object with isMultiple true and the package
        // array; e.g. ["a", "b"] becomes "package": [{"name": "a"}, {"name": "b"}].
        JSONObject mainObject = new JSONObject(params);
        JSONObject extraObject = new JSONObject(extra);
        try {
            extraObject.put("isMultiple", true);
            JSONArray appArray = new JSONArray();
            for (int i = 0; i < appList.size(); i++) {
                JSONObject app = new JSONObject();
                app.put("name", appList.get(i));
                appArray.put(app);
            }
            extraObject.put("package", appArray);
            mainObject.put("extra", extraObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("mlock request :", mainObject.toString());
        // Passing the object makes callAPI read the server URL from its "api" key.
        JSONObject response = callAPI(mainObject, null, null, email);
        try {
            CommonUtils.LogI("mlock", "response from lockapp:" + response);
            if (response != null && response.getString("responseCode").equals("0")) {
                if (isTimer) {
                    if (response.has("data")) {
                        if (response.getJSONObject("data").has("status") && response.getJSONObject("data").getInt("status") == 1) {
                            onResponseReceived(d);
                            Log.i("Timer", "success");
                        }else{
                            timerFail();
                        }
                    }else{
                        timerFail();
                    }

                } else {
                    // A plain lock marks the current device as locked; every caller shown passes
                    // the current device as d.
                    currentDevice.setLock(true);
                    onSend(d);
                }
            } else {
                // A failed or null timer answer also reports failure.
                if (isTimer) {
                    timerFail();
                }
            }
            // A passcode in the answer is stored for the device; with a null answer this throws
            // and the catch logs it.
            if (response.has("reset_passcode")) {
                MyApp.get().getMDPreference().setDevicePassCode(d.getDeviceId(),response.getString("reset_passcode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends UnLockApp for the device and, on responseCode "0", marks the current device as
     * unlocked and sent.
     */
    private void unlockApp(DeviceEntry d, String email, boolean cancelTimer) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", GlobalVariable.MD_APPID);
        params.put("requestType", "sendCMD");
        params.put("commandDetail", "UnLockApp");
        params.put("deviceToken", d.getDeviceToken());
        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        HashMap<String, String> extra = new HashMap<>();
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");
        // The isTimer flag goes only to Android and "kiddi" devices whose platform is not "hkt",
        // and only when cancelTimer is set.
        if (!d.getDevicePlatform().equalsIgnoreCase("hkt")) {
            if (cancelTimer) {
                if (d.getDeviceOS().equalsIgnoreCase("kiddi") || d.getDeviceOS().equalsIgnoreCase("Android"))
                    extra.put("isTimer", "true");
            }
        }
        JSONObject response = callAPI(null, params, extra, email);
        if (response != null) {
            try {
                if (response.getString("responseCode") != null) {
                    // Any code other than "0" leaves the lock state as it was.
                    if (response.getString("responseCode").equals("0")) {
                        currentDevice.setLock(false);
                        onSend(currentDevice);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one request and returns its JSON answer, or null on any failure. The body comes from
     * params (with extra nested as "extra") or, when given, from object, which wins; the URL is
     * the "api" value of whichever was used. The JSON is Base64 encoded and sent with X-TOKEN,
     * X-HASH and X-MICROTIME headers. It blocks, so callers run it off the UI thread.
     */
    public static JSONObject callAPI(JSONObject object, HashMap<String, String> params,
                                     HashMap<String, String> extra, String email) {
        JSONObject jsonObj = new JSONObject();
        // Default endpoint, used only when neither params nor object is given.
        String apiURL = "https://www.mdm-service.example/api/3.0/s1/index.php";
        if (params != null) {
            jsonObj = new JSONObject(params);
            if (extra != null) {
                JSONObject extraObj = new JSONObject(extra);
                try {
                    jsonObj.put("extra", extraObj);
                    Log.d("jsonObj", jsonObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With a params map the URL is its "api" entry; a map without one leaves null, new URL
            // then throws MalformedURLException, an IOException, and the method returns null.
            apiURL = params.get("api");
        }
        if (object != null) {
            jsonObj = object;
            try {
                apiURL = object.getString("api");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d("mlock URL :", String.valueOf(apiURL));

        try {
            URL url = new URL(apiURL);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url
                    .openConnection();

            // Base64.URL_SAFE without NO_WRAP, so the encoded body uses '-' and '_' and has a line
            // break every 76 characters and at the end.
            String json64 = Base64.encodeToString(jsonObj.toString().getBytes(), Base64.URL_SAFE);

            httpsConnection.setRequestMethod("POST");
            httpsConnection.setDoOutput(true);

            httpsConnection.setRequestProperty("Content-type", "text/json; charset=utf-8");
            // Seconds since the epoch as text, e.g. 12,345,678 ms gives "12345"; the same value
            // goes into X-MICROTIME and the hash.
            String currTs = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            httpsConnection.addRequestProperty("X-TOKEN", email);
            // X-HASH is getHMAC over the email followed by the timestamp, so it changes every
            // second.
            httpsConnection.addRequestProperty(
                    "X-HASH",
                    getHMAC(email, "YOUR_HMAC_SECRET",
                            currTs));
            httpsConnection.addRequestProperty("X-MICROTIME", currTs);
            // Send the post body
            DataOutputStream os = new DataOutputStream(httpsConnection
                    .getOutputStream());

            os.writeBytes(json64);
            os.flush();
            os.close();
            int responseCode = httpsConnection.getResponseCode();
            // Only HTTP 200 yields a parsed answer.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream is = httpsConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                StringBuffer response = new StringBuffer();
                String line;
                // Lines are joined with '\r', which the JSON parser skips as whitespace.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                Log.i("mlock  api", "1" + response.toString());
                try {
                    // A body that is not JSON gives null.
                    return new JSONObject(response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                Log.i("mlock", "fail sent" + responseCode);
                // For 4xx and 5xx codes getInputStream throws IOException, which the catch below
                // logs, so the method returns null.
                InputStream is = httpsConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                Log.i("mlock res,after api", response.toString());
            }

        } catch (UnknownHostException e) {
            // An unknown host marks the app as disconnected; the polling handlers then show the
            // not-connected image.
            deviceConnected = -1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Switches the screen to device d: saves the previous device's allowed list, loads d's saved
     * list, disarms OK and resets the buttons, then loads d's apps in the background. Once they
     * are loaded it makes d current, starts a getTimer thread, rebuilds the all-apps and
     * favourites pagers, reopens the kept tab and starts polling.
     */
    public void selectedDevice(final DeviceEntry d) {
        if (allowedAppList != null) {
            Log.d("temp selected", "" + allowedAppList.size());
            // currentDevice is still the previous device here, so its list is saved before d's is
            // loaded.
            MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<>(allowedAppList));
        } else {
            allowedAppList = new HashSet<>();
        }

        if (pendingProfileList != null) {
            pendingProfileList.clear();
        }

        // d's saved list becomes both the allowed list and the temporary list that app taps edit.
        allowedAppList = new HashSet<>(MyApp.get().getMDPreference().getDeviceSelectedAppList(d.getDeviceId()));
        Log.d("temp selected", "" + allowedAppList.size());
        tempAllowedAppList = new HashSet<>(allowedAppList);
        deviceName.setText(d.getDeviceName());

        //disable ok button;
        okButton.setImageResource(R.drawable.b_ok_no);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        lockBtn.setVisibility(View.VISIBLE);
        lockBtn.setClickable(true);
        unlockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setClickable(true);
        lockBtn.setImageResource(R.drawable.b_all_no_01);
        unlockBtn.setImageResource(R.drawable.b_all_yes_01);

        // iOS shows the lock button only from version 9.3.0; a version that cannot be compared
        // keeps it hidden.
        if (d.getDeviceOS().equalsIgnoreCase("ios")) {
            lockBtn.setVisibility(View.GONE);
            try {
                if (CommonUtils.versionCompare(d.getOsVersion(), "9.3.0") >= 0) {
                    lockBtn.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {

            }

        }

        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        currentArrowAllButn.setVisibility(View.INVISIBLE);
        currentArrowFavButn.setVisibility(View.INVISIBLE);
        Drawable favNotFocus = getResources().getDrawable(R.drawable.b_main_fav_01);
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(null, favNotFocus, null, null);
        Drawable allFocus = getResources().getDrawable(R.drawable.b_main_all_02);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(null, allFocus, null, null);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.b_main_location_01,0,0);

        // A refresh keeps the control or favourites tab; without a refresh those flags are
        // cleared. allSelected is set afterwards in every case, so onPostExecute rebuilds the
        // all-apps pager first and then draws a kept tab over it.
        if (refresh && controlSelected) {
            controlSelected = true;
            refresh = false;
            allSelected = false;
            favSelected = false;
            mapOpened = false;
        } else {
            controlSelected = false;
        }

        if (refresh && favSelected) {
            refresh = false;
            favSelected = true;
            allSelected = false;
            mapOpened = false;
        } else {
            favSelected = false;
        }

        allSelected = true;
        timerSelected = false;

        AsyncTask<String, Void, Void> t = new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The dialog only appears while the activity is started.
                if (isActive) {
                    MDM.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog = new ProgressDialog(MDM.this, ProgressDialog.THEME_HOLO_LIGHT);
                            pDialog.setTitle("Loading apps");
                            pDialog.setMessage("Loading");
                            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            pDialog.setProgress(0);
                            pDialog.setCancelable(false);
                            pDialog.show();
                        }
                    });
                }
            }

            @Override
            protected Void doInBackground(String... userID) {
                // Blocks on the network, off the UI thread.
                MDM.this.queryDeviceAppList(d, MyApp.get().getMDPreference().getParentEmail());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // d only becomes current after its apps are loaded, so a polling loop for the old
                // device ends on its next pass.
                currentDevice = d;
                if (d.getDeviceOS().equalsIgnoreCase("iOS")) {
                    if (d.supportMultipleLock()) {
                        lockBtn.setVisibility(View.VISIBLE);
                    } else {
                        lockBtn.setVisibility(View.GONE);
                    }
                } else {
                    lockBtn.setVisibility(View.VISIBLE);
                }
                // getTimer blocks on the network, so it runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getTimer(currentDevice);
                        String platform = MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId());
                    }
                }).start();
                if (currentDevice != null) {
                    if (deviceConnected == 1) {

                    }
                }
                // Both adapters are rebuilt from the new app list before any kept tab is reopened.
                setUPallAppAdpater(d);
                setUpFavAppList(d);
                if (controlSelected) {
                    openControlMenu();
                }
                if (favSelected) {
                    favoPage();
                }
                if (mapOpened) {

                    openMap();
                }
                notifyDeviceUpdate();
                pollingDeviceStatus();
            }
        };
        t.execute(email);
        // An inaccessible device gets the overlay that covers the app area.
        if (d.canBeAccess()) {
            setAccessible(true);
        } else {
            setAccessible(false);
        }
    }

    /**
     * Handles a device picked in the strip, only while connected: the view resets to all apps, and
     * the device is loaded only when its token differs from the current one.
     */
    @Override
    public void onSelected(DeviceEntry d) {
        if (deviceConnected == 1) {
            CommonUtils.LogI("", "selectedDevice: " + d);
            resetView();
            if (currentDevice == null) {
                selectedDevice(d);
            } else {
                if (!d.getDeviceToken().equals(currentDevice.getDeviceToken())) {
                    selectedDevice(d);
                }
            }
            // iOS devices without multi-lock get no lock button.
            if (d.getDeviceOS().equalsIgnoreCase("ios")) {
                if (d.supportMultipleLock()) {
                    lockBtn.setVisibility(View.VISIBLE);
                } else {
                    lockBtn.setVisibility(View.GONE);
                }
            } else {
                lockBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(DeviceEntry d) {
        // Strip clicks reach the adapter's selection only while connected.
        if (deviceConnected == 1) {
            devicePagerAdapter.selectDevice(d);
        }
    }

	/**
	 * Asks for confirmation, then sends disownBYOD for the device and restarts this screen once an
	 * answer arrives, whatever it says; stored device data stays as it is.
	 */
	@Override
	public void onLongClick(final DeviceEntry d)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alert.setMessage(getResources().getString(R.string.device_remove));
		alert.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The request is routed with the device's platform URL and OS type like every
					// other command.
					JSONObject confirmRequest = new JSONObject();
					String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
					confirmRequest.put("api", apiURL);

					if (d.getDeviceOS().equals("Android")) {
						confirmRequest.put("api", CommonUtils.getS2APIURL(apiURL));
						confirmRequest.put("osType", "4");
					} else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
						confirmRequest.put("osType", "3");
					} else {
						confirmRequest.put("osType", "1");
					}

					confirmRequest.put("requestType", "disownBYOD");
					confirmRequest.put("deviceToken", d.getDeviceToken());


					MyApp.get().getAPIHandler().callESAPI(confirmRequest, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							// The new MDM instance reloads all devices, and this one finishes.
							Intent restartIntent = new Intent(MDM.this, MDM.class);
							startActivity(restartIntent);
							finish();
							Log.d("Profile", "disownBYOD " + msg.toString());
						}
					});
				} catch (JSONException e) {
					Log.e("Profile", "disownBYOD command Error " + e.getMessage());
				}

				dialog.dismiss();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Kept so onPause can dismiss it.
		final AlertDialog alertDialog = alert.create();
		alertDialogs.add(alertDialog);
		if (!isFinishing())
			alertDialog.show();
	}

    /**
     * Like onLongClick, but after the answer it also removes the device from the stored lists,
     * drops its API when no device is left under it, and restarts either to pairing (no API left)
     * or to this screen with the device menu open.
     */
    @Override
    public void onRemove(final DeviceEntry d)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setMessage(getResources().getString(R.string.device_remove));
        alert.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    JSONObject confirmRequest = new JSONObject();
                    String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                    confirmRequest.put("api", apiURL);
                    if (d.getDeviceOS().equals("Android")) {
                        confirmRequest.put("api", CommonUtils.getS2APIURL(apiURL));
                        confirmRequest.put("osType", "4");
                    } else if (d.getDeviceOS().equalsIgnoreCase("mac"))
                    {
                        confirmRequest.put("osType", "3");
                    } else
                    {
                        confirmRequest.put("osType", "1");
                    }

                    confirmRequest.put("requestType", "disownBYOD");
                    confirmRequest.put("deviceToken", d.getDeviceToken());


                    MyApp.get().getAPIHandler().callESAPI(confirmRequest, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);


                            // This first copy only feeds the log line.
                            Set<String> currentDevicelist
                                    = new HashSet<>(MyApp.get().getMDPreference().getDeviceList());
                            Log.i("onRemove", "global device list " + currentDevicelist.size());

                            //Remove the device from the global device list
                            MyApp.get().getMDPreference()
                                    .removeDeviceFromList(d.getDeviceId());

                            // The platform URL is read again to find the API's device list.
                            String api = MyApp.get().getMDPreference()
                                    .getDevicePlatform(d.getDeviceId());
                            //Remove the device from the API specific list
                            MyApp.get().getMDPreference()
                                    .removeDeviceFromAPIList(api, d.getDeviceId());

                            Set<String> apiDeviceList
                                    = new HashSet<>(MyApp.get().getMDPreference()
                                    .getAPIDeviceList(api));

                            currentDevicelist = new HashSet<>(MyApp.get().getMDPreference().getDeviceList());
                            Log.i("onRemove", "" + apiDeviceList.size());
                            Log.i("onRemove", "global device list " + currentDevicelist.size());

                            //Now check if the API shud be removed from the global list
                            if (apiDeviceList.size() == 0)
                            {
                                // An API with no devices left is dropped.
                                MyApp.get().getMDPreference().removeAPIFromList(api);
                            }

                            // No API left means no paired device, so the pairing screen opens with
                            // the "REMOVED" extra.
                            if(MyApp.get().getMDPreference().getAPIList().isEmpty())
                            {
                                Intent restartIntent = new Intent(MDM.this, PairActivity.class);
                                restartIntent.putExtra("REMOVED", "REMOVED");
                                startActivity(restartIntent);
                                finish();
                            }else{
                                Intent restartIntent = new Intent(MDM.this, MDM.class);
                                restartIntent.putExtra(NewPairActivity.OPEN_DEVICE_MENU, true);
                                startActivity(restartIntent);
                                finish();
                            }
                            Log.d("Profile", "disownBYOD " + msg.toString());
                        }
                    });
                } catch (JSONException e) {
                    Log.e("Profile", "disownBYOD command Error " + e.getMessage());
                }

                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = alert.create();
        alertDialogs.add(alertDialog);
        if(!isFinishing())
            alertDialog.show();
    }

    /**
     * Builds the favourites pager for device d, which must already have entries in the per-token
     * maps. Favourites are split into pages of 16 and the adapter gets a callback for taps; when
     * the favourites tab is open, the pager and its indicator replace pagerLayout's content, or a
     * plus sign does when there are no favourites.
     */
    public void setUpFavAppAdapter(DeviceEntry d)
	{
		pagerLayout.setBackgroundColor(getResources().getColor(R.color.mdm_background));
		currentFavTotalPage = 0;

		currentFavAppListPages = new ArrayList<>();
		if (currentDeviceFavAppList != null)
		{
			// Split the favourite apps into pages of 16
			for (int i = 0; i < currentDeviceFavAppList.size(); i++) {
				// With 20 favourites the pages hold 16 and 4, and currentFavTotalPage ends at 2.
				if (i % 16 == 0) {
					currentFavAppListPages.add(new ArrayList<AppEntry>());
					currentFavTotalPage++;
				}
				currentFavAppListPages.get(i / 16).add(currentDeviceFavAppList.get(i));
			}



			String token = d.getDeviceToken();
			// The same pager object as the all-apps tab, now given the favourites adapter.
			ViewPager vp = favPagerHashMap.get(token);
			LauncherPagerAdapter adapter = favPagerAdapterHashMap.get(token);
			adapter.setData(currentFavAppListPages);
			cb = new AppSelectedCallBack() {
				@Override
				public void onAppSelected(String appId) {
					// A backup is taken on every tap so cancelCMD can restore the list as it was
					// before the change.
					backupAllowedAppList = new HashSet<>(allowedAppList);
					unlockBtn.setImageResource(R.drawable.b_all_yes_01);
					lockBtn.setImageResource(R.drawable.b_all_fav_no);
					CommonUtils.LogI("MDM", appId);

					selectedAppID = appId;


					   /*
				If user has clicked a lock, the temp list will remain the original allowedAppList,
				else has to copy over every time.
				*/
					if (tempAllowedAppList == null) {
						tempAllowedAppList = new HashSet<>();
					}

					// The first tap after a save starts from the saved list; later taps keep
					// editing the temporary list.
					if (lockClicked || unlockedClicked || appClicked) {
						//keep participating in changes.
					} else {
						tempAllowedAppList.clear();
						tempAllowedAppList.addAll(new HashSet<>(allowedAppList));
					}
					Log.i("Selected setFavApp temp", tempAllowedAppList.toString());
					appClicked = true;


					// On multi-lock devices each tap toggles the app and stores the temporary list
					// as the selection at once; single-lock devices only remember selectedAppID.
					if (currentDevice.supportMultipleLock()) {
						if (tempAllowedAppList.contains(selectedAppID)) {
							tempAllowedAppList.remove(selectedAppID);
						} else {
							tempAllowedAppList.add(selectedAppID);
						}
						MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<>(tempAllowedAppList));
					}

					Log.i("Selected setFavAppAdapt", MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId()).toString());

					// OK now confirms the change through the school-time check.
					okButton.setImageResource(R.drawable.b_ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							// TOTAL_NUM is the app count and BLOCK_NUM the apps outside the
							// temporary list, e.g. 40 apps with 35 allowed gives "5".
							HashMap<String, String> message = new HashMap<>();
							message.put("TOTAL_NUM", totalAppsNum + "");
							message.put("BLOCK_NUM", (totalAppsNum - tempAllowedAppList.size()) + "");

							// The command is handed to the school-time check together with the
							// local callback below, not this activity.
							CommonUtils.CommandObject c = new CommonUtils.CommandObject(null, email, currentDevice, "mul_lock_fav_left");
							CommonUtils.SchoolTimeCallBack scb = new CommonUtils.SchoolTimeCallBack() {
								@Override
								public void onOk(Object commandObject) {

									openLoading();

									AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(Void... params) {

											// Off the UI thread: single-lock devices lock just the
											// tapped app, and multi-lock devices send the
											// temporary list as the new allowed list and store it.
											onNextCommand(currentDevice);


											if (!currentDevice.supportMultipleLock()) {
												String[] appList = {selectedAppID};
												lockApp(currentDevice, email, appList);
											} else {
												allowedAppList = new HashSet<>(tempAllowedAppList);
												Log.d("Apply temp to perm", "" + allowedAppList.size());

												ArrayList<String> appArrayList = new ArrayList<>(allowedAppList);
												lockMultipleApp(currentDevice, email, appArrayList, false, 0, "", "", "");

												Log.d("clear temp, allow size:", "" + allowedAppList.size());

												MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), allowedAppList);

												// The next tap starts again from the saved list.
												appClicked = false;
											}
											return null;
										}

										@Override
										protected void onPostExecute(Void aVoid) {
											// Records that the current lock was not set by a
											// timer.
											setCurrentDeviceNonTimerLock(true);
											if (!isFinishing()) {
												if (allSelected) {
													pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
													CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
												}else if (favSelected)
												{
													favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
													CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
												}
											}
											pollingDeviceStatus();
										}
									};
									t.execute();
								}

								@Override
								public void onNotOk() {

								}

								@Override
								public boolean isRetry() {
									return isRetry;
								}
							};

							CommonUtils.mdmSchoolTimeCheck(scb, MDM.this, c, currentDevice.getDeviceOS(), currentDevice.getDeviceName(), message, "BLOCK_APP", false);
						}
					});
				}

				@Override
				public void onFavSelected(AppEntry a)
				{
					boolean contains = false;
					AppEntry remove =  null;
					// Matches by package, since the adapter's entry may be a different object.
					for (AppEntry ac: currentDeviceFavAppList) {
						if (ac.getPackageName().equals(a.getPackageName())) {
							contains = true;
							remove = ac;
						}
					}
					if (contains) {
						currentDeviceFavAppList.remove(remove);
						// The file and the pager are rewritten at once, so the removal survives a
						// restart.
						writeFavAppList(currentDevice);
						setUpFavAppAdapter(currentDevice);
						makeToast(getResources().getString(R.string.removed));

					}


				}
			};
			adapter.setCallback(cb);
			// The adapter needs the device's token, OS, id and multi-lock support to show each
			// app's state.
			adapter.setDevice(currentDevice.getDeviceToken(), currentDevice.getDeviceOS(), currentDevice.getDeviceId(), currentDevice.supportMultipleLock());
			vp.setAdapter(adapter);


		// The pager is only attached while the favourites tab is open; otherwise only its adapter
		// is updated.
		if (favSelected) {
			pagerLayout.removeAllViews();

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(0, 60, 0, 30);

			vp.setLayoutParams(params);
			pagerLayout.addView(vp);


			favCurrentIndicatorHolder = favIndicatorHolderMap.get(token);
			RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			favCurrentIndicatorHolder.setPadding(0, 0, 0, 20);
			favCurrentIndicatorHolder.setLayoutParams(indicatorParams);
			pagerLayout.addView(favCurrentIndicatorHolder);
			vp.setOnPageChangeListener(this);
			updateIndicator(0, currentFavTotalPage);


			// An empty list shows a plus sign; tapping it opens all apps and flashes the
			// long-press hint.
			if(currentDeviceFavAppList.isEmpty())
			{
				pagerLayout.removeAllViews();
				ImageView plusSign = new ImageView(this);
				plusSign.setImageResource(R.drawable.b_fav_add);
				RelativeLayout.LayoutParams plus_sign_param = new RelativeLayout.LayoutParams(150,150);
				plus_sign_param.addRule(RelativeLayout.CENTER_IN_PARENT);
				plusSign.setLayoutParams(plus_sign_param);
				plusSign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setupAllApp();
						//UI tutorial
						long_press_tutorial.setVisibility(View.VISIBLE);
						AlphaAnimation fade_out = new AlphaAnimation(1.0f , 0.0f ) ;
						// The hint stays for one second and then fades over two; a tap hides it at
						// once.
						fade_out.setStartOffset(1000);
						fade_out.setDuration(2000);
						fade_out.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation arg0) {}
							@Override
							public void onAnimationRepeat(Animation arg0) {}
							@Override
							public void onAnimationEnd(Animation arg0) {
								long_press_tutorial.setVisibility(View.GONE);
							}
						});

						long_press_tutorial.startAnimation(fade_out);

						long_press_tutorial.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								view.setVisibility(View.GONE);
							}
						});
					}
				});
				pagerLayout.addView(plusSign);
			}


		}
		}
	}

	/**
	 * Rebuilds device d's favourites from its file, keeping only apps still in the current app
	 * list, in app list order. No file gives an empty list, and so does a file read while no app
	 * list is loaded.
	 */
	private void setUpFavAppList(DeviceEntry d)
	{
		ArrayList<AppEntry> tempfavList = readFavAppFile(d);
		ArrayList<AppEntry> favList = new ArrayList<>();
		if(tempfavList!=null)
		{
			Log.d("read fav", "fav list exists");
			if(currentDeviceAppList!=null)
			{
				for (AppEntry a: currentDeviceAppList)
				{
					for (AppEntry af: tempfavList )
					{
						if (af.getPackageName().equals(a.getPackageName()))
						{
							// The stored entry is kept rather than the fresh one, so its saved
							// fields survive.
							favList.add(af);
						}
					}
				}


			}
			Log.d("fav list", "" + favList.size());
			currentDeviceFavAppList =  favList;
		}else{
			// A device with no file starts with an empty list.
			currentDeviceFavAppList =  new ArrayList<>();
		}
	}

	/**
	 * Reads the serialized favourites of device d from its private file; returns null when there
	 * is no file or it cannot be read.
	 */
	private ArrayList<AppEntry> readFavAppFile(DeviceEntry d)
	{
		ArrayList<AppEntry> favList = null;
		File favListFile = getFileStreamPath(FILENAME_FAV + d.getDeviceToken());
		if (favListFile.exists())
		{
			Log.d("read fav", "file exists " + FILENAME_FAV + d.getDeviceToken());
			FileInputStream fis = null;

			// read
			try
			{

				fis = openFileInput(FILENAME_FAV + d.getDeviceToken());
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Unchecked cast: the file holds what writeFavAppList wrote.
				favList = (ArrayList<AppEntry>) ois.readObject();
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			} finally
			{
				try
				{
					// The stream is closed on every path.
					if (fis != null) fis.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return favList;
	}

    /**
     * Builds the all-apps pager for device d from currentDeviceAppList in pages of 12, sets the
     * disabled count, gives the adapter its tap callback, and then shows either the app pager or,
     * when the stored timer window is running, the timer tab. Nothing happens while the app list
     * is null.
     */
    private void setUPallAppAdpater(DeviceEntry d) {

        CommonUtils.LogI("bitmap", "setUPallAppAdpater begin");
        currentTotalPage = 0;
        String token = d.getDeviceToken();
        currentAppListPages = new ArrayList<>();
        if (currentDeviceAppList != null) {
            // split the app list into pages of 12
            for (int i = 0; i < currentDeviceAppList.size(); i++) {
                // With 30 apps the pages hold 12, 12 and 6, and currentTotalPage ends at 3.
                if (i % 12 == 0) {
                    currentAppListPages.add(new ArrayList<AppEntry>());
                    currentTotalPage++;

                }
                currentAppListPages.get(i / 12).add(currentDeviceAppList.get(i));

            }
            //first time set device, all enabled by default
            if (allowedAppList==null) {
                allowedAppList = new HashSet<>();

                for (int i = 0; i < currentDeviceAppList.size(); i++) {
                    allowedAppList.add(currentDeviceAppList.get(i).getPackageName());
                    CommonUtils.LogI("appList", "appList: " + currentDeviceAppList.get(i).getPackageName());
                }
            }
            // Disabled count is total minus allowed, clamped at 0 on the UI thread; e.g. 40 apps
            // and 45 allowed names gives -5, shown as 0.
            disabledAppsNum = totalAppsNum-allowedAppList.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (disabledAppsNum<0)disabledAppsNum=0;
                    disabledApps.setText(disabledAppsNum + "");
                }
            });
            Set<String> selectedAppList = MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId());

            CommonUtils.LogI("appList", "currentDevice.getDeviceToken(): " + token);
            MyApp.get().getMDPreference().getDeviceSelectedApp(currentDevice.getDeviceId());

            CommonUtils.LogI("appList", "currentDevice.getDeviceToken(): " + token);
            // A multi-lock device with no saved selection is seeded with the allowed list.
            if (currentDevice.supportMultipleLock() && selectedAppList == null) {
                selectedAppList = new HashSet<>(allowedAppList);
                MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), selectedAppList);
            }

            ViewPager vp = pagerHashMap.get(token);
            LauncherPagerAdapter adapter = pagerAdapterHashMap.get(token);
            adapter.setData(currentAppListPages);
            adapter.setDevice(currentDevice.getDeviceToken(), currentDevice.getDeviceOS(), currentDevice.getDeviceId(), currentDevice.supportMultipleLock());
            // Same tap handling as the favourites callback, except that single-lock devices store
            // the tapped app in preferences.
            cb = new AppSelectedCallBack() {
                @Override
                public void onAppSelected(String id) {
                    backupAllowedAppList = new HashSet<>(allowedAppList);

                    CommonUtils.LogI("MDM", id);
                    selectedAppID = id;
                    lockBtn.setImageResource(R.drawable.b_all_no_01);
                    unlockBtn.setImageResource(R.drawable.b_all_yes_01);


                    if (tempAllowedAppList==null) tempAllowedAppList = new HashSet<>();
                    Log.d("lockclicked",lockClicked+"");
                    Log.d("unlockedclicked",unlockedClicked+"");
                    Log.d("appClicked",appClicked+"");
                    if (lockClicked||unlockedClicked||appClicked) {

                        //modify instead of clear apps, since user can select multiple times
                    }else{
                        tempAllowedAppList.clear();
                        tempAllowedAppList.addAll(new HashSet<>(allowedAppList));
                    }


                    Log.i("Selected setAllApp temp", tempAllowedAppList.toString());
                    appClicked=true;
                    Log.d("(temp)Allow apps size",allowedAppList.size()+"");
                    Log.d("temp Apps size",tempAllowedAppList.size()+"");
                    if (currentDevice.supportMultipleLock()) {
                        if (tempAllowedAppList.contains(selectedAppID)) {
                            CommonUtils.LogI("appList", "app removed: " + selectedAppID);
                            tempAllowedAppList.remove(selectedAppID);
                        } else {
                            CommonUtils.LogI("appList", "app added: " + selectedAppID);
                            tempAllowedAppList.add(selectedAppID);
                        }
                        Log.d("temp Apps size",tempAllowedAppList.size()+"");
                        // The temporary set is stored as the device's selection on every tap.
                        MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), tempAllowedAppList);
                    } else {
                        MyApp.get().getMDPreference().setDeviceSelectedApp(currentDevice.getDeviceId(), selectedAppID);
                    }
                    Log.i("Selected setAllAppAdapt", String.valueOf(MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId())));

                    okButton.setImageResource(R.drawable.b_ok);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HashMap<String, String> message = new HashMap<String, String>();
                            message.put("TOTAL_NUM", totalAppsNum+"");
                            message.put("BLOCK_NUM", (totalAppsNum-tempAllowedAppList.size())+"");


                            // Confirms with the same command type as the favourites OK.
                            final CommonUtils.CommandObject c = new CommonUtils.CommandObject(null, email, currentDevice, "mul_lock_fav_left");
                            CommonUtils.SchoolTimeCallBack scb = new CommonUtils.SchoolTimeCallBack() {
                                @Override
                                public void onOk(Object commandObject) {
                                    openLoading();
                                    AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            onNextCommand(currentDevice);


                                            // The command step matches the favourites one: a
                                            // single app for single-lock devices, the whole
                                            // temporary list for multi-lock devices.
                                            if (!currentDevice.supportMultipleLock()) {
                                                String[] appList = {selectedAppID};
                                                lockApp(currentDevice, email, appList);
                                            } else {
                                                Log.d("temp size",tempAllowedAppList.size()+"");
                                                allowedAppList = new HashSet<>(tempAllowedAppList);

                                                Log.d("Apply temp to perm",allowedAppList.size()+"");
                                                ArrayList<String> appArrayList = new ArrayList<String>(allowedAppList);
                                                lockMultipleApp(currentDevice, email, appArrayList, false, 0, "", "", "");
                                                Log.d("clear temp, allow size:",allowedAppList.size()+"");
                                                MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(),allowedAppList);
                                                appClicked=false;
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            Log.d("temp/get allow from pref",allowedAppList.size()+"");
                                            setCurrentDeviceNonTimerLock(true);
                                            if (!isFinishing()) {
                                                if (allSelected) {
                                                    pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                                                    CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                                                } else if (favSelected) {
                                                    favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                                                    CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                                                }
                                            }
                                            pollingDeviceStatus();
                                        }
                                    };
                                    t.execute();


                                }

                                @Override
                                public void onNotOk() {

                                }

                                @Override
                                public boolean isRetry() {
                                    return isRetry;
                                }
                            };
                            CommonUtils.mdmSchoolTimeCheck(scb, MDM.this, c, currentDevice.getDeviceOS(), currentDevice.getDeviceName(), message, "BLOCK_APP", false);

                        }

                    });

                }

                // Adds the app to favourites when its package is not there yet, saves the file and
                // bounces the favourites button; otherwise a toast says it was added before.
                @Override
                public void onFavSelected(AppEntry a) {
                    boolean contains = false;
                    for (AppEntry ac : currentDeviceFavAppList) {
                        if (ac.getPackageName().equals(a.getPackageName())) {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        currentDeviceFavAppList.add(a);
                        //refresh and save data
                        writeFavAppList(currentDevice);
                        startEffect();
                    } else {
                        makeToast(a.getLabel()+getResources().getString(R.string.added_before));

                    }


                }
            };
            adapter.setCallback(cb);


            vp.setAdapter(adapter);

            // Shows the pager while the all-apps tab is open; the timer check below may replace
            // it.
            if (allSelected) {
                pagerLayout.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(0, 60, 0, 30);
                vp.setLayoutParams(params);
                pagerLayout.addView(vp);
                currentIndicatorHolder = indicatorHolderMap.get(token);


                RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                currentIndicatorHolder.setPadding(0, 0, 0, 20);
                pagerLayout.addView(currentIndicatorHolder);


                currentIndicatorHolder.setLayoutParams(indicatorParams);
                vp.setOnPageChangeListener(MDM.this);
                updateIndicator(0, currentTotalPage);
            }

            // A stored timer decides between the timer tab and the app pager.
            if (MyApp.get().getMDPreference().isDeviceTimerSet(currentDevice.getDeviceId())) {
                isTimerSet = true;
                int currentHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
                int startHour = MyApp.get().getMDPreference().getDeviceTimerStartHour(currentDevice.getDeviceId());
                int startMin = MyApp.get().getMDPreference().getDeviceTimerStartMinute(currentDevice.getDeviceId());
                int endHour = MyApp.get().getMDPreference().getDeviceTimerEndHour(currentDevice.getDeviceId());
                int endMin = MyApp.get().getMDPreference().getDeviceTimerEndMinute(currentDevice.getDeviceId());
                // Window test. Example, stored 18:30 to 21:00: at 18:10 the start hour matches but
                // 10 < 30, so not locking; at 19:00 locking; at 21:15 past the end minute, not
                // locking; at 22:00 the hour is out of range.
                if (currentHours >= startHour && currentHours <= endHour) {

                    if (currentHours == startHour) {
                        if (currentMinutes >= startMin) {
                            isTimerLocking = true;
                        } else isTimerLocking = false;
                    } else isTimerLocking = true;
                    if (currentHours == endHour && currentMinutes > endMin) {
                        isTimerLocking = false;
                    }


                } else {
                    isTimerLocking = false;
                }
                CommonUtils.LogI("timer", "timer isTimerLocking: " + isTimerLocking);
                CommonUtils.LogI("timer", "timer currentDevice.getDeviceId(): " + currentDevice.getDeviceId());

                CommonUtils.LogI("timer", "timer start: " + startHour + ":" + startMin);
                CommonUtils.LogI("timer", "timer end: " + endHour + ":" + endMin);
                // While locking, the tab icons are reset and the timer tab is shown instead of the
                // apps.
                if (isTimerLocking) {
                    currentControlArrow.setVisibility(View.INVISIBLE);
                    currentArrowAllButn.setVisibility(View.INVISIBLE);
                    currentArrowFavButn.setVisibility(View.INVISIBLE);
                    favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
                    allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
                    controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
                    settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
                    timer();

                } else {
                    //not timer lock state
                    pagerLayout.removeAllViews();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMargins(0, 60, 0, 30);
                    vp.setLayoutParams(params);
                    pagerLayout.addView(vp);
                    currentIndicatorHolder = indicatorHolderMap.get(token);


                    RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    currentIndicatorHolder.setPadding(0, 0, 0, 20);
                    pagerLayout.addView(currentIndicatorHolder);


                    currentIndicatorHolder.setLayoutParams(indicatorParams);
                    vp.setOnPageChangeListener(MDM.this);
                    updateIndicator(0, currentTotalPage);
                }

            } else {
                // Without a stored timer the lock state is cleared and the app pager shown.
                isTimerLocking = false;
                pagerLayout.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(0, 60, 0, 30);
                vp.setLayoutParams(params);
                pagerLayout.addView(vp);
                currentIndicatorHolder = indicatorHolderMap.get(token);


                RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                currentIndicatorHolder.setPadding(0, 0, 0, 20);
                pagerLayout.addView(currentIndicatorHolder);


                currentIndicatorHolder.setLayoutParams(indicatorParams);
                vp.setOnPageChangeListener(MDM.this);
                updateIndicator(0, currentTotalPage);
            }

        } //currentDeviceAppList != null
    }

    /**
     * Shows a short toast with the custom background and black 10sp text.
     */
    private void makeToast(String string) {
        Toast toast = Toast.makeText(MDM.this, string, Toast.LENGTH_SHORT);
        View view = toast.getView();
        // Text toasts have no view of their own for apps targeting Android 11 (API 30) and up, and
        // under Robolectric, which turns that change on whatever the target.
        if (view == null) { toast.show(); return; }

//To change the Background of Toast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(getResources().getDrawable(R.drawable.toast_bg));
        } else {
            view.setBackgroundResource(R.drawable.toast_bg);
        }

//To Change the text Color
        TextView text = (TextView) view.findViewById(android.R.id.message);
        // Colour, shadow and size only apply when the toast has its own view.
        text.setTextColor(Color.parseColor("#000000"));
        text.setShadowLayer(0, 0, 0, 0);
        text.setTextSize(10);
        toast.show();
    }

    /**
     * Redraws the open tab's indicator row with the given page highlighted; the flags are checked
     * in the order all, favourites, control, and a missing row is skipped.
     */
    public void updateIndicator(int currentPage, int totalPage) {

        if (allSelected) {
            if (currentIndicatorHolder != null) {
                currentIndicatorHolder.removeAllViews();
                PageIndicator.createIndicator(this, currentIndicatorHolder, currentPage, totalPage);
            }
        } else if (favSelected) {
            if (favCurrentIndicatorHolder != null) {
                favCurrentIndicatorHolder.removeAllViews();
                PageIndicator.createIndicator(this, favCurrentIndicatorHolder, currentPage, totalPage);
            }
        } else if (controlSelected) {
            if (controlIndicatorHolder != null) {
                controlIndicatorHolder.removeAllViews();
                PageIndicator.createIndicator(this, controlIndicatorHolder, currentPage, totalPage);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes of every pager land here, and the open tab decides which page count goes
        // with the new position.
        if (favSelected) {
            updateIndicator(position, currentFavTotalPage);
        } else if (allSelected) {
            updateIndicator(position, currentTotalPage);
        } else if (controlSelected) {
            updateIndicator(position, currentControlPage);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects the location client only when permission is already granted; otherwise
        // checkLocationPermission asks, and the grant connects it.
        if (checkLocationPermission()) {
            mGoogleApiClient.connect();
        }
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;

    }

    /**
     * Runs a confirmed command by type. A backup of the allowed list is taken for cancelCMD and
     * the loading overlay opens (its timer form for timers); then profiles are sent as one batch,
     * locks rebuild and send the allowed list, unlock resets it, and timers send the favourites
     * with the window.
     */
    @Override
    public void onOk(Object commandObject) {
        backupAllowedAppList = new HashSet<>(allowedAppList);
        final CommonUtils.CommandObject c = (CommonUtils.CommandObject) commandObject;
        CommonUtils.LogI("on ok", "mlock email: " + c.email);
        if (c.type.equals("mul_lock_fav_timer"))
            openLoading(true);
        else
            openLoading();
        if (c.type.equals("profile")) {
            Log.i("MDMProfile", "multiple" + c.profileActionList.size());
            // Sends every pending profile action in one BatchUpdateProfiles command.
            applyMultipleProfileSettings(c.profileActionList, c.email, c.currentDevice);

        } else if (c.type.equals("mul_lock")
                || c.type.equals("mul_lock_fav_left")) {
            // The next app tap starts from the saved list.
            lockClicked = false;
            appClicked = false;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog = new ProgressDialog(MDM.this, ProgressDialog.THEME_HOLO_LIGHT);
                            pDialog.setTitle("locking");
                            pDialog.setMessage("locking");
                        }
                    });
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The list is rebuilt from scratch; on the all-apps tab it stays empty, so the
                    // lock sends an empty package list.
                    allowedAppList.clear();
                    // On the favourites tab "mul_lock" allows everything but the favourites, and
                    // "mul_lock_fav_left" allows only the favourites.
                    if (favSelected) {
                        // Allow every app except the favourites
                        for (int i = 0; i < currentDeviceAppList.size(); i++) {
                            allowedAppList.add(currentDeviceAppList.get(i).getPackageName());
                        }

                        for (int i = 0; i < currentDeviceFavAppList.size(); i++) {
                            allowedAppList.remove(currentDeviceFavAppList.get(i).getPackageName());
                        }

                        // Only the favourites stay allowed
                        if (c.type.equals("mul_lock_fav_left")) {
                            allowedAppList.clear();
                            for (int i = 0; i < currentDeviceFavAppList.size(); i++) {
                                allowedAppList.add(currentDeviceFavAppList.get(i).getPackageName());
                            }
                        }
                    }
                    ArrayList<String> appPackageList = new ArrayList<String>();
                    for (String app : allowedAppList) {
                        appPackageList.add(app);
                    }
                    CommonUtils.LogI("", "mlock doingliInBackgroud ");
                    CommonUtils.LogI("", "mlock currentDeviceAppList: " + currentDeviceAppList.toString());
                    CommonUtils.LogI("", "mlock currentDeviceFavAppList: " + currentDeviceFavAppList.toString());

                    // The new list is stored before it is sent.
                    MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), allowedAppList);
                    lockMultipleApp(currentDevice, email, appPackageList, false, 0, "", "", "");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Closes the dialog made in onPreExecute, then records a non-timer lock and
                    // refreshes the open tab's adapter.
                    pDialog.dismiss();
                    setCurrentDeviceNonTimerLock(true);
                    if (!isFinishing()) {
                        if (allSelected) {
                            pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                            CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                        } else if (favSelected) {
                            favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                            CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                        }
                    }
                    pollingDeviceStatus();
                }
            }.execute();


        } else if (c.type.equals("unlock")) {
            unlockedClicked = false;
            appClicked = false;
            // Unlocks on a background task of its own.
            unlockApp(false);
        } else if (c.type.equals("mul_lock_fav_timer")) {
            lockClicked = false;
            appClicked = false;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog = new ProgressDialog(MDM.this, ProgressDialog.THEME_HOLO_LIGHT);
                            pDialog.setTitle("locking");
                            pDialog.setMessage("locking");
                        }
                    });
                }

                @Override
                protected Void doInBackground(Void... params) {

                    ArrayList<String> appPackageList = new ArrayList<String>();
                    for (String app : allowedAppList) {
                        appPackageList.add(app);
                    }
                    CommonUtils.LogI("", "mlock doingliInBackgroud ");
                    CommonUtils.LogI("", "mlock currentDeviceAppList: " + currentDeviceAppList.toString());
                    CommonUtils.LogI("", "mlock currentDeviceFavAppList: " + currentDeviceFavAppList.toString());
                    // The timer sends c.appList, the favourites' packages from setTimer, with the
                    // window and weekdays and repeat type 0; getTimer then reloads the stored
                    // timer.
                    lockMultipleApp(currentDevice, email, c.appList, true, 0, c.startTime, c.endTime, c.weekdays);

                    getTimer(currentDevice);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    pDialog.dismiss();

                }
            }.execute();


        }
    }

    /**
     * Sends every pending profile action as one BatchUpdateProfiles command on a background task,
     * then marks the command as sent and starts polling.
     */
    private void applyMultipleProfileSettings(final HashMap<String, String> profileActionList, final String email, final DeviceEntry d) {
        AsyncTask<Object, Void, JSONObject> applyProfileTask = new AsyncTask<Object, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Object... params) {
                String action = "InstallProfile";

                JSONObject object = new JSONObject();
                try {

                    object.put("requestType", "sendCMD");
                    object.put("deviceToken", d.getDeviceToken());
                    object.put("userid", email);
                    object.put("appid", GlobalVariable.MD_APPID);
                    object.put("commandDetail", "BatchUpdateProfiles");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray extra = new JSONArray();
                Log.i("add profile", profileActionList.size() + "");
                // Each entry becomes {"pid": id, "action": action}; e.g. {"12": "InstallProfile"}
                // gives [{"pid": "12", "action": "InstallProfile"}].
                for (String pid : profileActionList.keySet()) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("pid", pid + "");
                        o.put("action", profileActionList.get(pid));

                        extra.put(o);
                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                }
                // Pending actions are cleared once copied, so OK has nothing to resend.
                profileAction.clear();
                try {
                    // The array is sent as "extra"; callAPI reads the server URL from the object's
                    // "api" key added below.
                    object.put("extra", extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HashMap<String, String> parameter = new HashMap<>();
                parameter.put("requestType", "BatchUpdateProfiles");
                parameter.put("deviceToken", d.getDeviceToken());
                parameter.put("userid", email);
                parameter.put("appid", GlobalVariable.MD_APPID);
                parameter.put("commandDetail", action);

                Log.i("Update profile", object.toString());
                try {
                    String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                    object.put("api", apiURL);
                    if (d.getDeviceOS().equals("Android")) {
                        object.put("api", CommonUtils.getS2APIURL(apiURL));
                        object.put("osType", "4");
                    } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
                        object.put("osType", "3");
                    } else {
                        object.put("osType", "1");
                    }
                    Log.i("Update profile", object.toString());
                } catch (Exception e) {
                    CommonUtils.LogI("Exception at MDM making JSON", e.toString() + "");
                }
                // Returns null on any failure, and onPostExecute does not look at it.
                JSONObject jsonResponse = MDM.callAPI(object, null, null, email);
                if (jsonResponse != null)
                    Log.i("response", jsonResponse.toString());
                else
                    Log.i("response", "null");
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onSend(d);
                pollingDeviceStatus();
            }
        };

        applyProfileTask.execute();
    }

    /**
     * Redraws ControlFragment's profile images from the stored states, with the same mapping as
     * applyProfileSetting.
     */
    private void updateProfileStatus() {
        Log.d("MDM", "Update profile button");
        if (ControlFragment.imageViewList != null) {
            Log.d("MDM", "ImageView list " + ControlFragment.imageViewList.size());
            for (ImageView view : ControlFragment.imageViewList) {
                if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(), ((MDMProfile) view.getTag()).profileName)) {
                    view.setImageResource(R.drawable.b_control_disable);
                    continue;
                }
                view.setImageResource(R.drawable.b_control_enable);
            }
        }
    }

    /**
     * A declined school-time check changes nothing.
     */
    @Override
    public void onNotOk() {
    }

    @Override
    public boolean isRetry() {
        // Tells the school-time check whether this is a retried command.
        return isRetry;
    }

    @Override
    public void onButtonClick() {
    }

    /**
     * Dismisses the dialog after the delay, on the Handler of the calling thread.
     */
    public void timerDelayRemoveDialog(long time, final Dialog d) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (d != null) {
                    d.dismiss();
                }
            }
        }, time);
    }

    /**
     * Stored per current device id, so currentDevice must be set.
     */
    public void setCurrentDeviceNonTimerLock(boolean nonTimer) {
        MyApp.get().getMDPreference().setNonTimer(currentDevice.getDeviceId(), nonTimer);
    }

    public boolean getCurrentDeviceNonTimerLock() {
        return MyApp.get().getMDPreference().getNonTimer(currentDevice.getDeviceId());
    }

    public long getCurrentDeviceNonTimerLockTimeStamp() {
        return MyApp.get().getMDPreference().getNonTimerTimeStamp(currentDevice.getDeviceId());
    }

    /*----------------------------Unlock Apps-------------------------------------*/
    public void unlockApp(final boolean isTimer) {
        // Sends UnLockApp in the background, then resets the allowed list (every app on multi-lock
        // devices, no selected app otherwise), refreshes the open tab and starts polling. isTimer
        // is passed on as cancelTimer.
        Log.i("timer unlock", "unlockApp");
        new AsyncTask< Void, Void, Void >() {

            @Override
            protected void onPreExecute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog = new ProgressDialog(MDM.this, ProgressDialog.THEME_HOLO_LIGHT);
                        // The dialog is dismissed after 15 seconds at the latest, even if the
                        // request is still running.
                        timerDelayRemoveDialog(15000, pDialog);
                        pDialog.setTitle("Unlocking");
                        pDialog.setMessage("Unlocking");
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.i("timer unlock", "doInBackground unlockApp");
                unlockApp(currentDevice, email, isTimer);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                pDialog.dismiss();
                // Records that the current lock state was not set by a timer.
                setCurrentDeviceNonTimerLock(true);

                allowedAppList.clear();
                if (timerSelected) {
                }
                // On multi-lock devices every app of the current list becomes allowed again.
                if (currentDevice.supportMultipleLock()) {
                    allowedAppList.clear();
                    for(int i=0;i<currentDeviceAppList.size();i++) {
                        allowedAppList.add(currentDeviceAppList.get(i).getPackageName());
                    }
                    MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), allowedAppList);
                }else {
                    MyApp.get().getMDPreference().setDeviceSelectedApp(currentDevice.getDeviceId(),"");
                }

                if (!isFinishing()) {
                    if (allSelected) {
                        pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                        CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                    } else if (favSelected) {
                        favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                        CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                    }
                }
                pollingDeviceStatus();
            }
        }.execute();

    }

    /*-------------------------------------------------------------------------------------------------*/
    public void startEffect() {
        // Bounces the favourites button to show that an app was added.
        if (favAppButn != null) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.enlarge_bounce);
            favAppButn.startAnimation(a);
        }
    }

    /**
     * Opens the all-apps tab: saves the allowed list, drops pending profiles, disarms OK, closes
     * overlays and shows the pager area. During an active timer window it stops after a toast;
     * otherwise it resets the buttons and rebuilds the all-apps pager.
     */
    public void setupAllApp() {
        mapOpened = false;
        appClicked = false;
        if (currentDevice != null) {
            // allowedAppList must not be null here, since a copy is made of it.
            MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<String>(allowedAppList));
            Log.i("Selected setupAllApp", MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId()).toString());
        }
        if (pendingProfileList != null) {
            pendingProfileList.clear();
        }
        okButton.setImageResource(R.drawable.b_ok_no);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        settingLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
        pagerLayout.setBackgroundColor(getResources().getColor(R.color.mdm_background));
        // The pager area stays visible, but the apps are not rebuilt while the timer window runs.
        if (isTimerLocking) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.schedule), Toast.LENGTH_SHORT).show();
            return;
        }
        if (devicePagerAdapter != null) {

        }
        lockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setImageResource(R.drawable.b_all_yes_01);
        lockBtn.setImageResource(R.drawable.b_all_no_01);
        unlockBtn.setClickable(true);
        lockBtn.setClickable(true);
        currentArrowFavButn.setImageResource(R.drawable.arrow_down);
        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        timerAndRefresh.setVisibility(View.VISIBLE);
        currentControlArrow.setVisibility(View.INVISIBLE);
        currentArrowAllButn.setVisibility(View.INVISIBLE);
        currentArrowFavButn.setVisibility(View.INVISIBLE);
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_02, 0, 0);

        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
        favSelected = false;
        allSelected = true;
        controlSelected = false;
        okButton.setVisibility(View.VISIBLE);
        timerSelected = false;
        if (currentDevice != null) {
            Log.i("Support m lock", currentDevice.getOsVersion() + " " + currentDevice.supportMultipleLock());
            setUPallAppAdpater(currentDevice);
            if (currentDevice.getDeviceOS().equalsIgnoreCase("iOS")) {
                if (currentDevice.supportMultipleLock()) {
                    lockBtn.setVisibility(View.VISIBLE);
                } else {
                    lockBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the favourites tab: saves the allowed list, drops pending changes and closes overlays;
     * then, for a connected device outside the timer window, it sets the favourites buttons and
     * builds the favourites pager. Without a device it only shows a reminder.
     */
    public void favoPage() {
        mapOpened = false;
        if (currentDevice != null) {
            MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<String>(allowedAppList));
            Log.i("Selected favoPage", MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId()).toString());
        }
        appClicked = false;
        if (pendingProfileList != null)
            pendingProfileList.clear();
        okButton.setImageResource(R.drawable.b_ok_no);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
        settingLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
        if (currentDevice != null) {
            // Without a connection the no-connection view is brought to the front and the tab does
            // not open.
            if (deviceConnected != 1) {
                connectionDisplay.bringToFront();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.mdm_no_connection), Toast.LENGTH_SHORT).show();

                return;
            }
            if (isTimerLocking) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.schedule), Toast.LENGTH_SHORT).show();
                return;
            }
            if (devicePagerAdapter != null) {

            }
            lockBtn.setVisibility(View.VISIBLE);
            unlockBtn.setVisibility(View.VISIBLE);
            MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId());
            // On this tab the timer button opens the weekly timer setting.
            timerAndRefresh.setImageResource(R.drawable.b_fav_timer_01);
            unlockBtn.setImageResource(R.drawable.b_all_yes_01);
            lockBtn.setImageResource(R.drawable.b_all_fav_no);
            unlockBtn.setClickable(true);
            lockBtn.setClickable(true);
            timerAndRefresh.setVisibility(View.VISIBLE);
            currentArrowFavButn.setImageResource(R.drawable.arrow_down);
            currentControlArrow.setVisibility(View.INVISIBLE);

            currentArrowFavButn.setVisibility(View.INVISIBLE);
            currentArrowAllButn.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.VISIBLE);
            favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_02, 0, 0);
            allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
            controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
            settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
            map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
            favSelected = true;
            allSelected = false;
            controlSelected = false;
            timerSelected = false;
            if (currentDevice != null) {
                setUpFavAppAdapter(currentDevice);
                if (currentDevice.getDeviceOS().equalsIgnoreCase("iOS")) {
                    if (currentDevice.supportMultipleLock()) {
                        lockBtn.setVisibility(View.VISIBLE);
                    } else {
                        lockBtn.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();

            return;
        }
    }

    /**
     * Opens the weekly timer setting only after devices were loaded and every API has answered; an
     * outdated student app on the device shows the upgrade dialog instead.
     */
    public void openTimerSetting() {
        if (deviceEntries != null && !deviceEntries.isEmpty() && numberOfAPI == 0) {
            Log.d("applist", "need update" + needUpdateStudentApp);
            if (needUpdateStudentApp) {
                showUpgradeDialog();
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment timerSetting = new TimerFragment();
                // Added into the device setting container with the shared "dialog" tag, so
                // closeDeviceSetting or the next overlay removes it.
                ft.add(R.id.device_setting_layout, timerSetting, "dialog");
                resetDeviceSettingBg();
                ft.commit();
                findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(this, R.string.mdm_no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tells the parent to upgrade the student app; the platform URL of the current device picks
     * which app name and version text appear.
     */
    private void showUpgradeDialog() {
        if (currentDevice != null) {
            String studentAppName = "";
            String version = "";
            if (MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId()).contains("hkt")) {
                studentAppName = getResources().getString(R.string.hkte);
                version = getResources().getString(R.string.hkte_upgrade_to);
            } else {
                studentAppName = getResources().getString(R.string.esp);
                version = getResources().getString(R.string.esp_upgrade_to);
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            String messageRaw = getResources().getString(R.string.upgrade_student_app);
            // The message resource is filled in order with the app name and then the version.
            String completeMsg = String.format(messageRaw, studentAppName, version);
            alert.setMessage(completeMsg);
            alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alertDialog = alert.create();
            alertDialogs.add(alertDialog);
            if(!isFinishing()) {
                alertDialog.show();
            }

        }
    }

    /**
     * Removes the overlay fragment and hides its container.
     */
    public void closeDeviceSetting() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.GONE);
    }

    /**
     * Opens the settings fragment in its own container above the pager area and highlights the
     * settings icon.
     */
    public void openSetting() {
        mapOpened = false;
        if (pendingProfileList != null) {
            pendingProfileList.clear();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newSetting = new Setting();
        ft.add(R.id.setting_layout, newSetting, "dialog");

        ft.commit();
        settingLayout.setVisibility(View.VISIBLE);
        settingLayout.bringToFront();
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_02, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
    }

    /**
     * Undoes the dark, see-through background that openLoading gives the container.
     */
    public void resetDeviceSettingBg() {
        View loadingRoot = findViewById(R.id.device_setting_layout);
        loadingRoot.setBackgroundColor(Color.parseColor("#ffffff"));
        loadingRoot.setAlpha(1.0F);
    }

    /**
     * Shows the loading overlay for a timer command; if nothing closes it within 30 seconds it
     * switches to its timer failure state. The parameter only selects this form.
     */
    public void openLoading(boolean timer) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        loadingFragment = new LoadingFragment();
        ft.add(R.id.device_setting_layout, loadingFragment, "dialog");
        View loadingRoot = findViewById(R.id.device_setting_layout);
        // Black at 80 % opacity dims the screen behind the overlay.
        loadingRoot.setBackgroundColor(Color.parseColor("#000000"));
        loadingRoot.setAlpha(0.8F);

        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
        failHandler = new Handler();
        Log.i("MDM", "" + new Date().getTime());
        setFail = new Runnable() {
            @Override
            public void run() {
                Log.i("MDM", "set fail " + new Date().getTime());
                ((LoadingFragment) loadingFragment).setTimerFail();
            }
        };
        // closeLoading removes this runnable when the command finishes in time.
        failHandler.postDelayed(setFail, 30000);
    }

    /**
     * Shows the loading overlay for a command. After 30 seconds without closeLoading it shows
     * failure and reverts each pending profile's stored state, then redraws the control images and
     * toggles from the reverted states.
     */
    public void openLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        loadingFragment = new LoadingFragment();
        ft.add(R.id.device_setting_layout, loadingFragment, "dialog");
        View loadingRoot = findViewById(R.id.device_setting_layout);
        loadingRoot.setBackgroundColor(Color.parseColor("#000000"));
        loadingRoot.setAlpha(0.8F);

        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
        failHandler = new Handler();
        Log.i("MDM", "" + new Date().getTime());
        setFail = new Runnable() {
            @Override
            public void run() {
                Log.i("MDM", "set fail " + new Date().getTime());
                ((LoadingFragment) loadingFragment).setFail();
                if (pendingProfileList != null) {
                    for (MDMProfile p : pendingProfileList) {
                        // Flips each pending profile back: installed becomes not installed and the
                        // other way round.
                        if(MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(),p.profileName)) {
                            MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), p.profileName, false);
                        } else {
                            MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), p.profileName, true);
                        }
                    }
                    if (ControlFragment.imageViewList != null) {
                        for (ImageView view : ControlFragment.imageViewList) {
                            if(MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(),((MDMProfile)view.getTag()).profileName)){
                                view.setImageResource(R.drawable.b_control_disable);
                            } else {
                                view.setImageResource(R.drawable.b_control_enable);
                            }
                        }
                    }
                    if (ControlFragment.toggleButtonArrayList != null) {
                        for (ToggleButton view : ControlFragment.toggleButtonArrayList) {
                            if(MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(),((MDMProfile)view.getTag()).profileName)){
                                view.setChecked(false);
                            } else {
                                view.setChecked(true);
                            }
                        }
                    }
                }
            }
        };
        failHandler.postDelayed(setFail,30000);
    }

    /**
     * Repeats whatever the OK button currently confirms, with isRetry set for the school-time
     * check.
     */
    public void retryLastestCMD() {
        isRetry = true;
        closeLoading();
        okButton.callOnClick();
    }

    /**
     * Resends the last weekly timer; setTimer must have run before.
     */
    public void retryLastestTimer() {
        isRetry = true;
        closeLoading();
        setTimer(startTimeTimerRef, endTimeTimerRef, weekdaysRef);
    }

    /**
     * Callable from background threads, such as the timer path of lockMultipleApp.
     */
    public void timerFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingFragment != null) {
                    ((LoadingFragment) loadingFragment).setTimerFail();
                }
            }
        });
    }

    /**
     * Removes the overlay unless the activity is finishing, and always cancels the pending failure
     * and close runnables.
     */
    public void closeLoading() {
        if (!isFinishing()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
            findViewById(R.id.device_setting_layout).setVisibility(View.GONE);
        }
        if(failHandler!=null && setFail!=null) {
            failHandler.removeCallbacks(setFail);
        }
        if(receivedHandler!=null && closeCMD!=null) {
            receivedHandler.removeCallbacks(closeCMD);
        }
    }

    /**
     * Abandons the command: closes the overlay, restores the allowed list from the backup and
     * drops pending profiles. backupAllowedAppList must have been set by onOk or an app tap.
     */
    public void cancelCMD() {
        closeLoading();
        isRetry = false;
        restoreAllowAppList();
        if (pendingProfileList != null) {

            pendingProfileList.clear();
        }
    }

    private void restoreAllowAppList() {
        // Both the stored selection and the field go back to the backup.
        MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<>(backupAllowedAppList));
        allowedAppList = new HashSet<>(backupAllowedAppList);
        notifyDeviceUpdate();
    }

    /**
     * Colours the device button from the stored status of the current device: 1 or 3 yellow, 5
     * green with signal, anything else red. At status 5 the disabled count is recomputed too. It
     * can be called from any thread, since the view changes run on the UI thread.
     */
    private void notifyDeviceUpdate() {
        if (currentDevice != null) {
            Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_red);
            if (MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 1) {
                padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_yellow);
            } else if (MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 5) {
                padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green_signal_03);

            }
            final Drawable icon = padIcon;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceSettingBtn.setImageDrawable(icon);
                    if (MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 5) {
                        disabledAppsNum = totalAppsNum - allowedAppList.size();
                        if (disabledAppsNum < 0) {
                            disabledAppsNum = 0;
                        }
                        disabledApps.setText(disabledAppsNum + "");
                    }
                    if (loadingFragment != null) {
                        ((LoadingFragment) loadingFragment).setStatusIcon();
                    }
                }
            });
        }
    }

    private void onSend(DeviceEntry d) {
        Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green_signal_02);
        // Marks d as sent, tells the strip's listener and shows the sent icon; an open overlay
        // moves to its sent state.
        d.setOnSend(true);
        Log.i("CMD", "onSend CMD");
        devicePagerAdapter.getListener().onSend(d);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSettingBtn.setImageDrawable(padIcon);
                if (loadingFragment != null) {
                    ((LoadingFragment) loadingFragment).onSend();
                }
            }
        });
    }

    private void onResponseReceived(DeviceEntry d) {
        Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green_signal_03);
        // Clears the sent mark, tells the strip's listener and shows the received icon; an open
        // overlay is closed 3 seconds later and OK is disarmed for pending profiles.
        d.setOnSend(false);
        Log.i("CMD", "onResponse received");
        devicePagerAdapter.getListener().onResponseReceived(d);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSettingBtn.setImageDrawable(padIcon);
                if (loadingFragment != null) {
                    ((LoadingFragment) loadingFragment).onResponseReceived();
                    receivedHandler = new Handler();
                    closeCMD = new Runnable() {
                        @Override
                        public void run() {
                            closeLoading();
                            isRetry = false;
                        }
                    };
                    if (pendingProfileList != null) {
                        pendingProfileList.clear();
                        okButton.setImageResource(R.drawable.b_ok_no);
                    }
                    // closeLoading, run by closeCMD, also removes the earlier failure runnable.
                    receivedHandler.postDelayed(closeCMD, 3000);
                }
            }
        });
    }

    private void onNextCommand(DeviceEntry d) {
        Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green);
        // Shows the plain device icon before a new command is sent; called from background
        // threads.
        devicePagerAdapter.getListener().onNextCommand(d);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSettingBtn.setImageDrawable(padIcon);
                if (loadingFragment != null) {
                }
            }
        });
    }

    public void setProfileAction(String pid, String action) {
        if (profileAction == null) {
            profileAction = new HashMap<>();
        }
        // The latest action for a profile id replaces any earlier one, and OK is armed.
        profileAction.put(pid, action);
        Log.d("Profile", profileAction.toString());
        okButton.setImageResource(R.drawable.b_ok);
    }

    public boolean updateToPendingProfile(MDMProfile p) {
        if (pendingProfileList == null) {
            pendingProfileList = new ArrayList<>();
        }
        boolean enabled = false;
        Log.i("Pending prof size bef", "" + pendingProfileList.size());
        // Toggles p in the pending list and returns true when it was added; OK's image follows
        // whether anything is pending. Membership uses MDMProfile.equals.
        if (pendingProfileList.contains(p)) {
            enabled = false;
            pendingProfileList.remove(p);
            if (pendingProfileList.isEmpty()) {
                okButton.setImageResource(R.drawable.b_ok_no);
            }
            Log.i("Pending profile size", "" + pendingProfileList.size());
        } else {
            enabled = true;
            pendingProfileList.add(p);
            if (!pendingProfileList.isEmpty()) {
                okButton.setImageResource(R.drawable.b_ok);
            }
            Log.i("Pending profile size", "" + pendingProfileList.size());
        }
        return enabled;
    }

    private void displayAddressOutput() {
        // Redraws the markers once the map is ready, without moving the camera.
        if (mapReady && googleMap != null) {
            setMapMarker(googleMap,false);
        }
    }

    /**
     * Redraws the map for the current device: clears it, warns when the device is at 0,0, adds the
     * parent marker and a centring toggle when the parent's location is known, adds the device
     * marker with an info window, and moves the camera only when zoom is true.
     */
    public void setMapMarker(GoogleMap googleMap, boolean zoom) {
        googleMap.clear();
        checkLocationValidity(currentDevice.getLat(),currentDevice.getLng());
        final LatLng deviceLocation = new LatLng(currentDevice.getLat(),currentDevice.getLng());
        final Location deviceLocatonObj = new Location("");
        deviceLocatonObj.setLongitude(currentDevice.getLng());
        deviceLocatonObj.setLatitude(currentDevice.getLat());
        Marker marker = null;
        Log.i("map device", currentDevice.getDeviceName());
        Log.i("map device",currentDevice.getLat()+" "+currentDevice.getLng());
        distanceVal = -1f;
        if (mCurrentLocation != null) {
            // Straight-line distance in metres between the two positions.
            distanceVal = deviceLocatonObj.distanceTo(mCurrentLocation);
            Log.i("map parent",mCurrentLocation.getLatitude()+" "+ mCurrentLocation.getLongitude());
            final LatLng currentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(currentLatLng)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.i_parentdevice_android)));
            showParentLocation.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.location_toggle ));
            // Checked centres the device, unchecked centres the parent, both at zoomLevel.
            showParentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, zoomLevel));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
                    }
                }
            });
            // setChecked after the listener only calls it when the state actually changes.
            showParentLocation.setChecked(true);
        }else{
            // Without a parent location the toggle is reset before its listener is set, and any
            // later change centres the device.
            showParentLocation.setChecked(false);
            showParentLocation.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.i_kiddevice_s ));
            showParentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, zoomLevel));
                }
            });
        }
        // The device marker is added last, so marker ends up pointing at it and its window is the
        // one opened below.
        marker =googleMap.addMarker(new MarkerOptions()
                .position(deviceLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.i_kiddevice_android)));

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {
                LayoutInflater layoutInflater = getLayoutInflater();
                View v = layoutInflater.inflate(R.layout.map_info_window, null);

                // Getting view from the layout file
                final TextView deviceName = (TextView) v
                        .findViewById(R.id.device_name);

                final TextView address = (TextView) v
                        .findViewById(R.id.address);
                final TextView distance = (TextView) v.findViewById(R.id.distance);
                final TextView lastLocationDate = (TextView) v
                        .findViewById(R.id.last_location_date);
                final LinearLayout distanceWrap=(LinearLayout) v.findViewById(R.id.distance_wrap);
                final LinearLayout lastLocationDateWrap=(LinearLayout) v.findViewById(R.id.last_location_date_wrap);

                TextView lastLocationDateIcon = (TextView) v.findViewById(R.id.last_location_date_icon);
                TextView distanceIcon = (TextView) v.findViewById(R.id.distance_icon);
                lastLocationDateIcon.setTypeface(fontAwesome);
                distanceIcon.setTypeface(fontAwesome);

                // Shows the device's name, its last resolved address, the distance and the time
                // since its last fix.
                deviceName.setText(currentDevice.getDeviceName());
                address.setText(currentDevice.getAddress());


                // Converted on a copy so that showing the window again keeps the distance in metres
                float shownDistance = distanceVal;
                if (shownDistance > -1) {
                    String unit = getResources().getString(R.string.m);

                    // Above 1000 m the distance is shown in km, and below 1 m in cm. For example,
                    // 2400 m shows "2 km", 300 m "300 m" and 0.42 m shows "42 cm".
                    if (shownDistance > 1000) {
                        // convert to km
                        shownDistance = shownDistance / 1000;
                        unit = getResources().getString(R.string.km);
                    } else if (shownDistance < 1) {
                        // convert to cm
                        shownDistance = shownDistance * 100;
                        unit = getResources().getString(R.string.cm);
                    }
                    String distanceStr = "";
                    // "%.0f" rounds half up, e.g. 1500 m becomes 1.5 km and shows "2 km", and
                    // 999.6 m shows "1000 m".
                    distanceStr = String.format("%.0f %s",shownDistance,unit);
                    distance.setText(distanceStr);
                } else {
                    distanceWrap.setVisibility(View.GONE);
                }

                // A negative value means no last fix is known, and the row is hidden.
                if (currentDevice.getLocationLastTimePassed() >= 0) {
                    String timePassedSinceLastLocation = TimeAgo.getInstance(MDM.this).toDuration(currentDevice.getLocationLastTimePassed());
                    lastLocationDate.setText(timePassedSinceLastLocation);
                } else {
                    lastLocationDateWrap.setVisibility(View.GONE);
                }

                // Returning the view containing InfoWindow contents
                return v;
            }
        });
        marker.showInfoWindow();

        // Zoom 15, or the map's maximum when that is lower.
        zoomLevel = googleMap.getMaxZoomLevel() < 15 ? googleMap.getMaxZoomLevel(): 15;
        if(zoom) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, zoomLevel));
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Shows an alert without buttons when the device position is 0,0, the value the parsers above
     * use for missing or unreadable coordinates.
     */
    private void checkLocationValidity(float lat, float lng) {
        if(lat==0&&lng==0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.fail_get_location);
            if(!isFinishing()) {
                try {
                AlertDialog alertDialog = builder.create();
                alertDialogs.add(alertDialog);
                    if(!isFinishing())
                    {
                        alertDialog.show();
                    }
                } catch (Exception e){

                }
            }
        }
    }

    /**
     * Builds the screen in order: binds views, creates the collections the getBYOD handlers fill,
     * prepares the cache and the map, asks every stored API for devices, attaches the device
     * strip, then wires the buttons and starts the help service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdm);

        email = MyApp.get().getMDPreference().getParentEmail();
        // True when the launch intent asks for the device menu after loading.
        openDeviceMenuOnStart = getIntent().getBooleanExtra(NewPairActivity.OPEN_DEVICE_MENU, false);

        connectionImage = (ImageView) findViewById(R.id.connection_image);
        deviceName = (TextView) findViewById(R.id.device_name_text);
        deviceSettingBtn = (ImageButton) findViewById(R.id.device_setting_btn);
        devicePager = (ViewPager) findViewById(R.id.device_pager);
        pagerLayout = (RelativeLayout) findViewById(R.id.pager_layout);
        inaccessibleHint = (RelativeLayout) findViewById(R.id.inaccessible_hint);
        long_press_tutorial = (RelativeLayout) findViewById(R.id.long_press_tutorial);
        connectionDisplay = (RelativeLayout) findViewById(R.id.connection_display);
        mapRoot = (RelativeLayout) findViewById(R.id.map_root);
        showParentLocation = (ToggleButton) findViewById(R.id.show_parent_location);
        settingLayout = (RelativeLayout) findViewById(R.id.setting_layout);
        unlockBtn = (ImageView) findViewById(R.id.unlock_btn);
        lockBtn = (ImageView) findViewById(R.id.lock_btn);
        timerAndRefresh = (ImageView) findViewById(R.id.timer_refresh_btn);
        okButton = (ImageView) findViewById(R.id.ok_btn);
        totalApps = (TextView) findViewById(R.id.total_apps);
        disabledApps = (TextView) findViewById(R.id.disabled_apps);
        allAppButn = (TextView) findViewById(R.id.all_app_btn);
        favAppButn = (TextView) findViewById(R.id.fav_app_btn);
        controlIcon = (TextView) findViewById(R.id.control_btn);
        settingsBtn = (TextView) findViewById(R.id.settings_btn);
        map = (TextView) findViewById(R.id.map_btn);
        currentArrowAllButn = (ImageView) findViewById(R.id.all_arrow);
        currentArrowFavButn = (ImageView) findViewById(R.id.fav_arrow);
        currentControlArrow = (ImageView) findViewById(R.id.control_arrow);

        // These maps must exist before any getBYOD answer arrives, since each answer fills them.
        deviceEntries = new ArrayList<>();
        deviceUUIDList = new HashSet<>();
        alertDialogs = new ArrayList<>();
        pagerHashMap = new HashMap<>();
        pagerAdapterHashMap = new HashMap<>();
        indicatorHolderMap = new HashMap<>();
        favPagerHashMap = new HashMap<>();
        favPagerAdapterHashMap = new HashMap<>();
        favIndicatorHolderMap = new HashMap<>();

        // Shown below while the device lists load; the getBYOD handlers dismiss it.
        pDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        pDialog.setTitle(getResources().getString(R.string.loading));
        pDialog.setMessage(getResources().getString(R.string.loading));

        // An eighth of the heap, counted in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap is 262,144 KB, so the cache holds 32,768 KB.
        mMemoryCache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        // Icon font used for the glyphs in the map info window.
        fontAwesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        // openMap later finds this fragment by the map_frag id.
        getFragmentManager().beginTransaction().add(R.id.map_frag, new MapFragment()).commit();
        setUpGoogleLocationApi();

        // One getBYOD per stored API; numberOfAPI counts the answers down to 0.
        apiList = new HashSet<>(MyApp.get().getMDPreference().getAPIList());
        // With 3 stored APIs, apiToCall and numberOfAPI both start at 3.
        apiToCall = apiList.size();
        numberOfAPI = apiToCall;
        disconnect = 0;
        pDialog.show();
        // Answers arrive later on this thread's Handler, after onCreate has finished.
        for (String api : apiList) {
            try {
                getBYODDevice(email, api);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The strip shows deviceEntries as one page; getBYODDevice sets the adapter again to redraw it.
        deviceEntriesPages = new ArrayList<>();
        deviceEntriesPages.add(deviceEntries);
        // The adapter reads the same list object that the getBYOD answers fill.
        devicePagerAdapter = new DevicePagerAdapter(this, deviceEntriesPages, this);
        devicePager.setAdapter(devicePagerAdapter);

        allAppButn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDevice != null) {
                    setupAllApp();
                }
            }
        });
        favAppButn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoPage();
            }
        });
        controlIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openControlMenu();
            }
        });
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSetting();
            }
        });
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap();
            }
        });
        // Lock and unlock only arm the OK button; OK asks for confirmation and onOk sends the command
        // (on the favourites tab the lock leaves only the favourites allowed).
        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arms OK for a lock; the tap itself sends nothing.
                lockClicked = true;
                unlockedClicked = false;
                okButton.setImageResource(R.drawable.b_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The type is chosen when OK is pressed, from the tab open at that moment.
                        CommonUtils.CommandObject c = new CommonUtils.CommandObject(null, email, currentDevice, favSelected ? "mul_lock_fav_left" : "mul_lock");
                        CommonUtils.mdmSchoolTimeCheck(MDM.this, MDM.this, c, currentDevice.getDeviceOS(), currentDevice.getDeviceName(), null, "LOCK_APP", false);
                    }
                });
            }
        });
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arms OK for an unlock of the whole device.
                unlockedClicked = true;
                lockClicked = false;
                okButton.setImageResource(R.drawable.b_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.CommandObject c = new CommonUtils.CommandObject(null, email, currentDevice, "unlock");
                        CommonUtils.mdmSchoolTimeCheck(MDM.this, MDM.this, c, currentDevice.getDeviceOS(), currentDevice.getDeviceName(), null, "UNLOCK_APP", false);
                    }
                });
            }
        });
        timerAndRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the favourites tab this button opens the weekly timer; elsewhere it reloads
                // the current device.
                if (favSelected) {
                    openTimerSetting();
                } else if (currentDevice != null) {
                    refresh = true;
                    selectedDevice(currentDevice);
                }
            }
        });
        deviceSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeviceSetting();
            }
        });

        // The help service runs while this screen is shown; onPause stops it.
        MyApp.get().startHelpService();
        MyApp.get().setHelpButtonCallback(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapReady = true;
        // Draws the current device's markers with the camera zoomed to it, once both map and
        // device exist.
        if (currentDevice != null) {
            setMapMarker(googleMap, true);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (checkLocationPermission()) {
            // The last known location draws the parent marker at once; then updates are asked for
            // every 10 seconds, no faster than every 5, at balanced power.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                onLocationChanged(mLastLocation);
            }
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client reconnects by itself; the last known location stays in use meanwhile.
        Log.i("map", "connection suspended " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are only logged.
        Log.i("map", "connection failed " + connectionResult.getErrorCode());
    }

    /**
     * Keeps the parent's position for the map; an open map redraws its markers without moving.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Parent position for the distance and the parent marker.
        mCurrentLocation = location;
        parentLat = location.getLatitude();
        parentLng = location.getLongitude();
        // Only an open map with a selected device is redrawn.
        if (mapOpened && currentDevice != null) {
            displayAddressOutput();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's location request is handled; a grant connects the client, and a
        // denial leaves it unconnected.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            accessLocationGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (accessLocationGranted) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * True when coarse location is granted; otherwise asks for it and returns false, and
     * onRequestPermissionsResult connects the client once it is granted.
     */
    private boolean checkLocationPermission() {
        // Re-read on every call rather than cached in accessLocationGranted.
        accessLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!accessLocationGranted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
        return accessLocationGranted;
    }

    /**
     * Opens the device menu fragment with all loaded devices and the current one, in the shared
     * overlay container with a white background.
     */
    public void openDeviceSetting() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment deviceSetting = DeviceSettingFragment.newInstance(deviceEntries, currentDevice);
        ft.add(R.id.device_setting_layout, deviceSetting, "dialog");
        resetDeviceSettingBg();
        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Lets the parent choose the one app the device keeps during the lock window. Choosing an app
     * sets the timer lock; cancelling leaves the timer off.
     */
    private void showAppPicker(final OnAppChoose cb, final int startHour, final int startMinute, final int endHour, final int endMinute) {
        // A copy, so the chosen index still matches the labels if the app list is replaced
        // meanwhile.
        final ArrayList<AppEntry> apps = new ArrayList<>(currentDeviceAppList);
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).getLabel();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The chosen app is stored before timerLock, which puts its package into the start
                // alarm.
                timerSingleApp = apps.get(which);
                timerLock(currentDevice, startHour, startMinute, endHour, endMinute);
                cb.done();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cb.cancel();
            }
        });
        // Not cancelable, so the dialog ends only through a choice (done) or Cancel (cancel).
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialogs.add(alertDialog);
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * A device that cannot be accessed gets the hint over the app area, which also takes its taps.
     */
    private void setAccessible(boolean accessible) {
        // Hidden for accessible devices; otherwise shown and brought above the pager.
        if (accessible) {
            inaccessibleHint.setVisibility(View.GONE);
        } else {
            inaccessibleHint.setVisibility(View.VISIBLE);
            inaccessibleHint.bringToFront();
        }
    }

    /**
     * Sends the weekly timer once confirmed: during the window only the favourites stay allowed.
     * The values are kept so retryLastestTimer can send them again without asking.
     */
    public void setTimer(Date startTime, Date endTime, String weekdays) {
        startTimeTimerRef = startTime;
        endTimeTimerRef = endTime;
        weekdaysRef = weekdays;
        // Start and end are sent as "yyyy-MM-dd HH:mm:ss" text.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ArrayList<String> appPackageList = new ArrayList<String>();
        for (AppEntry a : currentDeviceFavAppList) {
            appPackageList.add(a.getPackageName());
        }
        // The favourites' packages become the command's app list; onOk sends them with type
        // "mul_lock_fav_timer".
        CommonUtils.CommandObject c = new CommonUtils.CommandObject(appPackageList, email, currentDevice, "mul_lock_fav_timer");
        c.startTime = df.format(startTime);
        c.endTime = df.format(endTime);
        c.weekdays = weekdays;
        // The school-time check runs first; onOk does the sending.
        CommonUtils.mdmSchoolTimeCheck(this, this, c, currentDevice.getDeviceOS(), currentDevice.getDeviceName(), null, "SET_TIMER", false);
    }

    /**
     * Removes the current device's timer: clears the stored timer object and flag, cancels local
     * alarms on devices other than Android, closes the overlay and unlocks.
     */
    public void removeTimer() {
        MyApp.get().getMDPreference().setTimerObj("");
        MyApp.get().getMDPreference().unsetDeviceTimerSet(currentDevice.getDeviceId());
        isTimerLocking = false;
        isTimerSet = false;
        // Only devices other than Android were given local alarms by timerLock.
        if (!currentDevice.getDeviceOS().equalsIgnoreCase("Android")) {
            MDMAlarmReceiver alarmReceiver = new MDMAlarmReceiver();
            alarmReceiver.cancelAlarm(this, currentDevice.getDeviceToken(), currentDevice.getDeviceId());
        }
        closeDeviceSetting();
        // The unlock carries isTimer, so Android and "kiddi" devices get the isTimer extra.
        unlockApp(true);
    }

    /**
     * Reads the device's timer from the server into the stored timer, or clears it when the device
     * has none. It blocks on the network, so it must run off the UI thread.
     */
    private void getTimer(DeviceEntry d) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", GlobalVariable.MD_APPID);
        params.put("requestType", "getTimer");
        params.put("deviceToken", d.getDeviceToken());
        // Same platform URL and osType rules as the other requests.
        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        JSONObject response = callAPI(null, params, null, email);
        try {
            // Only a successful answer changes the stored timer; a failed or null answer keeps the
            // old one.
            if (response != null && response.getString("responseCode").equals("0")) {
                JSONObject data = response.optJSONObject("data");
                // An answer without start_time clears the stored timer.
                if (data != null && data.has("start_time")) {
                    MyApp.get().getMDPreference().setTimerObj(data.toString());
                } else {
                    MyApp.get().getMDPreference().setTimerObj("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
