/*
 * Home interface: create() gives a new reference to the SesPV session bean.
 */
package svc.webAdmin.ejb.pv;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SesPVHome extends EJBHome {

    SesPV create() throws CreateException, RemoteException;
}
