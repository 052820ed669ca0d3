/*
 * Tests PVService: trust domains, extended key usages, validation policies with their versions,
 * parameters, decisions and activation, links from policies and CAs to trust domains, and the
 * precalculated CA paths that canActivate checks. Helpers create each object through the service
 * and read the generated ids back by SQL through AdminCaServiceTest.sql. Policy and trust-domain
 * ids are a prefix from Environment plus a counter, which number extracts, so consecutive
 * creations are checked by arithmetic. newPV is reused by XmlParserTest.
 */
package svc.webAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import svc.common.environment.Environment;
import svc.webAdmin.ejbservice.AdminCaService;
import svc.webAdmin.ejbservice.PVService;
import svc.webAdmin.precal.ValidPath;

public class PVServiceTest {

    private static final PVService pv = new PVService();

    private static final Environment env = Environment.getInstance();

    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Answers the value AdminCaServiceTest.sql gives for the query with one bound value, as text,
     * or null when it gives none.
     */
    private static String sql(String query, String value) throws Exception {
        Object first = AdminCaServiceTest.sql(query, value);
        return first == null ? null : first.toString();
    }

    static String newDC() throws Exception {
        String name = unique("dc");
        // The name is unique, so the id the service assigns is read back through getDCbyName.
        pv.createDC(new String[] {"", name});
        return (String) pv.getDCbyName(name).get("idtrustdom");
    }

    private static Set set(Object... values) {
        return new HashSet(Arrays.asList(values));
    }

    private static int number(String id) {
        // Takes the counter after the last dot: for an id "a.b.17" it answers 17.
        return Integer.parseInt(id.substring(id.lastIndexOf('.') + 1));
    }

    static String newPV(String eku, String unknown) throws Exception {
        // The ampersand in the name lets XmlParserTest check escaping, and the nanoTime suffix
        // makes the name a usable lookup key.
        String name = unique("R&D pv ");
        Hashtable infos = new Hashtable();
        infos.put("version", "1");
        infos.put("name", name);
        infos.put("isvalid", "A");
        infos.put("isactive", "N");
        infos.put("vercer", "Y");
        infos.put("valrev", "N");
        infos.put("vercac", "Y");
        infos.put("sigrep", "N");
        infos.put("creationDate", new Timestamp(System.currentTimeMillis()));
        infos.put("creationUserID", "admin");
        infos.put("creationComment", "created");
        // eku and unknown vary per caller, while path "3" and ac "ac1" are fixed; the two fixed
        // values come back under parameter ids 3 and 2.
        infos.put("eku", eku);
        infos.put("unknown", unknown);
        infos.put("path", "3");
        infos.put("ac", "ac1");
        pv.createPV(infos);
        // The generated id is read back by the unique name.
        return sql("select idvp from validationpolicy where name=?", name);
    }

    @Test
    public void trustDomainsGetTheNextNumberAndAreListed() throws Exception {
        String first = newDC();
        String second = newDC();
        String third = newDC();
        assertTrue(first.startsWith(env.getOIDTrustDom()));
        // Three creations in a row get consecutive counters: if first ends in 5, second ends in 6
        // and third in 7.
        assertEquals(env.getOIDTrustDom() + (number(first) + 1), second);
        assertEquals(env.getOIDTrustDom() + (number(first) + 2), third);

        String renamed = unique("renamed");
        pv.modifyDC(new String[] {second, renamed});
        assertEquals(renamed, pv.getDC(second).get("name"));
        assertEquals(second, pv.getDCbyName(renamed).get("idtrustdom"));

        String own = unique("own");
        // replace into writes the service's own trust domain under a fresh name, inserting the row
        // or overwriting it, and getAllDC must leave that domain out.
        sql("replace into trustdom (idtrustdom, name) values ('" + env.getIdTrustdomSvc() + "', ?)", own);
        List all = Arrays.asList(pv.getAllDC());
        assertTrue(all.contains(renamed));
        assertFalse(all.contains(own));
    }

    @Test
    public void ekuIsStoredUnderThePrefix() throws Exception {
        String suffix = "" + System.nanoTime();
        pv.createEKU(new String[] {suffix, "eku " + suffix});
        // createEKU stores the suffix under the EKU prefix from Environment. An unknown oid gives
        // "" rather than null.
        assertEquals("eku " + suffix, pv.getEKUName(env.getOIDEKU() + suffix));
        assertEquals("", pv.getEKUName(unique("none")));
    }

