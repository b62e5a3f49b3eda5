/*
 * Fetches a route between two coordinates off the main thread and hands its points to MapActivity.
 * doInBackground builds the directions URL from the map's keys, blocks on JSONHelper and flattens
 * the first leg of the first route into LatLng points. onPostExecute runs on the main thread and
 * forwards only a non-empty list.
 */
package info.ixtetia.carprc;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Object, ArrayList> {

	private MapActivity activity;

	public GetDirectionsAsyncTask(MapActivity activity) {
		this.activity = activity;
	}

	// The route's points: the first step's start and every step's end.
	@Override
	protected ArrayList doInBackground(Map<String, String>... params) {
		// Only the first map is read. It must hold user_current_lat, user_current_long,
		// destination_lat, destination_long and directions_mode; a missing key puts "null" into
		// the URL.
		Map<String, String> map = params[0];
		String url = "http://maps.example/maps/api/directions/json?origin="
				+ map.get("user_current_lat") + "," + map.get("user_current_long")
				+ "&destination=" + map.get("destination_lat") + "," + map.get("destination_long")
				+ "&sensor=false&units=metric&mode=" + map.get("directions_mode");
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		try {
			JSONObject jObject = new JSONObject(JSONHelper.JSONStringGet(url));
			JSONArray steps = jObject.getJSONArray("routes").getJSONObject(0)
					.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				// Three steps give four points: the start of step 0, then the ends of steps 0, 1
				// and 2.
				if (i == 0) {
					points.add(toLatLng(step.getJSONObject("start_location")));
				}
				points.add(toLatLng(step.getJSONObject("end_location")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Clearing the list on a parse error means a partial route is never passed on, because
			// onPostExecute ignores an empty list.
			points.clear();
		}
		return points;
	}

	private static LatLng toLatLng(JSONObject location) throws JSONException {
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	@Override
	protected void onPostExecute(ArrayList result) {
		if (result.size() > 0) {
			activity.handleGetDirectionsResult(result);
		}
	}
}
