/*
 * Represents a payment method entry with an id, a code and a TypeFormaPgto, whose display labels
 * come from a string array resource read once when the class loads. Instances sort naturally by
 * label through compareTo, while compare orders them by id.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.AppSingleton;

import java.io.Serializable;
import java.util.Comparator;

public class ClsFormaPGTO implements Comparator<ClsFormaPGTO>, Comparable<ClsFormaPGTO>, Serializable {

    private static final long serialVersionUID = 3335641L;

    /**
     * Filled at class initialization by calling getResources on the context AppSingleton returns,
     * so that context must exist before this class or its enum is first used.
     */
    public final static String[] namesTypeFormaPGTO = AppSingleton.getContext().getResources().getStringArray(R.array.menu_forma_pgto);

    private int id, code;

    public TypeFormaPgto formaPgto;

    public ClsFormaPGTO() {
    }

    public ClsFormaPGTO(int id, int code, TypeFormaPgto formaPgto) {
        this.id = id;
        this.code = code;
        this.formaPgto = formaPgto;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TypeFormaPgto getFormaPgto() {
        return formaPgto;
    }

    public void setFormaPgto(TypeFormaPgto formaPgto) {
        this.formaPgto = formaPgto;
    }

    /**
     * Each constant takes its label by position, from index 0 to 14. Reordering the resource array
     * relabels the constants, and an array with fewer than fifteen entries makes enum
     * initialization fail.
     */
    public enum TypeFormaPgto{
        DINHEIRO(namesTypeFormaPGTO[0]),
        VISA(namesTypeFormaPGTO[1]),
        MASTER(namesTypeFormaPGTO[2]),
        VOUCHER(namesTypeFormaPGTO[3]),
        ETICKET(namesTypeFormaPGTO[4]),
        WAPPA(namesTypeFormaPGTO[5]),
        COOPACARD(namesTypeFormaPGTO[6]),
        AMEX(namesTypeFormaPGTO[7]),
        EVOUCHER(namesTypeFormaPGTO[8]),
        VOUCHER_AVULSO(namesTypeFormaPGTO[9]),
        CHEQUE(namesTypeFormaPGTO[10]),
        CARTAO_DEBITO(namesTypeFormaPGTO[11]),
        PAYPAL(namesTypeFormaPGTO[12]),
        ELO(namesTypeFormaPGTO[13]),
        DINHEIRO_30_OFF(namesTypeFormaPGTO[14]);

        private final String text;

        private TypeFormaPgto(final String text) {
            this.text = text;
        }

        /**
         * Returns the resource label rather than the constant name, which is what compareTo orders
         * on.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    @Override
    public int compareTo(ClsFormaPGTO other) {

        // Sorts alphabetically by label. A null formaPgto on the other object is compared as the
        // text "null", while a null one on this object throws NullPointerException.
        return formaPgto.toString().compareTo(String.valueOf(other.formaPgto));

    }

    @Override
    public int compare(ClsFormaPGTO d, ClsFormaPGTO d1) {
        // Ascending by id: ids 3 and 7 give -4, so the first argument sorts ahead.
        return d.id - d1.id;
    }



}
