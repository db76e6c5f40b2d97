/*
 * Stores one favourite place: name, address parts, coordinates as text, an int active flag and an
 * ON/OFF status. It implements Serializable, so every field is written along with it. CtrSync
 * reads getId from these objects when it deletes favourites locally after the server confirms.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsFavorite implements Serializable {

    /**
     * Two states only. A new object leaves status null until setStatus runs, so any comparison
     * against it must allow for null.
     */
    public static enum typeFavorite {
        ON, OFF
    }

    /**
     * Fixed at 1. Keeping it unchanged lets data serialized earlier still load after compatible
     * field changes; changing it makes that data unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Two separate int ids, both 0 by default. CtrSync passes id, not favoriteId, to
     * deleteFavorite.
     */
    private int id;
    private int favoriteId;
    private String name;
    private String address;
    private String addressNumber;
    private String complement;
    private String neighborhood;
    private String city;
    private String state;
    private String reference;
    /**
     * Coordinates are text here, as in the other models apart from ClsRoute, which uses doubles.
     */
    private String lat;
    private String lng;
    /**
     * An int defaulting to 0, kept alongside the status enum; this class does not keep the two
     * consistent.
     */
    private int active;
    private typeFavorite status;

    public ClsFavorite() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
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

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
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

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public typeFavorite getStatus() {
        return status;
    }

    public void setStatus(typeFavorite status) {
        this.status = status;
    }
}
