/*
 * Builds one page of device profile controls. newInstance packs the profile list, device, email
 * and callback into the arguments, and onCreateView reads them back and inflates one row per
 * profile. Each row has an icon, a display name, an image switch and a toggle. Initial states come
 * from a stored flag for each device id and profile name. Toggling calls the host MDM activity's
 * setProfileAction, and tapping the image marks a pending change through updateToPendingProfile.
 * Every row adds its switch views to static lists shared by all pages, and onDestroyView takes
 * them out again.
 */
package lantefen.com.parentmdm.mdm;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;

public class ControlFragment extends Fragment {
    public static final String PAGE = "PAGE";
    public static final String DEVICE = "DEVICE";
    public static final String EMAIL = "EMAIL";
    public static final String PROFILE_LIST = "PROFILE_LIST";
    /**
     * The callback is stored with putSerializable, so SchoolTimeCallBack has to be Serializable.
     */
    public static String CALLBACK ="CALLBACK";
    /**
     * Static lists shared by every page. Views are appended on each onCreateView and removed in
     * onDestroyView; imageViewList is also cleared in ControlPagerAdapter's constructor.
     */
    public static ArrayList<ImageView> imageViewList;
    public static ArrayList<ToggleButton> toggleButtonArrayList;
    private Typeface fontAwesome;

