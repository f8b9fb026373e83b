/*
 * Gives the view pager one ControlFragment per page of profiles. Each page gets its own sub-list
 * plus the shared device, email and callback. setData must run before the pager asks for the page
 * count or a page. As a FragmentStatePagerAdapter, it may destroy off-screen pages and call
 * getItem again later.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;

public class ControlPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private ArrayList<ArrayList<MDMProfile>> profilePageList;
    private DeviceEntry d;
    private String email;
    private CommonUtils.SchoolTimeCallBack cb;
    public ControlPagerAdapter(Context context,
                               FragmentManager fm,
                               DeviceEntry d,
                               String email,
                               CommonUtils.SchoolTimeCallBack cb) {
        super(fm);
        this.context = context;
        this.cb = cb;
        this.d = d;
        this.email = email;
        // Empties only imageViewList; toggleButtonArrayList keeps its entries.
        if(ControlFragment.imageViewList!=null){
            ControlFragment.imageViewList.clear();
        }
    }

    public void setData(ArrayList<ArrayList<MDMProfile>> profilePageList){
        this.profilePageList = profilePageList;
    }

    @Override
    public Fragment getItem(int i) {

        // Page i is built from the i-th sub-list, and i is also stored as the page number.
        return ControlFragment.newInstance(
                i,
                profilePageList.get(i),
                d,
                email,
                cb
        );
    }

    @Override
    public int getCount() {
        return profilePageList.size();
    }
}
