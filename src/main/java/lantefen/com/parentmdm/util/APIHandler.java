package lantefen.com.parentmdm.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import lantefen.com.parentmdm.mdm.MDM;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Posts a request to the URL in its "api" field, away from the UI thread, and hands the handler
 * one message. Its data holds "response" (the reply body) or, when the call failed,
 * "exception".
 */
public class APIHandler {

    private Context context;

    public APIHandler(Context context) {
        this.context = context;
    }

    /**
     * MDM server call over https (MDM.callAPI). X-TOKEN is the request's "email" or "userid", or
     * the stored parent e-mail when the request has neither.
     */
    public void callESAPI(final JSONObject request, final Handler handler) {
        final String email = request.optString("email",
                request.optString("userid", new MDPreference(context).getParentEmail()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = MDM.callAPI(request, null, null, email);
                if (response != null) {
                    sendResult(handler, response.toString(), null);
                } else {
                    sendResult(handler, null, new IOException("No reply from " + request.optString("api")));
                }
            }
        }).start();
    }

    /**
     * MD server call over plain http, the body being the Base64 of the request's JSON.
     */
    public void callMDAPI(JSONObject request, final Handler handler) {
        HttpRequestTask task = new HttpRequestTask() {
            @Override
            protected void onPostExecute(String res) {
                if (res != null) {
                    sendResult(handler, res, null);
                } else {
                    sendResult(handler, null, exception != null ? exception : new IOException("No reply"));
                }
            }
        };
        task.setMethod(HttpRequestTask.BASE64_JSON);
        task.execute(new String[] { request.optString("api"), request.toString() });
    }

    private static void sendResult(Handler handler, String response, Exception exception) {
        Bundle data = new Bundle();
        if (exception == null) {
            data.putString("response", response);
        } else {
            data.putSerializable("exception", exception);
        }
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
