/*
 * Runs one HTTP request on an AsyncTask background thread and hands the response body to the
 * subclass's onPostExecute. The first execute argument is the URL; for POST the remaining
 * arguments are form key/value pairs, and for BASE64_JSON the second argument is a JSON string
 * sent base64-encoded. onPreExecute must create the client before doInBackground uses it, and
 * doInBackground shuts the client down when it finishes.
 */
package lantefen.com.parentmdm.util;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class HttpRequestTask extends AsyncTask<String, Void, String> {

	public static final int HTTP_GET = 1;
	public static final int HTTP_POST = 2;
	public static final int BASE64_JSON = 3;

	private HttpClient httpClient;

	private int method = HTTP_GET;

	/**
	 * Values other than the three constants are ignored, which leaves the previous method in place
	 * (GET by default).
	 */
	public void setMethod(int method) {
		if (method == HTTP_GET || method == HTTP_POST || method == BASE64_JSON)
			this.method = method;
	}

	/**
	 * Set when an IOException stops the request; onPostExecute then receives null.
	 */
	protected Exception exception;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		httpClient = new DefaultHttpClient();

	}

	@Override
	protected String doInBackground(String... params) {
		String[] urls = params;
		String url = urls[0];
		try {
			String response = null;

			if (method == HTTP_GET)
				response = httpGet(url);
			else if (method == HTTP_POST) {
				// remaining arguments are key/value pairs
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Pairs are read two at a time from index 1, so the arguments (url, a, 1, b) give
				// only a=1, because a key without a value is dropped.
				for (int i = 1; i + 1 < urls.length; i += 2) {
					nameValuePairs.add(new BasicNameValuePair(urls[i],
							urls[i + 1]));
				}
				response = httpPost(url, nameValuePairs);
			}

			else if (method == BASE64_JSON) {
				// Needs a second argument; without one, urls[1] throws an exception that is not
				// caught as an IOException.
				response = httpBase64(url, urls[1]);
			}
			return response;
		} catch (IOException e) {
			this.exception = e;
			return null;
		} finally {
			// One client per execution: its connections are released once the reply is read.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private String httpGet(String url) throws IOException {
		HttpGet request = new HttpGet(url);
		HttpResponse response = httpClient.execute(request);
		// The body is returned whatever the status code, so error pages reach onPostExecute as
		// ordinary strings.
		return EntityUtils.toString(response.getEntity());
	}

	private String httpPost(String url, List<NameValuePair> nameValuePairs)
			throws IOException {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpClient.execute(request);
		return EntityUtils.toString(response.getEntity());
	}

	private String httpBase64(String url, String jsonString) throws IOException {

		Log.i("Profile", "Profile jsonString: " + jsonString);
		Log.i("Profile", "Profile url: " + url);
		HttpPost request = new HttpPost(url);
		// URL_SAFE with NO_WRAP yields a single line that uses - and _ in place of + and /, and
		// these bytes are sent as the raw request body.
		byte[] bytesRcs = Base64.encode(jsonString.getBytes(),
				Base64.URL_SAFE | Base64.NO_WRAP);
		request.setEntity(new ByteArrayEntity(bytesRcs));

		Log.i("Profile", "Profile request: " + request);
		HttpResponse response = httpClient.execute(request);
		Log.i("Profile", "Profile response.toString(): " + response.toString());
		return EntityUtils.toString(response.getEntity());
	}

	@Override
	protected abstract void onPostExecute(String res);
}
