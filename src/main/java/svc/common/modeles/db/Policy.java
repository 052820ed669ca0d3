/*
 * Serializable bean for one row of the policy table, each field defaulting to 0 or null until its
 * setter is called. It carries values only and neither reads nor checks them.
 */
package svc.common.modeles.db;

import java.io.Serializable;

/**
 * A CA policy: a row of the policy table.
 */
public class Policy implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idpol;
    private int iddom;
    private String lib;
    private String pkix;
    private int validity;
    private int pollinterval;

    public int getIdpol() {
        return idpol;
    }

    public void setIdpol(int idpol) {
        this.idpol = idpol;
    }

    public int getIddom() {
        return iddom;
    }

    public void setIddom(int iddom) {
        this.iddom = iddom;
    }

    public String getLib() {
        return lib;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public String getPkix() {
        return pkix;
    }

    public void setPkix(String pkix) {
        this.pkix = pkix;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public int getPollinterval() {
        return pollinterval;
    }

    public void setPollinterval(int pollinterval) {
        this.pollinterval = pollinterval;
    }
}
