/*
 * Opens JDBC connections through DriverManager to the back-office or front-office database, using
 * the URL, user and password from Environment. It also closes result sets, statements and
 * connections quietly. Every get call opens a new connection that the caller owns and must close.
 */
package svc.common.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

/**
 * Connections to the back-office and front-office databases named in the settings.
 */
public class DBSource {

    private static Logger logger = Logger.getLogger(DBSource.class);

    public static Connection getBackOfficeConnection() {
        Environment env = Environment.getInstance();
        return connect(env.getBackOfficeUrl(), env.getBackOfficeUser(), env.getBackOfficePassword());
    }

    public static Connection getFrontOfficeConnection() {
        Environment env = Environment.getInstance();
        return connect(env.getFrontOfficeUrl(), env.getFrontOfficeUser(), env.getFrontOfficePassword());
    }

    /**
     * A failed connection is logged with its URL and rethrown unchecked, so callers see a
     * RuntimeException rather than an SQLException.
     */
    private static Connection connect(String url, String user, String password) {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            logger.error("connect " + url, e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each close overload accepts null and only logs a failure, so finally blocks can call all
     * three in turn without guards and without one close stopping the next.
     */
    public static void close(ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (SQLException e) {
            logger.error("close", e);
        }
    }

    public static void close(Statement st) {
        try {
            if (st != null) st.close();
        } catch (SQLException e) {
            logger.error("close", e);
        }
    }

    public static void close(Connection conn) {
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
            logger.error("close", e);
        }
    }
}
