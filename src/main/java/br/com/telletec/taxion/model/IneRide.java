/*
 * Storage contract for a single ClsRide: fetch it, save it and get a long back, or clear its
 * table.
 */
package br.com.telletec.taxion.model;

public interface IneRide {

    ClsRide getRide();

    long saveRide(final ClsRide ride);

    boolean deleteTableRide();
}
