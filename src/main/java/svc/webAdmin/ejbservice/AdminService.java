/*
 * Wraps a remote SesAdmin session bean for admin user accounts: login checks, password creation,
 * roles, and user records passed as Hashtables. One bean is created in the constructor and shared
 * by all methods. A lookup or creation failure throws a RuntimeException from the constructor.
 * Calls pass straight through to the bean, except testAdmin, which logs a RemoteException and
 * returns null.
 */
package svc.webAdmin.ejbservice;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import svc.common.ejb.EJBHomeFactory;
import svc.webAdmin.ejb.admin.SesAdmin;
import svc.webAdmin.ejb.admin.SesAdminHome;

public class AdminService {

    private SesAdmin admin = null;

    private Logger logger = Logger.getLogger(this.getClass());

    public AdminService() {
        init();
    }

    private void init() {
        Object objref = null;

        try {

            logger.info("AdminService : init()");
            objref = EJBHomeFactory.getInstance().lookupHome("SesAdmin", SesAdminHome.class);
            SesAdminHome home = (SesAdminHome) objref;

            admin = home.create();

        } catch (NamingException ex) {
            // Checked exceptions are turned into an unchecked RuntimeException built from the
            // message only.
            throw new RuntimeException(ex.getMessage());
        } catch (CreateException ex1) {
            throw new RuntimeException(ex1.getMessage());
        } catch (RemoteException ex2) {
            throw new RuntimeException(ex2.getMessage());
        }

    }

    public String testAdmin() {
        String resultat = null;
        try {
            resultat = admin.testAdmin();
        } catch (RemoteException ex) {
            logger.error("testAdmin", ex);
        }
        return resultat;
    }

    /**
     * A false result comes only from the bean itself; a remote failure never shows up as false but
     * is thrown to the caller.
     */
    public boolean checkUserConnection(String identifiant, String passphrase) throws Exception {
        boolean connected = false;
        try {
            connected = admin.checkUserConnection(identifiant, passphrase);
        } catch (RemoteException ex) {
            // A new RemoteException is built from the message alone, so the caller gets neither
            // the original cause nor its stack trace.
            throw new RemoteException(ex.getMessage());
        }
        return connected;
    }

    public String createPassword(String identifiant, String passphrase) throws Exception {
        String password = admin.createPassword(identifiant, passphrase);

        return password;

    }

    public void createUser(Hashtable user) throws Exception {
        admin.createUser(user);

    }

    public String getRole(String identifiant) throws Exception {

        return admin.getRole(identifiant);

    }

    public Hashtable getUser(String identifiant) throws Exception {

        return admin.getUser(identifiant);

    }

    /**
     * Declares only RemoteException, whereas the other user methods declare the broader Exception.
     */
    public void modifyUser(Hashtable user) throws RemoteException {

        admin.modifyUser(user);

    }
}