    private CommonUtils.SchoolTimeCallBack cb;
    ArrayList<MDMProfile> profileList;
    String email;
    private ArrayList<TextView> textViewList;
    DeviceEntry d;
    /**
     * The list and device go in as Serializable arguments, so a fragment the system recreates gets
     * them back from the same Bundle.
     */
    public static ControlFragment newInstance(int page,ArrayList<MDMProfile> profileList, DeviceEntry d,String email,CommonUtils.SchoolTimeCallBack cb) {
        Bundle args = new Bundle();
        args.putInt(PAGE, page);
        ControlFragment fragment = new ControlFragment();
        args.putSerializable(PROFILE_LIST, profileList);
        args.putSerializable(DEVICE, d);
        args.putString(EMAIL, email);
        args.putSerializable(CALLBACK, cb);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Compared with the upper-cased profile name, and also used as regex alternatives when
     * stripping that word from the name.
     */
    private String DISABLE ="DISABLE";
    private String DISALLOW ="DISALLOW";
    /**
     * While false, the three DEBUG blocks are skipped. When true, every profile except pids "140"
     * and "10" is greyed out and its switch only shows a toast.
     */
    boolean DEBUG = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = new View(getContext());
        LinearLayout.LayoutParams vp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        vp.setMargins(0, 1, 0, 1);
        v.setLayoutParams(vp);
        v.setBackgroundColor(Color.parseColor("#cccccc"));

        {
            // Created lazily and kept across fragment instances. They shrink only through
            // onDestroyView or the pager adapter.
            if(imageViewList ==null){
                imageViewList = new ArrayList<>();
            }

            if(toggleButtonArrayList==null){
                toggleButtonArrayList = new ArrayList<>();
            }

            // Per instance, unlike the static lists. onDestroyView walks it to find this page's
            // rows.
            textViewList = new ArrayList<>();

            // Assumes arguments exist, so the fragment must be created through newInstance.
            Bundle args = getArguments();
            d = (DeviceEntry)args.getSerializable(DEVICE);
            profileList = (ArrayList<MDMProfile>) args.getSerializable(PROFILE_LIST);
            email = args.getString(EMAIL);
            cb = (CommonUtils.SchoolTimeCallBack)args.getSerializable(CALLBACK);

            Log.d("profilesize",""+(profileList == null ? 0 : profileList.size()));
            LinearLayout l = (LinearLayout)inflater.inflate(R.layout.control_menu, null);
            // With no profiles, the template's children are replaced by a single message. Nothing
            // goes into the shared lists, so onDestroyView has nothing to remove.
            if(profileList==null || profileList.isEmpty()){
                l.removeAllViews();
                TextView t = new TextView(getContext());
                t.setText("No MDM profile for this devices");
                l.addView(t);
                LinearLayout.LayoutParams tP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                t.setGravity(Gravity.CENTER);
            }else{
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(40, 0, 40, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                l.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                textParams.setMargins(20, 0, 0, 0);
                menuParams.setMargins(20, 0, 20, 0);
                menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewParams.setMargins(0, 0, 0, 20);
                // d is first dereferenced here, so a missing device fails only when profiles
                // exist.
                CommonUtils.LogI("MDM", "currentDevice.getDeviceToken(): " + d.getDeviceToken());

                CommonUtils.LogI("MDM", "MDM profile: " + profileList.size());


                textViewList.clear();
                fontAwesome = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");

                if (profileList != null) {
                    for (int i = 0; i < profileList.size(); i++) {
                        View profile = inflater.inflate(R.layout.profile_item, null);
                        TextView profileIconTextView = (TextView) profile.findViewById(R.id.profile_icon);
                        TextView profileNameTextView = (TextView) profile.findViewById(R.id.profile_name);

                        ImageView onOff = (ImageView) profile.findViewById(R.id.on_off);

                        ToggleButton toggleButton = (ToggleButton) profile.findViewById(R.id.on_off_toggle);

                        // The tag carries the MDMProfile, so the listeners read it from the
                        // clicked view instead of capturing the loop index.
                        onOff.setTag(profileList.get(i));
                        toggleButton.setTag(profileList.get(i));

                        onOff.setImageResource(R.drawable.b_control_enable);
                        // A stored true shows the disable image and leaves the toggle unchecked. A
                        // stored false leaves it checked. setChecked runs before the listener is
                        // attached, so setting the initial state sends no action.
                        if(MyApp.get().getMDPreference().getDeviceProfile(d.getDeviceId(), profileList.get(i).profileName)){
                            onOff.setImageResource(R.drawable.b_control_disable);
                            toggleButton.setChecked(false);
                        }else{
                            toggleButton.setChecked(true);
                        }
                        String profileNM = profileList.get(i).profileName;
                        // Names over 25 characters keep their first 24 and gain "...". A
                        // 30-character name becomes 27 characters, and exactly 25 stays whole.
                        if(profileNM.length()>25){
                            profileNM = profileNM.substring(0,24);
                            profileNM=profileNM+"...";
                        }

                        final String profileName = profileNM;

                        Log.d("Profile", profileName);
                        Log.d("Profile status",""+ MyApp.get().getMDPreference().getDeviceProfile(d.getDeviceId(), profileList.get(i).profileName));
                        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Checking sends "remove" and unchecking sends "install" for the
                                // profile's pid. The cast means the host activity must be an MDM.
                                MDMProfile p = (MDMProfile) buttonView.getTag();
                                MDM activity = (MDM)getActivity();
                                if (isChecked) {
                                    activity.setProfileAction(p.pid,"remove");

                                } else {
                                    activity.setProfileAction(p.pid,"install");
                                }
                            }
                        });

                        onOff.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("onOff", "clicked");
                                MDM activity = (MDM)getActivity();
                                MDMProfile p = (MDMProfile) view.getTag();
                                // updateToPendingProfile returns a flag, and that flag decides the
                                // image below.
                                boolean contains = activity.updateToPendingProfile(p);
                                Log.i("onOff", "clicked contains " + contains);
                                Log.i("onOff", "profile enabled " + MyApp.get().getMDPreference().getDeviceProfile(d.getDeviceId(), p.profileName));
                                ((ImageView) view).setImageResource(R.drawable.b_control_disable);
                                // The image shows the stored state when contains is false and the
                                // opposite when it is true. For example, stored true with contains
                                // true shows the enable image. Every branch overwrites the disable
                                // image set just before.
                                if (MyApp.get().getMDPreference().getDeviceProfile(d.getDeviceId(), p.profileName)) {
                                    if(contains){
                                        ((ImageView) view).setImageResource(R.drawable.b_control_enable);
                                    }else {
                                        ((ImageView) view).setImageResource(R.drawable.b_control_disable);
                                    }
                                } else {
                                    if(contains){
                                        ((ImageView) view).setImageResource(R.drawable.b_control_disable);
                                    }else {
                                        ((ImageView) view).setImageResource(R.drawable.b_control_enable);
                                    }
                                }
                            }
                        });

