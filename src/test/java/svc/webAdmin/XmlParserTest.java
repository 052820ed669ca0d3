/*
 * Checks the XML files XmlParser writes for a policy's validation, activation and deactivation.
 * Each test makes a policy through PVServiceTest.newPV, calls the creer methods, then finds the
 * newest matching file in the folder Environment names and reads it as text. assertSigned checks
 * that the embedded certificate chains to the embedded CA certificate and that the signature
 * covers the file's content. The tests then check escaping, the EKU listing and the text written
 * for an unknown revocation status.
 */
package svc.webAdmin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.Test;

import svc.common.environment.Environment;
import svc.webAdmin.ejbservice.PVService;
import svc.webAdmin.tools.XmlParser;

public class XmlParserTest {

    private static final PVService pv = new PVService();

    /** A policy made by PVServiceTest.newPV: its id and its name. */
    private static String[] newPolicy(String eku, String unknown) throws Exception {
        String idvp = PVServiceTest.newPV(eku, unknown);
        // The name is read back from version 1, because the file names are built from it.
        return new String[] {idvp, (String) pv.getPV(idvp, "1").get("name")};
    }

    /** The newest file of the policy with that suffix in that folder (named by the policy's name), written since start. */
    private static String written(String dir, String name, String suffix, long start) throws Exception {
        // Spaces in the name become underscores in file names, so "R&D pv 123" gives the prefix
        // "R&D_pv_123_".
        String idvp = name.replace(' ', '_');
        File found = null;
        for (File f : new File(dir).listFiles()) {
            // A file matches when it starts with the name and an underscore and ends with "__"
            // plus V, A or D; if several match, the one modified last wins.
            if (f.getName().startsWith(idvp + "_") && f.getName().endsWith("__" + suffix + ".xml")
                && (found == null || f.lastModified() > found.lastModified())) {
                found = f;
            }
        }
        // Two seconds of slack let a file system with coarse timestamps still count a file written
        // just after start.
        assertTrue("no " + suffix + " file for " + idvp + " in " + dir, found != null && found.lastModified() >= start - 2000);
        return new String(Files.readAllBytes(found.toPath()), Charset.defaultCharset());
    }

    private static String between(String text, String open, String close) {
        // Takes the text after the first open marker up to the next close marker, so both markers
        // must be present.
        int start = text.indexOf(open) + open.length();
        return text.substring(start, text.indexOf(close, start));
    }

    /** The signature verifies with the file's certificate, which the file's CA certificate signed. */
    private static void assertSigned(String xml) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(between(xml, "<certificate>\n", "</certificate>").getBytes()));
        X509Certificate ca = (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(between(xml, "<cacertificate>\n", "</cacertificate>").getBytes()));
        cert.verify(ca.getPublicKey());
        // the signed content: the file up to </vp>, with activationdate left empty
        String signed = xml.substring(0, xml.indexOf("</vp>\n") + 6)
            .replaceFirst("<activationdate>\n[^<]*</activationdate>", "<activationdate>\n</activationdate>");
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(cert.getPublicKey());
        sig.update(signed.getBytes("UTF-8"));
        // The signature element holds Base64 text, trimmed of surrounding line breaks before
        // decoding.
        assertTrue(sig.verify(Base64.getDecoder().decode(between(xml, "<signature>\n", "</signature>").trim())));
    }

    @Test
    public void eachCallWritesItsSignedFileInItsFolder() throws Exception {
        String n = "" + System.nanoTime();
        // The EKU stored under the prefix gives the file a name beside its oid, while the standard
        // oid after ";" has no stored name and gets an empty one.
        pv.createEKU(new String[] {n, "eku " + n});
        String ekuOid = Environment.getInstance().getOIDEKU() + n;
        String[] policy = newPolicy(ekuOid + ";1.3.6.1.5.5.7.3.2", "R");
        String idvp = policy[0];
        Hashtable v = new Hashtable();
        v.put("idvp", idvp);
        v.put("version", "1");
        // The comment carries > and quotes so the test can check that the file escapes them.
        v.put("validationcomment", "ok > 'fine'");
        v.put("validationdate", new Timestamp(System.currentTimeMillis()));
        v.put("validationuserid", "validator");
        pv.validatePV(v);

        // start is taken after validation, so only files written by the three calls below qualify.
        long start = System.currentTimeMillis();
        XmlParser parser = new XmlParser();
        Environment env = Environment.getInstance();
        parser.creerXmlValidation(idvp, "1");
        parser.creerXmlActivation(idvp, "1");
        parser.creerXmlDesactivation(idvp, "1");
        String xv = written(env.getXmlValidationPVdirectory(), policy[1], "V", start);
        String xa = written(env.getXmlActivationPVdirectory(), policy[1], "A", start);
        String xd = written(env.getXmlDesactivationPVdirectory(), policy[1], "D", start);
        for (String xml : new String[] {xv, xa, xd}) {
            assertSigned(xml);
            assertTrue(xml, xml.contains("<idvp>\n" + idvp + "</idvp>"));
            // The & from newPV's name must appear as &amp;.
            assertTrue(xml.contains("<name>\n" + policy[1].replace("&", "&amp;") + "</name>"));
            assertTrue(xml.contains("<eku name='eku " + n + "' value = '" + ekuOid + " '/>"
                + "<eku name='' value = '1.3.6.1.5.5.7.3.2 '/>"));
            // unknown "R" is written as Revoque, while an empty value gives Valide, as the next
            // test shows.
            assertTrue(xml.contains("<valrev-unknown>\nRevoque</valrev-unknown>"));
            assertTrue(xml.contains("<vercac-pathLengthConstraint>\n3</vercac-pathLengthConstraint>"));
            assertTrue(xml.contains("<validation-comment>\nok &gt; &apos;fine&apos;</validation-comment>"));
        }
        // Only the validation file leaves activationdate empty; the activation and deactivation
        // files carry three two-digit groups separated by slashes.
        assertTrue(xv.contains("<activationdate>\n</activationdate>"));
        assertTrue(xa.matches("(?s).*<activationdate>\n\\d\\d/\\d\\d/\\d\\d</activationdate>.*"));
        assertTrue(xd.matches("(?s).*<activationdate>\n\\d\\d/\\d\\d/\\d\\d</activationdate>.*"));
    }

    @Test
    public void policyWithoutParametersOrEkusGivesOneEmptyEkuAndValide() throws Exception {
        // An empty list and a lone separator both give one eku element with an empty name and
        // value.
        for (String eku : new String[] {"", ";"}) {
            String[] policy = newPolicy(eku, "");
            long start = System.currentTimeMillis();
            new XmlParser().creerXmlValidation(policy[0], "1");
            String xml = written(Environment.getInstance().getXmlValidationPVdirectory(), policy[1], "V", start);
            assertSigned(xml);
            assertTrue(xml.contains("<vercer-extendedKeyUsage>\n<eku name='' value = ' '/></vercer-extendedKeyUsage>"));
            assertTrue(xml.contains("<valrev-unknown>\nValide</valrev-unknown>"));
        }
    }
}
