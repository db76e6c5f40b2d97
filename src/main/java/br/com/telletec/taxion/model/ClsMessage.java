/*
 * Serializable holder for one chat message of a ride: its own id, the ride id in corridaID, the
 * text, a timestamp and an int origin. It has an empty constructor, a full one, and plain getters
 * and setters.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

public class ClsMessage implements Serializable {

    private long messageID;
    private long corridaID;
    private String message;
    /**
     * The constructor and setter store the given Date reference itself, so later changes to that
     * Date object show through the getter.
     */
    private Date dataHota;
    private int origin;

    public ClsMessage() {}

    public ClsMessage(long messageID, long corridaID, String message, Date dataHota, int origin) {
        this.messageID = messageID;
        this.corridaID = corridaID;
        this.message = message;
        this.dataHota = dataHota;
        this.origin = origin;
    }

    public long getMessageID() {
        return messageID;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public long getCorridaID() {
        return corridaID;
    }

    public void setCorridaID(long corridaID) {
        this.corridaID = corridaID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDataHota() {
        return dataHota;
    }

    public void setDataHota(Date dataHota) {
        this.dataHota = dataHota;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }
}
