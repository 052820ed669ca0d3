/*
 * Serializable bean for one row of the valdom table, holding its iddom and lib values; it carries
 * values only.
 */
package svc.common.modeles.db;

import java.io.Serializable;

/**
 * A validation domain: a row of the valdom table.
 */
public class Valdom implements Serializable {

    private static final long serialVersionUID = 1L;

    private int iddom;
    private String lib;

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
}
