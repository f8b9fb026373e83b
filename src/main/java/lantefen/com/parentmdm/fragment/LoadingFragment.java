/*
 * Shows the progress of sending a command. onSend animates a two-frame sending icon on a
 * background thread, onResponseReceived shows completion, and setFail or setTimerFail show the
 * failure panel with retry and cancel buttons. Three flags shared between the UI thread and the
 * animation thread carry the state: sending keeps the loop running, completed stops later failure
 * calls from replacing a success, and failed records a failure. Views are looked up in
 * onCreateView, so every other method must be called after the view exists. Retry and cancel are
 * wired only when a failure is shown, and both call back into the host MDM activity.
 */
package lantefen.com.parentmdm.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.mdm.MDM;

public class LoadingFragment extends DialogFragment {
    ImageView statusIcon;
    TextView statusText;
    LinearLayout failInstruct;

    Button retryBtn, cancel;

    /**
     * Read by the animation thread on each tick. Clearing it ends the loop after at most one more
     * 500 ms sleep.
     */
    boolean sending = false;
    /**
     * Once true, setFail and setTimerFail do nothing, so a late failure cannot overwrite a
     * completed status.
     */
    boolean completed = false;
    boolean failed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_loading, container, false);

        statusIcon = (ImageView) root.findViewById(R.id.cmd_status_icon);
        statusText = (TextView) root.findViewById(R.id.cmd_status_text);
        failInstruct = (LinearLayout) root.findViewById(R.id.fail_instruct);

        retryBtn = (Button) root.findViewById(R.id.retry);
        cancel = (Button) root.findViewById(R.id.cancel);

        return root;
    }

    public void setStatusIcon(){
    }


    /**
     * Same failure display as setFail, except that retry calls retryLastestTimer instead of
     * retryLastestCMD.
     */
    public void setTimerFail(){
        if(!completed) {
            // Clearing sending stops the animation loop from drawing sending frames over the fail
            // icon.
            sending = false;
            failed = true;

            statusIcon.setImageResource(R.drawable.g_command_fail);
            statusText.setText(R.string.send_cmd_fail);

            failInstruct.setVisibility(View.VISIBLE);


            // The listeners are replaced on every failure, so retry follows whichever failure kind
            // was shown last.
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MDM activity = (MDM) getActivity();
                    // getActivity() returns null once the fragment is detached, so a click that
                    // arrives late does nothing.
                    if(activity!=null) {
                        activity.retryLastestTimer();
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MDM activity = (MDM) getActivity();
                    if(activity!=null) {
                        activity.cancelCMD();
                    }
                }
            });
        }
    }


    public void setFail(){
        if(!completed) {
            sending = false;

            failed = true;
            statusIcon.setImageResource(R.drawable.g_command_fail);
            statusText.setText(R.string.send_cmd_fail);

            failInstruct.setVisibility(View.VISIBLE);


            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MDM activity = (MDM) getActivity();
                    if (activity != null) {
                        activity.retryLastestCMD();
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MDM activity = (MDM) getActivity();
                    if (activity != null) {
                        activity.cancelCMD();
                    }
                }
            });
        }
    }


    public void onSend(){
        sending = true;


        statusText.setText(R.string.sending_cmd);

        // Alternates the sending icons every 500 ms until sending stops
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (sending)
                {
                    // Checked on every tick because the fragment may be detached while the thread
                    // sleeps; the thread then exits instead of posting to a missing activity.
                    Activity activity = getActivity();
                    if(activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusIcon.setImageResource(R.drawable.g_command_sending_02);
                        }
                    });
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Rechecked after the sleep, so a stop that happens during the sleep does not
                    // draw one more sending frame.
                    if(!sending){break;}
                    Activity activityAfterSleep = getActivity();
                    if(activityAfterSleep == null) return;
                    activityAfterSleep.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusIcon.setImageResource(R.drawable.g_command_sending_01);
                        }
                    });

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // When the send completed, the done icon is posted once more after the last
                // animation frame, so it is the icon that stays on screen.
                if(completed) {
                    Activity lastActivity = getActivity();
                    if (lastActivity == null) return;
                    lastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusIcon.setImageResource(R.drawable.g_command_sending_03);
                        }
                    });
                }
            }
        });
        thread.start();

    }


    /**
     * Must run on the UI thread because it sets views directly. Clearing sending lets the
     * animation thread leave its loop.
     */
    public void onResponseReceived(){
        sending = false;
        completed = true;

        statusText.setText(R.string.send_cmd_complete);
        statusIcon.setImageResource(R.drawable.g_command_sending_03);
        // Hides the retry panel in case an earlier failure showed it.
        failInstruct.setVisibility(View.GONE);
    }


    public void onNextCommand(){
        // Only resets the icon to the first sending frame; the animation itself is started only by
        // onSend.
        statusIcon.setImageResource(R.drawable.g_command_sending_01);
    }
}
