/*
 * Holds everything about one ride: identifiers, businessName and coopName, passenger and pickup
 * address, phones, destination, payment and voucher details, status, dates and error fields,
 * coordinates, driver and vehicle details with photo bytes, price, rating, a route point list and
 * a message. It implements Serializable, so serializing a ride also writes its destination, route
 * list and message, and their classes must be serializable for that to succeed. Apart from
 * destiny, every reference field starts null and rating starts at 0.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ClsRide implements Serializable {

    /**
     * Fixed version id. Changing it makes rides serialized earlier unreadable; leaving it lets
     * compatible field additions load with default values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The String key also held by ClsHistory and by each ClsRoute point.
     */
    private String corridaId;
    private String os;
    private String businessName;
    private String coopName;
    private String passenger;
    private String address;
    private String addressNumber;
    /**
     * Called addressComplement here, while ClsDispatch and ClsHistory name it complement, so
     * copying between them must map the names.
     */
    private String addressComplement;
    private String neighborhood;
    private String city;
    private String state;
    private String reference;
    /**
     * The underscored names give accessors getPhone_1, getPhone_2 and getM_phone_1, which keep the
     * underscore in the property name.
     */
    private String phone_1;
    private String phone_2;
    private String cellphone;
    private String userName;
    /**
     * Created up front, so getDestiny returns an object even on a new ride. It becomes null only
     * if setDestiny(null) is called.
     */
    private ClsDestiny destiny = new ClsDestiny();
    private String voucher;
    private String payment;
    private String cc;
    private String registration;
    /**
     * Status as text; this class defines no fixed set of values for it.
     */
    private String flgStatus;
    /**
     * Dates and times are kept as strings, so no parsing or time zone handling happens here.
     */
    private String previsionDate;
    private String solicityDate;
    private String pa;
    private String time;
    /**
     * The error text and error number are both strings, stored apart from flgStatus and not
     * derived from it.
     */
    private String error;
    private String errorNumber;
    /**
     * Text here but doubles in ClsRoute, so the ride position and its route points need different
     * conversion.
     */
    private String lat;
    private String lng;
    private String vtr;
    private String driversName;
    private String placa;
    private String coopPhone;
    private String formaPgto;
    private String m_phone_1;
    private String prog;
    /**
     * An int defaulting to 0 until set; the setter accepts any value.
     */
    private int rating;
    private String driverProfile;
    private byte[] photo;
    /**
     * The price as a string, so formatting and arithmetic are left to callers.
     */
    private String price;
    private String mark;
    private String model;
    /**
     * Null until setRoute is called; the ride does not create a list on its own.
     */
    private ArrayList<ClsRoute> route;
    /**
     * Written through setMessage; this class declares no getter for it.
     */
    private ClsMessageRide message;

    public ClsRide() {
    }

    public String getCorridaId() {
        return corridaId;
    }

    public void setCorridaId(String corridaId) {
        this.corridaId = corridaId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getCoopName() {
        return coopName;
    }

    public void setCoopName(String coopName) {
        this.coopName = coopName;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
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

    public String getAddressComplement() {
        return addressComplement;
    }

    public void setAddressComplement(String addressComplement) {
        this.addressComplement = addressComplement;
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

    public String getPhone_1() {
        return phone_1;
    }

    public void setPhone_1(String phone_1) {
        this.phone_1 = phone_1;
    }

    public String getPhone_2() {
        return phone_2;
    }

    public void setPhone_2(String phone_2) {
        this.phone_2 = phone_2;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the held object itself, so edits made through it change this ride.
     */
    public ClsDestiny getDestiny() {
        return destiny;
    }

    public void setDestiny(ClsDestiny destiny) {
        this.destiny = destiny;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getFlgStatus() {
        return flgStatus;
    }

    public void setFlgStatus(String flgStatus) {
        this.flgStatus = flgStatus;
    }

    public String getPrevisionDate() {
        return previsionDate;
    }

    public void setPrevisionDate(String previsionDate) {
        this.previsionDate = previsionDate;
    }

    public String getSolicityDate() {
        return solicityDate;
    }

    public void setSolicityDate(String solicityDate) {
        this.solicityDate = solicityDate;
    }

    public String getPa() {
        return pa;
    }

    public void setPa(String pa) {
        this.pa = pa;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(String errorNumber) {
        this.errorNumber = errorNumber;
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

    public String getVtr() {
        return vtr;
    }

    public void setVtr(String vtr) {
        this.vtr = vtr;
    }

    public String getDriversName() {
        return driversName;
    }

    public void setDriversName(String driversName) {
        this.driversName = driversName;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getCoopPhone() {
        return coopPhone;
    }

    public void setCoopPhone(String coopPhone) {
        this.coopPhone = coopPhone;
    }

    public String getFormaPgto() {
        return formaPgto;
    }

    public void setFormaPgto(String formaPgto) {
        this.formaPgto = formaPgto;
    }

    public String getM_phone_1() {
        return m_phone_1;
    }

    public void setM_phone_1(String m_phone_1) {
        this.m_phone_1 = m_phone_1;
    }

    public String getProg() {
        return prog;
    }

    public void setProg(String prog) {
        this.prog = prog;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getDriverProfile() {
        return driverProfile;
    }

    public void setDriverProfile(String driverProfile) {
        this.driverProfile = driverProfile;
    }

    /**
     * Returns the stored array, not a copy; writing into it alters the ride's photo.
     */
    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns the list itself, so points a caller adds or removes change this ride's route.
     * Callers must handle null when setRoute was never called.
     */
    public ArrayList<ClsRoute> getRoute() {
        return route;
    }

    public void setRoute(ArrayList<ClsRoute> route) {
        this.route = route;
    }

    public void setMessage(ClsMessageRide message) {
        this.message = message;
    }
}
