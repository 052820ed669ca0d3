package svc.webAdmin.ejb.pc;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface: create() gives a new reference to the SesPC session bean.
 */
public interface SesPCHome extends EJBHome {

    SesPC create() throws CreateException, RemoteException;
}
