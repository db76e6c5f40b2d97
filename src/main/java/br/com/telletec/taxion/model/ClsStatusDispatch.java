/*
 * Serializable pair of a dispatch status string and a ClsDispatchLayout.TypeStatusDipatch value. A
 * new instance holds "-1" and FIRST_ACCESS until the setters change them.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsStatusDispatch implements Serializable {

    /**
     * The fixed id keeps instances serialized earlier readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 452289L;

    private String status = "-1";
    private ClsDispatchLayout.TypeStatusDipatch typeStatusDipatch = ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS;

    public String getStatus() {
        return status;
    }

    public ClsDispatchLayout.TypeStatusDipatch getTypeStatusDipatch() {
        return typeStatusDipatch;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch typeStatusDipatch) {
        this.typeStatusDipatch = typeStatusDipatch;
    }
}
