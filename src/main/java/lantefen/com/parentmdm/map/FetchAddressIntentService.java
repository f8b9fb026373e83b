/*
 * Reverse-geocodes a Location from the intent extras into one line of address text and posts it,
 * with a success or failure code, to the ResultReceiver in the same intent. Each intent is handled
 * on IntentService's worker thread. A failed lookup and an empty result both send FAILURE_RESULT
 * with a message. A found address sends its lines joined by spaces.
 */
package lantefen.com.parentmdm.map;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    String TAG="Address";
    /**
     * Reassigned for each intent. deliverResultToReceiver reads it, so it must be set before any
     * result is sent.
     */
    protected ResultReceiver mReceiver;
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * location is read without a null check, so callers must always supply LOCATION_DATA_EXTRA.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());


        // Get the location passed to this service through an extra.
        Location location = intent.getParcelableExtra(
                Constants.LOCATION_DATA_EXTRA);

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        List<Address> addresses = null;

        Log.i(TAG, location.getLatitude() + " " + location.getLongitude());
        try {
            // Asks for at most one address, so only index 0 is ever read below.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_na);
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG, errorMessage + ". Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // null means one of the exceptions above occurred. An empty list means the geocoder found
        // no match.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "Fail";
                Log.e(TAG, errorMessage);
            }
            deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage);
        } else {
            Log.i(TAG, addresses.toString());
            Address address = addresses.get(0);
            Log.i(TAG, addresses.get(0).toString());
            Log.i(TAG, address.getMaxAddressLineIndex() + "");
            ArrayList<String> addressFragments = new ArrayList<>();
            // The bound is inclusive because getMaxAddressLineIndex returns the last index, or -1
            // when there are no lines. With -1 the loop is skipped and an empty string is sent as
            // a success. Lines "12 High St" and "Leeds" become "12 High St Leeds".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                Log.i(TAG, address.getAddressLine(i));
                addressFragments.add(address.getAddressLine(i));
            }
            Log.i(TAG, TextUtils.join(" ", addressFragments));
            deliverResultToReceiver(Constants.SUCCESS_RESULT, TextUtils.join(" ", addressFragments));
        }

    }

    /**
     * The text travels under RESULT_DATA_KEY, and the receiver tells success from failure by
     * resultCode.
     */
    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_DATA_KEY, message);
        Log.i(TAG, "send");
        mReceiver.send(resultCode, bundle);
    }
}
