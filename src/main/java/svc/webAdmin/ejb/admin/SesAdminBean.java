/*
 * Administers back-office administrator accounts in the admusr table: checkUserConnection
 * authenticates a login, getRole and getUser read a row, and createUser, modifyUser and
 * createPassword write one. createUser and modifyUser store hashPassword's Base64 MD5 digest
 * rather than the password, and authentication compares that digest text with the passwd column.
 * Each public method takes its own connection from DBSource and releases the result set,
 * statements and connection in a finally block. SQL or digest failures reach the caller as
 * RemoteException, and no database state is kept between calls.
 */
package svc.webAdmin.ejb.admin;

import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

import java.util.Base64;

import svc.common.tools.DBSource;
import svc.webAdmin.tools.XsqlRequest;

public class SesAdminBean implements SessionBean
{
  private SessionContext ctx;
  private Logger logger = Logger.getLogger(getClass());

  public void setSessionContext(SessionContext ctx)
  {
    this.ctx = ctx;
  }

  public void ejbRemove() {
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }

  public void ejbCreate() {
  }

  public String testAdmin() {
    return "ejb Admin tested succesfully";
  }

  /**
   * Returns true only when a row exists for the user, its passwd equals the digest of the supplied
   * password, and its state is not "S". An unknown user gives false rather than an error.
   */
  public boolean checkUserConnection(String user, String passwd) throws RemoteException
  {
    boolean isPresent = false;
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    String query = "SELECT passwd,state FROM admusr WHERE iduser=?";
    String hash;
    try {
      // The digest is computed before a connection is taken, so a missing MD5 provider fails
      // without touching the database.
      hash = hashPassword(passwd);
      try {
        conn = DBSource.getBackOfficeConnection();
        st = conn.prepareStatement(query);
        st.setString(1, user);
        rs = st.executeQuery();

        String passwordDB = null;
        String state = null;
        // If several rows share the iduser, each pass overwrites the values, so the last row read
        // decides the result.
        while (rs.next()) {
          passwordDB = rs.getString(1);
          state = rs.getString(2);
        }
        // Testing passwordDB for null first keeps an unknown user away from the equals calls.
        if ((passwordDB != null) && (passwordDB.equals(hash)) && (!state.equals("S"))) {
          isPresent = true;
        }
      }
      catch (SQLException e)
      {
        throw new RemoteException(e.getMessage());
      }

    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(conn);
    }

    return isPresent;
  }

  /**
   * Digests the string's bytes in the platform default charset and Base64-encodes the 16-byte MD5
   * result, giving a 24-character string ending in "==". Stored passwords must come from this same
   * method, because checkUserConnection compares the texts directly.
   */
  private String hashPassword(String pwd)
    throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("MD5");

    md.reset();

    md.update(pwd.getBytes());

