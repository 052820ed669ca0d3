/*
 * Exercises AdminCrlService against the back-office database. CRL rows are inserted through the
 * service and read back in three ways: through getCrl, through CRLIndirect for the indirect link,
 * and by SQL on the CA's revoline_<id> table for revoked entries. Tests that import or store
 * revoked entries first register the sub CA through AdminCaService, so its partition table exists
 * before any line is written. Ids come from AdminCaServiceTest.newId, so each test works on rows
 * of its own.
 */
package svc.webAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import svc.common.modeles.db.Crl;
import svc.common.modeles.db.Revoline;
import svc.common.tools.DBSource;
import svc.crl2db.CRLIndirect;
import svc.webAdmin.ejbservice.AdminCaService;
import svc.webAdmin.ejbservice.AdminCrlService;

public class AdminCrlServiceTest {

    private static final AdminCrlService crls = new AdminCrlService();
    private static final AdminCaService adminCa = new AdminCaService();

    private static int newId() {
        return AdminCaServiceTest.newId();
    }

    /** The sub CA stored under a new id, with its partition table revoline_<id>. */
    private static int newSubCa() throws Exception {
        int id = newId();
        adminCa.putCa(AdminCaServiceTest.pki("sub.pem"), id, "sub");
        return id;
    }

    /**
     * Builds an unsaved CRL for the given issuer. The URL embeds the issuer id, so a read-back URL
     * shows which row was fetched, and valext 7 is a value the read-back test can recognise.
     */
    private static Crl crl(int issuer, String type) {
        Crl crl = new Crl();
        crl.setIssuerId(issuer);
        crl.setUrl("http://localhost/" + issuer + ".crl");
        crl.setVersion("2");
        crl.setSubject("C=FR,O=Test,CN=Test Sub CA");
        crl.setType(type);
        crl.setValext(7);
        return crl;
    }

    /**
     * Answers the CA id that CRLIndirect links to the CRL, or 0 when there is none; the tests
     * below rely on 0 meaning a direct CRL. The connection is closed in finally even when the
     * lookup throws.
     */
    private static int indirectCa(int idcrl) throws Exception {
        Connection conn = DBSource.getBackOfficeConnection();
        try {
            return new CRLIndirect(conn).isIndirectCRL(idcrl);
        } finally {
            DBSource.close(conn);
        }
    }

    /** certnum, reason of the lines of a CRL in revoline_<caId>, by certnum. */
    private static List<String> lines(int caId, int idcrl) throws Exception {
        Connection conn = DBSource.getBackOfficeConnection();
        try {
            // The table name is concatenated because JDBC parameters bind only values, not table
            // names; caId is an int, so only digits enter the query. The order the import test
            // expects, 1234 before 99, is text order.
            PreparedStatement st = conn.prepareStatement(
                    "select certnum, reason from revoline_" + caId + " where idcrl=? order by certnum");
            st.setInt(1, idcrl);
            ResultSet rs = st.executeQuery();
            List<String> lines = new ArrayList<String>();
            while (rs.next()) lines.add(rs.getString(1) + "/" + rs.getString(2));
            return lines;
        } finally {
            DBSource.close(conn);
        }
    }

    @Test
    public void testAdminCrlAnswersTheBeanText() {
        assertEquals("ejb AdminCrl tested succesfully", crls.testAdminCrl());
    }

    @Test
    public void insertedCrlIsReadBackAndLinkedOnlyWhenIndirect() throws Exception {
        int issuer = newId();
        // Passing the CRL's own issuer as the CA makes it a direct CRL, which the 0 from
        // indirectCa confirms.
        int direct = crls.insertCrl(issuer, crl(issuer, "full"));
        Crl read = crls.getCrl(String.valueOf(direct));
        assertEquals(direct, read.getIdcrl());
        assertEquals(issuer, read.getIssuerId());
        assertEquals("http://localhost/" + issuer + ".crl", read.getUrl());
        assertEquals("full", read.getType());
        assertEquals(7, read.getValext());
        // thisupdate stays null until a CRL file is imported.
        assertNull(read.getThisupdate());
        assertEquals(0, indirectCa(direct));

        int ca = newId();
        // The CRL names issuer as its issuer but is stored under another CA id, and the service
        // records that as an indirect link to that CA.
        int indirect = crls.insertCrl(ca, crl(issuer, "delta"));
        // Ids grow with each insert, so the second CRL's id exceeds the first.
        assertTrue(indirect > direct);
        assertEquals(ca, indirectCa(indirect));
        // An unknown id gives an empty Crl whose idcrl is 0 rather than a null result.
        assertEquals(0, crls.getCrl("-1").getIdcrl());
    }

