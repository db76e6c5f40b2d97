/*
 * Groups a ride's messages in a list that starts empty, next to a separate lastMessageID value.
 * getLst hands out the live list, and setLst stores the caller's list object as is.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ClsMessageRide  implements Serializable {

    private long lastMessageID;
    private ArrayList<ClsMessage> lst = new ArrayList<>();

    public long getLastMessageID() {
        return lastMessageID;
    }

    public void setLastMessageID(long lastMessageID) {
        this.lastMessageID = lastMessageID;
    }

    public ArrayList<ClsMessage> getLst() {
        return lst;
    }

    public void setLst(ArrayList<ClsMessage> lst) {
        this.lst = lst;
    }
}