    byte[] bArray = md.digest();
    return Base64.getEncoder().encodeToString(bArray);
  }

  /**
   * Delegates the insert to XsqlRequest.insertAdmusr and returns its identifier. A null result
   * becomes the message "can not create user", and that or any other exception reaches the caller
   * as RemoteException.
   */
  public String createPassword(String user, String pwd) throws RemoteException
  {
    String idpwd = "";

    try
    {
      XsqlRequest xsqlRequest = new XsqlRequest();
      idpwd = xsqlRequest.insertAdmusr(user, pwd);
      if (idpwd == null) throw new Exception("can not create user");

    }
    catch (Exception e)
    {
      throw new RemoteException(e.getMessage());
    }

    return idpwd;
  }

  /**
   * Expects the keys password, user, name, firstName, state, role, email and receivedMail. Only
   * the password is transformed, into its digest, before the eight-column insert. A missing
   * password entry makes getBytes throw NullPointerException, which the catch-all turns into
   * RemoteException.
   */
  public void createUser(Hashtable data) throws RemoteException {
    Connection conn = null;
    Statement st = null;
    PreparedStatement pstm = null;
    ResultSet rs = null;

    String hash = "";

    try
    {
      hash = hashPassword((String)data.get("password"));

      String iduser = (String)data.get("user");
      String name = (String)data.get("name");
      String firstname = (String)data.get("firstName");
      String state = (String)data.get("state");
      String role = (String)data.get("role");
      String email = (String)data.get("email");
      // The input key receivedMail fills the receivesemails column, while getUser returns that
      // column under the key receivesemails, so a Hashtable read by getUser needs that key renamed
      // before it is passed back here.
      String receivesemails = (String)data.get("receivedMail");

      conn = DBSource.getBackOfficeConnection();

      st = conn.createStatement();

      pstm = conn.prepareStatement("insert into admusr (iduser, passwd,name,firstname,state,role,email,receivesemails) values (?,?,?,?,?,?,?,?)");
      pstm.setString(1, iduser);
      pstm.setString(2, hash);
      pstm.setString(3, name);
      pstm.setString(4, firstname);
      pstm.setString(5, state);
      pstm.setString(6, role);
      pstm.setString(7, email);
      pstm.setString(8, receivesemails);
      pstm.executeUpdate();
    }
    catch (Exception e)
    {
      // Every exception type is logged under the same "SQL exception" label, digest failures
      // included.
      logger.error("SQL exception ", e);

      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(rs);
      DBSource.close(pstm);
      DBSource.close(st);
      DBSource.close(conn);
    }
  }

  /**
   * Returns the role of the first matching row, or null when no row has that iduser.
   */
  public String getRole(String user)
    throws RemoteException
  {
    String role = null;

    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    String query = "SELECT role FROM admusr WHERE iduser=?";
    try
    {
      conn = DBSource.getBackOfficeConnection();
      st = conn.prepareStatement(query);
      st.setString(1, user);
      rs = st.executeQuery();

      if (rs.next()) {
        role = rs.getString(1);
      }
    }
    catch (SQLException e)
    {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(conn);
    }
    return role;
  }

  /**
   * Returns an empty Hashtable when the user is absent, and the password entry holds the stored
   * digest. Hashtable refuses null values, so a null firstname or email becomes "" and a null
   * receivesemails becomes "N".
   */
  public Hashtable getUser(String user) throws RemoteException
  {
    Hashtable userInfo = new Hashtable();

    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;

    String query = "SELECT * FROM admusr WHERE iduser=?";
    try
    {
      conn = DBSource.getBackOfficeConnection();
      st = conn.prepareStatement(query);
      st.setString(1, user);
      rs = st.executeQuery();

      if (rs.next()) {
        userInfo.put("user", rs.getString("iduser"));
        userInfo.put("password", rs.getString("passwd"));
        userInfo.put("name", rs.getString("name"));
        if (rs.getString("firstname") != null) {
          userInfo.put("firstName", rs.getString("firstname"));
        } else {
          userInfo.put("firstName", "");
        }
        userInfo.put("state", rs.getString("state"));
        userInfo.put("role", rs.getString("role"));
        if (rs.getString("email") != null) {
          userInfo.put("email", rs.getString("email"));
        } else {
          userInfo.put("email", "");
        }
        if (rs.getString("receivesemails") != null)
          userInfo.put("receivesemails", rs.getString("receivesemails"));
        else
          userInfo.put("receivesemails", "N");
      }
    }
    catch (SQLException e)
    {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(conn);
    }
    return userInfo;
  }

  /**
   * Updates the row keyed by the user entry, taking the same keys as createUser. An empty password
   * keeps the stored digest and binds eight parameters. Otherwise the new digest fills passwd and
   * the statement binds nine, with iduser always last for the where clause.
   */
  public void modifyUser(Hashtable data) throws RemoteException {
    Connection conn = null;
    Statement st = null;
    PreparedStatement pstm = null;
    ResultSet rs = null;

    String hash = "";

    try
    {
      String check = (String)data.get("password");
      // The digest is computed even for an empty password, but it is bound only in the
      // nine-parameter branch.
      hash = hashPassword((String)data.get("password"));

      String iduser = (String)data.get("user");
      String name = (String)data.get("name");
      String firstname = (String)data.get("firstName");
      String emailReceived = (String)data.get("receivedMail");
      String state = (String)data.get("state");
      String role = (String)data.get("role");
      String email = (String)data.get("email");

      conn = DBSource.getBackOfficeConnection();

      st = conn.createStatement();

      // an empty password leaves the stored one unchanged
      String prepStat = "update admusr set iduser=?,receivesemails=?, name=?, firstname=?, state=? ,role=?,email=? where iduser=?";
      if (!(check.equals(""))) {
        prepStat = "update admusr set iduser=?,receivesemails=?, name=?, firstname=?, state=? ,role=?,email=?,passwd=? where iduser=?";
      }

      pstm = conn.prepareStatement(prepStat);
      pstm.setString(1, iduser);
      pstm.setString(2, emailReceived);
      pstm.setString(3, name);
      pstm.setString(4, firstname);
      pstm.setString(5, state);
      pstm.setString(6, role);
      pstm.setString(7, email);
      // This test must match the one that chose the statement, or the parameter indexes would not
      // fit the placeholders.
      if (check.equals("")) {
        pstm.setString(8, iduser);
      } else {
        pstm.setString(8, hash);
        pstm.setString(9, iduser);
      }
      pstm.executeUpdate();
    }
    catch (SQLException e)
    {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage());
    }
    catch (Exception e) {
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(rs);
      DBSource.close(pstm);
      DBSource.close(st);
      DBSource.close(conn);
    }
  }
}
