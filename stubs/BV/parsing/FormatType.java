package BV.parsing;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Base64;

/**
 * Stand-in for the format parser of the BV library, which can't be had. elementFormat takes an
 * element (a certificate or a CRL) in PEM or DER and answers its DER bytes.
 */
public class FormatType {

    public static byte[] elementFormat(byte[] element) throws CertificateException {
        if (element == null) {
            return null;
        }
        String text = new String(element, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN ");
        if (begin < 0) {
            return element;
        }
        int start = text.indexOf('\n', begin);
        int end = text.indexOf("-----END ", begin);
        if (start < 0 || end < start) {
            throw new CertificateException("incomplete PEM element");
        }
        try {
            return Base64.getMimeDecoder().decode(text.substring(start + 1, end));
        } catch (IllegalArgumentException e) {
            throw new CertificateException(e.getMessage());
        }
    }
}
