/*
 * One timestamped point of a ride's route: the corridaId it belongs to, a Date, latitude and
 * longitude as doubles, and a status text. Its coordinates default to 0.0 when never set.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

public class ClsRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private String corridaId;
    /**
     * Date is mutable and the getter returns the stored instance, so changing it changes this
     * point.
     */
    private Date date;
    private double lat;
    private double lng;
    private String status;

    public ClsRoute() {
    }

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
