package svc.webAdmin.precal;

import java.io.Serializable;

/**
 * One CA of a proposed validation path: the policy version and trust domain it serves, and the CA.
 */
public class ValidPath implements Serializable {

    private String idvp;

    private int version;

    private String idtrustdom;

    private int idca;

    public String getIdvp() {
        return idvp;
    }

    public void setIdvp(String idvp) {
        this.idvp = idvp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getIdtrustdom() {
        return idtrustdom;
    }

    public void setIdtrustdom(String idtrustdom) {
        this.idtrustdom = idtrustdom;
    }

    public int getIdca() {
        return idca;
    }

    public void setIdca(int idca) {
        this.idca = idca;
    }
}
