/*
 * Holds the data for one dispatch request: passenger and pickup address, phones, destination,
 * payment, voucher and promotional details, coordinates, codCoop, companyID, token and password.
 * Every field except destiny and soffType is a String, coordinates included. The no-arg
 * constructor leaves those null and soffType at 0, so callers fill the object through setters.
 */
package br.com.telletec.taxion.model;

public class ClsDispatch {

    private String passenger;
    private String address;
    private String addressNumber;
    private String complement;
    private String neighborhood;
    private String city;
    private String state;
    private String reference;
    private String phone1;
    private String phone2;
    private String cellphone;
    /**
     * The only non-String object. It stays null until setDestiny runs, whereas ClsRide creates its
     * destination up front.
     */
    private ClsDestiny destiny;
    private String codClienteVoucher;
    private String payment;
    /**
     * The names cC and qTRSolic produce the accessors getcC, setcC, getqTRSolic and setqTRSolic,
     * with the letter after get or set kept lowercase. Any code that finds these properties by
     * name must use that spelling.
     */
    private String cC;
    private String registration;
    /**
     * A date kept as text. This class applies no format, so whoever sets it decides the layout.
     */
    private String datePrev;
    private String qTRSolic;
    /**
     * Latitude and longitude are Strings, so callers must convert them before any numeric use.
     * They read null if never set.
     */
    private String lat;
    private String lng;
    /**
     * codCoop and companyID are plain strings with no check on their content.
     */
    private String codCoop;
    private String companyID;
    private String token;
    private String password;
    /**
     * Voucher and promotional code are separate strings; setting one leaves the other unchanged.
     */
    private String voucher;
    private String promotionalCode;
    /**
     * The one primitive field, an int that reads 0 when setSoffType was never called.
     */
    private int soffType;

    public ClsDispatch() {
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

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    /**
     * Returns the held ClsDestiny itself, so changes made through it alter this dispatch.
     */
    public ClsDestiny getDestiny() {
        return destiny;
    }

    public void setDestiny(ClsDestiny destiny) {
        this.destiny = destiny;
    }

    public String getCodClienteVoucher() {
        return codClienteVoucher;
    }

    public void setCodClienteVoucher(String codClienteVoucher) {
        this.codClienteVoucher = codClienteVoucher;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getcC() {
        return cC;
    }

    public void setcC(String cC) {
        this.cC = cC;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getDatePrev() {
        return datePrev;
    }

    public void setDatePrev(String datePrev) {
        this.datePrev = datePrev;
    }

    public String getqTRSolic() {
        return qTRSolic;
    }

    public void setqTRSolic(String qTRSolic) {
        this.qTRSolic = qTRSolic;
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

    public String getCodCoop() {
        return codCoop;
    }

    public void setCodCoop(String codCoop) {
        this.codCoop = codCoop;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getPromotionalCode() {
        return promotionalCode;
    }

    public void setPromotionalCode(String promotionalCode) {
        this.promotionalCode = promotionalCode;
    }

    public int getSoffType() {
        return soffType;
    }

    /**
     * Accepts any int; no range check is made.
     */
    public void setSoffType(int soffType) {
        this.soffType = soffType;
    }
}
