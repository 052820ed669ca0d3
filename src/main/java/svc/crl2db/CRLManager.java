/*
 * Reads and writes rows of the crl table on the caller's connection. checkTypeCRLcreated tests
 * whether an issuer already has a CRL of a type, and insertCRL adds a row and answers its
 * generated id. updateCRL rewrites every column of an existing row. SQL errors are logged and
 * rethrown as CRLProcessException carrying the message.
 */
package svc.crl2db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Rows of the crl table, on the connection given by the caller (which closes it).
 */
public class CRLManager {

    private static Logger logger = Logger.getLogger(CRLManager.class.getName());

    private Connection cnx;

    public CRLManager(Connection cnx) {
        this.cnx = cnx;
    }

    /**
     * True while the issuer has no CRL of this type.
     */
    public boolean checkTypeCRLcreated(int issuer, String type) throws CRLProcessException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = cnx.prepareStatement("select count(*) from crl where idcrlissuer=? and type=?");
            ps.setInt(1, issuer);
            ps.setString(2, type);
            rs = ps.executeQuery();
            // count(*) returns exactly one row, so next() is not checked; zero means the issuer
            // has no CRL of that type yet.
            rs.next();
            return rs.getInt(1) == 0;
        } catch (SQLException e) {
            logger.error("checkTypeCRLcreated", e);
            throw new CRLProcessException(e.getMessage());
        } finally {
            DBSource.close(rs);
            DBSource.close(ps);
        }
    }

    /**
     * Adds a CRL row and answers its new id.
     */
    public int insertCRL(int issuer, String url, String version, String subject, String type, int valext)
            throws CRLProcessException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The three timestamps are not set here and stay at the column defaults until
            // CRLData.importCRLFile or updateCRL fills them; valext goes into column valnext.
            ps = cnx.prepareStatement("insert into crl (idcrlissuer, url, version, subject, type, valnext) values (?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, issuer);
            ps.setString(2, url);
            ps.setString(3, version);
            ps.setString(4, subject);
            ps.setString(5, type);
            ps.setInt(6, valext);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // Takes the first column of the first generated-key row as the new idcrl.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.error("insertCRL", e);
            throw new CRLProcessException(e.getMessage());
        } finally {
            DBSource.close(rs);
            DBSource.close(ps);
        }
    }

    /**
     * Every column is overwritten, so a null timestamp or text argument clears that column. An
     * unknown idcrl changes nothing and raises no error.
     */
    public void updateCRL(int idcrl, int issuer, Timestamp thisupdate, Timestamp nextupdate, Timestamp nextpoll,
            String url, String version, String subject, String type, int valext) throws CRLProcessException {
        PreparedStatement ps = null;
        try {
            ps = cnx.prepareStatement("update crl set idcrlissuer=?, thisupdate=?, nextupdate=?, nextpoll=?, url=?, version=?,"
                    + " subject=?, type=?, valnext=? where idcrl=?");
            ps.setInt(1, issuer);
            ps.setTimestamp(2, thisupdate);
            ps.setTimestamp(3, nextupdate);
            ps.setTimestamp(4, nextpoll);
            ps.setString(5, url);
            ps.setString(6, version);
            ps.setString(7, subject);
            ps.setString(8, type);
            ps.setInt(9, valext);
            ps.setInt(10, idcrl);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("updateCRL", e);
            throw new CRLProcessException(e.getMessage());
        } finally {
            DBSource.close(ps);
        }
    }
}
