/*
 * Imports a parsed X509CRL in one back-office transaction that it opens and closes itself. It
 * stamps the crl row with the CRL's dates and deletes the lines stored earlier for that CRL in the
 * per-CA revoline table. It then inserts one line per revoked entry. Any exception rolls the whole
 * import back and shows only as a false result and a log entry.
 */
package svc.crl2db;

import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Imports a parsed CRL into the database.
 */
public class CRLData {

    private static Logger logger = Logger.getLogger(CRLData.class.getName());

    /**
     * Records the CRL's thisUpdate, nextUpdate and next poll (its nextUpdate) on row idcrl and
     * replaces that CRL's lines in revoline_<partition> with its revoked entries. False when it fails.
     */
    public static boolean importCRLFile(X509CRL crl, int partition, int issuer, int idcrl, String type, String version) {
        Connection cnx = null;
        PreparedStatement ps = null;
        try {
            cnx = DBSource.getBackOfficeConnection();
            // Auto-commit is off so the update, delete and inserts commit together or not at all.
            cnx.setAutoCommit(false);
            Timestamp nextupdate = crl.getNextUpdate() == null ? null : new Timestamp(crl.getNextUpdate().getTime());
            ps = cnx.prepareStatement("update crl set thisupdate=?, nextupdate=?, nextpoll=? where idcrl=?");
            ps.setTimestamp(1, new Timestamp(crl.getThisUpdate().getTime()));
            ps.setTimestamp(2, nextupdate);
            ps.setTimestamp(3, nextupdate);
            ps.setInt(4, idcrl);
            ps.executeUpdate();
            ps.close();
            ps = cnx.prepareStatement("delete from revoline_" + partition + " where idcrl=?");
            ps.setInt(1, idcrl);
            ps.executeUpdate();
            ps.close();
            ps = cnx.prepareStatement("insert into revoline_" + partition + " (idcrl, certnum, revodate, reason) values (?,?,?,?)");
            // getRevokedCertificates answers null for a CRL without entries, and then the delete
            // above leaves that CRL with no lines.
            if (crl.getRevokedCertificates() != null) {
                for (X509CRLEntry entry : crl.getRevokedCertificates()) {
                    CRLReason reason = entry.getRevocationReason();
                    ps.setInt(1, idcrl);
                    // The serial number is stored as upper-case hexadecimal without leading zeros,
                    // for example 4096 becomes "1000".
                    ps.setString(2, entry.getSerialNumber().toString(16).toUpperCase());
                    ps.setTimestamp(3, new Timestamp(entry.getRevocationDate().getTime()));
                    if (reason == null) ps.setNull(4, Types.INTEGER);
                    else ps.setInt(4, reason.ordinal());
                    ps.addBatch();
                }
                // All inserts reach the database in one batch, still inside the transaction.
                ps.executeBatch();
            }
            cnx.commit();
            return true;
        } catch (Exception e) {
            logger.error("importCRLFile " + idcrl, e);
            try {
                if (cnx != null) cnx.rollback();
            } catch (Exception e2) {
                logger.error("rollback", e2);
            }
            return false;
        } finally {
            DBSource.close(ps);
            DBSource.close(cnx);
        }
    }
}
