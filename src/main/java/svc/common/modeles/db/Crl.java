/*
 * Serializable bean mirroring one row of the crl table as written by CRLManager and CRLData; it
 * carries values and checks nothing.
 */
package svc.common.modeles.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A row of the crl table.
 */
public class Crl implements Serializable {

    /**
     * Generated by the database and answered by CRLManager.insertCRL.
     */
    private int idcrl;
    /**
     * Stored in column idcrlissuer.
     */
    private int issuerId;
    private String url;
    private String version;
    private String subject;
    private String type;
    private Timestamp thisupdate;
    private Timestamp nextupdate;
    /**
     * CRLData.importCRLFile sets nextpoll equal to the CRL's nextUpdate, and both are null for a
     * CRL without nextUpdate.
     */
    private Timestamp nextpoll;
    /**
     * Stored in column valnext.
     */
    private int valext;

    public int getIdcrl() { return idcrl; }
    public void setIdcrl(int idcrl) { this.idcrl = idcrl; }

    public int getIssuerId() { return issuerId; }
    public void setIssuerId(int issuerId) { this.issuerId = issuerId; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Timestamp getThisupdate() { return thisupdate; }
    public void setThisupdate(Timestamp thisupdate) { this.thisupdate = thisupdate; }

    public Timestamp getNextupdate() { return nextupdate; }
    public void setNextupdate(Timestamp nextupdate) { this.nextupdate = nextupdate; }

    public Timestamp getNextpoll() { return nextpoll; }
    public void setNextpoll(Timestamp nextpoll) { this.nextpoll = nextpoll; }

    public int getValext() { return valext; }
    public void setValext(int valext) { this.valext = valext; }
}
