/*
 * Serializable carrier for settings from a server, holding strings, int flags and double values
 * behind plain getters and setters, with no checks or conversions.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field makes instances serialized earlier unreadable.
 */
public class ClsParameterServer implements Serializable {

    /**
     * The String fields apiKey, parametros, versaoAndroid and fileServer stay null until their
     * setters run.
     */
    private String apiKey;
    /**
     * obrigaAtualizacao, pendency and payPal are plain ints that start at 0. This class gives no
     * meaning to their values, so callers must agree on one.
     */
    private int obrigaAtualizacao;
    private String parametros;
    private String versaoAndroid;
    private String fileServer;
    private int tempoViatura;
    /**
     * valorKm, formulaKm, bandeirada and valorMin start at 0.0 and are stored exactly as set, with
     * no rounding or range check.
     */
    private double valorKm;
    private int pendency;
    private int payPal;
    private double formulaKm;
    private double bandeirada;
    private double valorMin;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getObrigaAtualizacao() {
        return obrigaAtualizacao;
    }

    public void setObrigaAtualizacao(int obrigaAtualizacao) {
        this.obrigaAtualizacao = obrigaAtualizacao;
    }

    public String getParametros() {
        return parametros;
    }

    public void setParametros(String parametros) {
        this.parametros = parametros;
    }

    public int getTempoViatura() {
        return tempoViatura;
    }

    public void setTempoViatura(int tempoViatura) {
        this.tempoViatura = tempoViatura;
    }

    public double getValorKm() {
        return valorKm;
    }

    public void setValorKm(double valorKm) {
        this.valorKm = valorKm;
    }

    public String getVersaoAndroid() {
        return versaoAndroid;
    }

    public void setVersaoAndroid(String versaoAndroid) {
        this.versaoAndroid = versaoAndroid;
    }

    public String getFileServer() {
        return fileServer;
    }

    public void setFileServer(String fileServer) {
        this.fileServer = fileServer;
    }


    public int getPendency () {
        return pendency;
    }

    public void setPendency (int pendency) {
        this.pendency = pendency;
    }
    public int getPayPal() {
        return payPal;
    }

    public void setPayPal(int payPal) {
        this.payPal = payPal;
    }

    public double getFormulaKm() {
        return formulaKm;
    }

    public void setFormulaKm(double formulaKm) {
        this.formulaKm = formulaKm;
    }

    public double getBandeirada() {
        return bandeirada;
    }

    public void setBandeirada(double bandeirada) {
        this.bandeirada = bandeirada;
    }

    public double getValorMin() {
        return valorMin;
    }

    public void setValorMin(double valorMin) {
        this.valorMin = valorMin;
    }
}
