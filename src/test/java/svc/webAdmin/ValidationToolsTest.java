/*
 * Checks ValidationTools' string helpers. The public static upper-casing method is called
 * directly, and the protected checks for integers, e-mail addresses, lengths and URLs are reached
 * through the Checks subclass. Each test feeds valid input, malformed input and null to show where
 * each boundary lies.
 */
package svc.webAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import svc.webAdmin.tools.ValidationTools;

public class ValidationToolsTest {

    /** The checks are protected: a form's handler reaches them as a subclass. */
    private static class Checks extends ValidationTools {
        boolean integer(String s) { return isInteger(s); }
        boolean email(String s) { return isEmail(s); }
        boolean size(String s, int max) { return isSize(s, max); }
        boolean url(String s) { return isUrl(s); }
    }

    private final Checks checks = new Checks();

    @Test
    public void mettreEnMajusculeUppercases() {
        // Accented letters are upper-cased too, while digits and the hyphen pass through
        // unchanged.
        assertEquals("ABC-É1", ValidationTools.mettreEnMajuscule("abc-é1"));
    }

    @Test
    public void isIntegerAcceptsOnlyIntValues() {
        assertTrue(checks.integer("42"));
        assertTrue(checks.integer("-7"));
        assertFalse(checks.integer("4a"));
        assertFalse(checks.integer("-"));
        // 2147483648 is Integer.MAX_VALUE + 1, so numbers that overflow an int are refused; null
        // gives false rather than throwing.
        assertFalse(checks.integer("2147483648"));
        assertFalse(checks.integer(null));
    }

    @Test
    public void isEmailNeedsLetterStartAtSignAndDomain() {
        assertTrue(checks.email("jean.dupont-2@mail.example.org"));
        // A leading digit fails, and so does a domain without a dot.
        assertFalse(checks.email("1jean@example.org"));
        assertFalse(checks.email("jean@example"));
        assertFalse(checks.email("jean.example.org"));
        assertFalse(checks.email(""));
        assertFalse(checks.email(null));
    }

    @Test
    public void isSizeBoundIsInclusiveAndNullThrows() {
        // Ten characters fit a maximum of 10 but not 9, so the bound is inclusive. Unlike the
        // other checks, this one does not handle null.
        assertTrue(checks.size("0123456789", 10));
        assertFalse(checks.size("0123456789", 9));
        try {
            checks.size(null, 10);
            throw new AssertionError("null accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void isUrlNeedsSchemeAndLowercaseHost() {
        assertTrue(checks.url("http://www.example.com:8080/docs/index.html?a=1"));
        assertTrue(checks.url("ldap://localhost"));
        // Upper-case letters in the host fail, and so does a six-digit port.
        assertFalse(checks.url("http://WWW.EXAMPLE.COM"));
        assertFalse(checks.url("www.example.com"));
        assertFalse(checks.url("http://www.example.com:123456"));
        assertFalse(checks.url(""));
        assertFalse(checks.url(null));
    }
}
