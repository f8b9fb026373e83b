package lantefen.com.parentmdm.mdm;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Parent-side screen for one selected device: it switches between the control pages, the timer,
 * settings and the map inside pagerLayout, and it receives pager, school-time, help, map and
 * location callbacks.
 */
public class MDM extends FragmentActivity
		implements DeviceSelectedListener, ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack,
		MyApp.HelpButtonCallback, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private String email;

	private RelativeLayout pagerLayout;
	private DeviceEntry currentDevice;

	private TableRow controlIndicatorHolder;
	private int currentControlPage;

	private ImageView okButton;
	/**
	 * isTimerLocking is true while the current time falls inside the timer window, and it stops
	 * the timer screen's back button from leaving. isTimerSet mirrors the stored timer flag for
	 * currentDevice.
	 */
	boolean isTimerLocking = false;
	boolean isTimerSet = false;

	private ArrayList<TextView> textViewList;
	private ArrayList<ImageView> imageViewList;

	private int height;
	private HashMap<String, String> profileAction;

	private ImageView currentControlArrow;
	private ImageView timerAndRefresh;
	private boolean controlSelected;
	private TextView controlIcon;
	private boolean timerSelected;
	private boolean favSelected;
	private boolean allSelected;

	private TextView favAppButn;
	private ImageView currentArrowFavButn;
	private TextView allAppButn;
	private ImageView currentArrowAllButn;
	private TextView settingsBtn;
	private RelativeLayout settingLayout;
	private TextView map;
	private ImageView unlockBtn;
	private ImageView lockBtn;

	/**
	 * Keyed by device token; a token with no entry is shown as having no profiles.
	 */
	private HashMap<String, ArrayList<MDMProfile>> profileList = new HashMap<>();

	/**
	 * These are static, so every instance shares them. The time pickers overwrite them, and the
	 * values are only stored when timerLock runs.
	 */
	static int startHour;
	static int startMinute;

	static int endHour;
	static int endMinute;

	boolean mapOpened = false;
	private RelativeLayout mapRoot;

	/**
	 * Passed to showAppPicker. done() switches the timer icon on and notifies the device, and
	 * cancel() puts the icon back to disabled.
	 */
	interface OnAppChoose {
		void cancel();

		void done();
	}

	/**
	 * Shows the profile control pages for currentDevice. It resets all tab icons and hides the
	 * other panels first, so the tab bar is updated even when no device is selected.
	 */
	private void openControlMenu() {
		mapOpened = false;

		favSelected = false;
		allSelected = false;
		controlSelected = true;
		timerSelected = false;
		// Drops any fragment tagged "dialog" so it does not stay on top of the new panel.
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

		// With no device the tab state is already switched, but pagerLayout keeps its old content.
		if (currentDevice == null) {
			return;
		}
		pagerLayout.removeAllViews();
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
			if (i % 6 == 0) {
				profilePageList.add(new ArrayList<MDMProfile>());
			}

			// With 13 profiles, i / 6 gives pages 0, 1 and 2 holding 6, 6 and 1 profiles.
			profilePageList.get(i / 6).add(list.get(i));
		}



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
		// Keeps up to 10 neighbouring pages on each side alive, so toggles made on pages that are
		// out of view survive paging.
		controlPager.setOffscreenPageLimit(10);

		pagerLayout.addView(controlPager);

		controlIndicatorHolder = new TableRow(this);
		// This holds the page count, not an index; the indicator starts at page 0 of that many.
		currentControlPage = profilePageList.size();
		RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		indicatorParams.setMargins(0, 0, 0, 20);
		indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		controlIndicatorHolder.setLayoutParams(indicatorParams);

		updateIndicator(0, currentControlPage);

		controlPager.setOnPageChangeListener(this);
		pagerLayout.addView(controlIndicatorHolder);
		okButton.setImageResource(R.drawable.b_ok);
		// Pending profile changes from an earlier visit are dropped, so the OK icon always starts
		// in its disabled look.
		if (profileAction != null) {
			profileAction.clear();
		}
		if (profileAction == null || profileAction.isEmpty()) {
            okButton.setImageResource(R.drawable.b_ok_no);
		}
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The map is checked at click time because the pages fill profileAction after this
				// listener is set. With nothing chosen, the click does nothing.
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

		// With no profiles, the pager and indicator are replaced by a message and OK becomes a
		// no-op.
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
		// The lists are cleared so they only hold the rows built for the current device.
		textViewList.clear();
		imageViewList.clear();
		if (list != null) {

			for (int i = 0; i < list.size(); i++) {
				RelativeLayout textViewLayout = new RelativeLayout(getApplicationContext());

				final ImageView onOff = new ImageView(getApplicationContext());
				onOff.setTag(list.get(i));
				onOff.setImageResource(R.drawable.b_control_disable);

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

				// The resource is looked up by display name. When no string matches (id 0) or
				// reading it throws, the raw profileName is shown.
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
	 * Shows the daily lock window editor for currentDevice. When no timer is stored, it shows
	 * 18:00 to 21:00.
	 */
	public void timer() {
		favSelected = false;
		allSelected = false;
		controlSelected = false;
		timerSelected = true;
		mapOpened = false;
		pagerLayout.setBackgroundColor(getResources().getColor(R.color.timer_red));
		lockBtn.setVisibility(View.VISIBLE);
		// iOS devices get no lock button on this screen.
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
		// While the window is active, the all-yes and all-no images replace the red ones set
		// above.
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
		// These defaults only fill the statics; nothing is stored until the timer is switched on.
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
		LinearLayout layout1 = (LinearLayout) layout.findViewById(R.id.time_layer);
		back_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving is blocked while the current time is inside an active window.
				if (!isTimerLocking) {
					favoPage();
				}
			}
		});
		startTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				Calendar mcurrentTime = Calendar.getInstance();
				int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				int minute = mcurrentTime.get(Calendar.MINUTE);

				TimePickerDialog mTimePicker;
				// The picker opens at the current time in 24-hour mode, not at the saved start.
				mTimePicker = new TimePickerDialog(MDM.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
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
						endHour = selectedHour;
						endMinute = selectedMinute;
						endTime.setText(CommonUtils.getAmPmText(endHour, endMinute));
					}
				}, hour, minute, true);
				mTimePicker.setTitle("Select Time");
				mTimePicker.show();
			}
		});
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
				// Switching off clears the stored flag. Kiddi and Android devices get
				// unlockApp(true); others first cancel the local alarm for this token and id, then
				// get unlockApp(false).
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
					// A window rejected by timeOk only shows a toast; the icon and isTimerSet stay
					// unchanged.
					if (CommonUtils.timeOk(startHour, startMinute, endHour, endMinute)) {
						// On iOS the icon only changes once the app picker reports done or cancel,
						// and isTimerSet is not changed here.
						if (currentDevice.getDeviceOS().equalsIgnoreCase("ios")) {
							showAppPicker(new OnAppChoose() {
								@Override
								public void done() {
									((ImageView) view).setImageResource(R.drawable.timer_enable);
									notifyDeviceUpdate();
								}

								@Override
								public void cancel() {
									((ImageView) view).setImageResource(R.drawable.timer_disable);
								}
							}, startHour, startMinute, endHour, endMinute);
						} else {
							((ImageView) view).setImageResource(R.drawable.timer_enable);
							isTimerSet = true;
							timerLock(currentDevice, startHour, startMinute, endHour, endMinute);
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.time_conflict), Toast.LENGTH_SHORT).show();
					}

					int currentHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);

					// This check only runs when switching on, after either branch above. Example
					// for 18:00 to 21:00: at 18:30 it is true, at 21:05 it is false, and at 17:59
					// the hour test fails so the old value stays. A window such as 22:00 to 06:00
					// never passes the hour test.
					if (currentHours >= startHour && currentHours <= endHour) {
						isTimerLocking = !(currentHours == startHour && currentMinutes < startMinute);
						if (currentHours == endHour && currentMinutes > endMinute) {
							isTimerLocking = false;
						}
					}
				}


				// This runs after every toggle, including a rejected window. On iOS, done() also
				// calls it a second time.
				notifyDeviceUpdate();
			}
		});

		pagerLayout.addView(layout);
	}
}
