/*
 * Loads svc.properties from the class path once into a Properties object held by a lazily created
 * singleton, and exposes each setting through a getter that reads one fixed key. A missing file or
 * a read error is logged and rethrown as a RuntimeException from getInstance. Since instance is
 * only assigned after a successful constructor, a later call retries. Crypto, DBSource and Ldap
 * read their keystore, database and directory settings here.
 */
package svc.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The service's settings, read once from svc.properties on the class path.
 */
public class Environment {

    private static Logger logger = Logger.getLogger(Environment.class);

    private static Environment instance = null;

    private Properties properties = new Properties();

    /**
     * getResourceAsStream answers null rather than throwing when the file is absent, so that case
     * is turned into an IOException to share the error path below.
     */
    private Environment() {
        InputStream in = Environment.class.getClassLoader().getResourceAsStream("svc.properties");
        try {
            if (in == null) {
                throw new IOException("svc.properties not found on the class path");
            }
            properties.load(in);
        } catch (IOException e) {
            logger.error("Environment", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // The stream is closed here on both outcomes; a failure to close is only logged, so it
            // never hides a successful load or the original error.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                logger.error("Environment", e);
            }
        }
    }

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    /**
     * The JDK's X.509 certificate factory.
     */
    public static CertificateFactory getSunCertificateFactory() throws CertificateException {
        // A new factory is fetched on every call; LoadX509LargeCRL uses it to parse CRLs.
        return CertificateFactory.getInstance("X.509");
    }

    /**
     * Answers null for a key absent from the file, and every getter passes that null straight to
     * its caller; Ldap.connect, for instance, skips authentication when ldap.user is missing.
     */
    private String get(String key) {
        return properties.getProperty(key);
    }

    public String getBackOfficeUrl() { return get("db.backoffice.url"); }

    public String getBackOfficeUser() { return get("db.backoffice.user"); }

    public String getBackOfficePassword() { return get("db.backoffice.password"); }

    public String getFrontOfficeUrl() { return get("db.frontoffice.url"); }

    public String getFrontOfficeUser() { return get("db.frontoffice.user"); }

    public String getFrontOfficePassword() { return get("db.frontoffice.password"); }

    public String getLdapUrl() { return get("ldap.url"); }

    public String getLdapUser() { return get("ldap.user"); }

    public String getLdapPassword() { return get("ldap.password"); }

    public String getKeystorePath() { return get("keystore.path"); }

    public String getKeystorePassword() { return get("keystore.password"); }

    public String getKeystoreAlias() { return get("keystore.alias"); }

    public String getKeystoreCaAlias() { return get("keystore.ca.alias"); }

    public String getOIDTrustDom() { return get("oid.trustdom.prefix"); }

    public String getOidPV() { return get("oid.pv.prefix"); }

    public String getOIDEKU() { return get("oid.eku.prefix"); }

    public String getIdPvSvcAdmin() { return get("id.pv.svc.admin"); }

    public String getIdPvSvcVercac() { return get("id.pv.svc.vercac"); }

    public String getIdTrustdomSvc() { return get("id.trustdom.svc"); }

    public String getXmlValidationPVdirectory() { return get("xml.validation.pv.directory"); }

    public String getXmlActivationPVdirectory() { return get("xml.activation.pv.directory"); }

    public String getXmlDesactivationPVdirectory() { return get("xml.desactivation.pv.directory"); }
}
