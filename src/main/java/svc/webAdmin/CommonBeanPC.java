/*
 * Holds one certificate policy as a serializable bean of eight properties, each with a plain
 * getter and setter, so it can be passed to and returned from the SesPC remote calls (createPC,
 * modifyPC, getPC). Setters check nothing, so any object field may be null.
 */
package svc.webAdmin;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A certificate policy: one row of pcparam.
 */
public class CommonBeanPC implements Serializable {
    /**
     * Fixed so that a serialized instance still reads back on the other side of a remote call
     * while the fields stay compatible; changing it makes older streams unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String oidpc;
    private String categorie;
    private String type;
    private String service;
    /**
     * Primitive, so an unset level reads as 0, never null.
     */
    private int niveau;
    private Timestamp changeDate;
    private String changeUserID;
    private String changeComment;

    public String getOidpc() { return oidpc; }
    public void setOidpc(String oidpc) { this.oidpc = oidpc; }

    public String getCategorie() { return categorie; }
    public void setCategorie(String categorie) { this.categorie = categorie; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getService() { return service; }
    public void setService(String service) { this.service = service; }

    public int getNiveau() { return niveau; }
    public void setNiveau(int niveau) { this.niveau = niveau; }

    public Timestamp getChangeDate() { return changeDate; }
    public void setChangeDate(Timestamp changeDate) { this.changeDate = changeDate; }

    public String getChangeUserID() { return changeUserID; }
    public void setChangeUserID(String changeUserID) { this.changeUserID = changeUserID; }

    public String getChangeComment() { return changeComment; }
    public void setChangeComment(String changeComment) { this.changeComment = changeComment; }

    /**
     * String concatenation prints unset object fields as null, e.g. a fresh bean gives
     * "oidpc=null, categorie=null, type=null, service=null, niveau=0, changeDate=null, ...".
     */
    public String toString() {
        return "oidpc=" + oidpc + ", categorie=" + categorie + ", type=" + type + ", service=" + service
                + ", niveau=" + niveau + ", changeDate=" + changeDate + ", changeUserID=" + changeUserID
                + ", changeComment=" + changeComment;
    }
}
