/*
 * Carries the result of one HTTP exchange: an int code, a value of any type, an OK/ERROR message
 * type, a SUCCESS/FALILURE response type and a description. All of these are null or 0 until set.
 */
package br.com.telletec.taxion.model;

public class ClsMessageHttpClient {

    public static enum TypeMessage {
        OK, ERROR
    }

    public static enum TypeResponse {
        SUCCESS, FALILURE
    }

    private int code;
    /**
     * Typed as Object, so readers must cast it to whatever type the producer stored.
     */
    private Object value;
    private TypeMessage typeMessage;
    /**
     * The field and both accessors are spelled typeReponde, so a rename has to change all three
     * together.
     */
    private TypeResponse typeReponde;
    private String description;

    public ClsMessageHttpClient() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public TypeMessage getTypeMessage() {
        return typeMessage;
    }

    public void setTypeMessage(TypeMessage typeMessage) {
        this.typeMessage = typeMessage;
    }

    public TypeResponse getTypeReponde() {
        return typeReponde;
    }

    public void setTypeReponde(TypeResponse typeReponde) {
        this.typeReponde = typeReponde;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
