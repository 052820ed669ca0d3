/*
 * Home interface: create() gives a new reference to the SesAdminCrl session bean.
 */
package svc.webAdmin.ejb.crl;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SesAdminCrlHome extends EJBHome {

    SesAdminCrl create() throws CreateException, RemoteException;
}
