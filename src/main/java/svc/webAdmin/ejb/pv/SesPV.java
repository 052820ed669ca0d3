/*
 * Remote interface of the validation-policy session bean: creating, versioning, validating,
 * refusing and activating validation policies, managing trust domains and the CAs and extended key
 * usages they hold, linking policies to domains, and computing and storing CA paths. Most data
 * travels as Hashtables or String arrays, so callers and bean must agree on the keys and
 * positions.
 */
package svc.webAdmin.ejb.pv;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBObject;

public interface SesPV extends EJBObject {

    void createPV(Hashtable infos) throws RemoteException;

    void createDC(String[] dc) throws RemoteException;

    void createEKU(String[] eku) throws RemoteException;

    void modifyDC(String[] dc) throws RemoteException;

    Hashtable getDC(String idDC) throws RemoteException;

    Hashtable getDCbyName(String name) throws RemoteException;

    String[] getAC(String idtrustdom) throws RemoteException;

    String[] getACtoDC(String idTrustdom) throws RemoteException;

    String[] getAllAC() throws RemoteException;

    /**
     * Without a version; the overload below names one explicitly.
     */
    Hashtable getPV(String idVp) throws RemoteException;

    Hashtable getPV(String idVp, String version) throws RemoteException;

    Hashtable getPolParam(String idVp, String version) throws RemoteException;

    void modifyPV(Hashtable infos) throws RemoteException;

    void activatePV(String idVP, String strVersion) throws RemoteException;

    void validatePV(Hashtable infos) throws RemoteException;

    void refusePV(Hashtable infos) throws RemoteException;

    void linkDC(Hashtable infos) throws RemoteException;

    String[] getPVbyDC(String idTrustDom) throws RemoteException;

    void linkDefaultPVtoDC(Hashtable infos) throws RemoteException;

    String[] getDCbyPV(String idVP) throws RemoteException;

    String[] getDCIDbyPV(String idVP) throws RemoteException;

    /**
     * Answers whether the given version may be activated, presumably checked before activatePV.
     */
    boolean canActivate(String idVp, String version) throws RemoteException;

    String getEKUName(String oid) throws RemoteException;

    String[] getAllDC() throws RemoteException;

    Vector loadCACalcul(Hashtable infos) throws RemoteException;

    void validateAcPath(Vector listValPath) throws RemoteException;

    /**
     * Takes only the policy id and answers the active version's data.
     */
    Hashtable getActivatePV(String idVp) throws RemoteException;

    /**
     * Adds several CAs to one trust domain in a single call.
     */
    void addACtoDC(String[] idCA, String idTrustDom) throws RemoteException;
}
