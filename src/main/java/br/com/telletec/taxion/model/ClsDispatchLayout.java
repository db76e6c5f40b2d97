/*
 * Describes how the dispatch screen is laid out: which main layout, footer and detail area it
 * uses, which controls are enabled and what status text it shows. Every value is set and read
 * through plain accessors, and the class applies no rules linking one value to another.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsDispatchLayout implements Serializable {

    /**
     * Changing this number makes stored copies unreadable.
     */
    private static final long serialVersionUID = 966554L;

    /**
     * Java serialization stores enum constants by name, so renaming a constant held in one of this
     * class's fields breaks reading copies saved earlier; reordering constants does not.
     */
    public static enum TypeLayout {AWAITING_DISPATCH, MAPS, HISTORY, LOADING,SCHEDULED}

    public enum TypeFoot {ACTION, STATUS, GONE, PAYPAL, RATING}

    public enum TypeDetails {GONE, DETAILS, MAP}

    /**
     * TypeMenu and TypeStatusDipatch are declared here but no field of this class holds them, so
     * they add nothing to its serialized form.
     */
    public enum TypeMenu {ONGOING, HISTORY,NONE}

    public enum TypeStatusDipatch {FIRST_ACCESS, NONE, NO_OS, YES_OS, TIME_OUT}

    /**
     * Starts as LOADING, while typeFoot and typeDetails start as null, so code that reads those
     * two must handle null until a setter runs.
     */
    private TypeLayout typeLayout = TypeLayout.LOADING;
    private TypeFoot typeFoot;
    private TypeDetails typeDetails;
    /**
     * Each enabled flag defaults to false and stays false until its setter is called.
     */
    private boolean menuEnabled;
    private boolean statusEnabled;
    private boolean cancelEnabled;
    private boolean confirmPaymentEnabled;
    private boolean ratingEnabled;
    private boolean tripuladoEnabled;
    private String statusText;

    public boolean isConfirmPaymentEnabled() {
        return confirmPaymentEnabled;
    }

    public void setConfirmPaymentEnabled(boolean confirmPaymentEnabled) {
        this.confirmPaymentEnabled = confirmPaymentEnabled;
    }

    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    public void setMenuEnabled(boolean menuEnabled) {
        this.menuEnabled = menuEnabled;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
    }


    public TypeLayout getTypeLayout() {
        return typeLayout;
    }

    public TypeFoot getTypeFoot() {
        return typeFoot;
    }

    public boolean isTripuladoEnabled() {
        return tripuladoEnabled;
    }

    public boolean isCancelEnabled() {
        return cancelEnabled;
    }


    public boolean isStatusEnabled() {
        return statusEnabled;
    }

    public void setTypeLayout(TypeLayout typeLayout) {
        this.typeLayout = typeLayout;
    }

    public void setTypeFoot(TypeFoot typeFoot) {
        this.typeFoot = typeFoot;
    }

    public void setTripuladoEnabled(boolean tripuladoEnabled) {
        this.tripuladoEnabled = tripuladoEnabled;
    }

    public void setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
    }

    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
    }

    public TypeDetails getTypeDetails() {
        return typeDetails;
    }

    public void setTypeDetails(TypeDetails typeDetails) {
        this.typeDetails = typeDetails;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }


}
