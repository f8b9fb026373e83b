/*
 * Shows a centered alert dialog with a title, a message, and an optional time and second title,
 * sized to full width and a fixed height. Text can come from the argument bundle keys or from the
 * setters. The setters may be called before or after the view exists, because updateView skips
 * views not yet found and onCreateView applies the stored values once they are. calAlert and
 * setLayout change how the view is built, so they must be called before the dialog is shown.
 */
package lantefen.com.parentmdm.fragment;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

public class MyDialogFragment extends DialogFragment {
    public final static String BUNDLE_KEY_TITLE = "title";
    public final static String BUNDLE_KEY_CONTENT = "content";
    public final static String BUNDLE_KEY_TIME = "time";

    /**
     * Converted to pixels with the screen density in onResume. For example, at density 2.0 the
     * window is 370 × 2.0 = 740 px tall.
     */
    private static float HEIGHT_IN_DP = 370;


    protected String title,time;
    protected String title2;
    protected String content;
    protected TextView tvTitle, tvContent, tvTime, tvTitle2;
    protected ImageView alertIcon;
    protected ImageButton closeBtn;
    protected boolean isCal = false;


    private int layoutRes = R.layout.dialog_alert;

    /**
     * The style is set in the constructor so that it is in place before the dialog is created.
     */
    public MyDialogFragment() {
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_CustomDialog);
    }


    public void calAlert() {
        isCal = true;
    }



    public void setLayout(int layoutResourceId) {
        this.layoutRes = layoutResourceId;
    }

    public void setTitle(String title) {
        this.title = title;
        updateView();
    }

    public void setContent(String content) {
        this.content = content;
        updateView();
    }

    public void setContent(String title, String content) {
        setTitle(title);
        setContent(content);
    }

    public void setRealTitle(String title2) {
        this.title2 = title2;
        updateView();
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }





    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the dialog resumes, so the fixed size and centering are applied again
        // after the window is shown.
        Window window = getDialog().getWindow();
        int heightInPixels = (int)(HEIGHT_IN_DP * CommonUtils.getDensity(getActivity()));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, heightInPixels);
        window.setGravity(Gravity.CENTER);
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutRes, container, false);

        // The transparent background lets the layout's own shape show. requestFeature must come
        // before the dialog's content is set, which is why it runs here and not in onResume.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        tvTitle = (TextView)v.findViewById(R.id.dialogTitle);
        // Only the special alert layout has a second title view. With any other layout, tvTitle2
        // stays null and updateView skips it.
        if(layoutRes== R.layout.dialog_special_alert)
            tvTitle2 = (TextView)v.findViewById(R.id.dialogTitle2);

        tvTime = (TextView)v.findViewById(R.id.dialogTime);
        tvContent = (TextView)v.findViewById(R.id.dialogMessage);
        alertIcon = (ImageView) v.findViewById(R.id.imageView);
        // Layouts without the icon view give null here, so the icon is optional. calAlert picks
        // the calendar icon instead of the alert icon.
        if(alertIcon!=null){
            if(isCal)alertIcon.setBackgroundResource(R.drawable.i_calendar_01);
            else alertIcon.setBackgroundResource(R.drawable.i_alert_02);
        }

        Bundle bundle = getArguments();
        // Values from the bundle replace anything set earlier through setTitle or setContent for
        // the same field.
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_TITLE))
            title = bundle.getString(BUNDLE_KEY_TITLE);
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_CONTENT))
            content = bundle.getString(BUNDLE_KEY_CONTENT);
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_TIME))
            time = bundle.getString(BUNDLE_KEY_TIME);


        updateView();

        closeBtn = (ImageButton)v.findViewById(R.id.dialogCloseBtn);
        // The close button is optional in the layout; when it is present, it dismisses the dialog.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyDialogFragment.this.dismiss();
                }
            });
        }


        return v;
    }





    private void updateView() {

        // Title and message are set together only when both views exist, so a layout missing
        // either view shows neither text.
        if(tvContent!=null && tvTitle !=null) {
            tvTitle.setText(title);
            tvContent.setText(content);
        }
        if(tvTime!=null)tvTime.setText(time);
        if(tvTitle2!=null)tvTitle2.setText(title2);
    }






}
