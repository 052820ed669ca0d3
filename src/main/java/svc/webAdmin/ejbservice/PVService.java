/*
 * Forwards operations on PV, DC and EKU records, and on AC-to-DC links, to one SesPV session bean
 * created in the constructor. A lookup or creation failure aborts construction with a
 * RuntimeException. Arguments travel as loose Hashtables, String arrays or Vectors, whose keys and
 * positions are defined by the bean, not here. Each public method declares only RemoteException
 * and returns the bean's answer unchanged.
 */
package svc.webAdmin.ejbservice;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import svc.common.ejb.EJBHomeFactory;
import svc.webAdmin.ejb.pv.SesPV;
import svc.webAdmin.ejb.pv.SesPVHome;

public class PVService {

    /**
     * Assigned once by init and shared by every delegating method of this instance.
     */
    private SesPV myPV = null;

    private Logger logger = Logger.getLogger(this.getClass());

    public PVService() {
        init();
    }

    private void init() {
        try {
            logger.info("PVService : init()");
            SesPVHome pvHome = (SesPVHome) EJBHomeFactory.getInstance().lookupHome("SesPV", SesPVHome.class);
            myPV = pvHome.create();

        } catch (NamingException ex) {
            // Checked exceptions are turned into a RuntimeException built from the message alone.
            throw new RuntimeException(ex.getMessage());
        } catch (CreateException ex1) {
            throw new RuntimeException(ex1.getMessage());
        } catch (RemoteException ex2) {
            throw new RuntimeException(ex2.getMessage());
        }

    }

    public void createPV(Hashtable ht) throws RemoteException {
        myPV.createPV(ht);
    }

    /**
     * The positional contents of param are interpreted by the bean; this wrapper neither checks
     * their length nor checks their order.
     */
    public void createDC(String[] param) throws RemoteException {
        myPV.createDC(param);
    }

    public void createEKU(String[] param) throws RemoteException {
        myPV.createEKU(param);
    }

    public void modifyDC(String[] param) throws RemoteException {
        myPV.modifyDC(param);
    }

    public Hashtable getDC(String idDc) throws RemoteException {
        return myPV.getDC(idDc);
    }

    /**
     * Looks up a DC by name, while getDC looks one up by its id; both return the bean's Hashtable
     * unchanged.
     */
    public Hashtable getDCbyName(String dcName) throws RemoteException {
        return myPV.getDCbyName(dcName);
    }

    public String[] getAC(String param) throws RemoteException {
        return myPV.getAC(param);
    }

    public String[] getACtoDC(String param) throws RemoteException {
        return myPV.getACtoDC(param);
    }

    public String[] getAllAC() throws RemoteException {
        return myPV.getAllAC();
    }

    public Hashtable getPV(String pvName) throws RemoteException {
        return myPV.getPV(pvName);
    }

    /**
     * An overload that also passes a dcId, so the bean can return the PV as seen for that DC.
     */
    public Hashtable getPV(String pvName, String dcId) throws RemoteException {
        return myPV.getPV(pvName, dcId);
    }

    /**
     * Served by the bean's getPolParam, so the wrapper name and the bean name differ.
     */
    public Hashtable getIdParam(String pvName, String paramType) throws RemoteException {
        return myPV.getPolParam(pvName, paramType);
    }

    public void modifyPV(Hashtable param) throws RemoteException {
        myPV.modifyPV(param);
    }

    /**
     * Takes a DC id, whereas canActivate takes a DC name, so callers must pass the matching
     * identifier to each.
     */
    public void activatePV(String pvName, String dcId) throws RemoteException {
        myPV.activatePV(pvName, dcId);
    }

    public void validatePV(Hashtable ht) throws RemoteException {
        myPV.validatePV(ht);
    }

    public void refusePV(Hashtable ht) throws RemoteException {
        myPV.refusePV(ht);
    }

    public void linkDC(Hashtable ht) throws RemoteException {
        myPV.linkDC(ht);
    }

    public String[] getPVbyDC(String dcId) throws RemoteException {
        return myPV.getPVbyDC(dcId);
    }

    public void linkDefaultPVtoDC(Hashtable ht) throws RemoteException {
        myPV.linkDefaultPVtoDC(ht);
    }

    /**
     * getDCbyPV and getDCIDbyPV both start from a PV name but are served by separate bean methods.
     */
    public String[] getDCbyPV(String pvName) throws RemoteException {
        return myPV.getDCbyPV(pvName);
    }

    public String[] getDCIDbyPV(String pvName) throws RemoteException {
        return myPV.getDCIDbyPV(pvName);
    }

    public boolean canActivate(String pvName, String dcName) throws RemoteException {
        return myPV.canActivate(pvName, dcName);
    }

    public String getEKUName(String oid) throws RemoteException {
        return myPV.getEKUName(oid);

    }

    public String[] getAllDC() throws RemoteException {
        return myPV.getAllDC();
    }

    /**
     * The bean computes the returned Vector from the data Hashtable; nothing is cached on this
     * side.
     */
    public Vector loadCACalcul(Hashtable data) throws RemoteException {
        return myPV.loadCACalcul(data);

    }

    public void validateAcPath(Vector acPath) throws RemoteException {
        myPV.validateAcPath(acPath);

    }

    public Hashtable getActivatePV(String dcId) throws RemoteException {
        return myPV.getActivatePV(dcId);

    }

    /**
     * Every AC in the array is passed to the bean in one call for the single DC given.
     */
    public void addACtoDC(String[] ac, String dc) throws RemoteException {
        myPV.addACtoDC(ac, dc);

    }

}
