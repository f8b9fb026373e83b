package lantefen.com.parentmdm.mdm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.PairActivity;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class MDM extends FragmentActivity implements DeviceSelectedListener, ViewPager.OnPageChangeListener,
        CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	private String selectedAppID = "";
	private HashMap<String, ViewPager> favPagerHashMap;

	private HashMap<String, LauncherPagerAdapter>  pagerAdapterHashMap;
	private HashMap<String, LauncherPagerAdapter>  favPagerAdapterHashMap;
	private HashMap<String, TableRow> favIndicatorHolderMap;
	private ArrayList<AlertDialog> alertDialogs;
	private boolean allSelected;
	private boolean favSelected;
	private boolean unlockedClicked;
	private String FILENAME_FAV = "fav_app_list_";
	Set<String> allowedAppList;
	Set<String> tempAllowedAppList = new HashSet<>();
	Set<String> backupAllowedAppList;
	private RelativeLayout pagerLayout;
	private transient AppSelectedCallBack cb;
	private TableRow favCurrentIndicatorHolder;
	private ArrayList<AppEntry> currentDeviceFavAppList;
	private ArrayList<ArrayList<AppEntry>> currentFavAppListPages;
	private int currentFavTotalPage;
	private int totalAppsNum = 0;
	private ImageView unlockBtn;
	private ImageView lockBtn;
	private ImageView okButton;
	private boolean lockClicked = false;
	private boolean appClicked = false;
	boolean isRetry;
	private DeviceEntry currentDevice;
	private ArrayList<AppEntry> currentDeviceAppList;
	RelativeLayout long_press_tutorial;
	private String email;


	@Override
	public void onLongClick(final DeviceEntry d)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alert.setMessage(getResources().getString(R.string.device_remove));
		alert.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject confirmRequest = new JSONObject();
					String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
					confirmRequest.put("api", apiURL);

					// Android devices replace "api" with the S2 URL derived from the stored
					// platform. osType is 4 for Android, 3 for mac matched ignoring case, and 1
					// for anything else. The Android match is case-sensitive.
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


					// Whatever the response holds, the activity restarts itself. finish() keeps
					// the old instance off the back stack.
					MyApp.get().getAPIHandler().callESAPI(confirmRequest, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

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

		final AlertDialog alertDialog = alert.create();
		alertDialogs.add(alertDialog);
		// Dialogs are kept in alertDialogs. Showing one while the activity is finishing can fail
		// because its window is gone.
		if (!isFinishing())
			alertDialog.show();
	}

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


                            // This first snapshot is only used for the log line below.
                            Set<String> currentDevicelist
                                    = new HashSet<>(MyApp.get().getMDPreference().getDeviceList());
                            Log.i("onRemove", "global device list " + currentDevicelist.size());

                            //Remove the device from the global device list
                            MyApp.get().getMDPreference()
                                    .removeDeviceFromList(d.getDeviceId());

                            String api = MyApp.get().getMDPreference()
                                    .getDevicePlatform(d.getDeviceId());
                            //Remove the device from the API specific list
                            MyApp.get().getMDPreference()
                                    .removeDeviceFromAPIList(api, d.getDeviceId());

                            Set<String> apiDeviceList
                                    = new HashSet<>(MyApp.get().getMDPreference()
                                    .getAPIDeviceList(d.getDevicePlatform()));

                            currentDevicelist = new HashSet<>(MyApp.get().getMDPreference().getDeviceList());
                            Log.i("onRemove", "" + apiDeviceList.size());
                            Log.i("onRemove", "global device list " + currentDevicelist.size());

                            //Now check if the API shud be removed from the global list
                            if (apiDeviceList.size() == 0)
                            {
                                MyApp.get().getMDPreference().removeAPIFromList(d.getDevicePlatform());
                            }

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


    public void setUpFavAppAdapter(DeviceEntry d)
	{
		pagerLayout.setBackgroundColor(getResources().getColor(R.color.mdm_background));
		currentFavTotalPage = 0;

		currentFavAppListPages = new ArrayList<>();
		if (currentDeviceFavAppList != null)
		{
			// Split the favourite apps into pages of 16
			for (int i = 0; i < currentDeviceFavAppList.size(); i++) {
				if (i % 16 == 0) {
					currentFavAppListPages.add(new ArrayList<AppEntry>());
					currentFavTotalPage++;
				}
				// Page index is i / 16 and a new page opens at each multiple of 16, so 20
				// favourites give page 0 with 16 apps and page 1 with 4, and currentFavTotalPage
				// becomes 2. An empty list gives no pages and a total of 0.
				currentFavAppListPages.get(i / 16).add(currentDeviceFavAppList.get(i));
			}



			String token = d.getDeviceToken();
			ViewPager vp = favPagerHashMap.get(token);
			LauncherPagerAdapter adapter = favPagerAdapterHashMap.get(token);
			adapter.setData(currentFavAppListPages);
			cb = new AppSelectedCallBack() {
				@Override
				public void onAppSelected(String appId) {
					// The allowed set is copied before this tap changes anything.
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

					// The first tap of a session copies allowedAppList into the temp list. Later
					// taps keep toggling that copy because appClicked is set just below, and it is
					// only cleared again after OK applies the change.
					if (lockClicked || unlockedClicked || appClicked) {
						//keep participating in changes.
					} else {
						tempAllowedAppList.clear();
						tempAllowedAppList.addAll(new HashSet<>(allowedAppList));
					}
					Log.i("Selected setFavApp temp", tempAllowedAppList.toString());
					appClicked = true;


					// On multi-lock devices a tap toggles the app in the temp set, and the set is
					// stored at once. Single-lock devices only remember selectedAppID, which
					// lockApp sends on OK.
					if (currentDevice.supportMultipleLock()) {
						if (tempAllowedAppList.contains(selectedAppID)) {
							tempAllowedAppList.remove(selectedAppID);
						} else {
							tempAllowedAppList.add(selectedAppID);
						}
						// Each tap saves the selection at once, before OK is pressed.
						MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<>(tempAllowedAppList));
					}

					Log.i("Selected setFavAppAdapt", MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId()).toString());

					okButton.setImageResource(R.drawable.b_ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							HashMap<String, String> message = new HashMap<>();
							message.put("TOTAL_NUM", totalAppsNum + "");
							// BLOCK_NUM is every app not in the allowed set, e.g. 40 apps with 12
							// allowed gives 28.
							message.put("BLOCK_NUM", (totalAppsNum - tempAllowedAppList.size()) + "");

							CommonUtils.CommandObject c = new CommonUtils.CommandObject(null, email, currentDevice, "mul_lock_fav_left");
							CommonUtils.SchoolTimeCallBack scb = new CommonUtils.SchoolTimeCallBack() {
								@Override
								public void onOk(Object commandObject) {

									openLoading();

									// The lock commands run in doInBackground, away from the main
									// thread. Adapter refreshes wait for onPostExecute, which runs
									// on the main thread.
									AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(Void... params) {

											onNextCommand(currentDevice);


											if (!currentDevice.supportMultipleLock()) {
												String[] appList = {selectedAppID};
												lockApp(currentDevice, email, appList);
											} else {
												// Only here, after the school-time check calls onOk,
												// does the temp set become allowedAppList. Until
												// then allowedAppList keeps its earlier value, and
												// backupAllowedAppList holds a copy taken on the
												// tap.
												allowedAppList = new HashSet<>(tempAllowedAppList);
												Log.d("Apply temp to perm", "" + allowedAppList.size());

												ArrayList<String> appArrayList = new ArrayList<>(allowedAppList);
												lockMultipleApp(currentDevice, email, appArrayList, false, 0, "", "", "");

												Log.d("clear temp, allow size:", "" + allowedAppList.size());

												MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), allowedAppList);

												appClicked = false;
											}
											return null;
										}

										@Override
										protected void onPostExecute(Void aVoid) {
											setCurrentDeviceNonTimerLock(true);
											// Adapters are not refreshed once the activity is
											// finishing. Polling still starts either way.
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
					// Entries are matched by package name, not by object. If several match, the
					// last one is removed. With no match nothing changes.
					boolean contains = false;
					AppEntry remove =  null;
					for (AppEntry ac: currentDeviceFavAppList) {
						if (ac.getPackageName().equals(a.getPackageName())) {
							contains = true;
							remove = ac;
						}
					}
					if (contains) {
						currentDeviceFavAppList.remove(remove);
						// The file is rewritten and the pager rebuilt from the shortened list, so
						// the page count and the indicator follow the removal.
						writeFavAppList(currentDevice);
						setUpFavAppAdapter(currentDevice);
						makeToast(getResources().getString(R.string.removed));

					}


				}
			};
			adapter.setCallback(cb);
			adapter.setDevice(currentDevice.getDeviceToken(), currentDevice.getDeviceOS(), currentDevice.getDeviceId(), currentDevice.supportMultipleLock());
			vp.setAdapter(adapter);


		// Views are only placed when the favourites tab is showing. In that case the pager and its
		// indicator replace whatever pagerLayout held.
		if (favSelected) {
			pagerLayout.removeAllViews();

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// setMargins and the 150 x 150 size below are in pixels, so these sizes change with
			// screen density.
			params.setMargins(0, 60, 0, 30);

			vp.setLayoutParams(params);
			pagerLayout.addView(vp);


			favCurrentIndicatorHolder = favIndicatorHolderMap.get(token);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			favCurrentIndicatorHolder.setPadding(0, 0, 0, 20);
			favCurrentIndicatorHolder.setLayoutParams(params1);
			pagerLayout.addView(favCurrentIndicatorHolder);
			vp.setOnPageChangeListener(this);
			updateIndicator(0, currentFavTotalPage);


			// With no favourites the pager is swapped for a plus sign. Tapping it opens the full
			// app list so favourites can be added.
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
						// The tutorial stays fully visible for 1 s, fades out over 2 s and is then
						// hidden. A tap hides it at once.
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
	 * Keeps only saved favourites whose package is still in currentDeviceAppList, in that list's
	 * order. If the file is missing or unreadable the result is an empty list. If
	 * currentDeviceAppList is null, the result is also empty even when the file exists.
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
							favList.add(af);
						}
					}
				}


			}
			Log.d("fav list", "" + favList.size());
			currentDeviceFavAppList =  favList;
		}else{
			currentDeviceFavAppList =  new ArrayList<>();
		}
	}


	/**
	 * There is one file per device, named by FILENAME_FAV plus the device token. Returns null when
	 * the file is missing or reading it throws an IOException or ClassNotFoundException.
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
				favList = (ArrayList<AppEntry>) ois.readObject();
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		return favList;
	}

}
