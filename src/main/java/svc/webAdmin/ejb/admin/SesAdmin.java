/*
 * Remote interface of the administrator session bean: a connection test, a login check of a user's
 * password, and creating, reading and changing administrator accounts passed as Hashtables; every
 * call can fail with RemoteException.
 */
package svc.webAdmin.ejb.admin;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

public interface SesAdmin extends EJBObject {

    String testAdmin() throws RemoteException;

    boolean checkUserConnection(String user, String passwd) throws RemoteException;

    String createPassword(String user, String pwd) throws RemoteException;

    void createUser(Hashtable data) throws RemoteException;

    String getRole(String user) throws RemoteException;

    Hashtable getUser(String user) throws RemoteException;

    void modifyUser(Hashtable data) throws RemoteException;
}
