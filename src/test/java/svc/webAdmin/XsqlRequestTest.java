/*
 * Checks the XSQL pages run by XsqlRequest against the back-office database, one test per group of
 * pages. Each test inserts its own rows with plain SQL through exec, keyed by time-based ids from
 * unique and uniqueInt so that rows left by earlier runs do not match the filters. It then drains
 * the page's reader with read and counts the returned rows with rows. No test deletes what it
 * inserts; only the per-CA revoline table made in the CRL test is dropped again.
 */
package svc.webAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import svc.common.environment.Environment;
import svc.webAdmin.ejbservice.AdminService;
import svc.webAdmin.tools.XsqlRequest;

/**
 * The XSQL pages run by XsqlRequest. The rows they list are set up with plain JDBC.
 */
public class XsqlRequestTest {

    private final XsqlRequest xsql = new XsqlRequest();

    /**
     * Appends System.nanoTime() to the prefix, so names and OIDs made within one run differ and
     * can serve as LIKE prefixes.
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * For a non-negative nanoTime the result is a nine-digit int from 100000000 to 999999999, e.g.
     * 1234567890123 % 900000000 = 667890123, giving 767890123; adding 1 to it, as some tests do,
     * still fits an int.
     */
    private static int uniqueInt() {
        return 100000000 + (int) (System.nanoTime() % 900000000);
    }

    /**
     * Every insert and create in these tests goes through AdminCaServiceTest.sql, with the values
     * bound in order.
     */
    private static void exec(String sql, Object... values) throws Exception {
        AdminCaServiceTest.sql(sql, values);
    }

