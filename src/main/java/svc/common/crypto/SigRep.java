package svc.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs texts with the service's key (SHA256withRSA over the text's UTF-8 bytes).
 */
public class SigRep {

    public static String signAndBase64(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(Crypto.getInstance().getSvcPrivateKey());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
