/*
 * Stores per-client settings that shape how the app behaves: feature toggles, pricing values, a
 * base URL, an API key and the list of accepted payment forms. The constructor sets only the
 * client code and the app version. Every other value is filled in afterwards through setters and
 * starts at Java's defaults of false, 0 or null. The exceptions are the help menu flag, which
 * starts true, and the payment list, which starts empty. The object is serializable, so the
 * payment list and its ClsFormaPGTO entries are written along with it and must be serializable
 * too.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClsClient implements Serializable{

    /**
     * Changing this number breaks deserialization of copies written with the old one.
     */
    private static final long serialVersionUID = 6504322L;
    private String codTelleTec;
    private boolean obrigarDestino;
    private boolean destinoFindGoogle;
    private boolean obrigarDestinoFaturado;
    private boolean geocodeMapLink;
    private boolean payPalActive;
    private boolean obrigarFormaPGTO;
    private boolean naoProgramar;
    private boolean numeroNull;
    private boolean viewTaxi;
    private boolean novoNomeBotaoChamarTaxi;
    private int timeViatura;
    private boolean naoValidaNumero;
    private String versionApp;
    /**
     * Starts as an empty list, so addFormaPGTO and clearFormaPGTO work before any setter call.
     */
    private List<ClsFormaPGTO> formaPGTO=new ArrayList<>();
    private boolean viewMessage;
    private String urlBase;
    /**
     * Pricing values are kept as doubles with no rounding or range check here; how they combine
     * into a fare is decided by the code that reads them.
     */
    private double valorKm;
    private double valorMin;
    private boolean viewValueEstimated;
    private double bandeirada;
    private double formulaKm;
    private boolean callTaxiDesconto;
    /**
     * Unlike the other view flags this is an int, so it can carry more than two states.
     */
    private int viewUserPayPal;
    private String apiKey;
    /**
     * The only flag here that defaults to true; the help menu setting stays on unless a setter
     * turns it off.
     */
    private boolean viewMenuHelp=true;

    /**
     * There is no no-argument constructor, so every instance gets a client code and a version from
     * the start, though either may be null if passed as null.
     */
    public ClsClient(String codTelleTec,String versionApp){
        this.codTelleTec =codTelleTec;
        this.versionApp=versionApp;
    }

    public String getCodTelleTec(){
        return codTelleTec;
    }

    public boolean isObrigarDestino() {

        return obrigarDestino ;
    }
    public String getVersionApp(){
        return versionApp;
    }

    public void setCodTelleTec(String codTelleTec){
        this.codTelleTec =codTelleTec;
    }

    public void setObrigarDestino(boolean obrigarDestino){
        this.obrigarDestino=obrigarDestino;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes to it are seen by this
     * object.
     */
    public List<ClsFormaPGTO> getFormaPGTO(){
        return formaPGTO;
    }
    /**
     * Replaces the list reference, so later addFormaPGTO and clearFormaPGTO calls act on the
     * caller's list; passing null makes both throw a NullPointerException.
     */
    public void setFormaPGTO(List<ClsFormaPGTO> formaPGTO){
        this.formaPGTO=formaPGTO;
    }
    /**
     * Builds a new ClsFormaPGTO from the three values and appends it. Duplicates are not checked,
     * so calling twice with the same id adds two entries.
     */
    public void addFormaPGTO(int id,int code, ClsFormaPGTO.TypeFormaPgto pgto){
        this.formaPGTO.add(new ClsFormaPGTO(id,code,pgto));
    }
    /**
     * Empties the current list in place rather than replacing it, so any reference obtained
     * earlier from getFormaPGTO also becomes empty.
     */
    public void clearFormaPGTO(){
        formaPGTO.clear();
    }
    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }
    public boolean isViewTaxi() {
        return viewTaxi;
    }
    public void setViewTaxi(boolean viewTaxi) {
        this.viewTaxi = viewTaxi;
    }
    public boolean isNumeroNull() {
        return numeroNull;
    }

    public void setNumeroNull(boolean numeroNull) {
        this.numeroNull = numeroNull;
    }
    public boolean isObrigarFormaPGTO() {
        return obrigarFormaPGTO;
    }

    public void setObrigarFormaPGTO(boolean obrigarFormaPGTO) {
        this.obrigarFormaPGTO = obrigarFormaPGTO;
    }
    public boolean isNaoProgramar() {
        return naoProgramar;
    }

    public void setNaoProgramar(boolean naoProgramar) {
        this.naoProgramar = naoProgramar;
    }

    public boolean isGeocodeMapLink() {
        return geocodeMapLink;
    }

    public void setGeocodeMapLink(boolean geocodeMapLink) {
        this.geocodeMapLink = geocodeMapLink;
    }
    public int getTimeViatura() {
        return timeViatura;
    }

    public void setTimeViatura(int timeViatura) {
        this.timeViatura = timeViatura;
    }

    public String getUrlBase() {
        return urlBase;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    public boolean isViewMessage() {
        return viewMessage;
    }

    public void setViewMessage(boolean viewMessage) {
        this.viewMessage = viewMessage;
    }

    public int getViewUserPayPal() {
        return viewUserPayPal;
    }

    public void setViewUserPayPal(int viewUserPayPal) {
        this.viewUserPayPal = viewUserPayPal;
    }

    public boolean isPayPalActive() {
        return payPalActive;
    }

    public void setPayPalActive(boolean payPalActive) {
        this.payPalActive = payPalActive;
    }

    public boolean isObrigarDestinoFaturado() {
        return obrigarDestinoFaturado;
    }

    public void setObrigarDestinoFaturado(boolean obrigarDestinoFaturado) {
        this.obrigarDestinoFaturado = obrigarDestinoFaturado;
    }

    public boolean isViewMenuHelp() {
        return viewMenuHelp;
    }

    public void setViewMenuHelp(boolean viewMenuHelp) {
        this.viewMenuHelp = viewMenuHelp;
    }
    public boolean isDestinoFindGoogle() {
        return destinoFindGoogle;
    }
    public void setDestinoFindGoogle(boolean destinoFindGoogle) {
        this.destinoFindGoogle = destinoFindGoogle;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    public double getValorKm() {
        return valorKm;
    }

    public void setValorKm(double valorKm) {
        this.valorKm = valorKm;
    }

    public boolean isNaoValidaNumero() {
        return naoValidaNumero;
    }

    public void setNaoValidaNumero(boolean naoValidaNumero) {
        this.naoValidaNumero = naoValidaNumero;
    }

    public boolean isNovoNomeBotaoChamarTaxi() {
        return novoNomeBotaoChamarTaxi;
    }

    public void setNovoNomeBotaoChamarTaxi(boolean novoNomeBotaoChamarTaxi) {
        this.novoNomeBotaoChamarTaxi = novoNomeBotaoChamarTaxi;
    }

    public boolean isViewValueEstimated() {
        return viewValueEstimated;
    }

    public void setViewValueEstimated(boolean viewValueEstimated) {
        this.viewValueEstimated = viewValueEstimated;
    }

    public double getBandeirada() {
        return bandeirada;
    }

    public void setBandeirada(double bandeirada) {
        this.bandeirada = bandeirada;
    }

    public double getFormulaKm() {
        return formulaKm;
    }

    public void setFormulaKm(double formulaKm) {
        this.formulaKm = formulaKm;
    }

    public double getValorMin() {
        return valorMin;
    }

    public void setValorMin(double valorMin) {
        this.valorMin = valorMin;
    }

    public boolean isCallTaxiDesconto() {
        return callTaxiDesconto;
    }

    public void setCallTaxiDesconto(boolean callTaxiDesconto) {
        this.callTaxiDesconto = callTaxiDesconto;
    }
}
