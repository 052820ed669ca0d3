/*
 * Deletes a certification authority with every CA reachable below it through capath issuer links,
 * all on one back-office connection. deleteCAChain first grows a list of ids from idca, then, for
 * each id, runs the fixed delete statements in order and drops that CA's revoline table. Any
 * SQLException is logged and turns into false.
 */
package svc.webAdmin.delete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Deletes a certification authority with the CAs below it.
 */
public class DeleteCaEntity {

    private static Logger logger = Logger.getLogger(DeleteCaEntity.class.getName());

    /**
     * Run in this order for each id, with every ? bound to that same id, so the statements naming
     * two columns (capath, crlindirect) remove rows where the CA is on either side; ca comes last,
     * after the rows that name it.
     */
    private static final String[] DELETES = {
        "delete from capath where subject=? or issuer=?",
        "delete from requestcrl where idcrl=?",
        "delete from crlindirect where idca=? or idcrlissuer=?",
        "delete from crl where idcrlissuer=?",
        "delete from catrustdom where idca=?",
        "delete from vpcacp where idca=?",
        "delete from validpath where idca=?",
        "delete from ca where idca=?"
    };

    /**
     * Removes the CA idca, the CAs it issued (down the capath links), the rows that name them and
     * their revoline tables; true when done.
     */
    public static boolean deleteCAChain(int idca) {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        Statement ddl = null;
        List<Integer> chain = new ArrayList<Integer>();
        chain.add(idca);
        try {
            conn = DBSource.getBackOfficeConnection();
            // Leaves out a CA's link to itself, such as a root's own row; the contains check below
            // keeps longer cycles from looping.
            st = conn.prepareStatement("select subject from capath where issuer=? and subject<>issuer");
            // chain grows while it is walked, so CAs found on one pass are themselves searched
            // later: root 10 issuing 11, which issues 12, gives [10, 11, 12].
            for (int i = 0; i < chain.size(); i++) {
                st.setInt(1, chain.get(i));
                rs = st.executeQuery();
                while (rs.next()) {
                    Integer below = rs.getInt(1);
                    if (!chain.contains(below)) chain.add(below);
                }
                DBSource.close(rs);
            }
            DBSource.close(st);

            ddl = conn.createStatement();
            for (int i = 0; i < chain.size(); i++) {
                int id = chain.get(i);
                for (int j = 0; j < DELETES.length; j++) {
                    st = conn.prepareStatement(DELETES[j]);
                    // Counts the placeholders: split with limit -1 keeps trailing empty pieces, so
                    // "subject=? or issuer=?" gives 3 pieces and binds k=1..2, while "idca=?"
                    // gives 2 and binds k=1.
                    for (int k = 1; k < DELETES[j].split("\\?", -1).length; k++) {
                        st.setInt(k, id);
                    }
                    st.executeUpdate();
                    DBSource.close(st);
                }
                // One revoline table per CA, named from its int id; "if exists" lets a CA without
                // such a table pass.
                ddl.executeUpdate("drop table if exists revoline_" + id);
            }
            return true;
        } catch (SQLException e) {
            logger.error("deleteCAChain", e);
            return false;
        } finally {
            // Closing here also covers a statement left open when an exception leaves the loops
            // midway.
            DBSource.close(rs);
            DBSource.close(st);
            DBSource.close(ddl);
            DBSource.close(conn);
        }
    }
}
