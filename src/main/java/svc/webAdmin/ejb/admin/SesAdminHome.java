/*
 * Home interface: create() gives a new reference to the SesAdmin session bean.
 */
package svc.webAdmin.ejb.admin;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SesAdminHome extends EJBHome {

    SesAdmin create() throws CreateException, RemoteException;
}
