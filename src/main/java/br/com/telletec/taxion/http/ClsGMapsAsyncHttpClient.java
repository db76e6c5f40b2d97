/*
 * Wraps the loopj HTTP client for the Google Maps web service: geocode and directions build a URL
 * from a method name, send the request through a shared client picked by the calling thread, and
 * turn each JSON response into a call on every registered IneGMapsHttp listener. The handler
 * callbacks feed the private onGeocodeHttp and onDirectionsHttp helpers, which fan results out in
 * registration order. Listeners must be added with addListener before a request is issued, because
 * on a thread without a Looper the callbacks run before get returns.
 */
package br.com.telletec.taxion.http;

import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.ui.App;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClsGMapsAsyncHttpClient extends AsyncHttpClient {

    /**
     * Resolved once when the class loads, so App.getContext() must already return a usable context
     * at that moment.
     */
    static final String API_URL = App.getContext().getString(R.string.gmaps_url);
    static final String API_FORMAT = "/json";

    /**
     * Both clients are static and shared by every instance of this class and are what requests
     * actually go through.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private List<IneGMapsHttp> gMapsHttpListeners = new ArrayList<IneGMapsHttp>();

    public ClsGMapsAsyncHttpClient() {
        super();
        super.setTimeout(25000);
    }

    /**
     * For example, method "geocode" yields API_URL followed by "geocode/json".
     */
    private String getAbsoluteUrl(String method) {
        return API_URL + method + API_FORMAT;
    }

    /**
     * A null params object selects the loopj overload that sends no query string at all.
     */
    public void get(String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params != null) {
            getWcf().get(getAbsoluteUrl(method), params, responseHandler);
        } else {
            getWcf().get(getAbsoluteUrl(method), responseHandler);
        }

    }

    public void post(String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(getAbsoluteUrl(method), params, responseHandler);
    }

    /**
     * Looper.myLooper() is null on threads that never prepared a Looper, and loopj's asynchronous
     * client needs one to post its callbacks, so such threads get the blocking SyncHttpClient,
     * which runs the handler on the calling thread instead.
     */
    private static AsyncHttpClient getWcf() {
        AsyncHttpClient result = null;
        Looper lo = Looper.myLooper();
        if (lo == null)
            result = syncHttpClient;
        else
            result = asyncHttpClient;

        return result;
    }

    /**
     * latLngOri and type are not sent to the server; they are captured by the handler and echoed
     * back to listeners so a caller can match a reply to its request. SUCESS here only means the
     * HTTP call returned a JSON object, because the body's own status field is not inspected and
     * the raw JSON text is forwarded.
     */
    public void geocode(final LatLng latLngOri, final IneGMapsHttp.TypeFindGeocode type, RequestParams params) {

        get("geocode", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                onGeocodeHttp(IneGMaps.TypeRespGMaps.SUCESS, latLngOri, res.toString(), type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onGeocodeHttp(IneGMaps.TypeRespGMaps.FAILURE, latLngOri, null, type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onGeocodeHttp(IneGMaps.TypeRespGMaps.FAILURE, latLngOri, null, type);
            }
        });


    }

    public void directions(final int id, RequestParams params) {

        get("directions", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                // Defaults describe a failed parse: FAILURE, empty strings and no destination are
                // what listeners get unless the body's status reads "OK" in any letter case.
                String distance = "";
                String duration = "";
                ClsDestiny mDestiny = null;
                IneGMaps.TypeRespGMaps typeResp = IneGMaps.TypeRespGMaps.FAILURE;

                super.onSuccess(statusCode, headers, res);
                try {
                    if (res.getString("status").toUpperCase().equals("OK")) {
                        typeResp = IneGMaps.TypeRespGMaps.SUCESS;

                        // Sums the traffic-aware durations over every leg of the first route; for
                        // legs of 300 and 420 seconds, duration becomes "720". A leg lacking
                        // duration_in_traffic aborts only this block, leaving duration "" while
                        // distance is still computed below.
                        try {
                            long mDuration = 0;
                            int countLegs = res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").length();
                            for (int i = 0; i < countLegs; i++) {
                                mDuration = mDuration + res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(i).getJSONObject("duration_in_traffic").getLong("value");
                            }
                            duration = String.valueOf(mDuration);
                        } catch (Exception ex) {
                        }

                        try {
                            long mDistance = 0;
                            int countLegs = res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").length();
                            for (int i = 0; i < countLegs; i++) {
                                mDistance = mDistance + res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(i).getJSONObject("distance").getLong("value");
                            }
                            distance = String.valueOf(mDistance);
                        } catch (Exception ex) {
                        }

                        // The destination comes from the end of the first leg only, with its
                        // latitude and longitude stored as strings in ClsDestiny.
                        try {
                            String formatted_address = res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getString("end_address");
                            double latitude = res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("end_location").getDouble("lat");
                            double longitude = res.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("end_location").getDouble("lng");
                            mDestiny = new ClsDestiny(formatted_address, String.valueOf(latitude), String.valueOf(longitude));
                        } catch (Exception ex) {
                        }

                    }
                } catch (Exception err) {
                }

                onDirectionsHttp(typeResp, id, distance, duration, mDestiny);
            }

            // Failure paths pass null for distance, duration and destiny, whereas a non-OK success
            // passes empty strings, so listeners must handle both forms.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                super.onFailure(statusCode, headers, res, e);
                onDirectionsHttp(IneGMaps.TypeRespGMaps.FAILURE, id, null, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
                super.onFailure(statusCode, headers, e, res);
                onDirectionsHttp(IneGMaps.TypeRespGMaps.FAILURE, id, null, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onDirectionsHttp(IneGMaps.TypeRespGMaps.FAILURE, id, null, null, null);
            }
        });


    }

    /**
     * Each listener is called in the order it was added; a listener registered twice is called
     * twice.
     */
    private void onGeocodeHttp(IneGMaps.TypeRespGMaps typeResp, LatLng latLngOri, String result, IneGMapsHttp.TypeFindGeocode type) {
        for (IneGMapsHttp listener : gMapsHttpListeners) {
            listener.onGeocodeHttp(typeResp, latLngOri, result, type);
        }
    }

    private void onDirectionsHttp(IneGMaps.TypeRespGMaps typeResp, int id, String distance, String duration, ClsDestiny destiny) {
        for (IneGMapsHttp listener : gMapsHttpListeners) {
            listener.onDirectionsHttp(typeResp, id, distance, duration, destiny);
        }
    }

    public void addListener(IneGMapsHttp listener) {
        gMapsHttpListeners.add(listener);
    }

    public interface IneGMapsHttp {
        void onGeocodeHttp(IneGMaps.TypeRespGMaps typeResp, LatLng latLngOri, String result, TypeFindGeocode type);

        void onDirectionsHttp(IneGMaps.TypeRespGMaps typeResp, int id, String distance, String deuration, ClsDestiny destiny);

        /**
         * Carried through geocode untouched so the listener can tell which lookup the result
         * belongs to.
         */
        enum TypeFindGeocode {
            GOOGLE, MAPLINK
        }
    }
}
