/*
 * Feeds a ViewPager one LauncherGridFragment per page, where appEntryList holds one list of apps
 * for each page. setData, setDevice and setCallback must run before the pager asks for pages,
 * since getCount reads appEntryList and getItem copies all these values into newInstance.
 * Fragments are tracked in gridFragmentList from getItem until destroyItem, so removeCallback can
 * clear the callback in each live page. getItemPosition returns POSITION_NONE, so each
 * notifyDataSetChanged makes the pager drop every page and request it again from getItem.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;

public class LauncherPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Font size passed to every page; nothing here changes it from 12.
     */
    private int fontSize = 12;
    private ArrayList<ArrayList<AppEntry>> appEntryList;
    private transient AppSelectedCallBack cb;
    private String deviceToken;
    private String deviceOS;
    private String deviceId;
    private transient Context context;
    private boolean supportMLock;
    /**
     * Pages created by getItem and not yet destroyed; every entry is a LauncherGridFragment, which
     * the cast in removeCallback relies on.
     */
    private ArrayList<Fragment> gridFragmentList;

    public LauncherPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        gridFragmentList = new ArrayList<>();
    }

    public void setData(ArrayList<ArrayList<AppEntry>> appEntryList) {
        this.appEntryList = appEntryList;
    }

    public void setDevice(String deviceToken, String deviceOS, String deviceId, boolean supportMLock) {
        this.deviceToken = deviceToken;
        this.deviceOS = deviceOS;
        this.deviceId = deviceId;
        this.supportMLock = supportMLock;
    }

    public void setCallback(AppSelectedCallBack cb) {
        this.cb = cb;
    }

    /**
     * Clears the callback for pages made later and in every tracked page; each page must already
     * have built its view, since its removeCallback uses the grid adapter.
     */
    public void removeCallback() {
        this.cb = null;

        for (Fragment gridFragment: gridFragmentList) {
            if (gridFragment != null)
            ((LauncherGridFragment) gridFragment).removeCallback();
        }
    }

    @Override
    public Fragment getItem(int index) {
        Fragment gridFragment = LauncherGridFragment.newInstance(index, fontSize, appEntryList.get(index), cb,
                deviceToken, deviceOS, deviceId, supportMLock);

        // Every live page is kept here, recreated ones included, so removeCallback can reach
        // them; destroyItem drops it again.
        gridFragmentList.add(gridFragment);
        return gridFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Untracks the page before the base class removes it.
        gridFragmentList.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // setData must have been called first, or this throws on the null list.
        return appEntryList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        CommonUtils.LogI("Gridview Data notifyDataSetChanged", "getItemPosition");
        // POSITION_NONE marks every page as gone, so after notifyDataSetChanged the pager rebuilds
        // all of them and new data and callback take effect.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        CommonUtils.LogI("Gridview Data notifyDataSetChanged", "notifyDataSetChanged");

    }
}
