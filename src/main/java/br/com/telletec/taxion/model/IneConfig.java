/*
 * Storage contract for a ClsConfig: read it, clear its table, or save an auth token and company
 * id, returning a long.
 */
package br.com.telletec.taxion.model;

public interface IneConfig {

    ClsConfig getConfig();

    boolean deleteTableConfig();

    long saveConfig(final String authToken, final int companyId);
}
