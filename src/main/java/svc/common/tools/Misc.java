package svc.common.tools;

import java.util.regex.Pattern;

/**
 * Small checks shared by the beans.
 */
public class Misc {

    // dotted-decimal object identifier: first arc 0, 1 or 2, then one or more arcs without leading zeros
    private static final Pattern OID = Pattern.compile("[0-2](\\.(0|[1-9][0-9]*))+");

    public static boolean isValidOID(String oid) {
        return oid != null && OID.matcher(oid).matches();
    }
}
