/*
 * Builds a settings dialog fragment that shows the saved language, the app version, a link that
 * composes an email, and a terms link. Taps on the language row open a full-screen list of radio
 * rows backed by the inner ListAdapter. The row the user picks is held in tempLang until Save
 * writes it to the preferences and restarts the MDM activity. The terms link shows a bundled HTML
 * page in a WebView, and any other view routed to onClick toggles the help flag. ListAdapter also
 * supports a checkbox mode and a country mode, which write into tempNoticeBool and tempCountry
 * instead.
 */
package lantefen.com.parentmdm.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for the language and terms rows. Reads and writes language and help
 * state through MyApp's preference object.
 */
public class Setting extends DialogFragment implements View.OnClickListener, MyApp.HelpButtonCallback {

    private RelativeLayout setting_layout;
    LinearLayout lang;
    TextView tnc;
    private TextView currentLang;

    TextView emailUs;
    TextView version_display;
    String versionName;

    TextView email,privacy;
    Bitmap blur_back;
    private RelativeLayout blur_layer;

    /**
     * Per-row checked state written by checkbox-mode (type 0) adapter rows.
     */
    boolean tempNoticeBool[];

    /**
     * Pending country index written by type 1 adapter rows.
     */
    int tempCountry;
    /**
     * Pending language index between opening the language dialog and pressing Save; type 2 rows
     * overwrite it.
     */
    int tempLang;


    public Setting() {
        // Required empty public constructor
    }

    /**
     * Binds the views, wires the click handlers and fills in the current language and version text
     * before returning the inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting_new, container, false);
        setting_layout = (RelativeLayout) v.findViewById(R.id.setting_layout);
        lang = (LinearLayout) v.findViewById(R.id.lang);
        tnc = (TextView) v.findViewById(R.id.tnc);
        currentLang = (TextView) v.findViewById(R.id.current_lang);

        emailUs = (TextView) v.findViewById(R.id.email_us);
        version_display = (TextView) v.findViewById(R.id.version_display);
        email = (TextView) v.findViewById(R.id.email);
        blur_layer = (RelativeLayout) v.findViewById(R.id.blur_layer);
        // The blur layer starts visible; each onClick and each dialog button hides it again.
        blur_layer.setVisibility(View.VISIBLE);

        emailUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL expects an array of recipients, so the single address shown in the
                // email TextView is wrapped in a one-element array.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email.getText().toString() });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                // The message/rfc822 type narrows the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_message)));

            }
        });

        lang.setOnClickListener(this);
        tnc.setOnClickListener(this);

        String[] lang_array = getResources().getStringArray(R.array.lang_array);
        ArrayList<String> lang_list = new ArrayList<String>(Arrays.asList(lang_array));
        int lang_id = MyApp.get().getMDPreference().getLang();
        // The saved language is used directly as an index into lang_array, so it must lie between
        // 0 and the array length minus one, or get throws IndexOutOfBoundsException.
        String curLang = lang_list.get(lang_id);
        currentLang.setText(curLang);

        try {
            // If the package lookup fails it falls back to "1.0".
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
        }catch (PackageManager.NameNotFoundException e){
            versionName = "1.0";
        }

        // The version string resource is a format pattern that receives versionName, which may be
        // the fallback value.
        version_display.setText(String.format(getResources().getString(R.string.version),versionName));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the layout width; before the first layout pass this can still be 0.
        CommonUtils.LogI("", "setting_layout.getWidth(): "+setting_layout.getWidth());
    }



    /**
     * Dispatches on the clicked view's id. The translucent dialog built here is shown only by the
     * language branch.
     */
    @Override
    public void onClick(View v) {
        // The host activity must be an MDM, or this cast throws ClassCastException.
        final MDM main = (MDM) getActivity();
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_FullScreen_Translucent);
        dialog.setContentView(R.layout.dialog_notification);

        TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        ListView listView = (ListView)dialog.findViewById(R.id.notice_list);
        Button save = (Button) dialog.findViewById(R.id.save);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        blur_layer.setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.lang:

                dialog_title.setText(R.string.lang_setting);

                String[] lang_array = getResources().getStringArray(R.array.lang_array);
                ArrayList<String> lang_list = new ArrayList<String>(Arrays.asList(lang_array));
                final boolean languageBool[] = new boolean[lang_list.size()];
                for (int x = 0; x < languageBool.length; x++) {
                    languageBool[x] = false;
                }
                int lang_index = MyApp.get().getMDPreference().getLang();

                // Marks the saved language so its radio button is checked on first display. With
                // three languages and a saved index of 1, the array becomes {false, true, false}.
                languageBool[lang_index] = true;

                // Type 2 selects the language mode of the adapter, whose radio clicks update
                // tempLang and languageBool.
                final ListAdapter langListAdapter = new ListAdapter(getActivity(), R.layout.item_calendar, lang_list, languageBool, 2);

