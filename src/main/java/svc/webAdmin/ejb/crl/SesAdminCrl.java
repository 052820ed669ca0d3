/*
 * Remote interface of the revocation-list session bean: inserting, updating and reading CRL rows
 * for an issuing CA, checking whether one may be created, adding revocation lines to a partition,
 * and recording or querying a pending CRL request per CA.
 */
package svc.webAdmin.ejb.crl;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import svc.common.modeles.db.Crl;
import svc.common.modeles.db.Revoline;

public interface SesAdminCrl extends EJBObject {

    String testAdminCrl() throws RemoteException;

    int insertCrl(int issuerId, Crl crl) throws RemoteException;

    void updateCrl(Crl crl, int issuerId) throws RemoteException;

    Crl getCrl(String idcrl) throws RemoteException;

    boolean canCreate(int idissuer, String type) throws RemoteException;

    void insertRevoline(Revoline revoline, int partition) throws RemoteException;

    void insertRequestCrl(int idCa) throws RemoteException;

    boolean isRequestCrlExist(int idCa) throws RemoteException;
}
