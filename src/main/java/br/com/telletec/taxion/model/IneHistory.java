package br.com.telletec.taxion.model;

public interface IneHistory {

    /**
     * Obtem do servidor lista do historico
     */
    void onGetHistory(ClsHistory history);

    /**
     * Receives the whole ClsHistory, as onGetHistory does, not a status.
     */
    void onSetRating(ClsHistory history);
}
