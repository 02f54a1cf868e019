/*
 * Builds requests for a remote routing engine, sends them over HTTP and parses the JSON reply into
 * a RoutingResult with Gson. It also reads distance, duration and geometry totals back out of a
 * RoutingContainer. A process-wide selected network, one of six preset RoutingNetwork constants,
 * is set from a string key and defaults to Outdoor. The request methods return null when input is
 * missing or when the download or parsing fails. The summary methods use only the first route, leg
 * and step of each result and add these up over all results in the container.
 */
package de.mirorix.alpregio.Churfranken;

import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.mirorix.api.WebUtils;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.utils.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class to make dynamic routing requests to the routing engine
 */
public class Routing {



	public final static String ROUTING_READY_GEOMETRY = "ROUTING_GEOMETRY";
	public final static String ROUTING_READY_DISTANCE = "ROUTING_DISTANCE";
	public final static String ROUTING_READY_DURATION = "ROUTING_DURATION";

	public final static String ROUTING_MAPMODE_KEY = "ROUTING_MODE";
	public final static String ROUTING_LISTPOSITION_KEY = "ROUTING_LISTPOSITION";


	public final static String ROUTING_ITEMS_KEY = "ROUTING_ITEMS";

	private final static String header = "application/json";
	private final static String headerType = "Accept";

	/**
	 * Each preset pairs a network name sent to the engine with a number placed into the costff
	 * parameter. Cycling and Racingbike share a name and differ only in that number, as do MTB and
	 * Transalp.
	 */
	public final static RoutingNetwork Outdoor = new RoutingNetwork("hikingTourTrail", 4);
	public final static RoutingNetwork Cycling = new RoutingNetwork("cycling", 15);
	public final static RoutingNetwork LongDistanceCycling = new RoutingNetwork("longDistanceCyclingTrack", 15);
	public final static RoutingNetwork MTB = new RoutingNetwork("transalpMountainbiking", 12);
	public final static RoutingNetwork Racingbike = new RoutingNetwork("cycling", 20);
	public final static RoutingNetwork Transalp = new RoutingNetwork("transalpMountainbiking", 11);	

	
	/**
	 * Static, so one selection is shared by the whole process. It is null until set, and
	 * getSelectedRoutingNetwork returns Outdoor in that case.
	 */
	private static RoutingNetwork selectedRoutingNetwork = null;

	public static RoutingNetwork getSelectedRoutingNetwork() {
		return (selectedRoutingNetwork == null) ? Outdoor : selectedRoutingNetwork;
	}
	
	public static void setSelectedRoutingNetwork(String network) {
		// Keys are matched case-sensitively, and null, empty or unknown keys all select Outdoor.
		// For example, "cycling" in lower case gives Outdoor.
		if (network == null || network.equals("") || network.equals("Outdoor")) selectedRoutingNetwork = Outdoor;
		else if (network.equals("Cycling")) selectedRoutingNetwork = Cycling;
		else if (network.equals("LongDistanceCycling")) selectedRoutingNetwork = LongDistanceCycling;
		else if (network.equals("MTB")) selectedRoutingNetwork = MTB;
		else if (network.equals("RacingBike")) selectedRoutingNetwork = Racingbike;
		else if (network.equals("Transalp")) selectedRoutingNetwork = Transalp;
		else selectedRoutingNetwork = Outdoor;
	}

	
	public static boolean canHandleRoutingNetwork(String network) {
		// Accepts the same six keys as setSelectedRoutingNetwork. The key must not be null,
		// because equals is called on it.
		return network.equals("Outdoor") || network.equals("Cycling") || network.equals("LongDistanceCycling") || network.equals("MTB") || network.equals("RacingBike") || network.equals("Transalp");
	}
	
