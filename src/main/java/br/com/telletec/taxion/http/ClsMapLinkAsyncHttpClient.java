/*
 * Wraps the loopj HTTP client for the MapLink address service: geocode serializes a JSON request
 * body, posts it to the GetAddressWithNamePost method, and hands the raw JSON reply to every
 * registered IneMapLinkHttp listener. Requests go through shared static clients chosen by whether
 * the calling thread has a Looper, as in the Google Maps client, so without a Looper the post
 * blocks and listeners fire before geocode returns.
 */
package br.com.telletec.taxion.http;

import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.IneMapLink;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClsMapLinkAsyncHttpClient extends AsyncHttpClient {

    static final String API_URL = App.getContext().getString(R.string.maplink_url);

    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private List<IneMapLinkHttp> mapLinkHttpListeners = new ArrayList<IneMapLinkHttp>();

    public ClsMapLinkAsyncHttpClient() {
        super();
        super.setTimeout(25000);
    }

    /**
     * Unlike the Google Maps client, no format suffix is appended; the method name is the last
     * path segment.
     */
    private String getAbsoluteUrl(String method) {
        return API_URL + method;
    }

    public void get(String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params != null) {
            getWcf().get(getAbsoluteUrl(method), params, responseHandler);
        } else {
            getWcf().get(getAbsoluteUrl(method), responseHandler);
        }

    }

    /**
     * Both overloads send the body with content type application/json; AppSingleton's context is
     * what loopj uses to group requests for later cancellation.
     */
    public void post(String method, StringEntity params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(AppSingleton.getContext(), getAbsoluteUrl(method), params, "application/json", responseHandler);
    }

    public void post(String method, ByteArrayEntity params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(AppSingleton.getContext(), getAbsoluteUrl(method), params, "application/json", responseHandler);
    }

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
     * The JSONObject is converted to its text and then to UTF-8 bytes; latLngOri is never sent but
     * is returned to listeners to identify the request.
     */
    public void geocode(final LatLng latLngOri, JSONObject params) {

        ByteArrayEntity param = null;

        try {
            param = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
        } catch (Exception err) {
        }

        post("GetAddressWithNamePost", param, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                // An exception thrown by a listener on the success path is caught here and
                // dropped, while on the failure paths it propagates to loopj.
                try {

                    onGeocodeHttp(IneMapLink.TypeRespMapLink.SUCESS, latLngOri, res.toString());

                } catch (Exception err) {
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
            }
        });


    }

    private void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result) {
        for (IneMapLinkHttp listener : mapLinkHttpListeners) {
            listener.onGeocodeHttp(typeResp, latLngOri, result);
        }
    }

    public void addListener(IneMapLinkHttp listener) {
        mapLinkHttpListeners.add(listener);
    }

    public interface IneMapLinkHttp {
        void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result);
    }
}
