/*
 * Keeps one process-wide cache of EJB home objects keyed by JNDI name. The first lookup of a name
 * creates the InitialContext if needed, casts the result to the requested class and stores it.
 * Later lookups of that name return the stored object.
 */
package svc.common.ejb;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up EJB homes in the naming context set by jndi.properties and keeps them for reuse.
 */
public class EJBHomeFactory {

    private static EJBHomeFactory instance = null;

    private Map homes = new HashMap();

    private InitialContext context = null;

    private EJBHomeFactory() {
    }

    public static synchronized EJBHomeFactory getInstance() {
        if (instance == null) {
            instance = new EJBHomeFactory();
        }
        return instance;
    }

    /**
     * A failed lookup or cast throws before put, so nothing is cached. A later call with the same
     * name but another class still gets the first cached object.
     */
    public synchronized Object lookupHome(String name, Class homeClass) throws NamingException {
        Object home = homes.get(name);
        if (home == null) {
            if (context == null) {
                context = new InitialContext();
            }
            home = homeClass.cast(context.lookup(name));
            homes.put(name, home);
        }
        return home;
    }
}
