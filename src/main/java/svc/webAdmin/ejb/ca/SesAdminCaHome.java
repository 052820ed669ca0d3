/*
 * Home interface: create() gives a new reference to the SesAdminCa session bean.
 */
package svc.webAdmin.ejb.ca;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SesAdminCaHome extends EJBHome {

    SesAdminCa create() throws CreateException, RemoteException;
}
