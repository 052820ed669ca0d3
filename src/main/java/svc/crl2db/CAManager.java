/*
 * Writes certification authorities on a connection owned by the caller. putCA records a new CA
 * from its certificate, links it to its issuer and creates its own revoked-line table.
 * getCertificateCA reads a stored certificate back, and updateStatusCA changes the status. putCA
 * reports errors as CAProcessException with code 1 for database and 2 for certificate failures;
 * the other two methods pass SQLException through.
 */
package svc.crl2db;

import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import codec.x509.X509Certificate;
import svc.common.modeles.db.Ca;
import svc.common.tools.DBSource;

/**
 * Stores certification authorities and their status on the connection it is given; the caller
 * closes the connection.
 */
public class CAManager {

    private static Logger logger = Logger.getLogger(CAManager.class.getName());

    private Connection conn;

    public CAManager(Connection conn) {
        this.conn = conn;
    }

    /**
     * Stores the CA under idca with status "A" (awaiting), as a CRL issuer when its key usage has
     * cRLSign, links it in capath to the CA whose DN is
     * its issuer's (itself for a root) and makes its partition table revoline_idca.
     */
    public Ca putCA(X509Certificate cert, int idca, String comment) throws CAProcessException {
        Ca ca = new Ca();
        ca.setIdca(idca);
        ca.setDn(cert.getSubjectDN().toString());
        ca.setStatus("A");
        // DNs are compared as text, so a root is a certificate whose subject and issuer DN strings
        // are equal.
        ca.setRoot(ca.getDn().equals(cert.getIssuerDN().toString()));
        ca.setBeginDate(cert.getNotBefore());
        ca.setEndDate(cert.getNotAfter());
        boolean[] keyUsage = cert.getKeyUsage();
        // Index 6 is cRLSign in the X.509 key usage bit order; a null array counts as not a CRL
        // issuer.
        ca.setCrlIssuer(keyUsage != null && keyUsage[6]);

        PreparedStatement st = null;
        ResultSet rs = null;
        Statement ddl = null;
        try {
            st = conn.prepareStatement("insert into ca (idca, dn, status, begindate, enddate, root, iscrlpublisher, cacomment, certificate) values (?,?,?,?,?,?,?,?,?)");
            st.setInt(1, idca);
            st.setString(2, ca.getDn());
            st.setString(3, ca.getStatus());
            st.setTimestamp(4, new Timestamp(ca.getBeginDate().getTime()));
            st.setTimestamp(5, new Timestamp(ca.getEndDate().getTime()));
            // Booleans are stored as "Y" or "N" text.
            st.setString(6, ca.isRoot() ? "Y" : "N");
            st.setString(7, ca.isCrlIssuer() ? "Y" : "N");
            st.setString(8, comment);
            st.setBytes(9, cert.getEncoded());
            st.executeUpdate();
            DBSource.close(st);

            // A root points to itself in capath. For any other CA, issuer becomes 0 when no other
            // CA row has the issuer DN, and then no capath row is written.
            int issuer = idca;
            if (!ca.isRoot()) {
                // the most recently numbered CA of that DN
                st = conn.prepareStatement("select idca from ca where dn=? and idca<>? order by idca desc");
                st.setString(1, cert.getIssuerDN().toString());
                st.setInt(2, idca);
                rs = st.executeQuery();
                // Example: issuer DN "CN=Root" stored under idca 3 and 7 gives issuer 7. Excluding
                // idca itself keeps a CA from being taken as its own issuer.
                issuer = rs.next() ? rs.getInt(1) : 0;
                DBSource.close(rs);
                DBSource.close(st);
            }
            if (issuer != 0) {
                st = conn.prepareStatement("insert into capath (subject, issuer) values (?,?)");
                st.setInt(1, idca);
                st.setInt(2, issuer);
                st.executeUpdate();
            }

            ddl = conn.createStatement();
            // idca is an int, so the table name is revoline_ followed by digits. CREATE TABLE ...
            // LIKE copies the revoline table's definition and fails when that table already
            // exists.
            ddl.executeUpdate("create table revoline_" + idca + " like revoline");
        } catch (SQLException e) {
            logger.error("putCA", e);
            throw new CAProcessException(e.getMessage(), 1);
        } catch (CertificateException e) {
            throw new CAProcessException(e.getMessage(), 2);
        } finally {
            // Closing again here covers an exception thrown between a prepare and the inline
            // closes; JDBC treats closing an already closed object as doing nothing.
            DBSource.close(rs);
            DBSource.close(st);
            DBSource.close(ddl);
        }
        return ca;
    }

    /**
     * The stored certificate of the CA idca; null for an unknown CA.
     */
    public static X509Certificate getCertificateCA(Connection conn, int idca) throws SQLException, CertificateException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement("select certificate from ca where idca=?");
            st.setInt(1, idca);
            rs = st.executeQuery();
            // A row whose certificate column is null is treated like an unknown CA and gives null.
            if (rs.next() && rs.getBytes(1) != null) {
                return new X509Certificate(rs.getBytes(1));
            }
            return null;
        } finally {
            DBSource.close(rs);
            DBSource.close(st);
        }
    }

    /**
     * True when at least one row changed, so false means no CA has that idca.
     */
    public boolean updateStatusCA(int idca, String status) throws SQLException {
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement("update ca set status=? where idca=?");
            st.setString(1, status);
            st.setInt(2, idca);
            return st.executeUpdate() > 0;
        } finally {
            DBSource.close(st);
        }
    }
}
