package svc.webAdmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Base64;

import org.junit.Test;

import svc.common.modeles.db.Ca;
import svc.crl2db.CAProcessException;
import svc.webAdmin.ejbservice.AdminCaService;

public class AdminCaServiceTest {

    private static final AdminCaService adminCa = new AdminCaService();

    private static int nextId = (int) (System.currentTimeMillis() / 100 % 2000000000L);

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
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    @Test
    public void testAdminAnswersTheBeanText() {
        assertEquals("ejb AdminCa tested succesfully", adminCa.testAdmin());
    }

    @Test
    public void putCaStoresRootAndSubCaAsAwaiting() throws Exception {
        int root = newId();
        int sub = newId();
        Ca stored = adminCa.putCa(pki("root.pem"), root, "root");
        assertTrue(stored.isRoot());
        Ca subCa = adminCa.putCa(der("sub.pem"), sub, "sub");
        assertFalse(subCa.isRoot());

        Ca read = adminCa.getCa(sub);
        assertEquals(sub, read.getIdca());
        assertEquals("CN=Test Sub CA, O=Test, C=FR", read.getDn());
        assertEquals("A", read.getStatus());
        assertFalse(read.isRoot());
        assertFalse(read.isCrlIssuer());
        assertTrue(read.getBeginDate().before(read.getEndDate()));
        assertTrue(adminCa.getCa(root).isRoot());
    }

    @Test
    public void putCaRefusesBytesThatAreNoCertificate() throws Exception {
        try {
            adminCa.putCa("not a certificate".getBytes(), newId(), "bad");
            fail();
        } catch (CAProcessException e) {
            assertEquals(2, e.getCode());
        }
    }
}
