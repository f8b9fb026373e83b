/*
 * Splits devices into pages, each an outer LinearLayout holding one RelativeLayout per device with
 * four children in fixed order: name label, first tick, second tick and timer icon.
 * instantiateItem tags each of those views with its DeviceEntry and registers it in one of four
 * lists, and destroyItem drops them again by child index. selectDevice, notifyDataSetChanged and
 * the CommandStateListener callbacks walk those lists, so they restyle only pages that currently
 * exist. Icons combine deviceSelected with the status and timer flags read through MyApp's
 * MDPreference per device id. Taps and long presses reach DeviceSelectedListener as the tagged
 * entry.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;

/**
 * Pager adapter where each page is a horizontal row of devices. It keeps every label, tick and
 * timer view of the pages it holds, so selection and command-state changes can restyle them in
 * place without rebuilding pages.
 */
public class DevicePagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Bound to the Looper of the thread that constructs the adapter, so every callback's view
     * changes run on that thread, in posting order, whichever thread reports the state.
     */
    final Handler handler= new Handler();
    /**
     * Each callback matches ticks by device id, so the entry reacts on whichever live page holds
     * it. Each also refreshes every timer icon from its stored flag, not just the reported
     * device's. Pages built later start with both ticks gone.
     */
    private CommandStateListener commandListener = new CommandStateListener(){

        @Override
        public void onSend(final DeviceEntry d) {
            // onSend shows the first tick and hides the second for this device.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(ImageView tick : tickList) {
                        if(((DeviceEntry)tick.getTag()).getDeviceId().equals(d.getDeviceId())) {
                            tick.setVisibility(View.VISIBLE);
                        }
                    }
                    for(ImageView tick : secondTickList) {
                        if(((DeviceEntry)tick.getTag()).getDeviceId().equals(d.getDeviceId())) {
                            tick.setVisibility(View.INVISIBLE);
                        }
                    }
                    for(ImageView timer : timerList) {
                        if (MyApp.get().getMDPreference().isDeviceTimerSet(((DeviceEntry)timer.getTag()).getDeviceId()))
                            timer.setVisibility(View.VISIBLE);
                        else
                            timer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        public void onResponseReceived(final DeviceEntry d) {
            // A received response shows both ticks.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(ImageView tick : tickList) {
                        if(((DeviceEntry)tick.getTag()).getDeviceId().equals(d.getDeviceId())) {
                            tick.setVisibility(View.VISIBLE);
                        }
                    }
                    for(ImageView tick : secondTickList) {
                        if(((DeviceEntry)tick.getTag()).getDeviceId().equals(d.getDeviceId())) {
                            tick.setVisibility(View.VISIBLE);
                        }
                    }
                    for(ImageView timer : timerList) {
                        if (MyApp.get().getMDPreference().isDeviceTimerSet(((DeviceEntry)timer.getTag()).getDeviceId()))
                            timer.setVisibility(View.VISIBLE);
                        else
                            timer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        public void onNextCommand(final DeviceEntry d) {
            // The next command hides both ticks, giving the cycle: onSend one tick,
            // onResponseReceived two, onNextCommand none.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(ImageView tick : tickList) {
                        if(((DeviceEntry)tick.getTag()).getDeviceId().equals(d.getDeviceId())) {
                            tick.setVisibility(View.INVISIBLE);
                        }
                    }for(ImageView tick : secondTickList) {
                        if(((DeviceEntry)tick.getTag()).getDeviceId().equals(d.getDeviceId())) {
                            tick.setVisibility(View.INVISIBLE);
                        }
                    }
                    for(ImageView timer : timerList) {
                        if (MyApp.get().getMDPreference().isDeviceTimerSet(((DeviceEntry)timer.getTag()).getDeviceId()))
                            timer.setVisibility(View.VISIBLE);
                        else
                            timer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    };
    /**
     * Command code reports state changes to this listener so ticks and timers update on the pages
     * currently held.
     */
    public CommandStateListener getListener(){
        return commandListener;
    }

    private transient Context context;
    /**
     * The outer list is pages and each inner list is the devices on one page, left to right;
     * getCount returns the page count.
     */
    private ArrayList<ArrayList<DeviceEntry>> deviceList;
    private DeviceSelectedListener listener;
    /**
     * These four lists hold views only from pages between instantiateItem and destroyItem. Each
     * view's tag is its DeviceEntry, which every loop casts and reads without a null check.
     */
    private ArrayList<TextView> textviewList;
    private ArrayList<ImageView> tickList;
    private ArrayList<ImageView> secondTickList;
    private ArrayList<ImageView> timerList;
    /**
     * Null until selectDevice is first called; instantiateItem treats null as every device
     * selected.
     */
    private DeviceEntry deviceSelected;
    private boolean isRed;

    private boolean onFirstTime;

    public DevicePagerAdapter(Context context, ArrayList<ArrayList<DeviceEntry>> deviceList,
                              DeviceSelectedListener listener) {
        super();

        this.context = context;

        this.deviceList = deviceList;

        this.listener = listener;

        this.textviewList = new ArrayList<>();

        this.tickList = new ArrayList<>();
        this.secondTickList = new ArrayList<>();
        this.timerList = new ArrayList<>();

        fontAwesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");

        this.onFirstTime = true;
    }


    private Typeface fontAwesome;
    /**
     * Notifies the attached observer that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    @Override
    public void notifyDataSetChanged() {
        // PagerAdapter.getItemPosition is not overridden, so this super call keeps existing pages
        // in place; the loops below restyle their views instead of rebuilding them.
        super.notifyDataSetChanged();

        // Each label is first drawn grey with the unselected icon for its status, then redrawn
        // black with the selected variant if its id equals deviceSelected's. For example, with
        // deviceSelected id A, label B at status 5 gets pad_on and grey, while label A at status 1
        // gets pad_loading_01_selected and black.
        for (TextView tv: textviewList){
            CommonUtils.LogI("", "select device; other device (tv.getTag()): " + ((DeviceEntry)tv.getTag()).getDeviceName());
            CommonUtils.LogI("", "select device; other device (tv.getTag()): " + MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()));
            Drawable padIcon = context.getResources().getDrawable(R.drawable.pad_off);

            // status 3 or 1: command in progress; status 5: response received
            if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 1){
                padIcon = context.getResources().getDrawable(R.drawable.pad_loading_01);

            }else if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 5){
                padIcon = context.getResources().getDrawable(R.drawable.pad_on);
            }

            tv.setCompoundDrawablesWithIntrinsicBounds(null, padIcon, null, null);

            tv.setTextColor(Color.parseColor("#cccccc"));

            // Uses exact, case-sensitive id equality.
            if (deviceSelected != null && ((DeviceEntry)tv.getTag()).getDeviceId().equals(deviceSelected.getDeviceId())) {
                padIcon = context.getResources().getDrawable(R.drawable.pad_off_selected);

                if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 1){
                    padIcon = context.getResources().getDrawable(R.drawable.pad_loading_01_selected);

                }else if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 5){
                    padIcon = context.getResources().getDrawable(R.drawable.pad_on_selected);
                }

                tv.setCompoundDrawablesWithIntrinsicBounds(null, padIcon, null, null);

                tv.setTextColor(Color.parseColor("#000000"));
            }

        }

        // Timers are refreshed on every live page, whether or not that device changed.
        for(ImageView timer : timerList) {
            if (MyApp.get().getMDPreference().isDeviceTimerSet(((DeviceEntry)timer.getTag()).getDeviceId()))
                timer.setVisibility(View.VISIBLE);
            else
                timer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object is the LinearLayout returned by instantiateItem, so a page matches only
        // its own view.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // No orientation is set, so the page stays LinearLayout's default horizontal row of
        // devices.
        LinearLayout layout = new LinearLayout(context);

        ArrayList<DeviceEntry> devices = deviceList.get(position);

        Log.d("deviceView", "device in page " + position + " : " + devices.size());

        for (DeviceEntry d : devices) {
            TextView view = new TextView(context);
            // Prefers the name stored for this id in MDPreference and falls back to the entry's
            // own name when the stored one is empty.
            view.setText(MyApp.get().getMDPreference().getDeviceName(d.getDeviceId()));

            if(MyApp.get().getMDPreference().getDeviceName(d.getDeviceId()).equals("")){
                view.setText(d.getDeviceName());
            }

            view.setGravity(Gravity.CENTER);

            view.setTextSize(12);

            view.setTextColor(Color.parseColor("#000000"));
            view.setPadding(5, 0, 5, 5);
            // Keeps every label at least two lines tall, so short and wrapped names take the same
            // height.
            view.setMinLines(2);

            // Until a device is selected, new pages draw every device with the selected-style icon
            // and black text; after that, the other devices get grey text and plain icons.
            boolean selected = deviceSelected == null || d.getDeviceId().equalsIgnoreCase(deviceSelected.getDeviceId());
            // For example, with deviceSelected id "ab" and d id "AB", equalsIgnoreCase matches, so
            // d gets the selected icon variant and black text.
            Drawable padIcon = context.getResources().getDrawable(selected ? R.drawable.pad_off_selected : R.drawable.pad_off);

            // status 3 or 1: command in progress; status 5: response received
            if(MyApp.get().getMDPreference().getDeviceStatus(d.getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(d.getDeviceId()) == 1){
                padIcon = context.getResources().getDrawable(selected ? R.drawable.pad_loading_01_selected : R.drawable.pad_loading_01);
            }else if(MyApp.get().getMDPreference().getDeviceStatus(d.getDeviceId()) == 5){
                padIcon = context.getResources().getDrawable(selected ? R.drawable.pad_on_selected : R.drawable.pad_on);
            }

            view.setTextColor(Color.parseColor(selected ? "#000000" : "#cccccc"));
            view.setCompoundDrawablesWithIntrinsicBounds(null, padIcon, null, null);

            // Each device gets its own RelativeLayout so the ticks and timer stack at its top
            // centre over the label.
            RelativeLayout rl = new RelativeLayout(context);

            rl.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

            Drawable redArrowIcon = context.getResources().getDrawable(R.drawable.arrow_up);

            RelativeLayout.LayoutParams paramsForButton = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            paramsForButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsForButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            view.setLayoutParams(paramsForButton );

            rl.addView(view);
            RelativeLayout.LayoutParams paramsForTick = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            paramsForTick.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsForTick.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            Drawable tickFirst = context.getResources().getDrawable(R.drawable.tick_first);
            ImageView tick = new ImageView(context);
            tick.setTag(d);
            tick.setImageDrawable(tickFirst);
            // Ticks start GONE; only the CommandStateListener callbacks later make them visible or
            // invisible.
            tick.setVisibility(View.GONE);
            tick.setLayoutParams(paramsForTick);

            Drawable tickSecond = context.getResources().getDrawable(R.drawable.tick_second);
            ImageView secondTick = new ImageView(context);
            secondTick.setTag(d);
            secondTick.setImageDrawable(tickSecond);
            secondTick.setVisibility(View.GONE);
            // tick and secondTick share one LayoutParams instance, so changing it moves both.
            secondTick.setLayoutParams(paramsForTick);

            RelativeLayout.LayoutParams paramsForTimer = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            paramsForTimer.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsForTimer.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsForTimer.addRule(RelativeLayout.ALIGN_RIGHT, tick.getId());
            paramsForTimer.addRule(RelativeLayout.ALIGN_LEFT, tick.getId());

            Drawable timerDrawable = context.getResources().getDrawable(R.drawable.timer_icon);
            ImageView timerIcon = new ImageView(context);
            timerIcon.setTag(d);
            timerIcon.setImageDrawable(timerDrawable);
            // Starts hidden and shows only when MDPreference reports a timer set for this id.
            timerIcon.setVisibility(View.INVISIBLE);
            if (MyApp.get().getMDPreference().isDeviceTimerSet(d.getDeviceId()))
                timerIcon.setVisibility(View.VISIBLE);

            timerIcon.setLayoutParams(paramsForTimer);

            if(!tickList.contains(tick))
                tickList.add(tick);
            if(!secondTickList.contains(secondTick))
                secondTickList.add(secondTick);

            if(!timerList.contains(timerIcon))
                timerList.add(timerIcon);

            // Add order fixes the children as label 0, first tick 1, second tick 2 and timer 3;
            // destroyItem relies on these indices.
            rl.addView(tick);
            rl.addView(secondTick);
            rl.addView(timerIcon);

            layout.addView(rl);

            // This tag is the entry that onClick, onLongClick and the restyling loops read back.
            view.setTag(d);
            view.setClickable(true);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            if(!textviewList.contains(view))
                textviewList.add(view);
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's label, ticks and timer leave the lists with it (see instantiateItem's order).
        for (int i = 0; i < ((LinearLayout) object).getChildCount(); i++) {
            // ArrayList.remove(Object) matches with equals, which for views is identity, so only
            // this page's own views leave the lists.
            ViewGroup device = (ViewGroup) ((LinearLayout) object).getChildAt(i);
            textviewList.remove(device.getChildAt(0));
            tickList.remove(device.getChildAt(1));
            secondTickList.remove(device.getChildAt(2));
            timerList.remove(device.getChildAt(3));
        }
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // Forwards a plain tap as the tagged entry; deviceSelected changes only through
        // selectDevice.
        listener.onClick(((DeviceEntry)(v.getTag())));
    }

    /**
     * device must be non-null. It is stored first, so pages built from then on style by it, and
     * the listener hears the choice before the live labels are restyled. Ids are matched ignoring
     * case: the matching label turns black with the selected icon for its status, and every other
     * label turns grey with the plain icon.
     */
    public void selectDevice(DeviceEntry device) {
        CommonUtils.LogI("Page Adapter", "select device");
        CommonUtils.LogI("", "select device: " + device.getDeviceName());
        deviceSelected = device;
        listener.onSelected(device);
        CommonUtils.LogI("", "select device id: " + device.getDeviceId());
        for (TextView tv: textviewList){

            CommonUtils.LogI("", "device is: " + ((DeviceEntry) tv.getTag()).getDeviceId());

            if(((DeviceEntry) tv.getTag()).getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                Drawable padIcon = context.getResources().getDrawable(R.drawable.pad_off_selected);

                if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 1){
                    padIcon = context.getResources().getDrawable(R.drawable.pad_loading_01_selected);
                }else if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 5){
                    padIcon = context.getResources().getDrawable(R.drawable.pad_on_selected);
                }

                tv.setCompoundDrawablesWithIntrinsicBounds(null, padIcon, null, null);

                tv.setTextColor(Color.parseColor("#000000"));
            }else {
                CommonUtils.LogI("", "select device; other device (tv.getTag()): " + ((DeviceEntry)tv.getTag()).getDeviceName());
                Drawable padIcon = context.getResources().getDrawable(R.drawable.pad_off);

                if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 1){
                    padIcon = context.getResources().getDrawable(R.drawable.pad_loading_01);
                }else if(MyApp.get().getMDPreference().getDeviceStatus(((DeviceEntry)tv.getTag()).getDeviceId()) == 5){
                    padIcon = context.getResources().getDrawable(R.drawable.pad_on);
                }

                tv.setCompoundDrawablesWithIntrinsicBounds(null, padIcon, null, null);

                tv.setTextColor(Color.parseColor("#cccccc"));
            }

            CommonUtils.LogI("", "select device : " + device);
            CommonUtils.LogI("", "select device in tv: " + tv.getTag());
        }
    }

    public void setRedArrow(boolean isRed){
        this.isRed = isRed;
    }

    @Override
    public boolean onLongClick(View view) {
        // Forwards the long-pressed label's tagged entry.
        listener.onLongClick(((DeviceEntry)(view.getTag())));
        // Consumed, so releasing the long press does not also deliver onClick.
        return true;
    }
}
