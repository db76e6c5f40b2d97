/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.GeoDataApi,
 * written for the Taxion project (no Google code).
 * Predictions and place details come over HTTP from the base URL in the application's manifest
 * meta-data "com.google.android.geo.API_URL" (e.g. http://127.0.0.1:8787/maps/api/):
 *   GET <base>place/autocomplete/json?input=..[&location=lat,lng]
 *       {"status":"OK","predictions":[{"place_id":"..","description":".."}]}
 *   GET <base>place/details/json?placeid=..
 *       {"status":"OK","result":{"place_id":"..","geometry":{"location":{"lat":..,"lng":..}}}}
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeoDataApi {

    GeoDataApi() {
    }

    /**
     * The filter argument is ignored here, unlike Google Play services, which applies it to the
     * predictions.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer await(long time, TimeUnit units) {
                List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                try {
                    String path = "place/autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8");
                    if (bounds != null) {
                        // Only the midpoint of the bounds is sent, as location and with no radius,
                        // whereas Google Play services biases the predictions to the whole bounds.
                        path += "&location=" + (bounds.southwest.latitude + bounds.northeast.latitude) / 2
                                + "," + (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
                    }
                    JSONObject json = get(client.getContext(), path, units.toMillis(time));
                    if (!json.getString("status").equals("OK")) {
                        return new AutocompletePredictionBuffer(new Status(Status.ERROR), predictions);
                    }
                    JSONArray array = json.getJSONArray("predictions");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        predictions.add(new AutocompletePrediction(item.getString("place_id"),
                                item.getString("description")));
                    }
                    return new AutocompletePredictionBuffer(new Status(Status.SUCCESS), predictions);
                } catch (Exception e) {
                    return new AutocompletePredictionBuffer(new Status(Status.ERROR),
                            new ArrayList<AutocompletePrediction>());
                }
            }
        };
    }

    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            public PlaceBuffer await(long time, TimeUnit units) {
                List<Place> places = new ArrayList<Place>();
                try {
                    for (String placeId : placeIds) {
                        JSONObject json = get(client.getContext(),
                                "place/details/json?placeid=" + URLEncoder.encode(placeId, "UTF-8"),
                                units.toMillis(time));
                        if (!json.getString("status").equals("OK")) {
                            return new PlaceBuffer(new Status(Status.ERROR), new ArrayList<Place>());
                        }
                        JSONObject location = json.getJSONObject("result").getJSONObject("geometry")
                                .getJSONObject("location");
                        places.add(new Place(new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                    }
                    return new PlaceBuffer(new Status(Status.SUCCESS), places);
                } catch (Exception e) {
                    return new PlaceBuffer(new Status(Status.ERROR), new ArrayList<Place>());
                }
            }
        };
    }

    private static JSONObject get(Context context, String path, long timeoutMillis) throws Exception {
        String base = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.geo.API_URL");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // The await timeout is given separately to the connect and to each read of every
            // request, not as one overall limit as in Google Play services, so await can run
            // longer than asked.
            connection.setConnectTimeout((int) timeoutMillis);
            connection.setReadTimeout((int) timeoutMillis);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
