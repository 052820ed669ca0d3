package svc.webAdmin.precal;

/**
 * Failure of the pre-calculation of a validation path.
 */
public class PrecalException extends Exception {

    public PrecalException(String message) {
        super(message);
    }
}
