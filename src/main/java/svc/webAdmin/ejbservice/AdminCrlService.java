/*
 * Wraps a remote SesAdminCrl session bean for managing CRLs, revocation lines and CRL requests per
 * CA. The bean is created once in the constructor and shared by the delegating methods. A lookup
 * or creation failure becomes a RuntimeException. importCrl works locally instead of calling the
 * bean: it parses raw CRL bytes and hands the result to CRLData, together with identifiers taken
 * from the given Crl record.
 */
package svc.webAdmin.ejbservice;

import java.rmi.RemoteException;
import java.security.cert.X509CRL;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import svc.common.ejb.EJBHomeFactory;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.largecrl.io.MemoryInputStream;
import svc.common.modeles.db.Crl;
import svc.common.modeles.db.Revoline;
import svc.crl2db.CRLData;
import svc.webAdmin.ejb.crl.SesAdminCrl;
import svc.webAdmin.ejb.crl.SesAdminCrlHome;

public class AdminCrlService {

    private SesAdminCrl adminCrl = null;

    private Logger logger = Logger.getLogger(this.getClass());

    public AdminCrlService() {
        init();
    }


    private void init() {

        try {

            SesAdminCrlHome adminCrlHome = (SesAdminCrlHome) EJBHomeFactory.getInstance().lookupHome("SesAdminCrl",
                    SesAdminCrlHome.class);
            adminCrl = adminCrlHome.create();

        } catch (NamingException ex) {
            // Checked exceptions become a RuntimeException carrying only the message, so
            // construction either succeeds with a bean or throws.
            throw new RuntimeException(ex.getMessage());
        } catch (CreateException ex1) {
            throw new RuntimeException(ex1.getMessage());
        } catch (RemoteException ex2) {
            throw new RuntimeException(ex2.getMessage());
        }

    }

    /**
     * A remote failure is logged and returns null instead of propagating.
     */
    public String testAdminCrl() {
        String resultat = null;
        try {
            resultat = adminCrl.testAdminCrl();
        } catch (RemoteException ex) {
            logger.error("testAdminCrl", ex);
        }
        return resultat;
    }

    public int insertCrl(int caId, Crl crl) throws Exception {
        return adminCrl.insertCrl(caId, crl);
    }

    public void updateCrl(Crl crl, int id) throws Exception {
        adminCrl.updateCrl(crl, id);
    }

    public void importCrl(Crl crl, byte[] certCRL, int caId) throws Exception {
        // The whole encoded CRL is already in memory as a byte array and is parsed through the
        // large-CRL loader into an X509CRL.
        X509CRL x509CRL = LoadX509LargeCRL.getCrl(new MemoryInputStream(certCRL));
        // The caId comes from the caller, while the issuer id, CRL id, type and version are read
        // from the Crl record, so that record must be filled in before the import.
        boolean isOk = CRLData.importCRLFile(x509CRL, caId, crl.getIssuerId(), crl.getIdcrl(), crl.getType(), crl.getVersion());

        // A false result carries no detail, so it is reported as a generic exception with a fixed
        // message.
        if (!isOk) {
            throw new Exception("Probleme d'import LCR");
        }
    }

    public Crl getCrl(String idCRL) throws Exception {
        return adminCrl.getCrl(idCRL);
    }

    public boolean canCreate(int ca_id, String idCRLissuer) throws Exception {
        return adminCrl.canCreate(ca_id, idCRLissuer);
    }

    /**
     * Passed through with the owning CA id; the bean decides where the revocation line is stored.
     */
    public void insertRevoline(Revoline revoline, int caId) throws Exception {

        adminCrl.insertRevoline(revoline, caId);
    }

    public void insertRequestCrl(int caId) throws Exception {
        adminCrl.insertRequestCrl(caId);
    }

    public boolean isRequestCrlExist(int caId) throws Exception {
        return adminCrl.isRequestCrlExist(caId);
    }
}
