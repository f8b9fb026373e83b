/*
 * Shows one launcher page as a GridView backed by LauncherGridAdapter. newInstance packs the page
 * index, font size, app list, callback, device fields and mlock flag into the arguments Bundle.
 * onCreateView unpacks them, reads the stored selection and builds the adapter with fixed padding
 * and text size. The other lifecycle overrides from onStart to onDetach only log the page index
 * and call through. removeCallback clears the callback here and in the adapter, so it needs
 * onCreateView to have run first.
 */
package lantefen.com.parentmdm.mdm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;
import java.util.Set;

public class LauncherGridFragment extends Fragment implements CommonUtils.SchoolTimeCallBack {

    /**
     * Argument keys shared by newInstance and onCreateView; both sides must use the same constant
     * for each value.
     */
    public static final String FONT_SIZE = "FONT_SIZE";
    public static final String APP_LIST = "APP_LIST";
    public static final String PAGE_INDEX = "PAGE_INDEX";
    public static String CALLBACK = "CALLBACK";
    public static String DEVICE_TOKEN = "deviceToken";
    public static String DEVICE_OS = "device_os";
    public static String DEVICE_ID = "device_id";
    public static String S_MLOCK = "supportMlock";

    private static final int COLS_PORT = 4;
    private static final int COLS_LAND = 6;
    private static final int ROWS_PORT = 4;
    private static final int ROWS_PORTL = 4;
    private static final int ROWS = 3;


    private int pageIndex;
    private int fontSize;
    private ArrayList<AppEntry> appList;
    private int textsize;
    private GridView gridView;
    private LauncherGridAdapter gridAdapter;
    private boolean isTablet;
    /**
     * Taken from the arguments in onCreateView and handed to the adapter; removeCallback sets it
     * to null.
     */
    private transient AppSelectedCallBack cb;
    private int screenWidth;
    private int screenHeight;
    private String deviceToken;
    private String deviceOS;
    private int height;
    private int width;
    private boolean is7inch;
    private String deviceId;
    private boolean supportMLock;
    /**
     * Filled in onCreateView from preferences, one or the other depending on the mlock flag; the
     * adapter reads its own copies.
     */
    String selectedApp = "";
    Set<String> selectedAppList;
    transient MyApp myApp;
    private int appListIndex;

    int REQUEST_UNINSTALL = 1996;
    private String packageToDelete = null;

    /**
     * The framework recreates fragments through this empty constructor, so all inputs travel in
     * the arguments set by newInstance.
     */
    public LauncherGridFragment() {
    }

    /**
     * Passing cb to putSerializable compiles only because AppSelectedCallBack is Serializable, and
     * the list goes in as a Serializable ArrayList; a recreated fragment gets both back from its
     * arguments rather than through this method.
     */
    public static LauncherGridFragment newInstance(int pageIndex, int fontSize, ArrayList<AppEntry> appEntryList,
                                                   AppSelectedCallBack cb, String deviceToken, String deviceOS, String deviceId, boolean supportMLock) {
        LauncherGridFragment launcherFrag = new LauncherGridFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_INDEX, pageIndex);
        args.putInt(FONT_SIZE, fontSize);

            args.putSerializable(APP_LIST, appEntryList);
        args.putSerializable(CALLBACK, cb);
        args.putString(DEVICE_TOKEN, deviceToken);
        args.putString(DEVICE_OS, deviceOS);
        args.putString(DEVICE_ID, deviceId);
        args.putBoolean(S_MLOCK, supportMLock);

        launcherFrag.setArguments(args);

        Log.i("Gridview fragment", "LauncherGridFragment");
        return launcherFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be attached, since getActivity() supplies the application.
        myApp = (MyApp) getActivity().getApplication();
        Log.i("Gridview fragment", "onCreateView");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        System.gc();

        CommonUtils.LogI("bitmap", "onCreateView GridView");

        Bundle args = getArguments();

        // Reads back what newInstance stored; the list may be null if none was passed, which is
        // handled below.
        appList = (ArrayList<AppEntry>)
                args.getSerializable(APP_LIST);
        cb = (AppSelectedCallBack)  args.getSerializable(CALLBACK);
        deviceToken = args.getString(DEVICE_TOKEN);
        deviceOS = args.getString(DEVICE_OS);
        deviceId = args.getString(DEVICE_ID);
        pageIndex = args.getInt(PAGE_INDEX);

        // Stays false if the flag is missing.
        boolean supportMlock = false;
        try {
            supportMlock = args.getBoolean(S_MLOCK);
        } catch (Exception ex) {}

        // Only the selection model matching the flag is read.
        if (supportMlock) {
            selectedAppList = MyApp.get().getMDPreference().getDeviceSelectedAppList(deviceId);
        } else {
            selectedApp = MyApp.get().getMDPreference().getDeviceSelectedApp(deviceId);
        }


        // A missing list becomes empty so the adapter and the size log below work.
        if (appList == null) {
            appList = new ArrayList<AppEntry>();
        }

        View v = inflater.inflate(R.layout.launcher_grid, container, false);

        // Screen density converts the 130 dp tile height to pixels; at density 2.0 it becomes 260.
        float density = getResources().getDisplayMetrics().density;
        // layout
        RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        tableParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tableParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Top margin of 20 raw pixels, not scaled by density.
        tableParams.setMargins(0, 20, 0, 0);

        gridView = (GridView) v.findViewById(R.id.app_icon_grid);
        gridView.setLayoutParams(tableParams);

        height = 130;
        height = (int) (height * density);
        width = 350;
        textsize = 10;

        int topPadding = 20;
        int bottomPadding = 5;
        int rightPadding = 11;
        int leftPadding = 11;

        // Order matters: the adapter reads index 1 and 3 as top and bottom padding and index 4 as
        // text size, here 20, 5 and 10.
        int[] params = {leftPadding, topPadding, rightPadding, bottomPadding, textsize};



        // The adapter gets the application context, which outlives the activity hosting this
        // fragment.
        gridAdapter = new LauncherGridAdapter(getActivity().getApplicationContext(), appList, params,
                deviceId, deviceOS, deviceToken, supportMlock, cb);
        gridAdapter.setItemWidth(screenWidth/4 - 5);
        gridAdapter.setItemHeight(screenHeight/4);
        gridView.setAdapter(gridAdapter);


        Log.i("Gridview fragment", "Page: " + pageIndex + " No. of App = " + appList.size());
        return v;
    }

    @Override
    public void onStart() {

        Log.i("Gridview fragment", "page " + pageIndex + " onstart");

        super.onStart();
    }

    @Override
    public void onResume() {

        Log.i("Gridview fragment", "page " + pageIndex + " onResume");

        super.onResume();
    }

    @Override
    public void onPause() {

        Log.i("Gridview fragment", "page " + pageIndex + " onPause");

        super.onPause();
    }

    @Override
    public void onStop() {

        Log.i("Gridview fragment", "page " + pageIndex + " onstop");

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        Log.i("Gridview fragment", "page " + pageIndex + " onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        Log.i("Gridview fragment", "page " + pageIndex + " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {

        Log.i("Gridview fragment", "page " + pageIndex + " onDetach");

        super.onDetach();
    }

    @Override
    public void onOk(Object commandObject) {

    }

    @Override
    public void onNotOk() {

    }

    @Override
    public boolean isRetry() {
        return false;
    }

    /**
     * gridAdapter is created in onCreateView, so this must not be called before the view exists.
     */
    public void removeCallback() {
        cb = null;
        gridAdapter.removeCallback();
    }



}