    @Test
    public void policyIsCreatedThenModifiedToItsNextVersion() throws Exception {
        String id = newPV("1.3.6.1.5.5.7.3.2", "");
        String next = newPV("", "Y");
        // Policy ids follow the same prefix-plus-counter scheme as trust domains.
        assertTrue(id.startsWith(env.getOidPV()));
        assertEquals(env.getOidPV() + (number(id) + 1), next);

        Hashtable one = pv.getPV(id, "1");
        assertEquals("A", one.get("isvalid"));
        assertEquals("N", one.get("isactive"));
        assertEquals("admin", one.get("useridCreation"));
        // Without a version, getPV answers version 1 here, the only version that exists.
        assertEquals("1", pv.getPV(id).get("version"));
        // Parameters are keyed by id: "0" holds unknown, "1" the eku, "2" the ac and "3" the path.
        // An empty unknown leaves no "0" entry.
        Hashtable params = pv.getIdParam(id, "1");
        assertEquals("1.3.6.1.5.5.7.3.2", params.get("1"));
        assertEquals("3", params.get("3"));
        assertEquals("ac1", params.get("2"));
        assertNull(params.get("0"));
        assertEquals("Y", pv.getIdParam(next, "1").get("0"));

        Hashtable change = new Hashtable(pv.getPV(id, "1"));
        change.put("name", "changed");
        change.put("isvalid", "V");
        change.put("eku", "");
        change.put("unknown", "N");
        change.put("path", "");
        change.put("ac", "");
        change.put("creationUserID", "admin2");
        change.put("creationComment", "changed");
        // modifyPV leaves version 1 as it was and writes the changes as version 2.
        pv.modifyPV(change);
        assertEquals(one.get("name"), pv.getPV(id, "1").get("name"));
        Hashtable two = pv.getPV(id, "2");
        assertEquals("changed", two.get("name"));
        // The new version starts over as not validated and inactive, whatever isvalid the change
        // carried.
        assertEquals("A", two.get("isvalid"));
        assertEquals("N", two.get("isactive"));
        assertEquals("admin2", two.get("useridCreation"));
        Hashtable params2 = pv.getIdParam(id, "2");
        // Empty eku, path and ac store no parameter, so only unknown remains.
        assertEquals(1, params2.size());
        assertEquals("N", params2.get("0"));
    }

    /**
     * Fields of a validation or refusal decision for version 1 of the policy.
     */
    private static Hashtable decision(String id) {
        Hashtable infos = new Hashtable();
        infos.put("idvp", id);
        infos.put("version", "1");
        infos.put("validationdate", new Timestamp(System.currentTimeMillis()));
        infos.put("validationuserid", "boss");
        infos.put("validationcomment", "seen");
        return infos;
    }

    @Test
    public void policyIsValidatedOrRefusedThenActivated() throws Exception {
        String valid = newPV("", "");
        String refused = newPV("", "");
        pv.validatePV(decision(valid));
        pv.refusePV(decision(refused));
        Hashtable v = pv.getPV(valid, "1");
        assertEquals("V", v.get("isvalid"));
        assertEquals("boss", v.get("useridValidation"));
        assertEquals("seen", v.get("commentValidation"));
        // A refusal stores "R".
        assertEquals("R", pv.getPV(refused, "1").get("isvalid"));

        // Before activation the active version is "", not null.
        assertEquals("", pv.getActivatePV(valid).get("version"));
        pv.activatePV(valid, "1");
        assertEquals("Y", pv.getPV(valid, "1").get("isactive"));
        assertEquals("1", pv.getActivatePV(valid).get("version"));
    }

    @Test
    public void policyIsLinkedToTrustDomainsWithOneDefault() throws Exception {
        String dc1 = newDC();
        String dc2 = newDC();
        String a = newPV("", "");
        String b = newPV("", "");
        Hashtable link = new Hashtable();
        link.put("idvp", a);
        link.put("version", "1");
        link.put("dc", new String[] {dc1, dc2});
        // linkDC takes the whole set of trust domains for one policy version; b shares dc2 with a.
        pv.linkDC(link);
        link.put("idvp", b);
        link.put("dc", new String[] {dc2});
        pv.linkDC(link);
        assertEquals(set(dc1, dc2), set(pv.getDCIDbyPV(a)));
        assertEquals(set(pv.getDC(dc1).get("name"), pv.getDC(dc2).get("name")), set(pv.getDCbyPV(a)));
        assertEquals(2, pv.getPVbyDC(dc2).length);

        link.put("idvp", a);
        link.put("dc", new String[] {dc2});
        // Linking a again with dc2 alone replaces its set and drops the dc1 link.
        pv.linkDC(link);
        assertEquals(0, pv.getPVbyDC(dc1).length);
        assertEquals(Arrays.asList(dc2), Arrays.asList(pv.getDCIDbyPV(a)));

        Hashtable def = new Hashtable();
        def.put("oid", dc2);
        def.put("idvp", a);
        pv.linkDefaultPVtoDC(def);
        def.put("idvp", b);
        // Making b the default of dc2 clears a's flag, so the domain keeps a single default.
        pv.linkDefaultPVtoDC(def);
        String q = "select isdefault from vptrustdom where idtrustdom='" + dc2 + "' and idvp=?";
        assertEquals("N", sql(q, a));
        assertEquals("Y", sql(q, b));
    }

