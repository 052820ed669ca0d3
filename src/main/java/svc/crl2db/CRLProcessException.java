package svc.crl2db;

/**
 * Failure while storing or reading revocation lists.
 */
public class CRLProcessException extends Exception {

    public CRLProcessException(String message) {
        super(message);
    }
}
