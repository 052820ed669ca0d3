/*
 * Integration tests of AdminCaService against the back-office database, using certificate files
 * under /pki on the classpath and, for LDAP, an in-memory directory. Each test takes fresh ids
 * from newId, so rows from earlier runs or other tests do not collide. Helpers read the
 * certificates as PEM text or decoded DER, run raw SQL on a new connection, and insert CRL rows
 * with chosen dates, so tests can set up states that activateCa and deleteCa then react to.
 */
package svc.webAdmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import svc.common.environment.Environment;
import svc.common.modeles.db.Ca;
import svc.common.modeles.db.Policy;
import svc.common.modeles.db.Valdom;
import svc.common.tools.DBSource;
import svc.crl2db.CAProcessException;
import svc.webAdmin.ejbservice.AdminCaService;
import svc.webAdmin.ejbservice.AdminCrlService;

public class AdminCaServiceTest {

    private static final AdminCaService adminCa = new AdminCaService();

    /**
     * Seeded from the clock in tenths of a second, modulo two billion, so it fits an int and
     * differs between runs: 1,700,000,000,000 ms / 100 = 17,000,000,000, and % 2,000,000,000
     * leaves 1,000,000,000.
     */
    private static int nextId = (int) (System.currentTimeMillis() / 100 % 2000000000L);

    /**
     * Synchronized so two threads never get the same id.
     */
    static synchronized int newId() {
        return nextId++;
    }

