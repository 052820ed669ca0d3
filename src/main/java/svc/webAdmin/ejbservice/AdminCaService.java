/*
 * Wraps a remote SesAdminCa session bean so web admin code can manage CAs, their policies and CRL
 * issuer links through plain method calls. The constructor looks up the home interface by name
 * through EJBHomeFactory and creates one bean, which every later method calls. If the lookup or
 * the creation fails, construction aborts with an unchecked exception. Most methods pass their
 * arguments straight through and return the bean's answer. testAdmin is the exception: it logs a
 * RemoteException and returns null.
 */
package svc.webAdmin.ejbservice;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import svc.common.ejb.EJBHomeFactory;
import svc.common.modeles.db.Ca;
import svc.common.modeles.db.Policy;
import svc.crl2db.CAProcessException;
import svc.webAdmin.ejb.ca.SesAdminCa;
import svc.webAdmin.ejb.ca.SesAdminCaHome;

public class AdminCaService {

    /**
     * Set once by init during construction and shared by every call on this instance; a service
     * object never exists with it unset, because a failed init throws out of the constructor.
     */
    private SesAdminCa adminCa = null;

    private Logger logger = Logger.getLogger(this.getClass());

    public AdminCaService() {
        init();
    }


    private void init() {
        Object objref = null;

        try {

            logger.info("AdminServiceCa : init()");
            objref = EJBHomeFactory.getInstance().lookupHome("SesAdminCa", SesAdminCaHome.class);
            SesAdminCaHome home = (SesAdminCaHome) objref;

            // A single bean reference is created here and reused, so calls made on one service
            // object all go to the same session bean.
            adminCa = home.create();

        } catch (NamingException ex) {
            // Each checked lookup, creation or remote exception becomes a RuntimeException built
            // from the message alone, so the constructor needs no throws clause and no cause is
            // attached.
            throw new RuntimeException(ex.getMessage());
        } catch (CreateException ex1) {
            throw new RuntimeException(ex1.getMessage());
        } catch (RemoteException ex2) {
            throw new RuntimeException(ex2.getMessage());
        }

    }

    /**
     * A remote failure is logged and yields null rather than an exception, so callers must read
     * null as a failed check.
     */
    public String testAdmin() {
        String resultat = null;
        try {
            resultat = adminCa.testAdminCa();
        } catch (RemoteException ex) {
            logger.error("testAdmin", ex);
        }
        return resultat;
    }

    public Ca getCa(int id) throws Exception {
        Ca ca = null;
        try {
            ca = adminCa.getCa(id);
        } catch (RemoteException ex) {
            // Rethrown unchanged; together with any other failure, it reaches the caller through
            // the broad throws Exception clause.
            throw ex;
        }
        return ca;
    }

    public Vector getAllPolicyName() throws Exception {
        Vector policyNames = null;
        try {
            policyNames = adminCa.getAllPolicyName();
        } catch (RemoteException ex) {
            throw ex;
        }
        return policyNames;
    }

    public Vector getAllValdomName() throws Exception {
        Vector all = null;
        try {
            // Served by the bean's getAllDomName, so this method's name and the bean method's name
            // differ.
            all = adminCa.getAllDomName();
        } catch (RemoteException ex) {
            throw ex;
        }
        return all;
    }

    /**
     * Declares only RemoteException and CAProcessException, unlike its neighbours, so callers can
     * handle a CA processing failure on its own.
     */
    public Ca putCa(byte[] p_Ca_clefpublique, int p_Ca_id, String p_Client_nom) throws RemoteException, CAProcessException {

        return adminCa.putCa(p_Ca_clefpublique, p_Ca_id, p_Client_nom);

    }

    public boolean putCaInError(int id) throws Exception {
        return adminCa.putCaInError(id);
    }

    public String[] getCaPath(int idCa) throws Exception {
        return adminCa.getCaPath(idCa);
    }

    public int createPolicy(Policy policy) throws Exception {
        return adminCa.createPolicy(policy);
    }

    public void modifyPolicy(Policy policy) throws Exception {

        adminCa.modifyPolicy(policy);
    }

    public Policy getPolicy(int policy_id) throws Exception {
        return adminCa.getPolicy(policy_id);
    }

    public int activateCa(int id_ca_temp) throws Exception {
        return adminCa.activateCa(id_ca_temp);
    }

    public String putCaLdap(int p_Ca_id) throws Exception {

        return adminCa.putCaLdap(p_Ca_id);

    }

    public void modifyCa(Hashtable caModif) throws Exception {

        adminCa.modifyCa(caModif);

    }

    public void associateCRLissuer(int caId, int crlId) throws Exception {
        adminCa.associateCRLissuer(caId, crlId);
    }

    public boolean deleteCa(int caId) throws Exception {
        return adminCa.deleteCa(caId);
    }

}