    /** Stores root.pem and sub.pem under two new ids; answers the root's id, the sub CA's is next. */
    private static int newRootAndSub() throws Exception {
        // coalesce gives 0 for an empty table, so root is 1 there and otherwise one above the
        // largest id; the sub CA takes root + 1.
        int root = Integer.parseInt(sql("select coalesce(max(idca), 0) + 1 from ca where ''=?", ""));
        AdminCaService ca = new AdminCaService();
        ca.putCa(AdminCaServiceTest.pki("root.pem"), root, "root");
        ca.putCa(AdminCaServiceTest.pki("sub.pem"), root + 1, "sub");
        return root;
    }

    @Test
    public void casLinkedToATrustDomainReplaceItsFormerOnes() throws Exception {
        int root = newRootAndSub();
        String dc = newDC();
        // getAC and getACtoDC both list the CAs in the order they were linked.
        pv.addACtoDC(new String[] {"" + root, "" + (root + 1)}, dc);
        List both = Arrays.asList("" + root, "" + (root + 1));
        assertEquals(both, Arrays.asList(pv.getAC(dc)));
        assertEquals(both, Arrays.asList(pv.getACtoDC(dc)));
        assertTrue(Arrays.asList(pv.getAllAC()).containsAll(both));
        // Linking only the sub CA replaces the earlier pair.
        pv.addACtoDC(new String[] {"" + (root + 1)}, dc);
        assertEquals(Arrays.asList("" + (root + 1)), Arrays.asList(pv.getAC(dc)));
    }

    private static Hashtable precal(String dc, String idvp, byte[] cert) {
        Hashtable infos = new Hashtable();
        infos.put("dc", dc);
        infos.put("idvp", idvp);
        infos.put("version", "1");
        infos.put("cert", cert);
        return infos;
    }

    @Test
    public void pathFromTheIssuingCaToItsRootIsProposedThenStored() throws Exception {
        int root = newRootAndSub();
        String dc = newDC();
        pv.addACtoDC(new String[] {"" + (root + 1)}, dc);
        String vp = newPV("", "");
        // Only the sub CA is in the domain. It issued user.pem, and the path runs from it up to
        // the root, giving two entries.
        Vector path = pv.loadCACalcul(precal(dc, vp, AdminCaServiceTest.pki("user.pem")));
        assertEquals(2, path.size());
        ValidPath first = (ValidPath) path.get(0);
        assertEquals(root + 1, first.getIdca());
        assertEquals(root, ((ValidPath) path.get(1)).getIdca());
        assertEquals(vp, first.getIdvp());
        assertEquals(dc, first.getIdtrustdom());

        // Activation needs a stored path: canActivate is false before validateAcPath and true
        // after.
        assertFalse(pv.canActivate(vp, "1"));
        pv.validateAcPath(path);
        assertTrue(pv.canActivate(vp, "1"));
    }

    @Test
    public void precalculationFailsWithoutCertificateOrIssuingCa() throws Exception {
        int root = newRootAndSub();
        String dc = newDC();
        // Only the root is in this domain, so user.pem's issuing CA is absent from it.
        pv.addACtoDC(new String[] {"" + root}, dc);
        String vp = newPV("", "");
        try {
            // Bytes that are not a certificate raise a RemoteException carrying the message
            // checked below.
            pv.loadCACalcul(precal(dc, vp, "no certificate".getBytes()));
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage().contains("n'est pas un certificat valide"));
        }
        try {
            pv.loadCACalcul(precal(dc, vp, AdminCaServiceTest.pki("user.pem")));
            fail();
        } catch (RemoteException e) {
            // The message names the trust domain that lacks the issuing CA.
            assertTrue(e.getMessage().contains(dc));
        }
    }
}