                listView.setAdapter(langListAdapter);

                // Resets the pending choice on every open, so a choice left by Cancel is not
                // applied by a later Save.
                tempLang = MyApp.get().getMDPreference().getLang();

                save.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        blur_layer.setVisibility(View.GONE);
                        // Commits only when the choice differs from the saved value, so pressing
                        // Save without a change does not restart the activity. For example, with a
                        // saved value of 1 and a tap on row 2, tempLang is 2, so 2 is stored and
                        // the app restarts in that language.
                        if(MyApp.get().getMDPreference().getLang() != tempLang){
                            MyApp.get().getMDPreference().setLang(tempLang);
                            changeLanguage(tempLang, true);
                        }

                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        blur_layer.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });

                dialog.show();
                break;

            case R.id.tnc:
                // This local dialog shadows the tnc field, and the back button listener below
                // dismisses this dialog, not the TextView.
                Dialog tnc = new Dialog(getActivity(), R.style.Theme_FullScreen);
                // requestFeature has to run before setContentView, because Android rejects feature
                // requests once content has been added.
                tnc.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                tnc.setContentView(R.layout.dialog_term);
                WebView tnc_webview = (WebView) tnc.findViewById(R.id.tnc_webview);
                Button back = (Button) tnc.findViewById(R.id.back);

                back.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        blur_layer.setVisibility(View.GONE);
                        tnc.dismiss();
                    }
                });

                // Loads the terms page from the app's bundled assets rather than the network.
                tnc_webview.loadUrl("file:///android_asset/tnc.html");

                tnc.show();
                break;

            default:
                // Flips the stored help flag. When it turns on, MyApp's first-open flag is also
                // set to true, and a toast reports which state is now in effect.
                boolean help_done = MyApp.get().getMDPreference().isHelpShow();
                if(help_done){
                    help_done = false;
                }
                else{
                    help_done = true;
                }
                MyApp.get().getMDPreference().setHelpShow(help_done);
                if(help_done){
                    MyApp.get().setFirstOpen(true);
                    Toast.makeText(MyApp.get().getApplicationContext(), getResources().getString(R.string.setting_help_opened), Toast.LENGTH_SHORT).show();;
                }else{
                    Toast.makeText(MyApp.get().getApplicationContext(), getResources().getString(R.string.setting_help_closed), Toast.LENGTH_SHORT).show();;
                }
        }
    }

    /**
     * Draws bkg onto a bitmap the size of the view's measured bounds. The canvas is shifted by the
     * view's left and top offsets, so the part of bkg under the view lands at the bitmap's origin.
     */
    private void blur(Bitmap bkg, View view) {

        Bitmap overlay = Bitmap.createBitmap(
                view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(overlay);
        canvas.translate(-view.getLeft(), -view.getTop());
        canvas.drawBitmap(bkg, 0, 0, null);
    }

    /**
     * The view must already be laid out, since a zero width or height makes Bitmap.createBitmap
     * throw IllegalArgumentException. The background is painted first, or white when there is
     * none, so transparent areas of the view are not left transparent in the copy.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Binds a list of option strings to item_calendar rows. The rows show a checkbox for type 0,
     * or a radio button for type 1 or 2. isSelected is the caller's array, so selections made in
     * rows also change the caller's copy.
     */
    public class ListAdapter extends ArrayAdapter<String>{

        List<Calendar> calendar;
        /**
         * Collects each radio button as it is bound, so a click can uncheck the others. A recycled
         * button is added again on every bind.
         */
        ArrayList<RadioButton> buttons;
        int type;


        boolean[] isSelected;
        int resource;

        ArrayList<String> optionArray;

        public ListAdapter(Context context, int resource, ArrayList<String> optionArray, boolean[] isSelected, int type) {
            super(context, resource, optionArray);
            this.isSelected = isSelected;
            this.resource = resource;
            this.optionArray = optionArray;
            this.type = type;
            buttons = new ArrayList<RadioButton>();
        }

        /**
         * Reuses convertView through ViewHolder when the list recycles a row, and otherwise
         * inflates and caches the child lookups.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, null);
                holder = new ViewHolder();
                holder.device_layout = (RelativeLayout) convertView.findViewById(R.id.device_layout);
                holder.calendar_name = (TextView) convertView.findViewById(R.id.calendar_name);
                holder.calendar_description = (TextView) convertView.findViewById(R.id.calendar_description);
                holder.calendar_logo = (ImageView) convertView.findViewById(R.id.calendar_icon);

                // Description and icon are hidden only when a row is first inflated; recycled rows
                // keep that state.
                holder.calendar_description.setVisibility(View.GONE);
                holder.calendar_logo.setVisibility(View.GONE);

                holder.calendar_check_box = (CheckBox) convertView.findViewById(R.id.calendar_check_box);
                holder.radio_btn = (RadioButton) convertView.findViewById(R.id.radio_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Styling is reapplied on every bind because a recycled row may come from any
            // position.
            holder.device_layout.setPadding(20, 20, 20, 20);
            holder.calendar_name.setText(optionArray.get(position));
            holder.calendar_name.setTextColor(Color.parseColor("#000000"));
            holder.calendar_name.setTextSize(14);
            holder.calendar_name.setPadding(10, 10, 10, 10);
            if(type ==0){

                holder.radio_btn.setVisibility(View.GONE);
                holder.calendar_check_box.setVisibility(View.VISIBLE);

                if(isSelected[position])
                    holder.calendar_check_box.setChecked(true);
                else
                    holder.calendar_check_box.setChecked(false);


                int alt = position%2;

            }else if(type == 1){
                holder.radio_btn.setVisibility(View.VISIBLE);
                // The tag is rewritten on each bind, so it always holds the position the button
                // currently shows, which the click loop compares against.
                holder.radio_btn.setTag(position);
                holder.calendar_check_box.setVisibility(View.GONE);
                buttons.add(holder.radio_btn);

                if(isSelected[position])
                    holder.radio_btn.setChecked(true);
                else
                    holder.radio_btn.setChecked(false);

                int alt = position%2;

                // alternate row background colours
                if(alt==0){
					holder.device_layout.setBackgroundColor(getResources().getColor(R.color.profile_bg_kid_alt));
                }else{
                    holder.device_layout.setBackgroundColor(getResources().getColor(R.color.profile_bg_kid_alt2));
                }
            }else if(type == 2){

                holder.radio_btn.setVisibility(View.VISIBLE);
                holder.radio_btn.setTag(position);
                holder.calendar_check_box.setVisibility(View.GONE);
                buttons.add(holder.radio_btn);

                if(isSelected[position])
                    holder.radio_btn.setChecked(true);
                else
                    holder.radio_btn.setChecked(false);

                int alt = position%2;

            }


            // Listeners are replaced on every bind, so each captures the current position rather
            // than the one from the row's earlier use.
            if(type == 0){
                holder.calendar_check_box.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // Stores the box's new state at this row's index in the fragment's
                        // tempNoticeBool array.
                        tempNoticeBool[position] = cb.isChecked();
                    }
                });
            }else if(type == 1){

                holder.radio_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Gives single-choice behaviour by hand: the button tagged with the
                        // clicked position is checked and every other collected button is
                        // unchecked.
                        for(int x = 0; x < buttons.size(); x++){

                            // The tag is an Integer stored as Object; the cast unboxes it for the
                            // comparison.
                            if((int)buttons.get(x).getTag() == position){
                                buttons.get(x).setChecked(true);
                                tempCountry = position;
                            }
                            else{
                                buttons.get(x).setChecked(false);
                            }
                        }
                        // Kept with the choice, so a row bound again shows it.
                        Arrays.fill(isSelected, false);
                        isSelected[position] = true;
                    }
                });

            }else if(type == 2){

                holder.radio_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Same single-choice loop as the country mode, but it records the pick in
                        // tempLang, which the language dialog's Save reads.
                        for(int x = 0; x < buttons.size(); x++){

                            if((int)buttons.get(x).getTag() == position){
                                buttons.get(x).setChecked(true);
                                tempLang = position;
                            }
                            else{
                                buttons.get(x).setChecked(false);
                            }
                        }
                        // Kept with the choice, so a row bound again shows it.
                        Arrays.fill(isSelected, false);
                        isSelected[position] = true;
                    }
                });

            }
            return convertView;
        }

        /**
         * Holds the row's child views in the row's tag, so findViewById runs only when a row is
         * inflated.
         */
        class ViewHolder {
            RelativeLayout device_layout;
            ImageView calendar_logo;
            TextView calendar_name, calendar_description;
            RadioButton radio_btn;
            CheckBox calendar_check_box;
        }
    }

    /**
     * Recycles the blur layer's background bitmap, when it is a BitmapDrawable, to free its pixel
     * memory at once. After this the bitmap can no longer be drawn.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(blur_layer != null){
            Drawable d = blur_layer.getBackground();

            if(d instanceof BitmapDrawable){
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap b = bd.getBitmap();
                b.recycle();
            }
        }
    }




    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Implements MyApp.HelpButtonCallback with no action in this fragment.
     */
    @Override
    public void onButtonClick() {
    }

    /**
     * Applies the language through MyApp first. When shouldRefresh is true, it finishes the
     * current activity and starts a fresh MDM, so screens are rebuilt with the new language.
     */
    public void changeLanguage(int lang, boolean shouldRefresh) {
        MyApp.get().setLang(lang);

        if (shouldRefresh) {
            // restart the main activity so the new language is applied
            Intent refresh = new Intent(getActivity(), MDM.class);
            // getActivity is still valid right after finish, so startActivity on the next line can
            // still launch the new MDM.
            getActivity().finish();
            startActivity(refresh);
        }
    }
}
