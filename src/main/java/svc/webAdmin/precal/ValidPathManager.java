package svc.webAdmin.precal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Stores the validation paths proposed by ValidPathBuilder, on the connection it is given; the
 * caller closes it.
 */
public class ValidPathManager {

    private static Logger logger = Logger.getLogger(ValidPathManager.class);

    /**
     * @param listValPath rows of ValidPath
     * @return true when every row is stored in validpath
     */
    public static boolean storeListValidPathByXsql(Connection connection, Vector listValPath) {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("insert into validpath (idvp, version, idtrustdom, idca) values (?,?,?,?)");
            for (int i = 0; i < listValPath.size(); i++) {
                ValidPath row = (ValidPath) listValPath.get(i);
                statement.setString(1, row.getIdvp());
                statement.setInt(2, row.getVersion());
                statement.setString(3, row.getIdtrustdom());
                statement.setInt(4, row.getIdca());
                statement.executeUpdate();
            }
            return true;
        } catch (SQLException e) {
            logger.error("SQL exception ", e);
            return false;
        } finally {
            DBSource.close(statement);
        }
    }
}
