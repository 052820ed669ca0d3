/*
 * Loads the service's private key, its certificate and the CA certificate from a PKCS#12 keystore
 * once per process, through a lazily built singleton. The keystore's path, password and two
 * aliases come from Environment. Any load failure or missing entry is logged and rethrown from
 * getInstance as a RuntimeException. Because instance is assigned only after the constructor
 * returns, the next call tries the load again.
 */
package svc.common.crypto;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

/**
 * The service's signing key and certificates, read once from the PKCS#12 keystore named in the settings.
 */
public class Crypto {

    private static Logger logger = Logger.getLogger(Crypto.class);

    private static Crypto instance = null;

    private PrivateKey svcPrivateKey;
    private Certificate svcCertificate;
    private Certificate svcCaCertificate;

    private Crypto() {
        Environment env = Environment.getInstance();
        // The same password opens the keystore and the private key entry, so both must match in
        // the keystore file.
        char[] password = env.getKeystorePassword().toCharArray();
        try (FileInputStream in = new FileInputStream(env.getKeystorePath())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            svcPrivateKey = (PrivateKey) ks.getKey(env.getKeystoreAlias(), password);
            svcCertificate = ks.getCertificate(env.getKeystoreAlias());
            svcCaCertificate = ks.getCertificate(env.getKeystoreCaAlias());
            // A wrong alias makes getKey or getCertificate return null rather than throw, so this
            // check makes it the same startup failure as an unreadable file.
            if (svcPrivateKey == null || svcCertificate == null || svcCaCertificate == null) {
                throw new Exception("keystore " + env.getKeystorePath() + " lacks the service key or certificates");
            }
        } catch (Exception e) {
            logger.error("Crypto", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    public static synchronized Crypto getInstance() {
        if (instance == null) {
            instance = new Crypto();
        }
        return instance;
    }

    /**
     * Package-private, so only classes of svc.common.crypto, such as SigRep, get the raw key.
     */
    PrivateKey getSvcPrivateKey() {
        return svcPrivateKey;
    }

    public String getSvcCertificatePem() {
        return toPem(svcCertificate);
    }

    public String getSvcCaCertificatePem() {
        return toPem(svcCaCertificate);
    }

    /**
     * Wraps the DER bytes in base64 lines of 64 characters separated by "\n". The MIME encoder
     * adds no separator after the last line, hence the "\n" before the END marker: for example,
     * 1000 DER bytes become 1336 characters in 21 lines.
     */
    private static String toPem(Certificate cert) {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            logger.error("toPem", e);
            throw new RuntimeException(e.getMessage());
        }
    }
}