    /**
     * Reads one char at a time until -1, so the whole page text is returned even when it spans
     * many buffers.
     */
    private static String read(StringReader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) sb.append((char) c);
        return sb.toString();
    }

    /**
     * Counts occurrences of "<ROW " (the space keeps "<ROWSET>" out), and the -1 limit keeps
     * trailing empty pieces. For example, a rowset with two ROW elements splits into 3 pieces,
     * giving 2, and an empty rowset gives 0.
     */
    private static int rows(String xml) {
        return xml.split("<ROW ", -1).length - 1;
    }

    /**
     * Inserts a root CA with the given id, DN and status.
     */
    private static void ca(int id, String dn, String status) throws Exception {
        exec("insert into ca (idca, dn, status, root) values (?, ?, ?, 'Y')", id, dn, status);
    }

    /**
     * Inserts version 1 of a validation policy.
     */
    private static void pv(String idvp, String name, String isvalid, String isactive, String vercac)
            throws Exception {
        exec("insert into validationpolicy (idvp, version, name, isvalid, isactive, vercac) values (?, 1, ?, ?, ?, ?)",
            idvp, name, isvalid, isactive, vercac);
    }

    @Test
    public void crlPagesListACasCrlsTheirHistoryAndOneCrlsLines() throws Exception {
        // Two full CRLs for one CA, a year apart, so the date bounds of the history page can be
        // told apart.
        int idca = uniqueInt();
        ca(idca, "CN=crl" + idca, "T");
        exec("insert into crl (idcrlissuer, type, thisupdate) values (?, 'full', '2020-01-10 10:00:00')", idca);
        exec("insert into crl (idcrlissuer, type, thisupdate) values (?, 'full', '2021-06-01 10:00:00')", idca);
        String all = read(xsql.listCrlfromCa("" + idca));
        assertEquals(2, rows(all));
        // Takes the first IDCRL value; 7 is the length of "<IDCRL>". Either row serves, since both
        // belong to this CA.
        String idcrl = all.substring(all.indexOf("<IDCRL>") + 7, all.indexOf("</IDCRL>"));

        // Only a start date is given, so only the 2021 CRL is expected.
        String since2021 = read(xsql.listHistoricCrlfromCa("" + idca, "2021-01-01", ""));
        assertEquals(1, rows(since2021));
        assertTrue(since2021.contains("<THISUPDATE>2021-06-01 10:00:00"));
        // Only an end date is given, and the CRL dated 10:00 on that same day is still expected,
        // so the end day counts as included.
        assertEquals(1, rows(read(xsql.listHistoricCrlfromCa("" + idca, "", "2020-01-10"))));

        // The CA's partition table, as putCa makes it.
        exec("create table revoline_" + idca + " like revoline");
        try {
            exec("insert into revoline_" + idca + " (idcrl, certnum, reason) values (?, '0A', 1)", idcrl);
            exec("insert into revoline_" + idca + " (idcrl, certnum, reason) values (?, '0B', 2)", idcrl);
            // A line for another CRL id in the same table, which must not be listed for idcrl.
            exec("insert into revoline_" + idca + " (idcrl, certnum, reason) values (0, '0C', 2)");
            String lines = read(xsql.listRevoline(idcrl));
            assertEquals(2, rows(lines));
            assertTrue(lines.contains("<CERTNUM>0A</CERTNUM>") && lines.contains("<CERTNUM>0B</CERTNUM>"));
            // The page for an id with no lines must still be a complete empty ROWSET, with nothing
            // else after the header.
            assertEquals("<?xml version = '1.0'?><ROWSET></ROWSET>", read(xsql.listRevoline("0")));
            // an indirect CRL: issued by another CA, its lines are in the covered CA's table
            exec("insert into crl (idcrlissuer, type) values (?, 'full')", idca + 1);
            String other = read(xsql.listCrlfromCa("" + (idca + 1)));
            String indirect = other.substring(other.indexOf("<IDCRL>") + 7, other.indexOf("</IDCRL>"));
            // Links the CRL of CA idca+1 to CA idca, so its line is stored in revoline_idca and
            // not in a table of the issuer.
            exec("insert into crlindirect (idcrl, idca, idcrlissuer) values (?, ?, ?)", indirect, idca, idca + 1);
            exec("insert into revoline_" + idca + " (idcrl, certnum, reason) values (?, '0D', 1)", indirect);
            assertTrue(read(xsql.listRevoline(indirect)).contains("<CERTNUM>0D</CERTNUM>"));
        } finally {
            // Dropped in finally so a failed assertion does not leave the partition table behind
            // for later runs.
            exec("drop table revoline_" + idca);
        }
    }

    @Test
    public void caPagesFilterByDnAndStatusAndListTheDomainsCas() throws Exception {
        int a = uniqueInt(), b = a + 1;
        String prefix = unique("CN=ca");
        ca(a, prefix + "-a", "T");
        ca(b, prefix + "-b", "S");
        // The DN pattern matches both CAs, so only the status T leaves CA a alone.
        String t = read(xsql.listCa(prefix + "%", "T"));
        assertEquals(1, rows(t));
        assertTrue(t.contains("<IDCA>" + a + "</IDCA>"));
        // Null filters are expected to list every CA, both statuses included.
        String all = read(xsql.listCa(null, null));
        assertTrue(all.contains("<IDCA>" + a + "</IDCA>") && all.contains("<IDCA>" + b + "</IDCA>"));

        assertEquals(2, rows(read(xsql.listCaForDC(new String[] { "" + a, "" + b }))));
        // An empty id array must give an empty rowset, not an error.
        assertEquals(0, rows(read(xsql.listCaForDC(new String[0]))));
    }

    @Test
    public void pcPagesFilterPoliciesAndLinks() throws Exception {
        String oid = unique("1.2.3.");
        int idca = uniqueInt();
        // One policy OID with two CA/policy links whose isvalid values differ, T and A.
        exec("insert into pcparam (oidpc, categorie) values (?, 'cat')", oid);
        exec("insert into vpcacp (oidpc, idca, idvp, isvalid) values (?, ?, 'vp1', 'T')", oid, idca);
        exec("insert into vpcacp (oidpc, idca, idvp, isvalid) values (?, ?, 'vp2', 'A')", oid, idca);
        String pc = read(xsql.listPC(oid));
        assertEquals(1, rows(pc));
        assertTrue(pc.contains("<CATEGORIE>cat</CATEGORIE>"));
        // An empty OID is expected to act as no filter.
        assertTrue(read(xsql.listPC("")).contains("<OIDPC>" + oid + "</OIDPC>"));

        // With the OID and the CA given and the other filters null or empty, both links are
        // listed.
        assertEquals(2, rows(read(xsql.listVPCACP(oid, null, "" + idca, ""))));
        // The last argument filters on isvalid, so only the T link vp1 is left.
        String valid = read(xsql.listVPCACP(oid, "", "", "T"));
        assertEquals(1, rows(valid));
        assertTrue(valid.contains("<IDVP>vp1</IDVP>"));
    }

    @Test
    public void domainAndEkuPagesLeaveOutTheServicesOwn() throws Exception {
        String dc = unique("1.2.250.1.999.9.") + ".1"; // small last number, as createDC reads it
        String name = unique("dc");
        exec("insert into trustdom (idtrustdom, name) values (?, ?)", dc, name);
        // The service's own domain is inserted with ignore, because it may already exist; it must
        // not appear even in the unfiltered list.
        String svcDc = Environment.getInstance().getIdTrustdomSvc();
        exec("insert ignore into trustdom (idtrustdom, name) values (?, 'svc')", svcDc);
        // The domain can be found by its name alone, or by its id alone.
        assertEquals(1, rows(read(xsql.listDC(name, ""))));
        assertEquals(1, rows(read(xsql.listDC("", dc))));
        assertFalse(read(xsql.listDC(null, null)).contains("<IDTRUSTDOM>" + svcDc + "<"));

        String eku1 = unique("1.3.6.1.5.5.7.3."), eku2 = unique("1.3.6.1.5.5.7.4.");
        exec("insert into extkeyusage (oid, name) values (?, ?)", eku1, "eku-" + eku1);
        exec("insert into extkeyusage (oid, name) values (?, ?)", eku2, "eku-" + eku2);
        assertEquals(1, rows(read(xsql.listEKU("eku-" + eku1, null))));
        assertEquals(1, rows(read(xsql.listEKU("", eku2))));

        String idvp = unique("1.2.250.1.999.2.");
        pv(idvp, "pv", "V", "Y", "N");
        // Parameter 1 of the policy holds the two EKU OIDs joined by ';', and the page is expected
        // to give one row per OID.
        exec("insert into polparam (idvp, version, paramid, paramvalue) values (?, 1, 1, ?)", idvp, eku1 + ";" + eku2);
        String ekus = read(xsql.listEKUforPV(idvp));
        assertEquals(2, rows(ekus));
        assertTrue(ekus.contains("<OID>" + eku1 + "</OID>") && ekus.contains("<OID>" + eku2 + "</OID>"));
        String svcPv = Environment.getInstance().getIdPvSvcAdmin();
        // The service's own admin policy gets the same kind of parameter, yet its EKUs must not be
        // listed.
        exec("insert into polparam (idvp, version, paramid, paramvalue) values (?, 1, 1, ?)", svcPv, eku1);
        assertEquals(0, rows(read(xsql.listEKUforPV(svcPv))));
    }

    @Test
    public void pvPagesFilterPoliciesOfADomain() throws Exception {
        String dc = unique("1.2.250.1.999.9.") + ".1"; // small last number, as createDC reads it
        String name = unique("pv");
        String precal = name + "-precal", working = name + "-working", other = name + "-other";
        // Three policies share the name prefix. precal is isvalid A, isactive N and vercac Y;
        // working and other are valid, active and not vercac. Only precal and working belong to
        // the domain.
        pv(precal, name + "a", "A", "N", "Y");
        pv(working, name + "b", "V", "Y", "N");
        pv(other, name + "c", "V", "Y", "N");
        exec("insert into vptrustdom (idtrustdom, idvp, isdefault) values (?, ?, 'N')", dc, precal);
        exec("insert into vptrustdom (idtrustdom, idvp, isdefault) values (?, ?, 'Y')", dc, working);
        // Two path rows for precal in the domain; listPVbyDC is still expected to list it once.
        exec("insert into validpath (idvp, version, idtrustdom, idca) values (?, 1, ?, 1)", precal, dc);
        exec("insert into validpath (idvp, version, idtrustdom, idca) values (?, 1, ?, 2)", precal, dc);

        assertEquals(3, rows(read(xsql.listPV(name + "%", "", null, ""))));
        // Filtering on V and Y leaves working and other.
        String active = read(xsql.listPV(name + "%", null, "V", "Y"));
        assertEquals(2, rows(active));
        String svcPv = Environment.getInstance().getIdPvSvcVercac();
        exec("insert ignore into validationpolicy (idvp, version, name) values (?, 1, 'svc')", svcPv);
        // The service's vercac policy is left out even when asked for by its id.
        assertEquals(0, rows(read(xsql.listPV("", svcPv, "", ""))));

        String byDc = read(xsql.listPVbyDC(dc));
        assertEquals(2, rows(byDc));
        // Checks that VERSION follows IDVP in the row, and that the policy outside the domain is
        // not listed.
        assertTrue(byDc.contains("<IDVP>" + working + "</IDVP><VERSION>1</VERSION>"));
        assertFalse(byDc.contains(other));

        // Of the domain's two policies, the pre-calculation page lists precal and the other page
        // lists working.
        String toCalc = read(xsql.listPVPreCal(dc));
        assertEquals(1, rows(toCalc));
        assertTrue(toCalc.contains("<IDVP>" + precal + "</IDVP>"));
        String ok = read(xsql.listPVBonFonc(dc));
        assertEquals(1, rows(ok));
        assertTrue(ok.contains("<IDVP>" + working + "</IDVP>"));
        // With an empty domain the second page also lists the policy outside the domain.
        assertTrue(read(xsql.listPVBonFonc("")).contains("<IDVP>" + other + "</IDVP>"));

        // The same domain gives one row for "N" and none for "Y".
        assertEquals(1, rows(read(xsql.listPvPrecalCheck(dc, "N"))));
        assertEquals(0, rows(read(xsql.listPvPrecalCheck(dc, "Y"))));
    }

    @Test
    public void insertedAdministratorsAreListedAndConnect() throws Exception {
        String plain = unique("x"), full = unique("y");
        // The two-argument form is expected to insert one row, reported by an xsql-status
        // rows="1".
        assertTrue(xsql.insertAdmusr(plain, "pw").contains("rows=\"1\""));
        // The ampersand checks that a name holding an XML special character is still stored and
        // later matched by the name filter.
        String name = unique("R&D ");
        String status = xsql.insertAdmusr(new String[] { full, "secret", name, "First", "A", "auditor",
            "CN=" + full, full + "@example.org" });
        assertTrue(status.contains("rows=\"1\""));

        String listed = read(xsql.listAdmin("auditor", "A", name));
        assertEquals(1, rows(listed));
        assertTrue(listed.contains("<IDUSER>" + full + "</IDUSER>") && listed.contains("<DN>CN=" + full + "</DN>"));
        // Same name but the role admin: no row is expected.
        assertEquals(0, rows(read(xsql.listAdmin("admin", "", name))));
        // Null filters list every administrator, including the one made with only an id and a
        // password.
        assertTrue(read(xsql.listAdmin(null, null, null)).contains("<IDUSER>" + plain + "</IDUSER>"));

        AdminService admin = new AdminService();
        // The password given at insert must be accepted by AdminService for that user.
        assertTrue(admin.checkUserConnection(full, "secret"));
    }

    @Test
    public void policiesAreListedWithTheirDomain() throws Exception {
        int id = uniqueInt();
        exec("insert into valdom (iddom, lib) values (?, ?)", id, "dom" + id);
        exec("insert into policy (idpol, iddom, lib, validity) values (?, ?, ?, 7)", id, id, "pol" + id);
        // The expected column order is IDPOL, IDDOM, DOMAIN and LIB, where DOMAIN is the lib of
        // the valdom row joined by iddom.
        assertTrue(read(xsql.listPolicies()).contains(
            "<IDPOL>" + id + "</IDPOL><IDDOM>" + id + "</IDDOM><DOMAIN>dom" + id + "</DOMAIN><LIB>pol" + id + "</LIB>"));
    }

    @Test
    public void insertedLogIsListedForItsUserAndDay() throws Exception {
        String user = unique("log");
        assertTrue(xsql.insertLog(user, "created CA").contains("rows=\"1\""));
        // The day is formatted in the JVM's default time zone, in the same yyyy-MM-dd form the
        // page filter takes.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String log = read(xsql.listLog(user, today));
        assertEquals(1, rows(log));
        assertTrue(log.contains("<LIB>created CA</LIB>"));
        // An empty day acts as no filter, and a past day gives no rows.
        assertEquals(1, rows(read(xsql.listLog(user, ""))));
        assertEquals(0, rows(read(xsql.listLog(user, "2000-01-01"))));
    }

    @Test
    public void getRoleAnswersTheUsersRole() throws Exception {
        String user = unique("role");
        xsql.insertAdmusr(new String[] { user, "pw", "N", "F", "A", "auditor", "CN=" + user, "" });
        // endsWith skips the XML header, so this checks the whole single-row rowset returned for
        // the role.
        assertTrue(xsql.getRole(user).endsWith("<ROWSET><ROW num=\"1\"><ROLE>auditor</ROLE></ROW></ROWSET>"));
    }
}
