package codec.x509;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

/**
 * Stand-in for the X.509 certificate class of the codec library, which can't be had. It is made
 * from the DER bytes of a certificate, parsed by the JDK's X.509 certificate factory, and answers
 * the members the project calls.
 */
public class X509Certificate {

    private java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] der) throws CertificateException {
        if (der == null) {
            throw new CertificateException("no certificate");
        }
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public Principal getSubjectDN() {
        return cert.getSubjectDN();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerDN();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public void verify(PublicKey key) throws GeneralSecurityException {
        cert.verify(key);
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }
}
