/*
 * Static network helpers: a connectivity check, blocking HTTP GETs that return the body as UTF-8
 * text, and a stream reader. The three string methods share get and differ only in timeout, where
 * 0 means HttpURLConnection waits without limit.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

public class JSONHelper {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	public static String JSONString(String url) {
		return get(url, 0);
	}

	public static String JSONStringGet(String url) {
		return get(url, 0);
	}

	public static String JSONStringGetWithTimeOut(String url) {
		return get(url, 3000);
	}

	// The body as text; any failure gives "", so the caller's JSON parse fails with JSONException.
	private static String get(String url, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// getInputStream throws IOException for an HTTP error status, so such a response also
			// ends in the empty string.
			return new String(streamToBytes(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static InputStream getHttpConnection(String url) throws IOException, URISyntaxException {
		HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
		// Any status other than 200, even another 2xx, gives null. A caller that gets a stream
		// must close it.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		return conn.getInputStream();
	}

	public static byte[] streamToBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = stream.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The stream is closed here even though the caller opened it, so it cannot be read again
		// afterwards.
		stream.close();
		return out.toByteArray();
	}
}