    static byte[] pki(String name) throws Exception {
        InputStream in = AdminCaServiceTest.class.getResourceAsStream("/pki/" + name);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** DER of a PEM file of the test PKI. */
    static byte[] der(String name) throws Exception {
        String pem = new String(pki(name), "US-ASCII");
        // Strips the BEGIN/END armour lines and MIME-decodes the rest, which skips line breaks;
        // pki returns the PEM text unchanged, so tests feed putCa both encodings.
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    /** Runs the statement with the given values as its parameters; answers the first column of a query. */
    static Object sql(String statement, Object... values) throws Exception {
        // A new connection per call, closed in finally, so each statement is independent of the
        // service's own connections.
        Connection conn = DBSource.getBackOfficeConnection();
        try {
            PreparedStatement st = conn.prepareStatement(statement);
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            // execute answers false for updates, so inserts and deletes return null; a query
            // returns the first column of its first row, or null when it has no rows, as the show
            // tables check in deleteCa relies on.
            if (!st.execute()) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            DBSource.close(conn);
        }
    }

    static Timestamp daysFromNow(int days) {
        // The long constant keeps days times milliseconds in long arithmetic; -1 gives this time
        // yesterday, 7 a week ahead.
        return new Timestamp(System.currentTimeMillis() + days * 86400000L);
    }

    static void crl(int idca, Timestamp thisupdate, Timestamp nextupdate) throws Exception {
        // nextpoll takes the nextupdate value, so both are null for an undated CRL.
        sql("insert into crl (idcrlissuer, type, thisupdate, nextupdate, nextpoll) values (?,'CRL',?,?,?)",
                idca, thisupdate, nextupdate, nextupdate);
    }

    @Test
    public void testAdminAnswersTheBeanText() {
        assertEquals("ejb AdminCa tested succesfully", adminCa.testAdmin());
    }

    @Test
    public void putCaStoresRootAndSubCaAsAwaiting() throws Exception {
        int root = newId();
        int sub = newId();
        // PEM bytes here and DER bytes on the next line; the Ca returned by putCa already carries
        // isRoot.
        assertTrue(adminCa.putCa(pki("root.pem"), root, "root").isRoot());
        adminCa.putCa(der("sub.pem"), sub, "sub");

        Ca read = adminCa.getCa(sub);
        assertEquals(sub, read.getIdca());
        assertEquals("CN=Test Sub CA, O=Test, C=FR", read.getDn());
        assertEquals("A", read.getStatus());
        assertFalse(read.isRoot());
        assertTrue(read.getBeginDate().before(read.getEndDate()));
        assertTrue(adminCa.getCa(root).isRoot());
        // The sub CA counts as a CRL issuer, while user.pem, stored with the comment "no cRLSign",
        // does not.
        assertTrue(read.isCrlIssuer());
        int user = newId();
        adminCa.putCa(pki("user.pem"), user, "no cRLSign");
        assertFalse(adminCa.getCa(user).isCrlIssuer());
    }

    @Test
    public void putCaRefusesNoCertificateAndATakenId() throws Exception {
        // Code 2 for bytes that are no certificate, code 1 for an id already taken by a stored CA.
        try {
            adminCa.putCa("not a certificate".getBytes(), newId(), "bad");
            fail();
        } catch (CAProcessException e) {
            assertEquals(2, e.getCode());
        }
        int id = newId();
        adminCa.putCa(pki("root.pem"), id, "root");
        try {
            adminCa.putCa(pki("sub.pem"), id, "same id");
            fail();
        } catch (CAProcessException e) {
            assertEquals(1, e.getCode());
        }
    }

    @Test
    public void caPathRunsFromTheRootDown() throws Exception {
        int root = newId();
        int sub = newId();
        adminCa.putCa(pki("root.pem"), root, "root");
        adminCa.putCa(pki("sub.pem"), sub, "sub");
        // Paths run from the root down to the CA asked for; a root's path is itself alone.
        assertArrayEquals(new String[] {"CN=Test Root CA, O=Test, C=FR", "CN=Test Sub CA, O=Test, C=FR"},
                adminCa.getCaPath(sub));
        assertArrayEquals(new String[] {"CN=Test Root CA, O=Test, C=FR"}, adminCa.getCaPath(root));
    }

    @Test
    public void putCaInErrorSetsStatusE() throws Exception {
        int id = newId();
        adminCa.putCa(pki("root.pem"), id, "root");
        assertTrue(adminCa.putCaInError(id));
        assertEquals("E", adminCa.getCa(id).getStatus());
        // An id never stored answers false.
        assertFalse(adminCa.putCaInError(newId()));
    }

    @Test
    public void activateCaAnswersByItsCrls() throws Exception {
        int noCrl = newId();
        adminCa.putCa(pki("root.pem"), noCrl, "no CRL");
        // No CRL at all gives 2 and status S.
        assertEquals(2, adminCa.activateCa(noCrl));
        assertEquals("S", adminCa.getCa(noCrl).getStatus());

        int current = newId();
        adminCa.putCa(pki("root.pem"), current, "current CRL");
        crl(current, daysFromNow(-1), daysFromNow(7));
        // A CRL current now (issued yesterday, next update in a week) gives 1 and status T; asking
        // again gives 0.
        assertEquals(1, adminCa.activateCa(current));
        assertEquals("T", adminCa.getCa(current).getStatus());
        assertEquals(0, adminCa.activateCa(current));

        int overdue = newId();
        adminCa.putCa(pki("root.pem"), overdue, "overdue CRL");
        crl(overdue, daysFromNow(-1), daysFromNow(7));
        crl(overdue, daysFromNow(-8), daysFromNow(-1));
        // A second CRL whose next update passed yesterday gives 0 and leaves status A, even beside
        // a current one.
        assertEquals(0, adminCa.activateCa(overdue));
        assertEquals("A", adminCa.getCa(overdue).getStatus());

        int undated = newId();
        adminCa.putCa(pki("root.pem"), undated, "CRL never read");
        crl(undated, null, null);
        // A CRL whose dates are both null also gives 0.
        assertEquals(0, adminCa.activateCa(undated));
    }

    @Test
    public void modifyCaAndAssociateCrlIssuer() throws Exception {
        int id = newId();
        int issuer = newId();
        adminCa.putCa(pki("root.pem"), id, "root");
        Hashtable data = new Hashtable();
        // idca and idpol go in as strings, larlastupdate as a Timestamp; it reads back as a
        // java.sql.Date, so the time of day is dropped.
        data.put("idca", String.valueOf(id));
        data.put("larlastupdate", Timestamp.valueOf("2030-01-02 00:00:00"));
        data.put("status", "S");
        data.put("idpol", "7");
        data.put("trustable", "Y");
        data.put("oidpc", "1.2.3");
        adminCa.modifyCa(data);
        Ca ca = adminCa.getCa(id);
        assertEquals("S", ca.getStatus());
        assertEquals(7, ca.getIdpol());
        assertEquals("Y", ca.getTrustable());
        assertEquals("1.2.3", ca.getOidPC());
        assertEquals(java.sql.Date.valueOf("2030-01-02"), ca.getLarLastUpdate());

        // issuer is a fresh id never stored as a CA, and the call still records it in
        // hascrlpublisher.
        adminCa.associateCRLissuer(id, issuer);
        assertEquals(issuer, sql("select hascrlpublisher from ca where idca=?", id));
    }

    @Test
    public void putCaLdapPublishesTheCertificateUnderItsDn() throws Exception {
        // Directory rooted at C=FR, accepting the bind user and password from Environment and
        // listening on loopback at the port of the configured LDAP URL, so the service reaches it
        // without changes.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=FR");
        config.addAdditionalBindCredentials(Environment.getInstance().getLdapUser(),
                Environment.getInstance().getLdapPassword());
        int port = URI.create(Environment.getInstance().getLdapUrl()).getPort();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                java.net.InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Parent entries for C=FR and O=Test, so the CA's entry can be created beneath them.
        server.add("dn: C=FR", "objectClass: country", "c: FR");
        server.add("dn: O=Test,C=FR", "objectClass: organization", "o: Test");
        server.startListening();
        try {
            int id = newId();
            adminCa.putCa(pki("sub.pem"), id, "sub");
            // the first call makes the entry, the second replaces its certificate
            assertEquals("CN=Test Sub CA, O=Test, C=FR", adminCa.putCaLdap(id));
            assertEquals("CN=Test Sub CA, O=Test, C=FR", adminCa.putCaLdap(id));
            // Looked up by the DN without spaces; the attribute must hold the same DER bytes as
            // sub.pem.
            Entry entry = server.getEntry("CN=Test Sub CA,O=Test,C=FR");
            assertArrayEquals(der("sub.pem"), entry.getAttributeValueBytes("cACertificate;binary"));
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void deleteCaRemovesTheCaAndTheCasBelow() throws Exception {
        // other is an unrelated root; it and its pending CRL request must survive deleting root.
        int root = newId();
        int sub = newId();
        int other = newId();
        adminCa.putCa(pki("root.pem"), root, "root");
        adminCa.putCa(pki("sub.pem"), sub, "sub");
        adminCa.putCa(pki("root.pem"), other, "another root");
        crl(sub, daysFromNow(-1), daysFromNow(7));
        AdminCrlService adminCrl = new AdminCrlService();
        adminCrl.insertRequestCrl(sub);
        adminCrl.insertRequestCrl(other);
        sql("insert into catrustdom (idca, idtrustdom) values (?, 'td')", sub);

        assertTrue(adminCa.deleteCa(root));
        // A deleted id still yields a Ca object, only with a null DN.
        assertNull(adminCa.getCa(root).getDn());
        assertNull(adminCa.getCa(sub).getDn());
        assertEquals(0L, ((Number) sql("select count(*) from capath where subject in (?,?) or issuer in (?,?)",
                root, sub, root, sub)).longValue());
        assertEquals(0L, ((Number) sql("select count(*) from crl where idcrlissuer=?", sub)).longValue());
        assertEquals(0L, ((Number) sql("select count(*) from catrustdom where idca=?", sub)).longValue());
        assertFalse(adminCrl.isRequestCrlExist(sub));
        assertTrue(adminCrl.isRequestCrlExist(other));
        // No row from show tables means the sub CA's revoline table was dropped.
        assertNull(sql("show tables like ?", "revoline_" + sub));
        assertEquals("CN=Test Root CA, O=Test, C=FR", adminCa.getCa(other).getDn());
    }

    @Test
    public void policiesAreCreatedReadModifiedAndListed() throws Exception {
        Policy policy = new Policy();
        policy.setIddom(1);
        policy.setLib("policy " + newId());
        policy.setPkix("Y");
        policy.setValidity(30);
        policy.setPollinterval(60);
        // createPolicy answers the new id; creating the same policy again at 969 must answer a
        // larger one.
        int id = adminCa.createPolicy(policy);
        Policy read = adminCa.getPolicy(id);
        assertEquals(policy.getLib(), read.getLib());
        assertEquals(30, read.getValidity());

        read.setLib(read.getLib() + " changed");
        read.setPollinterval(5);
        adminCa.modifyPolicy(read);
        assertEquals(5, adminCa.getPolicy(id).getPollinterval());
        assertTrue(adminCa.createPolicy(policy) > id);

        boolean listed = false;
        // getAllPolicyName answers Policy objects, matched here on both id and the changed label.
        for (Object o : adminCa.getAllPolicyName()) {
            Policy p = (Policy) o;
            listed |= p.getIdpol() == id && p.getLib().equals(read.getLib());
        }
        assertTrue(listed);
    }

    @Test
    public void allValdomNamesListTheDomains() throws Exception {
        int id = newId();
        // Inserted straight into valdom so the listing has a known id and name to find.
        sql("insert into valdom (iddom, lib) values (?,?)", id, "domain " + id);
        boolean listed = false;
        for (Object o : adminCa.getAllValdomName()) {
            listed |= ((Valdom) o).getIddom() == id && ((Valdom) o).getLib().equals("domain " + id);
        }
        assertTrue(listed);
    }
}
