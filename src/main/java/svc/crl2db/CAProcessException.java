package svc.crl2db;

/**
 * A CA could not be processed; the code tells which step failed (1: database, 2: certificate).
 */
public class CAProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    private int code;

    public CAProcessException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
