package svc.crl2db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Links of indirect CRLs (a CRL issued by another CA than the one it covers) in table crlindirect,
 * on the connection given by the caller (which closes it).
 */
public class CRLIndirect {

    private static Logger logger = Logger.getLogger(CRLIndirect.class.getName());

    private Connection cnx;

    public CRLIndirect(Connection cnx) {
        this.cnx = cnx;
    }

    public void insertICRL(int caId, int crlIssuerId, int idcrl) throws CRLProcessException {
        update("insert into crlindirect (idca, idcrlissuer, idcrl) values (?,?,?)", caId, crlIssuerId, idcrl);
    }

    public void updateICRL(int caId, int crlIssuerId, int idcrl) throws CRLProcessException {
        update("update crlindirect set idca=?, idcrlissuer=? where idcrl=?", caId, crlIssuerId, idcrl);
    }

    public void deleteICRL(int idcrl) throws CRLProcessException {
        update("delete from crlindirect where idcrl=?", idcrl);
    }

    /**
     * The id of the CA the CRL is linked to, or 0 when it is not indirect.
     */
    public int isIndirectCRL(int idcrl) throws CRLProcessException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = cnx.prepareStatement("select idca from crlindirect where idcrl=?");
            ps.setInt(1, idcrl);
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            logger.error("isIndirectCRL", e);
            throw new CRLProcessException(e.getMessage());
        } finally {
            DBSource.close(rs);
            DBSource.close(ps);
        }
    }

    private void update(String sql, int... values) throws CRLProcessException {
        PreparedStatement ps = null;
        try {
            ps = cnx.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setInt(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error(sql, e);
            throw new CRLProcessException(e.getMessage());
        } finally {
            DBSource.close(ps);
        }
    }
}