	public static Drawable getDrawableForNetworkSelector(String network) {
		// An unknown key falls back to the hiking icon, in line with Outdoor being the default
		// network.
		if (network.equals("Outdoor")) return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_wandern_grey);
		else if (network.equals("Cycling")) return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_rad_grey);
		else if (network.equals("LongDistanceCycling")) return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_fernrad_grey);
		else if (network.equals("MTB")) return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_mountainbike_grey);
		else if (network.equals("RacingBike")) return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_rennrad_grey);
		else if (network.equals("Transalp")) return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_mtb_transalp_grey);
		else return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_wandern_grey);
	}
	
	public static class RoutingNetwork {
		
		private String name;
		private int speed;
		
		public RoutingNetwork(String name, int speed) {
			this.name = name;
			this.speed = speed;
		}
	}
	
	/**
	 * Requests a routing from one Address to another
	 * 
	 * @param from start Address
	 * @param to destination Address
	 * @param network routing network to use
	 * @return returns null if something goes wrong
	 */

	public static RoutingResult getRoutingGeometry(Address from, Address to, RoutingNetwork network) {
		
		// If either address is null, the method returns before any request is built.
		if (from == null || to == null) return null;

		// The from/to part is appended to the built URI as raw text rather than through
		// appendQueryParameter, so it is not percent-encoded. From 47.5,11.2 to 47.6,11.3 gives
		// "&q=from:47.5,11.2+to:47.6,11.3".
		String fromToAddress = new String("&q=from:");

		// From
		fromToAddress = fromToAddress.concat(AddressToLatLonString(from));

		// To
		fromToAddress = fromToAddress.concat("+to:").concat(AddressToLatLonString(to));

		Uri.Builder uri = new Uri.Builder();
		uri.scheme("https");
		uri.authority("routing.example");
		uri.path("routingengine/getroute");

		// The Cycling preset yields "(sport-preset cycling network 15)". Both snap parameters use
		// the same network name with a fixed 100.
		uri.appendQueryParameter("costff", String.format("(sport-preset %s network %s)", network.name, Integer.toString(network.speed)));
		uri.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", network.name));
		uri.appendQueryParameter("tosnap", String.format("(preset 100 %s)", network.name));

		uri.appendQueryParameter("format", "js");
		uri.appendQueryParameter("jsgeom", "(string 0 1)");
		
		String api_key = MyApplication.getAppContext().getString(R.string.api_key);
		uri.appendQueryParameter("app", api_key);
		
		// Because the builder already produced a "?" query, the appended "&q=" text continues that
		// query string.
		String routingRequest = uri.build().toString().concat(fromToAddress); 

		RoutingResult results = null;
		// A null stream means the request failed, so the method returns null. Exceptions thrown
		// while parsing are caught and also leave null.
		InputStream inputStream = getFromWeb(routingRequest);
		if (inputStream != null) {
			try {
				JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

				Gson gson = new Gson();
				results = gson.fromJson(jsonReader, RoutingResult.class);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return results;
	}
	
	
	@Deprecated
	public static RoutingResult getRoutingGeometry(ArrayList<Address> fromToArray, RoutingNetwork network) {
		// At least two entries are needed, and the first one is the start and must be non-null.
		// Later null entries are skipped, so [A, null, C] gives "from:A+to:C".
		if (fromToArray.size() < 2) return null;

		String fromToAddress = new String("&q=from:");

		// From
		fromToAddress = fromToAddress.concat(AddressToLatLonString(fromToArray.get(0)));

		// To
		for (int i=1; i<fromToArray.size(); i++) {
			Address address = fromToArray.get(i);
			if (address != null) {
				fromToAddress = fromToAddress.concat("+to:").concat(AddressToLatLonString(address));
			}
		}
		
		Uri.Builder uri = new Uri.Builder();
		uri.scheme("https");
		uri.authority("routing.example");
		uri.path("routingengine/getroute");

		// Unlike the two-address overload, costff here uses the word fastest, and the app
		// parameter is a fixed string rather than the api_key resource.
		uri.appendQueryParameter("costff", String.format("(sport-preset %s fastest %s)", network.name, Integer.toString(network.speed)));
		uri.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", network.name));
		uri.appendQueryParameter("tosnap", String.format("(preset 100 %s)", network.name));

		uri.appendQueryParameter("format", "js");
		uri.appendQueryParameter("jsgeom", "(string 0 1)");
		
		uri.appendQueryParameter("app", "YOUR_ROUTING_APP_KEY");
		
		String routingRequest = uri.build().toString().concat(fromToAddress); 

		RoutingResult results = null;
		InputStream inputStream = getFromWeb(routingRequest);
		if (inputStream != null) {
			try {
				JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

				Gson gson = new Gson();
				results = gson.fromJson(jsonReader, RoutingResult.class);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return results;
	}
	

	/**
	 * Helper method to format Address / Location to a String
	 */
	public static String AddressToLatLonString(Address location) {
		// Latitude comes first, then longitude, separated by a comma. Both use Double.toString, so
		// 47.5 and 11.25 give "47.5,11.25".
		return Double.toString(location.getLatitude()).concat(",").concat(Double.toString(location.getLongitude()));
	}

	/**
	 * Establishes connection to a String URL-Address and returns the result as
	 * InputStream
	 * 
	 * @param url
	 *            Address
	 * @return returns content as InputStream
	 */
	private static InputStream getFromWeb(String url) {
		// keep the app key out of the log
		Log.e(Routing.class,"ROUTING_REQUEST: " + url.replaceAll("app=[^&]*", "app=***"));

		// Create the requests and get the stream
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The URL passes through WebUtils.rewriteUrl before sending, and the Accept header asks
		// for JSON. The caller receives the live entity stream. A missing entity or any exception
		// gives null.
		HttpGet httpGet = new HttpGet(WebUtils.rewriteUrl(url));
		httpGet.addHeader(headerType, header);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				return entity.getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sums the distance of the first step of the first leg of the first route in each result.
	 * Empty route, leg or step lists throw an exception.
	 */
	public static double getTourDistance(RoutingContainer results) {
		double tourDistance = 0;
		Collection<RoutingResult> resultValues = results.getResultValues();
		for (RoutingResult result: resultValues) {
			tourDistance += result.getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDistance().getValue();
		}
		return tourDistance;
	}

	public static String getTourDistanceAsString(RoutingContainer results) {
		double value = 0;
		Collection<RoutingResult> resultValues = results.getResultValues();
		for (RoutingResult result: resultValues) {
			value += result.getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDistance().getValue();
		}
		String returnValue = null;
		// At 1000 or more the value is shown in km with one decimal: 12345 gives
		// round(123.45)=123, then 123/10.0 = "12.3 km". Below 1000 it is rounded to whole metres,
		// so 845.6 gives "846 m".
		if (value >= 1000) {
			value = Math.round(value / 100) / 10.0;
			returnValue = Double.toString(value) + " km";
		} else {
			long intValue = Math.round(value);
			returnValue = Integer.toString((int)intValue) + " m";
		}
		return returnValue;

	}	
	
	public static double getTourDuration(RoutingContainer results) {
		double tourDuration = 0;
		Collection<RoutingResult> resultValues = results.getResultValues();
		for (RoutingResult result: resultValues) {
			tourDuration += result.getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDuration().getValue();
		}
		// The sum is treated as seconds, the same way the string method treats it, so dividing by
		// 60 gives minutes. For example, 5430 gives 90.5.
		return tourDuration / 60;
	}

	public static String getTourDurationAsString(RoutingContainer results) {
		double duration = 0;
		Collection<RoutingResult> resultValues = results.getResultValues();
		for (RoutingResult result: resultValues) {
			duration += result.getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDuration().getValue();
		}
		String returnValue = null;
		// For 5430 seconds, stunden is 5430/3600 = 1 and minute is (5430 % 3600)/60 = 1830/60 =
		// 30, giving "1 Stunde 30 Minuten". Below one hour only truncated minutes are shown, so
		// 119 gives "1 Minute" and 59 gives "0 Minuten".
		if (duration >= 3600) {
			
			int minute = (int) (duration % 3600) / 60;
			int stunden = (int) duration / 3600;
			
			String minString;			
			if (minute == 1) {
				minString = Integer.toString(minute).concat(" Minute");
			}
			else {
				minString = Integer.toString(minute).concat(" Minuten");
			}
			
			String stundenString;
			if (stunden == 1) {
				stundenString = Integer.toString(stunden).concat(" Stunde");
			}
			else {
				stundenString = Integer.toString(stunden).concat(" Stunden");
			}
			returnValue = stundenString + " " + minString;
		} else {
			int minute = (int) duration / 60;
			
			String timeString;
			if (minute == 1) {
				timeString = Integer.toString(minute).concat(" Minute");
			}
			else {
				timeString = Integer.toString(minute).concat(" Minuten");
			}
			returnValue = timeString;
		}
		return returnValue;

	}	
	
	public static String getTourGeometryString(RoutingContainer results) {
		String response = new String();
		Collection<RoutingResult> resultValues = results.getResultValues();
		for (RoutingResult result: resultValues) {
			// Geometries are joined with single spaces in the container's iteration order. An
			// empty container gives an empty string.
			if (response.length() > 0) {
				response = response.concat(" ");
			}
			response = response.concat(result.getRoutes().get(0).getLegs().get(0).getSteps().get(0).getGeom());
		}
		return response;
	}
	
	
}
