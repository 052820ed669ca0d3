/*
 * Tests PCService: PC records, the CA and validation-policy lists, and the VPCACP links that tie a
 * PC, a CA and a validation policy together. Fixtures are written straight into the ca and
 * validationpolicy tables through AdminCaServiceTest.sql, and a link's state is read back by SQL
 * in linkState. uniqueOid and uniqueCa derive from System.nanoTime, so each test gets ids unused
 * by earlier runs.
 */
package svc.webAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.sql.Timestamp;

import org.junit.Test;

import svc.common.environment.Environment;
import svc.webAdmin.ejbservice.PCService;

public class PCServiceTest {

    private static final PCService pc = new PCService();

    private static String uniqueOid() {
        return "1.2.250.1.999.9." + System.nanoTime();
    }

    private static int uniqueCa() {
        // The remainder stays within about a billion either side of zero, so it fits in an int
        // even after adding 2, since the int maximum is 2,147,483,647.
        return (int) (System.nanoTime() % 1000000000L);
    }

    private static void update(String sql, Object... params) throws Exception {
        AdminCaServiceTest.sql(sql, params);
    }

    private static void insertCa(int id, String status) throws Exception {
        update("insert into ca (idca, dn, status) values (?,?,?)", id, "CN=CA " + id, status);
    }

    private static void insertPv(String id, int version, String isvalid, String isactive) throws Exception {
        update("insert into validationpolicy (idvp, version, name, isvalid, isactive) values (?,?,?,?,?)",
                id, version, "PV " + id, isvalid, isactive);
    }

    /**
     * Answers the isvalid column of the link's row, or null once the row is gone. The bean holds
     * idca as a String, so it is parsed to an int for the query.
     */
    private static String linkState(CommonBeanVPCACP link) throws Exception {
        return (String) AdminCaServiceTest.sql("select isvalid from vpcacp where oidpc=? and idca=? and idvp=?",
                link.getOidcp(), Integer.parseInt(link.getIdca()), link.getValidationPolicy());
    }

    private static CommonBeanPC newPC(String oid) {
        CommonBeanPC bean = new CommonBeanPC();
        bean.setOidpc(oid);
        bean.setCategorie("cat");
        bean.setType("type");
        bean.setService("sign");
        bean.setNiveau(2);
        bean.setChangeDate(Timestamp.valueOf("2024-05-01 00:00:00"));
        bean.setChangeUserID("admin");
        bean.setChangeComment("first");
        return bean;
    }

    @Test
    public void createGetModifyAndDeletePC() throws Exception {
        String oid = uniqueOid();
        pc.createPC(newPC(oid));
        CommonBeanPC stored = pc.getPC(oid);
        assertEquals("cat", stored.getCategorie());
        assertEquals("sign", stored.getService());
        assertEquals(2, stored.getNiveau());
        assertEquals("admin", stored.getChangeUserID());
        assertEquals(Timestamp.valueOf("2024-05-01 00:00:00"), stored.getChangeDate());
        // The list from getAllPC holds the oid values.
        assertTrue(pc.getAllPC().contains(oid));

        CommonBeanPC changed = newPC(oid);
        changed.setType("other");
        changed.setNiveau(3);
        changed.setChangeComment("second");
        // modifyPC rewrites the record found by its oid, including the comment.
        pc.modifyPC(changed);
        stored = pc.getPC(oid);
        assertEquals("other", stored.getType());
        assertEquals(3, stored.getNiveau());
        assertEquals("second", stored.getChangeComment());
        // A null change date is stored as null rather than keeping the old date.
        changed.setChangeDate(null);
        pc.modifyPC(changed);
        assertNull(pc.getPC(oid).getChangeDate());

        pc.deletePC(oid);
        assertFalse(pc.getAllPC().contains(oid));
        // After deletion getPC still answers a bean, but with a null oid.
        assertNull(pc.getPC(oid).getOidpc());
    }

    @Test
    public void createPCRejectsEmptyAndInvalidOid() throws Exception {
        // Each rejection arrives as a RemoteException whose message contains the given key; an
        // empty oid and an oid with letters give different keys.
        assertCreateFails("", "changePC.errorNomVide");
        assertCreateFails("1.2.abc", "changePC.errorNomInvalid");
    }

    private static void assertCreateFails(String oid, String message) {
        try {
            pc.createPC(newPC(oid));
            fail("created " + oid);
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void getAllACListsCasInStatusTOrS() throws Exception {
        // Three consecutive ids with one status each, so only the status decides which CAs appear.
        int t = uniqueCa(), s = t + 1, e = t + 2;
        insertCa(t, "T");
        insertCa(s, "S");
        insertCa(e, "E");
        CommonBeanIdName all = pc.getAllAC();
        // Ids and names are parallel lists, so the index found in one locates the DN in the other.
        int i = all.getIds().indexOf(String.valueOf(t));
        assertTrue(i >= 0);
        assertEquals("CN=CA " + t, all.getNames().get(i));
        assertTrue(all.getIds().contains(String.valueOf(s)));
        assertFalse(all.getIds().contains(String.valueOf(e)));
    }

    @Test
    public void getAllPVListsValidActivePoliciesButNotTheServiceOwn() throws Exception {
        String id = uniqueOid();
        // Lower-case "v" and "y" still count, so the status checks ignore case. Policy .2 is
        // validated but inactive, and .3 is active but not validated.
        insertPv(id + ".1", 1, "v", "y");
        insertPv(id + ".2", 1, "V", "N");
        insertPv(id + ".3", 1, "A", "Y");
        // The service's own policy id is left out even when it is valid and active. A unique
        // version keeps the inserted row distinct, and the finally block removes it.
        String own = Environment.getInstance().getIdPvSvcAdmin();
        int version = uniqueCa();
        insertPv(own, version, "V", "Y");
        try {
            CommonBeanIdName all = pc.getAllPV();
            int i = all.getIds().indexOf(id + ".1");
            assertTrue(i >= 0);
            assertEquals("PV " + id + ".1", all.getNames().get(i));
            assertFalse(all.getIds().contains(id + ".2"));
            assertFalse(all.getIds().contains(id + ".3"));
            assertFalse(all.getIds().contains(own));
        } finally {
            update("delete from validationpolicy where idvp=? and version=?", own, version);
        }
    }

    @Test
    public void linksAreCreatedValidatedRefusedAndDeleted() throws Exception {
        CommonBeanVPCACP link = new CommonBeanVPCACP();
        link.setOidcp(uniqueOid());
        link.setIdca(String.valueOf(uniqueCa()));
        link.setValidationPolicy(uniqueOid());
        pc.createVPCACP(link);
        // A link is in state A after creation, T after validation and E after refusal. Deletion
        // removes the row, and linkVPCACP recreates it in state A.
        assertEquals("A", linkState(link));
        pc.validateVPCACP(link);
        assertEquals("T", linkState(link));
        pc.refuseVPCACP(link);
        assertEquals("E", linkState(link));
        pc.deleteVPCACP(link);
        assertNull(linkState(link));

        pc.linkVPCACP(link);
        assertEquals("A", linkState(link));
    }
}
