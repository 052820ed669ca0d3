/*
 * Serializable bean holding one certification authority; it does no checks and only carries
 * values. CAManager.putCA fills idca, dn, status, root, the dates and crlIssuer from a
 * certificate. The other fields stay at their defaults of 0, null or false.
 */
package svc.common.modeles.db;

import java.io.Serializable;
import java.util.Date;

/**
 * A certification authority: a row of the ca table.
 */
public class Ca implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idca;
    private String dn;
    /**
     * putCA sets "A" for a newly stored CA; CAManager.updateStatusCA writes later values to the
     * table only, not to this object.
     */
    private String status;
    private int idpol;
    private String trustable;
    private String larstatus;
    private Date larLastUpdate;
    private String defaultCertOidPC;
    private String oidPC;
    /**
     * True when the certificate's subject DN equals its issuer DN as strings, that is, a
     * self-issued certificate.
     */
    private boolean root;
    /**
     * beginDate and endDate are the certificate's notBefore and notAfter.
     */
    private Date beginDate;
    private Date endDate;
    /**
     * True only when the certificate's key usage array is present and has the cRLSign bit set.
     */
    private boolean crlIssuer;

    public int getIdca() {
        return idca;
    }

    public void setIdca(int idca) {
        this.idca = idca;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getIdpol() {
        return idpol;
    }

    public void setIdpol(int idpol) {
        this.idpol = idpol;
    }

    public String getTrustable() {
        return trustable;
    }

    public void setTrustable(String trustable) {
        this.trustable = trustable;
    }

    public String getLarstatus() {
        return larstatus;
    }

    public void setLarstatus(String larstatus) {
        this.larstatus = larstatus;
    }

    public Date getLarLastUpdate() {
        return larLastUpdate;
    }

    public void setLarLastUpdate(Date larLastUpdate) {
        this.larLastUpdate = larLastUpdate;
    }

    public String getDefaultCertOidPC() {
        return defaultCertOidPC;
    }

    public void setDefaultCertOidPC(String defaultCertOidPC) {
        this.defaultCertOidPC = defaultCertOidPC;
    }

    public String getOidPC() {
        return oidPC;
    }

    public void setOidPC(String oidPC) {
        this.oidPC = oidPC;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isCrlIssuer() {
        return crlIssuer;
    }

    public void setCrlIssuer(boolean crlIssuer) {
        this.crlIssuer = crlIssuer;
    }
}
