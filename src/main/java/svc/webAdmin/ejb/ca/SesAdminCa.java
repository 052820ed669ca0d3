/*
 * Remote interface of the CA administration session bean: storing a CA certificate under a chosen
 * id, reading it and its path to the root, changing its status, publishing it to LDAP, managing
 * policies and domains, and deleting a CA. putCa is the only call that also throws
 * CAProcessException, for input it refuses.
 */
package svc.webAdmin.ejb.ca;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBObject;

import svc.common.modeles.db.Ca;
import svc.common.modeles.db.Policy;
import svc.crl2db.CAProcessException;

public interface SesAdminCa extends EJBObject {

    String testAdminCa() throws RemoteException;

    Ca getCa(int idca) throws RemoteException;

    Vector getAllPolicyName() throws RemoteException;

    Vector getAllDomName() throws RemoteException;

    Ca putCa(byte[] cert, int idca, String comment) throws RemoteException, CAProcessException;

    boolean putCaInError(int idca) throws RemoteException;

    /**
     * Answers distinguished names, one per CA on the path.
     */
    String[] getCaPath(int idca) throws RemoteException;

    int createPolicy(Policy policy) throws RemoteException;

    void modifyPolicy(Policy policy) throws RemoteException;

    Policy getPolicy(int idpolicy) throws RemoteException;

    int activateCa(int idca) throws RemoteException;

    String putCaLdap(int idca) throws RemoteException;

    void modifyCa(Hashtable data) throws RemoteException;

    void associateCRLissuer(int idca, int publisher) throws RemoteException;

    /**
     * Answers true when the deletion went through.
     */
    boolean deleteCa(int idca) throws RemoteException;
}
