/*
 * Parses one CRL from the stream with the JDK X.509 factory from Environment, throwing a
 * GeneralSecurityException when the bytes are not a CRL.
 */
package svc.common.largecrl.asn1.x509;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;

import svc.common.environment.Environment;

/**
 * Reads an X.509 CRL (DER or PEM).
 */
public class LoadX509LargeCRL {

    public static X509CRL getCrl(InputStream in) throws GeneralSecurityException {
        return (X509CRL) Environment.getSunCertificateFactory().generateCRL(in);
    }
}
