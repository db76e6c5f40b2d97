/*
 * Forwards results from two asynchronous HTTP clients to every IneGMaps listener registered with
 * addListener: one client for Google geocoding and directions, one for a second geocoding service.
 * The constructor creates both clients and attaches an adapter to each. Request methods build
 * their parameters and return at once. Replies come back later through onGeocode and onDirections,
 * which call the listeners in the order they were added. Geocode replies from both services reach
 * listeners through the same onGeocode call, so a listener cannot tell which service answered.
 */
package br.com.telletec.taxion.control;

import android.util.Log;

import br.com.telletec.taxion.http.ClsGMapsAsyncHttpClient;
import br.com.telletec.taxion.http.ClsGMapsAsyncHttpClient.IneGMapsHttp;
import br.com.telletec.taxion.http.ClsMapLinkAsyncHttpClient;
import br.com.telletec.taxion.http.ClsMapLinkAsyncHttpClient.IneMapLinkHttp;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.model.IneGMaps.TypeRespGMaps;
import br.com.telletec.taxion.model.IneMapLink;
import br.com.telletec.taxion.ui.App;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrGMaps {
    private final String TAG = CtrGMaps.class.getSimpleName();
    private ClsGMapsAsyncHttpClient gMapsApi;
    private ClsMapLinkAsyncHttpClient mapLinkApi;
    private List<IneGMaps> gMapsListeners = new ArrayList<>();

    public CtrGMaps() {
        gMapsApi = new ClsGMapsAsyncHttpClient();
        mapLinkApi = new ClsMapLinkAsyncHttpClient();
        gMapsHttpListener();
        mapLinkHttpListener();
    }

    /**
     * Adapts the Google client's callbacks. The TypeFindGeocode value is only logged and then
     * dropped, so listeners get the same three geocode values whichever search kind produced them.
     */
    private void gMapsHttpListener() {
        gMapsApi.addListener(new IneGMapsHttp() {
            @Override
            public void onGeocodeHttp(TypeRespGMaps typeResp, LatLng latLngOri, String result, TypeFindGeocode type) {
                Log.i(TAG, "onGeocodeHttp: " + typeResp + "|" + latLngOri + "|" + type);
                onGeocode(typeResp, latLngOri, result);
            }

            @Override
            public void onDirectionsHttp(TypeRespGMaps typeResp, int id, String distance, String duration, ClsDestiny destiny) {
                Log.i(TAG, "onDirectionsHttp: " + typeResp + "|" + id + "|" + distance + "|" + duration);
                // on failure the client gives null: the screens read "" as "no estimate"
                onDirections(typeResp, id, distance != null ? distance : "", duration != null ? duration : "", destiny);
            }
        });
    }

    private void mapLinkHttpListener() {
        mapLinkApi.addListener(new IneMapLinkHttp() {
            @Override
            public void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result) {
                Log.i(TAG, "onGeocodeHttp MapLink: " + typeResp + "|" + latLngOri);
                // Maps the second service's response type onto TypeRespGMaps. SUCESS stays SUCESS
                // and every other value becomes FAILURE, so listeners only ever see IneGMaps
                // types.
                if (typeResp == IneMapLink.TypeRespMapLink.SUCESS) {
                    onGeocode(TypeRespGMaps.SUCESS, latLngOri, result);
                } else {
                    onGeocode(TypeRespGMaps.FAILURE, latLngOri, result);
                }
            }
        });
    }

    /**
     * Endereçamento reverso pelo Google.
     *
     * @param latLngOri posição de origem, devolvida no retorno.
     * @param latLng    "latitude,longitude" a pesquisar.
     */
    public void getGeocodeGMapsLatLng(LatLng latLngOri, String latLng) {
        geocodeGMaps(latLngOri, "latlng", latLng);
    }

    /**
     * Endereçamento reverso pelo MapLink.
     *
     * @param latLngOri posição de origem, devolvida no retorno.
     * @param lat       latitude a pesquisar.
     * @param lng       longitude a pesquisar.
     */
    public void getGeocodeMapLinkLatLng(LatLng latLngOri, String lat, String lng) {
        // This service takes latitude and longitude as two separate JSON string fields instead of
        // one "lat,lng" value. If building the JSON throws, no request is sent and no listener is
        // called.
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lat", lat);
            jsonParams.put("lng", lng);

            mapLinkApi.geocode(latLngOri, jsonParams);
        } catch (JSONException e) {
        }
    }

    /**
     * Localiza o endereço digitado pelo Google.
     *
     * @param address "rua, numero - cidade".
     */
    public void getGeocodeGMapsAddress(String address) {
        // A typed address has no origin position, so null is passed where the reverse lookup
        // passes latLngOri.
        geocodeGMaps(null, "address", address);
    }

    /**
     * Both Google geocode calls go through here. field is "latlng" or "address". The reply
     * language is the default Locale's language code, such as "pt". The key is read from the
     * current client in App's status on every call, so a changed key applies to the next request.
     */
    private void geocodeGMaps(LatLng latLngOri, String field, String value) {
        RequestParams params = new RequestParams();
        params.put(field, value);
        params.put("language", Locale.getDefault().getLanguage());
        params.put("key", App.getAppStatus().getCli().getApiKey());

        gMapsApi.geocode(latLngOri, IneGMapsHttp.TypeFindGeocode.GOOGLE, params);
    }

    /**
     * Rota entre a origem e o destino, com a distancia e o tempo no transito.
     *
     * @param id          identificador devolvido no retorno.
     * @param origin      "latitude,longitude" da origem.
     * @param destination endereço ou "latitude,longitude" do destino.
     */
    public void getDirectionsGMaps(int id, String origin, String destination) {
        // id is not one of the query parameters. It goes to the client separately and comes back
        // in onDirections, so callers can match each reply to the request that produced it.
        RequestParams params = new RequestParams();
        params.put("origin", origin);
        params.put("destination", destination);
        params.put("mode", "driving");
        // duration_in_traffic only comes with a departure time
        params.put("departure_time", "now");
        params.put("language", Locale.getDefault().getLanguage());
        params.put("key", App.getAppStatus().getCli().getApiKey());

        gMapsApi.directions(id, params);
    }

    /**
     * Calls listeners in registration order. The list has no removal method, so a listener stays
     * registered as long as this object lives.
     */
    private void onGeocode(TypeRespGMaps typeResp, LatLng latLngOri, String address) {
        for (IneGMaps listener : gMapsListeners) {
            listener.onGeocode(typeResp, latLngOri, address);
        }
    }

    private void onDirections(TypeRespGMaps typeResp, int id, String distance, String duration, ClsDestiny destiny) {
        for (IneGMaps listener : gMapsListeners) {
            listener.onDirections(typeResp, id, distance, duration, destiny);
        }
    }

    /**
     * Duplicates are not checked. Adding the same listener twice makes it receive every reply
     * twice.
     */
    public void addListener(IneGMaps listener) {
        gMapsListeners.add(listener);
    }
}
