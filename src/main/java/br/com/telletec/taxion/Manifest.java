package br.com.telletec.taxion;

public final class Manifest {
  /**
   * Custom permission names; C2D_MESSAGE carries the application id as its prefix.
   */
  public static final class permission {
    /**
     * Used for receiving notifications from the Google Cloud Messaging servers
     */
    public static final String C2D_MESSAGE = "br.com.telletec.taxion.sl.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "br.com.telletec.taxion.permission.MAPS_RECEIVE";
  }
}
