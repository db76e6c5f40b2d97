/*
 * Serializable description of a taxi on the map: title, status, icon id and a position stored as
 * two doubles. It also holds a reference to the live map Marker, set through setMarker.
 */
package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

public class ClsMarkerTaxi implements Serializable {

    private static final long serialVersionUID = 1L;

    private String titulo;
    private double latitude;
    private double longitude;
    private String status;
    private int ico;
    /**
     * Marked transient, so serialization leaves the Marker out and a deserialized copy has null
     * here until setMarker is called again.
     */
    private transient Marker marker;

    public ClsMarkerTaxi() {
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public void setPosition(LatLng position) {
        this.latitude = position.latitude;
        this.longitude = position.longitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getIco() {
        return ico;
    }

    public void setIco(int ico) {
        this.ico = ico;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