                        if(DEBUG){
                            if(!profileList.get(i).pid.equals("140") && !profileList.get(i).pid.equals("10")) {
                                onOff.setImageResource(R.drawable.b_control_disable);
                                onOff.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(getContext(),R.string.under_dev,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        // Looks up a string resource named after the profile's display name. 0
                        // means no such resource.
                        int id=getResources().getIdentifier(profileList.get(i).getProfileDisplayName(),"string", getActivity().getPackageName());

                        // The fallback text is profileName with "DISABLE " or "DISALLOW " removed
                        // regardless of case, so "Disallow Camera" becomes "Camera". The trailing
                        // space is part of the pattern, so the word is left in place at the end of
                        // a name.
                        String profileDisplayName = profileList.get(i).profileName;
                        if(profileDisplayName.toUpperCase().contains(DISABLE) ||
                                profileDisplayName.toUpperCase().contains(DISALLOW)) {
                            profileDisplayName = profileDisplayName.replaceAll("(?i)(" + DISABLE + " )|(" + DISALLOW + " )", "");
                        }

                        // A matching resource replaces the stripped name. If reading it throws,
                        // the stripped name stays.
                        if(id!=0){
                            try {
                                profileDisplayName = getResources().getText(id).toString();
                            }catch (RuntimeException r){
                                r.printStackTrace();
                            }
                        }

                        // The same 24-plus-"..." cut is applied to the final display text.
                        if(profileDisplayName.length()>25){
                            profileDisplayName = profileDisplayName.substring(0,24);
                            profileDisplayName=profileDisplayName+"...";
                        }

                        profileNameTextView.setText(profileDisplayName);

                        if(DEBUG){
                            if(!profileList.get(i).pid.equals("140") && !profileList.get(i).pid.equals("10")) {
                                profileNameTextView .setTextColor(Color.parseColor("#cccccc"));
                            }
                        }

                        profileNameTextView.setTag(profileList.get(i));
                        // The icon text is drawn with the Font Awesome typeface set below. A null
                        // icon leaves the layout's own text.
                        String profileIcon = profileList.get(i).getProfileIcon();
                        if (profileIcon != null) {
                            Log.d("Profile icon", profileIcon);
                            profileIconTextView.setText(profileIcon);
                        }

                        profileIconTextView.setTypeface(fontAwesome);


                        // Black stays as the colour if reading or parsing the profile's colour
                        // string throws for any reason.
                        int color = Color.parseColor("#000000");//Default black
                        try{
                            Log.d("Profile color", profileList.get(i).getProfileIconColor());
                            color = Color.parseColor(profileList.get(i).getProfileIconColor());
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        profileIconTextView.setTextColor(color);

                        if(DEBUG){
                            if(!profileList.get(i).pid.equals("140") && !profileList.get(i).pid.equals("10")) {
                                profileIconTextView.setTextColor(Color.parseColor("#cccccc"));
                            }
                        }

                        // Each row adds exactly one entry to each of the three lists.
                        textViewList.add(profileNameTextView);
                        imageViewList.add(onOff);
                        toggleButtonArrayList.add(toggleButton);
                        l.addView(profile);

                    }
                }
            }
            // The same root is returned on both paths, the inflated control_menu layout.
            return l;
        }
    }

    @Override
    public void onDestroyView() {
        // This page's rows leave the shared lists with its view.
        for (TextView name : textViewList) {
            // Each name view's parent is taken as its row, and that row's switch and toggle are
            // found and removed from the shared lists by identity.
            View row = (View) name.getParent();
            imageViewList.remove(row.findViewById(R.id.on_off));
            toggleButtonArrayList.remove(row.findViewById(R.id.on_off_toggle));
        }
        super.onDestroyView();
    }
}
