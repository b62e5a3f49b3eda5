/*
 * Turns a free-text address into coordinates with one blocking HTTP request to a geocoding JSON
 * service, made through JSONHelper.
 */
package info.ixtetia.carprc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPointHelper {

	// {latitude, longitude} of the first answer of the geocoding service, or null when none.
	public static Double[] getGeoPoint(String address) throws JSONException {
		String url;
		try {
			url = "http://maps.example/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") + "&sensor=false";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		JSONObject jObject = new JSONObject(JSONHelper.JSONStringGet(url));
		// Any status other than "OK", such as no match, gives null. A failed request gives an
		// empty body, so the JSONObject constructor above throws JSONException instead.
		if (!jObject.getString("status").equals("OK")) {
			return null;
		}
		JSONObject location = jObject.getJSONArray("results").getJSONObject(0)
				.getJSONObject("geometry").getJSONObject("location");
		return new Double[]{location.getDouble("lat"), location.getDouble("lng")};
	}
}
