/*
 * Runs the onboarding step that asks for fine-location permission and then sends the user on, to
 * UploadPhotoProfileActivity when permission is granted or to SelectCityActivity when it is
 * denied. Once permission is granted it builds a Google Play services location client. When that
 * client connects, onConnected calls requestUserLocation, which takes the last known fix and
 * stores its latitude and longitude in Preferences. GeocodeTask fetches reverse-geocoding JSON for
 * a fix on a background thread. On the UI thread it stores the city, country code and province
 * from that JSON. The Preferences keys lat_user, lng_user and city_user are shared state that
 * decides whether a new fix triggers another geocode.
 */
package com.android.slidingmenu.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.slidingmenu.util.GPSTracker;
import com.android.slidingmenu.util.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quimica.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPermisionActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public GPSTracker gpsTracker;
    public Button okButton;
    private GoogleApiClient googleApiClient;
    /**
     * The request code used to ask for the ACCESS_FINE_LOCATION permission.
     */
    private final int permissionRequestCode = 123;
    /**
     * Used only when no last known location exists: high-accuracy updates requested every 5000 ms,
     * accepted as often as every 1000 ms.
     */
    private LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000L).setFastestInterval(1000L);

    /**
     * Coordinates travel in the task's fields; the empty String[] only satisfies execute, and
     * loadGeocodeJson ignores it.
     */
    private void geocodePosition(double latitude, double longitude) {
        new GeocodeTask(latitude, longitude).execute(new String[0]);
    }

    /**
     * Blocking call that must run off the UI thread, which is why GeocodeTask calls it. It builds
     * a reverse-geocoding URL from the configured base URL, API key and "lat,lng", for example
     * latlng=40.4,-3.7. Any network failure leaves the builder empty, new JSONObject("") then
     * throws, and the method returns an empty object, so callers always get a non-null JSONObject.
     */
    private JSONObject fetchGeocodeJson(double latitude, double longitude) {
        // INTENTA HACER UNA PETICION HTTP PARA QUE TRAIGA LOS DATOS EN FORMATOO JSON QUE PROVIENEN DE LAS COORDENADAS GPS
        String uri = getString(R.string.url_maps) + "/api/geocode/json?key="
                +getString(R.string.key_geocoding)
                +"&latlng="+ latitude + "," + longitude
                + "&sensor=false";

        HttpGet httpGet = new HttpGet(uri);

        // Sets up parameters
        HttpParams httpParameters = new BasicHttpParams();
        // Only the connection timeout is set, at 12 seconds; reading the response has no timeout
        // of its own here.
        int timeoutConnection = 12000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        HttpClient client = new DefaultHttpClient(httpParameters);
        StringBuilder builder = new StringBuilder();

        try {
            HttpResponse response = client.execute(httpGet);
            InputStream stream = response.getEntity().getContent();
            // The reader decodes UTF-8 with an 8-character buffer; lines are joined without
            // separators, which JSON parsing does not need.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(builder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * If permission is already held, this connects and moves straight on. Otherwise it requests
     * with permissionRequestCode, and navigation happens in onRequestPermissionsResult.
     */
    public void initOkButton() {
        okButton = (Button) findViewById(R.id.btn_ok_permision);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo");
                // When permission is already held it connects and moves on without waiting for the
                // connection. When it is not, the request result comes back through
                // onRequestPermissionsResult with code 123.
                if (ContextCompat.checkSelfPermission(RequestPermisionActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // You can directly ask for the permission.
                    ActivityCompat.requestPermissions(RequestPermisionActivity.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            permissionRequestCode);

                    Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo 1111111111111");

                } else {
                    Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo 222222222222");
                    // You already have permission
                    connectGoogleApi();

                    Intent uploadPhotoProfileActivity = new Intent(RequestPermisionActivity.this, UploadPhotoProfileActivity.class);
                    // TYPE 1 is the same extra that onRequestPermissionsResult sends on its
                    // granted path, so UploadPhotoProfileActivity receives the same value on both
                    // routes.
                    uploadPhotoProfileActivity.putExtra("TYPE", 1);
                    RequestPermisionActivity.this.startActivity(uploadPhotoProfileActivity);
                    finish();
                }
            }
        });
    }

    /**
     * Geocodes a fix when it has moved at least 5000 m from the stored position, or when no city
     * has been stored yet. A latitude of exactly 0 is treated as no fix and ignored. A missing
     * stored value counts as 0, so the first fix is measured from (0,0) and is almost always 5000
     * m or more away, which saves it and geocodes it. distanceTo returns meters.
     */
    public void updateUserPosition(double latitude, double longitude) {
        Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo getPositionUser ");
        Log.wtf("RTE", "getPositionUser values gps: " + latitude + " lon: " + longitude);
        if (latitude != 0) {
            double lat = 0, lng = 0;
            if (Preferences.containsKey("lat_user", RequestPermisionActivity.this)) {
                lat = Double.parseDouble(Preferences.getString("lat_user", RequestPermisionActivity.this));
            }
            if (Preferences.containsKey("lng_user", RequestPermisionActivity.this)) {
                lng = Double.parseDouble(Preferences.getString("lng_user", RequestPermisionActivity.this));
            }
            Location prevLocation = new Location("One");
            prevLocation.setLatitude(lat);
            prevLocation.setLongitude(lng);
            Location newLocation = new Location("Two");
            newLocation.setLatitude(latitude);
            newLocation.setLongitude(longitude);
            float dist = prevLocation.distanceTo(newLocation);
            if (dist >= 5000) {
                Log.wtf("RTE", "getPositionUser latitudddddddddd xxxxxxxxxxxxx ");
                Log.wtf("RTE", "LATITUD RequestActivityActivityVVVV: " + latitude);
                Log.wtf("RTE", "LONGITUD RequestActivityActivityVVVV: " + longitude);
                //GUARDA LOS DATOS GPS EN PREFERENCES
                Preferences.putString("lat_user", "" + latitude, RequestPermisionActivity.this);
                Preferences.putString("lng_user", "" + longitude, RequestPermisionActivity.this);
                //HILO PARA TRAER LOS DATOS GEOGRAFICOS
                geocodePosition(latitude, longitude);
            } else {
                Log.wtf("RTE", "no ha pasado los 5000");
                // Under 5000 m the stored position is left unchanged here. A geocode still runs if
                // an earlier one never stored city_user, for example after a failed request.
                if (!Preferences.containsKey("city_user", RequestPermisionActivity.this)) {
                    geocodePosition(latitude, longitude);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Location work starts only here, because connect() returns before the client is
        // connected.
        requestUserLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * On Android M and later it asks for coarse and fine location under code 8695 if neither is
     * held. onRequestPermissionsResult passes that code straight to super, so no navigation
     * follows from it. With a last known fix it stores and geocodes. Without one it asks the
     * connected client for periodic updates. Below M, where location permission is granted at
     * install, it skips the check and also builds a GPSTracker when there is no fix.
     */
    public void requestUserLocation() {
        Location mylocation = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 8695);
            } else {
                if (googleApiClient != null) {
                    mylocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                }
                if (mylocation == null) {
                    if (googleApiClient != null) {
                        if (googleApiClient.isConnected()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                        }
                    }
                } else {
                    Log.wtf("RTE", "LATITUD RequestPermisionActivity: " + mylocation.getLatitude());
                    Log.wtf("RTE", "LONGITUD RequestPermisionActivity: " + mylocation.getLongitude());
                    // updateUserPosition runs before lat_user and lng_user are overwritten, so it
                    // compares the new fix with the previous one. The writes afterwards store the
                    // latest fix even when it moved less than 5000 m.
                    updateUserPosition(mylocation.getLatitude(), mylocation.getLongitude());
                    //GUARDA LOS DATOS GPS EN PREFERENCES
                    Preferences.putString("lat_user", "" + mylocation.getLatitude(), RequestPermisionActivity.this);
                    Preferences.putString("lng_user", "" + mylocation.getLongitude(), RequestPermisionActivity.this);
                }
            }
        } else {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                mylocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }

            if (mylocation == null) {
                Log.d("RTE", "location null");
                gpsTracker = new GPSTracker(RequestPermisionActivity.this);
                if (googleApiClient != null) {
                    if (googleApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                    }
                }
            } else {
                Log.wtf("RTE", "LATITUD RequestpermisionActivityAA: " + mylocation.getLatitude());
                Log.wtf("RTE", "LONGITUD RequestpermisionActivityAA: " + mylocation.getLongitude());
                // This path geocodes every fix without the 5000 m check that updateUserPosition
                // applies on M and later.
                geocodePosition(mylocation.getLatitude(), mylocation.getLongitude());
                //GUARDA LOS DATOS GPS EN PREFERENCES
                Preferences.putString("lat_user", "" + mylocation.getLatitude(), RequestPermisionActivity.this);
                Preferences.putString("lng_user", "" + mylocation.getLongitude(), RequestPermisionActivity.this);
            }
        }
    }

    /**
     * Builds the client and calls connect(), which returns at once; the isConnected check right
     * after is normally false, and the real work follows in onConnected. On M and later without
     * permission it instead requests it under code 7851, which onRequestPermissionsResult also
     * passes to super.
     */
    public void connectGoogleApi() {
        Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo connectGoogle 11111");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo connectGoogle 222222222");
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 7851);

                Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo connectGoogle 333333333");
            } else {
                Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo connectGoogle 444444444444");
                googleApiClient = new GoogleApiClient.Builder(RequestPermisionActivity.this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(RequestPermisionActivity.this)
                        .addOnConnectionFailedListener(RequestPermisionActivity.this)
                        .build();

                googleApiClient.connect();

                if (googleApiClient != null && googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                }
            }
        } else {
            Log.wtf("RTE", "solicitooooooo permiso de posicionamientoooooooooooooooooo connectGoogle 55555555");
            googleApiClient = new GoogleApiClient.Builder(RequestPermisionActivity.this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(RequestPermisionActivity.this)
                    .addOnConnectionFailedListener(RequestPermisionActivity.this)
                    .build();

            googleApiClient.connect();

            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_permision);

        // INICIALIZA BOTON
        initOkButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed only while the client is connected; before a connection no updates
        // can have been requested.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * An empty grantResults, as after a cancelled dialog, counts as denied and goes to
     * SelectCityActivity. Both outcomes finish this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Make sure it's our original ACCESS_FINE_LOCATION request
        if (permissionRequestCode == requestCode) {

            // Only grantResults[0] is checked, which is fine location, the single permission
            // requested with code 123.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                connectGoogleApi();

                Intent takePhotoActivity = new Intent(RequestPermisionActivity.this, UploadPhotoProfileActivity.class);
                takePhotoActivity.putExtra("TYPE", 1);
                startActivity(takePhotoActivity);
                finish();

            } else {

                // The onboarding extra is sent so SelectCityActivity can tell it was reached from
                // this step, where the user chose not to share location.
                Intent selectCityActivity = new Intent(RequestPermisionActivity.this, SelectCityActivity.class);
                selectCityActivity.putExtra("onboarding", true);
                startActivity(selectCityActivity);
                finish();

            }


        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs fetchGeocodeJson on a worker thread, and onPostExecute
     * parses on the UI thread, where it is safe to touch the activity. The coordinates are fixed
     * when the task is constructed.
     */
    public class GeocodeTask extends AsyncTask {
        double latitude;
        double longitude;

        public GeocodeTask(double lt, double lg) {
            latitude = lt;
            longitude = lg;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because geocodePosition passes a String[] as the varargs array
            // itself.
            return loadGeocodeJson((String[]) params);
        }

        protected String loadGeocodeJson(String... params) {
            JSONObject json;
            json = fetchGeocodeJson(latitude, longitude);
            return json.toString();
        }

        @Override
        protected void onPostExecute(Object o) {
            String json = (String) o;
            parseAddressComponents(json);
        }

        /**
         * Reads only the first result. A status other than OK, an empty results array, or a
         * component missing a field ends the parse, leaving whatever was already stored. Each
         * component is matched on its first type only. For example,
         * {"long_name":"Lyon","short_name":"Lyon","types":["locality","political"]} stores
         * city_user "Lyon". A "country" component stores its short_name, such as "FR", and
         * "administrative_area_level_2" stores province from long_name.
         */
        protected void parseAddressComponents(String json) {
            // The base onPostExecute does nothing, so this call has no effect on the parse.
            super.onPostExecute(json);
            Log.wtf("RTE", "RequestPermisionActivity, onPostExecuteeeeeee");
            // json comes from JSONObject.toString, so a failed fetch arrives as "{}" rather than
            // null, and getString("status") then throws into the catch below.
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    Log.d("quimicaT", "json: " + json);

                    if (jsonObj.getString("status")
                            .equalsIgnoreCase("OK")) {


                        JSONArray resultJsonArray = jsonObj.getJSONArray("results")
                                .getJSONObject(0)
                                .getJSONArray("address_components");

                        int max = resultJsonArray.length();
                        for (int i = 0; i < max; i++) {
                            JSONObject addr = resultJsonArray.getJSONObject(i);
                            String long_name = addr.getString("long_name");
                            String short_name = addr.getString("short_name");
                            String type = addr.getJSONArray("types").getString(0);
                            if (type.equalsIgnoreCase("locality")) {
                                Preferences.putString("city_user", "" + long_name, RequestPermisionActivity.this);
                                Log.wtf("RTE", "RequestPermisionActivity, CITY_USERRRRRRRRRRRRRRRRRRR:" + long_name);
                            }
                            if (type.equalsIgnoreCase("country")) {
                                Preferences.putString("country_user", "" + short_name, RequestPermisionActivity.this);
                                Log.wtf("RTE", "RequestPermisionActivity, COUNTRY_USERRRRRRRRRRRRRRRRRRR:" + short_name);
                            }
                            if (type.equalsIgnoreCase("administrative_area_level_2")) {
                                Preferences.putString("province", "" + long_name, RequestPermisionActivity.this);
                                Log.wtf("RTE", "RequestPermisionActivity, PROVINCE_USERRRRRRRRRRRRRRRRRRR:" + long_name);
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
