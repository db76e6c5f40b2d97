package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Results of geocoding and route requests.
 */
public interface IneGMaps {
    /**
     * Shared by both callbacks. Check it before using latLng, address, distance or polyline.
     */
    enum TypeRespGMaps {SUCESS, FAILURE}

    /**
     * Retorno do geocode.
     *
     * @param typeRespGMaps sucess or failure.
     * @param latLng        latitude/longitude.
     * @param address       address pelo endereçamento reverso.
     */
    void onGeocode(TypeRespGMaps typeRespGMaps, LatLng latLng, String address);

    /**
     * Retorno das direções, polylines e calcula a distancia total.
     *
     * @param typeRespGMaps sucess or failure.
     * @param distance      Total da distancia da rota.
     * @param polyline      Demarcação do desenho da rota.
     */
    void onDirections(TypeRespGMaps typeRespGMaps, int distance, String polyline, String durationNormal, ClsDestiny destiny);
}
