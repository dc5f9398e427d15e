/*
 * Typing in the search field sends the trimmed text to predictCities, which fills the list from
 * the maps host's autocomplete answer. Tapping a row passes its prediction to chooseCity, which
 * geocodes the place id and stores the address parts and coordinates in Preferences before
 * leaving. Both requests go through get, which runs the call on OkHttp's thread and hands the
 * parsed JSON to a JsonAnswer on the main thread. A JSON error at any step shows a toast and
 * leaves both the stored values and the screen as they were.
 */
package com.android.slidingmenu.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.slidingmenu.adapters2.CityAdapter;
import com.android.slidingmenu.adapters2.CityPrediction;
import com.android.slidingmenu.util.Preferences;
import com.quimica.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The city chooser, for a user whose location is unknown: the maps host predicts the places
 * that match what the user types, and the chosen one, geocoded by its place id, becomes the
 * user's city, province, country and position. In the onboarding (extra "onboarding") the
 * profile photo comes next; from the game or the near list the user goes back there.
 */
public class SelectCityActivity extends Activity {

	private final OkHttpClient client = new OkHttpClient();
	private EditText searchField;
	private CityAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_city);

		searchField = (EditText) findViewById(R.id.searchCity);
		ListView cityList = (ListView) findViewById(R.id.listCities);
		adapter = new CityAdapter(this, new ArrayList<CityPrediction>());
		cityList.setAdapter(adapter);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseCity((CityPrediction) adapter.getItem(position));
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit starts a new request, so fast typing can leave several answers in
				// flight at once.
				predictCities(s.toString().trim());
			}
		});
	}

	/** Lists the places predicted for the text; an answer for an older text is dropped. */
	private void predictCities(final String input) {
		// Empty text clears the list without asking the host.
		if (input.isEmpty()) {
			adapter.updateCities(new ArrayList<CityPrediction>());
			return;
		}
		get("/api/place/autocomplete/json?types=(cities)&input=" + Uri.encode(input), new JsonAnswer() {
			@Override
			public void onAnswer(JSONObject json) throws JSONException {
				// Drops an answer that arrives after the text has changed. For example, an answer
				// for "Ma" that comes back after the user has typed "Mad" no longer matches the
				// field and is ignored. The field is trimmed the same way as input, so a trailing
				// space alone does not discard an answer.
				if (!input.equals(searchField.getText().toString().trim())) {
					return;
				}
				List<CityPrediction> cities = new ArrayList<CityPrediction>();
				JSONArray predictions = json.getJSONArray("predictions");
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject prediction = predictions.getJSONObject(i);
					// A prediction without a description or place_id throws, so the whole answer
					// is dropped and the list keeps its old rows.
					cities.add(new CityPrediction(prediction.getString("description"), prediction.getString("place_id")));
				}
				adapter.updateCities(cities);
			}
		});
	}

	private void chooseCity(CityPrediction city) {
		get("/api/geocode/json?place_id=" + Uri.encode(city.getPlaceId()), new JsonAnswer() {
			@Override
			public void onAnswer(JSONObject json) throws JSONException {
				// Only the first result is used. An empty results array throws a JSONException,
				// which shows the server-error toast and stores nothing.
				JSONObject place = json.getJSONArray("results").getJSONObject(0);
				JSONArray components = place.getJSONArray("address_components");
				for (int i = 0; i < components.length(); i++) {
					JSONObject component = components.getJSONObject(i);
					// Only each component's first type is checked, so a component whose matching
					// type is not listed first is skipped.
					String type = component.getJSONArray("types").getString(0);
					if (type.equals("locality")) {
						Preferences.putString("city_user", component.getString("long_name"), SelectCityActivity.this);
					} else if (type.equals("administrative_area_level_2")) {
						Preferences.putString("province", component.getString("long_name"), SelectCityActivity.this);
					} else if (type.equals("country")) {
						// The country is stored by its short code; the city and province by their
						// long names.
						Preferences.putString("country_user", component.getString("short_name"), SelectCityActivity.this);
					}
				}
				JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
				Preferences.putString("lat_user", "" + location.getDouble("lat"), SelectCityActivity.this);
				Preferences.putString("lng_user", "" + location.getDouble("lng"), SelectCityActivity.this);

				// During onboarding the photo upload follows. Otherwise finish alone returns to
				// the screen that opened this one.
				if (getIntent().getBooleanExtra("onboarding", false)) {
					Intent uploadPhotoProfileActivity = new Intent(SelectCityActivity.this, UploadPhotoProfileActivity.class);
					uploadPhotoProfileActivity.putExtra("TYPE", 1);
					startActivity(uploadPhotoProfileActivity);
				}
				finish();
			}
		});
	}

	/**
	 * Lets an answer throw JSONException so get can turn every parse error into a single toast.
	 */
	private interface JsonAnswer {
		void onAnswer(JSONObject json) throws JSONException;
	}

	/** Asks the maps host; the answer reaches the main thread, a failure shows its message. */
	private void get(String path, final JsonAnswer answer) {
		Request request = new Request.Builder()
				.url(getString(R.string.url_maps) + path + "&language=es&key=" + getString(R.string.key_geocoding))
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SelectCityActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read here on OkHttp's thread, because reading it is blocking I/O;
				// only the resulting string goes to the main thread.
				final String body = response.body().string();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							answer.onAnswer(new JSONObject(body));
						} catch (JSONException e) {
							Toast.makeText(SelectCityActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