    @Test
    public void updateCrlAddsMovesAndRemovesTheIndirectLink() throws Exception {
        int issuer = newId();
        Crl crl = crl(issuer, "full");
        crl.setIdcrl(crls.insertCrl(issuer, crl));
        Timestamp t = Timestamp.valueOf("2030-01-02 03:04:05");
        crl.setUrl("http://localhost/moved.crl");
        crl.setNextupdate(t);
        int ca1 = newId();
        // ca1 differs from the issuer, so the update adds an indirect link along with the new URL
        // and next update.
        crls.updateCrl(crl, ca1);
        Crl read = crls.getCrl(String.valueOf(crl.getIdcrl()));
        assertEquals("http://localhost/moved.crl", read.getUrl());
        assertEquals(t, read.getNextupdate());
        assertEquals(ca1, indirectCa(crl.getIdcrl()));
        int ca2 = newId();
        // A second, different CA moves the link rather than adding one, since indirectCa still
        // answers that single id.
        crls.updateCrl(crl, ca2);
        assertEquals(ca2, indirectCa(crl.getIdcrl()));
        // Passing the issuer itself removes the link, so indirectCa is back to 0.
        crls.updateCrl(crl, issuer);
        assertEquals(0, indirectCa(crl.getIdcrl()));
    }

    @Test
    public void canCreateOnlyWhileNoCrlOfThatType() throws Exception {
        int issuer = newId();
        // The check is per issuer and per type: an existing full CRL blocks another full one but
        // not a delta.
        assertTrue(crls.canCreate(issuer, "full"));
        crls.insertCrl(issuer, crl(issuer, "full"));
        assertFalse(crls.canCreate(issuer, "full"));
        assertTrue(crls.canCreate(issuer, "delta"));
    }

    @Test
    public void importCrlStoresDatesAndReplacesRevokedEntries() throws Exception {
        int ca = newSubCa();
        Crl crl = crl(ca, "full");
        crl.setIdcrl(crls.insertCrl(ca, crl));
        // Importing the same file twice must still leave exactly two entries, so the second import
        // replaces the lines rather than appending to them.
        crls.importCrl(crl, AdminCaServiceTest.pki("sub-crl.pem"), ca);
        crls.importCrl(crl, AdminCaServiceTest.pki("sub-crl.pem"), ca);
        Crl read = crls.getCrl(String.valueOf(crl.getIdcrl()));
        assertTrue(read.getThisupdate() != null);
        // Date.getYear counts from 1900, so 2036 - 1900 = 136 checks the next-update year taken
        // from the file.
        assertEquals(2036 - 1900, read.getNextupdate().getYear());
        // The next poll is set to the CRL's next update.
        assertEquals(read.getNextupdate(), read.getNextpoll());
        List<String> lines = lines(ca, crl.getIdcrl());
        // Entry 99 is stored without a reason.
        assertEquals("[1234/1, 99/null]", lines.toString());
    }

    @Test
    public void importOfBytesThatAreNoCrlFails() throws Exception {
        int ca = newSubCa();
        Crl crl = crl(ca, "full");
        crl.setIdcrl(crls.insertCrl(ca, crl));
        try {
            // A PEM certificate is rejected just as plain text is.
            crls.importCrl(crl, AdminCaServiceTest.pki("sub.pem"), ca);
            fail("a certificate is no CRL");
        } catch (Exception expected) {
        }
        try {
            crls.importCrl(crl, "no crl".getBytes(), ca);
            fail("text is no CRL");
        } catch (Exception expected) {
        }
        // Neither failed import may touch the row, so thisupdate is still null.
        assertNull(crls.getCrl(String.valueOf(crl.getIdcrl())).getThisupdate());
    }

    @Test
    public void insertRevolineWritesIntoTheCaPartition() throws Exception {
        int ca = newSubCa();
        Revoline line = new Revoline();
        line.setIdcrl(crls.insertCrl(ca, crl(ca, "full")));
        line.setCertnum("ABCD");
        line.setRevodate(Timestamp.valueOf("2025-03-01 00:00:00"));
        line.setReason("4");
        // The CA id picks the partition table, here revoline_<ca>, which newSubCa created.
        crls.insertRevoline(line, ca);
        assertEquals("[ABCD/4]", lines(ca, line.getIdcrl()).toString());
    }

    @Test
    public void requestCrlExistsOnceInserted() throws Exception {
        int ca = newId();
        // A fresh id has no request until insertRequestCrl stores one.
        assertFalse(crls.isRequestCrlExist(ca));
        crls.insertRequestCrl(ca);
        assertTrue(crls.isRequestCrlExist(ca));
    }
}
