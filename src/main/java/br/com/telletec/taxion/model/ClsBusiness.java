/*
 * Serializable holder for a business code and name, with a no-argument constructor and plain
 * accessors.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsBusiness implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;

    public ClsBusiness() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
