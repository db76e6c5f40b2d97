/*
 * Holds one destination as text, with its latitude and longitude kept as strings. All three
 * default to empty strings rather than null, so the no-argument and one-argument constructors
 * leave the coordinates blank.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsDestiny implements Serializable {
    private String destiny="";
    private String lat="";
    private String lng="";

    public ClsDestiny(){

    }
    public ClsDestiny(String destiny){
        this.destiny=destiny;
    }

    public ClsDestiny(String destiny,String lat,String lng){
        this.destiny=destiny;
        this.lat=lat;
        this.lng=lng;
    }

    public String getDestiny() {
        return destiny;
    }

    public void setDestiny(String destiny) {
        this.destiny = destiny;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
