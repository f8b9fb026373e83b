package lantefen.com.parentmdm.mdm;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ResultReceiver;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class MDM extends FragmentActivity implements
        DeviceSelectedListener, ViewPager.OnPageChangeListener,
        CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    public static final String ES_SERVICE_KEY = "YOUR_SERVICE_KEY";

    /**
     * FragmentActivity accepts permission request codes only in the lower 16 bits. Any replacement
     * value must stay below 65536.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 3457;

    /**
     * Each entry's position equals the nibble value it stands for. Reordering or lower-casing this
     * table changes every hex string produced.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * These schedule times are static, so they are shared by every instance of this activity and
     * outlive any single one.
     */
    static int endHour;
    static int endMinute;
    static int startHour;
    static int startMinute;
    /**
     * Static, like the schedule times, so its value persists across activity instances.
     */
    static int deviceConnected = 0;
    static int numberOfAPI = 4;
    static boolean isActive = false;


    /** Converts a byte array into an upper-case hex string. */
    public static String bytesToHex(byte bytes[]) {
        // Each byte becomes two characters, so the result is always twice the input length. An
        // empty array gives an empty string, and a null array throws a NullPointerException.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask stops sign extension. Without it, a negative byte such as -1 would give a
            // negative int and a negative array index. With it, -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            // The high nibble goes first, so 0x0A becomes "0A" and not "A0".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private RelativeLayout activityRoot;

    private ImageView drawerHandle;

    private int deviceCount;

    static ImageView connectionImage;

    private RelativeLayout mapRoot;

    private ArrayList<LinearLayout> deviceRows;
    private ArrayList<DeviceEntry> deviceEntries;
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
    HashSet<String> deviceUUIDList;

    private RelativeLayout settingLayout;
    private ImageView unlockBtn;
    private ImageView lockBtn;
    private TextView settingsBtn;
    private TextView map;
    private Button showDeviceLocation;
    private ToggleButton showParentLocation;
    private boolean refresh;
    private Typeface fontAwesome;
    private ImageButton deviceSettingBtn;
    private ImageButton addDevice;
    private TextView reminderText;
    private RelativeLayout pagerLayout;
    private ImageView timerAndRefresh;
    private ImageView okButton;
    private ImageView next_page_indicator;
    private RelativeLayout inaccessibleHint;

    private ArrayList<MDMProfile> pendingProfileList;
    private ProgressDialog pDialog;
    ProgressDialog simpleLoading;
    DialogFragment loadingFragment;
    private ArrayList<AlertDialog> alertDialogs;

    private TextView allAppButn;
    private TextView favAppButn;
    private ImageView currentArrowAllButn;
    private ImageView currentArrowFavButn;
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
    private Date endTimeTimerRef;
    private LinearLayout timerHolder;
    private ImageView timerindicator;
    private AppEntry tiemrSingleApp;

    Set<String> allowedAppList;
    Set<String> backupAllowedAppList;
    private Set<String> apiList;

    private transient AppSelectedCallBack cb;
    public ArrayList<AppEntry> selectedApps;

    private DeviceEntry currentDevice;
    private ArrayList<AppEntry> currentDeviceAppList;
    private ArrayList<AppEntry> currentDeviceFavAppList;
    private ArrayList<ArrayList<AppEntry>> currentAppListPages;
    private ArrayList<ArrayList<AppEntry>> currentFavAppListPages;
    private HashMap<String, ArrayList<AppEntry>> deviceAppListMap;
    private HashMap<String, ArrayList<AppEntry>> deviceFavAppListApp;
    private HashMap<String, ArrayList<AppEntry>> devicesAppList;

    private LruCache<String, Bitmap> mMemoryCache;

    Handler failHandler;
    Handler receivedHandler;
    Runnable closeCMD;
    Runnable setFail;
    AsyncTask initLoad;
    private ArrayList<AsyncTask> profileTaskList;

    boolean isRetry;
    private boolean islocked;
    private boolean nonTimerLock;
    private boolean unlockedClicked;


    // GOOGLE MAP

    Location mCurrentLocation;

    GoogleMap googleMap;
    private ImageView currentControlArrow;
    private int currentControlPage;

    private HashMap<String, String> profileAction;

    private HashMap<String, TableRow> indicatorHolderMap;
    private HashMap<String, TableRow> favIndicatorHolderMap;
    private HashMap<String, ViewPager> pagerHashMap;
    private HashMap<String, ViewPager> favPagerHashMap;
    private HashMap<String, LauncherPagerAdapter> pagerAdapterHashMap;
    private HashMap<String, LauncherPagerAdapter> favPagerAdapterHashMap;
    private int currentFavTotalPage;

    /**
     * A single permit means at most one caller can hold this lock at a time. Every acquire must be
     * paired with a release, or all later acquirers block.
     */
    private Semaphore apiLock = new Semaphore(1);

    RelativeLayout long_press_tutorial;

    private String TAG = MDM.class.getSimpleName();

    /**
     * Slot length in minutes, used to split the day for timeToDegree.
     */
    public int interval = 15;
    /**
     * Minutes in a day divided by the slot length: 1440 / 15 = 96 slots. The value is set once,
     * when the field is initialised, so a later change to interval does not update it. The
     * interval must divide 1440 evenly to avoid a truncated slot count. An interval of zero throws
     * an ArithmeticException during construction.
     */
    public int timeToDegree = 1440 / interval;
    private String FILENAME = "eSchoolTab_device_list";
    private String FILENAME_APP = "eSchoolTab_device_app_list";
    private String selectedAppID = "";
    private String FILENAME_FAV = "fav_app_list_";
    private String space = "     ";

    boolean isTimerLocking = false;

    boolean isTimerSet = false;
    boolean pickingStart = true;
    Set<String> tempAllowedAppList = new HashSet<>();
    boolean animatinOn = false;
    private HashMap<String, ArrayList<MDMProfile>> profileList = new HashMap<>();
    private int disabledAppsNum = 0;
    private int totalAppsNum = 0;
    private boolean openDeviceMenuOnStart = false;
    private boolean lockClicked = false;
    private int apiToCall = 0;
    private int disconnect = 0;
    private boolean needUpdateStudentApp = false;
    boolean accessLocationGranted = false;
    boolean mapOpened = false;
    boolean polling = false;
    int pollingIndex = 0;


    ResultReceiver receiver;

    private boolean profileTasking = false;

    private boolean appClicked = false;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    LocationRequest mLocationRequest;
    boolean mapReady = false;
    /**
     * Stays 0.0 until a location is stored. A real fix can also be 0.0, so this value alone cannot
     * show whether a location arrived.
     */
    double parentLat = 0.0;
    double parentLng = 0.0;
    boolean hasTimer = false;
    float zoomLevel = 0.0F;
    float distanceVal = 0.0F;

    private String weekdaysRef;
}
