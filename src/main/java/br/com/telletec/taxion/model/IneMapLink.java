package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

public interface IneMapLink {
    /**
     * Same values as IneGMaps.TypeRespGMaps, but a separate type, so the two cannot be passed for
     * each other.
     */
    enum TypeRespMapLink {SUCESS, FAILURE}

    /**
     * Retorno do geocode.
     *
     * @param typeRespMapLink sucess or failure.
     * @param latLng          latitude/longitude.
     * @param address         address pelo endereçamento reverso.
     */
    void onGeocode(TypeRespMapLink typeRespMapLink, LatLng latLng, String address);
}
