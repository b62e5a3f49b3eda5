// Stand-in for the device's location service and its geocoder backend, which Robolectric leaves out.
package info.ixtetia.carprc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the platform location service that Robolectric leaves unanswered on SDK 35:
 * Settings.Secure.isLocationProviderEnabled asks the service, which says false whatever
 * ShadowLocationManager holds, and Geocoder.getFromLocationName waits 15 s for a geocoder that
 * never answers (java.io.IOException: java.util.concurrent.TimeoutException). Installed, the
 * service answers from ShadowLocationManager's providers and geocodes through the stub server's
 * geocoding API (maps.example), as a device's geocoder backend would.
 */
public class LocationService {

	public static void install() {
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
				ReflectionHelpers.createDelegatingProxy(ILocationManager.class, new LocationService()));
	}

	/** Switches the GPS and network providers on or off, as the user does in the device's settings. */
	public static void providers(boolean on) {
		shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** A GPS fix at this point, delivered to the listeners registered now. */
	public static void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager()).simulateLocation(fix);
	}

	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * userId is ignored and the answer is ShadowLocationManager's for that provider; the platform
	 * service answers per user.
	 */
	public boolean isProviderEnabledForUser(String provider, int userId) {
		return manager().isProviderEnabled(provider);
	}

	/**
	 * Only the first result and only its latitude and longitude are kept, whatever maximum the
	 * request asks for; a device's geocoder can return several filled-in addresses.
	 */
	public void forwardGeocode(ForwardGeocodeRequest request, IGeocodeCallback callback) throws Exception {
		String url = "http://maps.example/maps/api/geocode/json?address=" + URLEncoder.encode(request.getLocationName(), "UTF-8");
		List<Address> found = new ArrayList<>();
		try (InputStream in = new URL(url).openStream()) {
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (answer.getString("status").equals("OK")) {
				JSONObject location = answer.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
				Address address = new Address(request.getLocale());
				address.setLatitude(location.getDouble("lat"));
				address.setLongitude(location.getDouble("lng"));
				found.add(address);
			}
		}
		callback.onResults(found);
	}
}
