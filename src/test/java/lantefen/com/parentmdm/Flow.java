package lantefen.com.parentmdm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Drives the app as a user does, waiting for the stand-in servers' replies. */
public final class Flow {

    private Flow() {
    }

    /** Runs the main looper until the condition holds; the replies come from other threads. */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The message dialog shown last, once one is showing (progress dialogs are passed over). */
    public static AlertDialog dialog() {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Launches the app and, once the parent is registered, types the code and taps pair. */
    public static PairActivity pair(String code) {
        ShadowDialog.reset();
        PairActivity activity = Robolectric.setupActivity(PairActivity.class);
        // As a user would, waits for the first run's registration to store the parent e-mail.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !MyApp.get().getMDPreference().getParentEmail().isEmpty();
            }
        });
        ((EditText) activity.findViewById(R.id.edit_device_code)).setText(code);
        activity.findViewById(R.id.pair_img_button).performClick();
        return activity;
    }
}
