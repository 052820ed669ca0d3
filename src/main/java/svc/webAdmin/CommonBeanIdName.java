package svc.webAdmin;

import java.io.Serializable;
import java.util.Vector;

/**
 * Ids and names in step: index i of each refers to the same row.
 */
public class CommonBeanIdName implements Serializable {
    private static final long serialVersionUID = 1L;

    private Vector<String> ids;
    private Vector<String> names;

    public Vector<String> getIds() { return ids; }
    public void setIds(Vector<String> ids) { this.ids = ids; }

    public Vector<String> getNames() { return names; }
    public void setNames(Vector<String> names) { this.names = names; }
}
