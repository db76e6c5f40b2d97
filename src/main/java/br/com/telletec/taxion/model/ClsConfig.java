/*
 * Keeps device and app configuration: last known coordinates, alert sound, chosen language, device
 * identifier, push registration number, orientation and a group of demo-related strings. The
 * nested TypeLanguage enum takes its display text from a string-array resource, which ties class
 * loading to an available Android context. Only getImei changes what it returns; every other
 * accessor passes its value through unchanged.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.AppSingleton;

import java.io.Serializable;
import java.util.Date;

public class ClsConfig implements Serializable{

  public static enum TypeLanguage{
        /**
         * Each constant takes its text by position: index 0 for pt, 1 for en and 2 for es. An
         * array shorter than three entries throws ArrayIndexOutOfBoundsException when the enum is
         * first used.
         */
        pt(namesTypeLanguage[0]),en(namesTypeLanguage[1]),es(namesTypeLanguage[2]);
        private final String text;
        private TypeLanguage(String text) {
            this.text = text;
        }
        /**
         * Returns the resource label rather than the constant name; name() still gives "en" while
         * printing en shows the entry at index 1.
         */
        @Override
        public String toString(){
            return this.text;
        }
    }

    private static final long serialVersionUID = 985531L;

    /**
     * Filled once when the class initializes, and the first use of TypeLanguage triggers this as
     * well, so AppSingleton must already return a context with resources at that point. Being
     * static, it is not part of the serialized state.
     */
    public static String[] namesTypeLanguage=AppSingleton.getContext().getResources()
            .getStringArray(R.array.menu_language);

    private double lat;
    private double lng;
    private String soundAlert;
    /**
     * Serialized by constant name, so renaming pt, en or es breaks reading older stored objects,
     * while reordering them does not.
     */
    private ClsConfig.TypeLanguage language;
    private String imei;
    private Date dateSyncFavorite;
    private String initialization;
    private String demoLogin;
    private String demoMain;
    private String demoEdit;
    private String demoFav;
    private String demoDispatch;
    private String orientation;
    private String numberRegisterGCM;
    private String demoSolicitation;

    public  TypeLanguage getLanguage() {
        return language;
    }

    public void setLanguage(TypeLanguage language) {
        this.language = language;
    }

    public String getDemoLogin() {
        return demoLogin;
    }

    public void setDemoLogin(String demoLogin) {
        this.demoLogin = demoLogin;
    }

    public String getInitialization() {
        return initialization;
    }

    public void setInitialization(String initialization){
        this.initialization = initialization;
    }

    public String getImei() {
        // Never returns null: when no identifier is set, it returns a fixed fifteen-character
        // string of zeros.
        return (imei==null)?"000000000000000":imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }


    public String getSoundAlert() {
        return soundAlert;
    }

    public void setSoundAlert(String soundAlert) {
        this.soundAlert = soundAlert;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Date getDateSyncFavorite() {
        return dateSyncFavorite;
    }

    public void setDateSyncFavorite(Date dateSyncFavorite) {
        this.dateSyncFavorite = dateSyncFavorite;
    }

    public  String getDemoMain() {
        return demoMain;
    }

    public String getDemoEdit() {
        return demoEdit;
    }

    public void setDemoMain(String demoMain){
        this.demoMain = demoMain;
    }

    public void setDemoEdit(String demoEdit){
        this.demoEdit = demoEdit;
    }

    public String getDemoFav() {
        return demoFav;
    }

    public void setDemoFav(String demoFav) {
        this.demoFav = demoFav;
    }

    public String getDemoDispatch() {
        return demoDispatch;
    }

    public void setDemoDispatch(String demoDispatch) {
        this.demoDispatch = demoDispatch;
    }

    public  String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }


    public String getNumberRegisterGCM() {
        return numberRegisterGCM;
    }

    public void setNumberRegisterGCM(String numberRegisterGCM) {
        this.numberRegisterGCM = numberRegisterGCM;
    }

    public String getDemoSolicitation() {
        return demoSolicitation;
    }

    public void setDemoSolicitation(String demoSolicitation) {
        this.demoSolicitation = demoSolicitation;
    }

    /**
     * Reads the same array as namesTypeLanguage but fetches it fresh on each call, instead of
     * using the copy cached when the class loaded.
     */
    public static String[] getLanguages(){
        return AppSingleton.getContext().getResources()
                .getStringArray(R.array.menu_language);
    }
}
