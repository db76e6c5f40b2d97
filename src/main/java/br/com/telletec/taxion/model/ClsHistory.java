/*
 * Holds one past ride: corridaId and os, date, pickup address parts, passenger, complement,
 * reference, destination, prog, prevision date, coordinates, rating, driverProfile, flgStatus,
 * photo bytes, payment form and an int status. It implements Serializable, so every field, the
 * photo array included, is written with it. Apart from rating and status, which default to 0, each
 * field stays null until its setter runs.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsHistory implements Serializable {

    /**
     * Kept fixed at 1 so that data serialized earlier keeps loading after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The same String type as corridaId in ClsRide and ClsRoute.
     */
    private String corridaId;
    /**
     * os, date, driverProfile and status have setters but no getters in this class, so only
     * serialization carries their values out of it.
     */
    private String os;
    private String date;
    private String address;
    private String addressNumber;
    private String neighborhood;
    private String city;
    private String state;
    private String passenger;
    private String complement;
    private String reference;
    private String destination;
    private String prog;
    private String previsionDate;
    /**
     * Coordinates are stored as text, so callers parse them before numeric use and must handle
     * null.
     */
    private String lat;
    private String lng;
    /**
     * An int defaulting to 0 when never set; the setter accepts any value.
     */
    private int rating;
    private String driverProfile;
    /**
     * flgStatus (text) and status (int) are held independently; nothing here derives one from the
     * other.
     */
    private String flgStatus;
    private byte[] photo;
    private String formaPGTO;
    private int status;

    public ClsHistory() {
    }

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getProg() {
        return prog;
    }

    public void setProg(String prog) {
        this.prog = prog;
    }

    public String getPrevisionDate() {
        return previsionDate;
    }

    public void setPrevisionDate(String previsionDate) {
        this.previsionDate = previsionDate;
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

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setDriverProfile(String driverProfile) {
        this.driverProfile = driverProfile;
    }

    public String getFlgStatus() {
        return flgStatus;
    }

    public void setFlgStatus(String flgStatus) {
        this.flgStatus = flgStatus;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes this
     * record.
     */
    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * The payment form as free text; no set of allowed values is enforced here.
     */
    public String getFormaPGTO() {
        return formaPGTO;
    }

    public void setFormaPGTO(String formaPGTO) {
        this.formaPGTO = formaPGTO;
    }

    /**
     * Accepts any int and leaves flgStatus untouched.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
