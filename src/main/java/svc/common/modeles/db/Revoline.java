/*
 * Serializable bean for one revoked-certificate line of a CRL, as kept in the per-CA
 * revoline_<idca> tables that CAManager creates and CRLData fills.
 */
package svc.common.modeles.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A revoked certificate of a CRL: a row of a revoline_<idca> table.
 */
public class Revoline implements Serializable {

    private int idcrl;
    /**
     * CRLData writes serial numbers as upper-case hexadecimal, for example 255 as FF.
     */
    private String certnum;
    private Timestamp revodate;
    private String reason;

    public int getIdcrl() { return idcrl; }
    public void setIdcrl(int idcrl) { this.idcrl = idcrl; }

    public String getCertnum() { return certnum; }
    public void setCertnum(String certnum) { this.certnum = certnum; }

    public Timestamp getRevodate() { return revodate; }
    public void setRevodate(Timestamp revodate) { this.revodate = revodate; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
