/*
 * Runs an HTTP request in the background and, back on the UI thread, hands the response body to
 * the subclass's parseJSON. doInBackground saves the request url in a field so onPostExecute can
 * pass it to parseJSON along with the body. The parsed object goes to the caller's asyncResponse.
 * A cancellation, or an exception thrown while parsing, goes to asyncError instead.
 */
package lantefen.com.parentmdm.map;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.util.Log;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.HttpRequestTask;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;

import org.json.JSONException;

/**
 * Base for HTTP tasks whose body is parsed by the subclass's parseJSON on the UI thread. The
 * result goes to caller.asyncResponse, and errors become an alert.
 */
public abstract class ActivityHttpRequestTask extends HttpRequestTask {

    /**
     * Null when the no-argument constructor is used, and then both parsed results and errors are
     * dropped without any notice.
     */
    OnAsyncRequestComplete caller;
    String url;

    public ActivityHttpRequestTask() {
        super();
    }

    public ActivityHttpRequestTask(OnAsyncRequestComplete callback) {
        super();
        this.caller = callback;
    }

    /**
     * Only urls[0] is logged and stored, though all urls go to the superclass. A cancellation is
     * kept in the inherited exception field and the method returns null.
     */
    @Override
    protected String doInBackground(String... urls) {
        String result = null;
        Log.i("DEBUG", "DEBUG url: " + urls[0]);
        try {
            // Kept in a field so onPostExecute, which runs after this method returns, can pass the
            // same url to parseJSON.
            url = urls[0];
            Log.i("DEBUG", "DEBUG url: " + url);
            result = super.doInBackground(urls);
        } catch (CancellationException ce) {
            exception = ce;
            Log.e("Task", "Http request cancel, request: " + urls[0]);
        }

        return result;
    }

    /**
     * Exceptions from here do not reach the caller; onPostExecute turns them into an error alert.
     */
    protected abstract Object parseJSON(String result,String url) throws JSONException, ParseException;

    @Override
    protected void onPostExecute(String result) {
        Log.i("DEBUG", "DEBUG api: " + result);
        // Checked first, so a cancelled request never calls parseJSON.
        if (exception != null) {
            asyncError(exception);
        } else {
            try {
                CommonUtils.LogD("API", result);
                Log.i("DEBUG", "DEBUG api: " + result);
                Object res = parseJSON(result,url);
                if (caller != null) {
                    caller.asyncResponse(res);
                }
            } catch (ParseException | JSONException | NullPointerException e) {
                CommonUtils.LogE("API", e.getMessage());
                asyncError(e);
            } catch (IllegalStateException e) {
                Log.e("HTTP_TASK", "Error occur when running background process");
                asyncError(e);
            }
        }
    }

    /**
     * Shows nothing unless both the caller and its Activity exist, because the message strings
     * come from that Activity's resources.
     */
    protected void asyncError(Exception ex) {
        //asynchronous error
        if (caller != null && caller.getActivity() != null) {
            Resources res = caller.getActivity().getResources();
            String err = null;

            CommonUtils.LogD("API", ex.getMessage());
            // The match is on the exact class, so a subclass of UnknownHostException gets the
            // generic message. For example, an IOException with message "timeout" is formatted
            // into error_unknow as "IOException" and "timeout".
            if (ex.getClass() == UnknownHostException.class) {
                err = res.getString(R.string.error_network);
            } else {
                err = String.format(res.getString(R.string.error_unknow),
                        ex.getClass().getSimpleName(), ex.getMessage());
            }
            MyApp.get().showCustomAlert(
                    res.getString(R.string.error_title),
                    err
            );
        }
    }

    /**
     * getActivity supplies the resources for error text. A null Activity turns off error alerts.
     */
    public interface OnAsyncRequestComplete {
        public void asyncResponse(Object result);
        public Activity getActivity();
        public FragmentManager getFragmentManager();
    }
}
