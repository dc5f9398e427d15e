/*
 * Part of the stub server (see StubServer): the maps host (url_maps), from a small table of
 * Spanish places. /maps/api/geocode/json answers reverse geocoding (latlng=lat,lng: the places
 * nearest first) and a place id (place_id=); /maps/api/place/autocomplete/json predicts the
 * places whose name, or a word of it, starts with the input (accents and case aside).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PlacesApi {

	static final class Place {
		final String id, name, province;
		final double lat, lng;

		Place(String name, String province, double lat, double lng) {
			this.id = "place-" + normalize(name).replace(' ', '-');
			this.name = name;
			this.province = province;
			this.lat = lat;
			this.lng = lng;
		}

		/** Great-circle distance in km. */
		double distanceTo(double toLat, double toLng) {
			double dLat = Math.toRadians(toLat - lat), dLng = Math.toRadians(toLng - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(toLat)) * Math.pow(Math.sin(dLng / 2), 2);
			return 12742 * Math.asin(Math.sqrt(a));
		}
	}

	/** Every place is in Spain (country "España", "ES"). */
	static final List<Place> PLACES = List.of(
			new Place("Madrid", "Madrid", 40.4168, -3.7038),
			new Place("Alcalá de Henares", "Madrid", 40.4818, -3.3643),
			new Place("Getafe", "Madrid", 40.3057, -3.7329),
			new Place("Móstoles", "Madrid", 40.3223, -3.8650),
			new Place("Barcelona", "Barcelona", 41.3851, 2.1734),
			new Place("Badalona", "Barcelona", 41.4500, 2.2474),
			new Place("Sabadell", "Barcelona", 41.5433, 2.1094),
			new Place("Terrassa", "Barcelona", 41.5632, 2.0089),
			new Place("Valencia", "Valencia", 39.4699, -0.3763),
			new Place("Gandia", "Valencia", 38.9680, -0.1819),
			new Place("Torrent", "Valencia", 39.4371, -0.4655),
			new Place("Sevilla", "Sevilla", 37.3891, -5.9845),
			new Place("Dos Hermanas", "Sevilla", 37.2828, -5.9209),
			new Place("Écija", "Sevilla", 37.5422, -5.0826),
			new Place("Málaga", "Málaga", 36.7213, -4.4214),
			new Place("Marbella", "Málaga", 36.5101, -4.8825),
			new Place("Fuengirola", "Málaga", 36.5398, -4.6247),
			new Place("Bilbao", "Bizkaia", 43.2630, -2.9350),
			new Place("Getxo", "Bizkaia", 43.3569, -3.0117),
			new Place("Barakaldo", "Bizkaia", 43.2956, -2.9973));

	/** How many places a reverse geocoding answers. */
	private static final int NEAREST = 5;

	static void register(final StubServer server) {
		// The key parameter is never read, so a request without a key still gets its answer,
		// unlike the Google Maps APIs, which answer REQUEST_DENIED without a valid key.
		server.route("/maps/api/geocode/json", PlacesApi::geocode);
		server.route("/maps/api/place/autocomplete/json", PlacesApi::autocomplete);
	}

	static JsonObject geocode(Request request) {
		List<Place> found = new ArrayList<Place>();
		String latlng = request.get("latlng");
		if (latlng != null) {
			final double lat = Double.parseDouble(latlng.split(",")[0].trim());
			final double lng = Double.parseDouble(latlng.split(",")[1].trim());
			found.addAll(PLACES);
			found.sort(Comparator.comparingDouble(place -> place.distanceTo(lat, lng)));
			// Any latlng, even one far outside Spain, gets the five nearest places of this table
			// and never ZERO_RESULTS, unlike the Geocoding API, which answers the addresses at the
			// point itself.
			found = found.subList(0, NEAREST);
		} else if (request.get("place_id") != null) {
			for (Place place : PLACES) {
				if (place.id.equals(request.get("place_id"))) {
					found.add(place);
				}
			}
		} else {
			return status("INVALID_REQUEST");
		}
		JsonObject answer = status(found.isEmpty() ? "ZERO_RESULTS" : "OK");
		JsonArray results = new JsonArray();
		for (Place place : found) {
			JsonObject result = new JsonObject();
			JsonArray components = new JsonArray();
			components.add(component(place.name, place.name, "locality"));
			components.add(component(place.province, place.province, "administrative_area_level_2"));
			components.add(component("España", "ES", "country"));
			result.add("address_components", components);
			result.addProperty("formatted_address", description(place));
			JsonObject location = new JsonObject();
			location.addProperty("lat", place.lat);
			location.addProperty("lng", place.lng);
			JsonObject geometry = new JsonObject();
			geometry.add("location", location);
			result.add("geometry", geometry);
			result.addProperty("place_id", place.id);
			results.add(result);
		}
		answer.add("results", results);
		return answer;
	}

	static JsonObject autocomplete(Request request) {
		String input = normalize(request.get("input", "").trim());
		JsonArray predictions = new JsonArray();
		for (Place place : PLACES) {
			String name = normalize(place.name);
			// Only the table's places are predicted, and only by the start of the name or of one
			// of its words, unlike the Places API, which predicts from all its places.
			if (!input.isEmpty() && (name.startsWith(input) || name.contains(" " + input))) {
				JsonObject prediction = new JsonObject();
				prediction.addProperty("description", description(place));
				prediction.addProperty("place_id", place.id);
				predictions.add(prediction);
			}
		}
		JsonObject answer = status(predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
		answer.add("predictions", predictions);
		return answer;
	}

	private static JsonObject status(String status) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return answer;
	}

	private static JsonObject component(String longName, String shortName, String type) {
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName);
		JsonArray types = new JsonArray();
		types.add(type);
		types.add("political");
		component.add("types", types);
		return component;
	}

	private static String description(Place place) {
		return place.name + ", " + place.province + ", España";
	}

	private static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}
}
