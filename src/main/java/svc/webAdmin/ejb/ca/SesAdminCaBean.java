/*
 * Administers certification authorities and their policies in the back-office database. Lookup
 * methods map rows of ca, valdom and policy into Ca, Valdom and Policy objects, and write methods
 * insert or update policy and ca rows. Certificate import and status changes go through CAManager,
 * publication through Ldap, and deletion through DeleteCaEntity. getCaPath follows the capath
 * table from a CA up to a self-issued one, and activateCa first asks canActivate to judge the CA's
 * CRLs before CAManager sets its status. Each method opens and closes its own connection, so no
 * state is kept between calls.
 */
package svc.webAdmin.ejb.ca;

import BV.parsing.FormatType;

import codec.x509.X509Certificate;

import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.ldap.Ldap;
import svc.common.modeles.db.Ca;
import svc.common.modeles.db.Policy;
import svc.common.modeles.db.Valdom;
import svc.common.tools.DBSource;
import svc.crl2db.CAManager;
import svc.crl2db.CAProcessException;
import svc.webAdmin.delete.DeleteCaEntity;

public class SesAdminCaBean
  implements SessionBean
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(SesAdminCaBean.class.getName());

  private SessionContext ctx;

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

  public String testAdminCa() {
    return "ejb AdminCa tested succesfully";
  }

  /**
   * Returns a fresh Ca with nothing set, rather than null, when no row matches idca. The root and
   * iscrlpublisher columns become booleans that are true only for "Y".
   */
  public Ca getCa(int idca)
    throws RemoteException
  {
    Ca theCa = new Ca();

    Connection conn = null;
    Statement st = null;
    ResultSet rs = null;

    String query = "SELECT idca,dn,status,idpol,trustable,larlastupdate,larstatus,begindate,enddate,root,dftcertoidpc,iscrlpublisher,oidpc FROM ca WHERE idca=" + idca;
    try
    {
      conn = DBSource.getBackOfficeConnection();
      st = conn.createStatement();
      rs = st.executeQuery(query);

      if (rs.next()) {
        theCa.setIdca(rs.getInt("idca"));
        theCa.setDn(rs.getString("dn"));
        theCa.setStatus(rs.getString("status"));
        theCa.setIdpol(rs.getInt("idpol"));
        theCa.setTrustable(rs.getString("trustable"));
        theCa.setLarstatus(rs.getString("larstatus"));
        theCa.setLarLastUpdate(rs.getDate("larlastupdate"));
        theCa.setDefaultCertOidPC(rs.getString("dftcertoidpc"));
        theCa.setOidPC(rs.getString("oidpc"));
        boolean isRoot;
        if (rs.getString("root").equals("Y"))
          isRoot = true;
        else
          isRoot = false;
        theCa.setRoot(isRoot);
        theCa.setBeginDate(rs.getDate("begindate"));
        theCa.setEndDate(rs.getDate("enddate"));
        boolean isCRLIssuer;
        if (rs.getString("iscrlpublisher").equals("Y"))
          isCRLIssuer = true;
        else {
          isCRLIssuer = false;
        }
        theCa.setCrlIssuer(isCRLIssuer);
      }
    }
    catch (SQLException e)
    {
      logger.error("SQL exception ", e);
      // The thrown RemoteException carries no message, so the cause appears only in the log.
      throw new RemoteException();
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(conn);
    }
    return theCa;
  }

  /**
   * Builds one Valdom per valdom row with its id and label. An empty table yields an empty Vector.
   */
  public Vector getAllDomName() throws RemoteException
  {
    Vector allName = new Vector();
    Valdom domName = null;

    Connection conn = null;
    Statement st = null;
    ResultSet rs = null;

    String query = "SELECT iddom,lib FROM valdom";
    try {
      conn = DBSource.getBackOfficeConnection();
      st = conn.createStatement();
      rs = st.executeQuery(query);
      while (rs.next()) {
        domName = new Valdom();
        domName.setIddom(rs.getInt(1));
        domName.setLib(rs.getString(2));
        allName.add(domName);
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
    return allName;
  }

  public Vector getAllPolicyName() throws RemoteException
  {
    // The capacity of 3 is only an initial size, and the Vector grows to hold any number of
    // policies.
    Vector allPolicy = new Vector(3);
    Policy policyName = null;

    Connection conn = null;
    Statement st = null;
    ResultSet rs = null;

    String query = "SELECT idpol,lib FROM policy";
    try {
      conn = DBSource.getBackOfficeConnection();
      st = conn.createStatement();
      rs = st.executeQuery(query);
      while (rs.next()) {
        policyName = new Policy();
        policyName.setIdpol(rs.getInt("idpol"));
        policyName.setLib(rs.getString("lib"));
        allPolicy.add(policyName);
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
    return allPolicy;
  }

  /**
   * Returns null when no policy has that id. If several rows matched, the last one read would win,
   * because each pass replaces the object.
   */
  public Policy getPolicy(int idpolicy) throws RemoteException
  {
    Policy policy = null;

    Connection conn = null;
    Statement st = null;
    ResultSet rs = null;

    String query = "SELECT idpol,iddom,lib,pkix,validity,pollinterval FROM policy where idpol=" + idpolicy;

    try
    {
      conn = DBSource.getBackOfficeConnection();
      st = conn.createStatement();
      rs = st.executeQuery(query);
      while (rs.next()) {
        policy = new Policy();
        policy.setIdpol(rs.getInt("idpol"));
        policy.setIddom(rs.getInt("iddom"));
        policy.setLib(rs.getString("lib"));
        policy.setPkix(rs.getString("pkix"));
        policy.setValidity(rs.getInt("validity"));
        policy.setPollinterval(rs.getInt("pollinterval"));
      }
    }
    catch (SQLException e) {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage()); } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(conn);
    }
    return policy;
  }

  /**
   * Normalises the buffer with FormatType.elementFormat, parses it as an X.509 certificate, and
   * lets CAManager.putCA store it under idca with the comment. A parse failure is rethrown as
   * CAProcessException with code 2, while errors from putCA propagate as declared.
   */
  public Ca putCa(byte[] certBuf, int idca, String comment)
    throws RemoteException, CAProcessException
  {
    Connection conn = null;
    Ca ca = null;
    try
    {
      conn = DBSource.getBackOfficeConnection();

      CAManager caManager = new CAManager(conn);
      Environment.getSunCertificateFactory();
      byte[] certcode = FormatType.elementFormat(certBuf);
      X509Certificate cert = new X509Certificate(certcode);

      ca = caManager.putCA(cert, idca, comment);
    }
    catch (CertificateException ex) {
      throw new CAProcessException(ex.getMessage(), 2);
    } finally {
      // Close failures are only logged, so a stored CA is still returned.
      try {
        if (conn != null)
          conn.close();
      }
      catch (SQLException e) {
        logger.error("SQL exception ", e);
      }
    }
    return ca;
  }

  /**
   * Loads the CA certificate for idca through CAManager, hands it to Ldap.addCACertificate, and
   * returns its subject DN. Any failure along the way, database or Ldap, becomes RemoteException.
   */
  public String putCaLdap(int idca)
    throws RemoteException
  {
    Connection conn = null;
    X509Certificate cert = null;
    String subjectDn = null;
    Ldap ldap = null;
    try
    {
      conn = DBSource.getBackOfficeConnection();

      cert = CAManager.getCertificateCA(conn, idca);
      subjectDn = cert.getSubjectDN().toString();

      ldap = new Ldap();
      ldap.connect();
      ldap.addCACertificate(cert, null, null);
    }
    catch (Exception e)
    {
      throw new RemoteException(e.getMessage());
    } finally {
      try {
        if (conn != null)
          conn.close();
        if (ldap != null)
          ldap.close();
      }
      catch (SQLException e) {
        logger.error("SQL exception ", e);
      }
    }
    return subjectDn;
  }

  /**
   * Returns DNs from the topmost CA reached down to idca. Example: CA 5 is issued by 3, 3 by 1,
   * and 1 by itself. The list starts as [dn5]; idca2 5 finds 3 and prepends dn3, idca2 3 finds 1
   * and prepends dn1, and idca2 1 finds 1 again and stops, giving [dn1, dn3, dn5].
   */
  public String[] getCaPath(int idca)
    throws RemoteException
  {
    Connection conn = null;
    Statement st = null;
    ResultSet rs = null;

    int idca2 = 0;
    int idcakey = 0;
    String key = null;
    LinkedList caPath = new LinkedList();
    try { conn = DBSource.getBackOfficeConnection();
      st = conn.createStatement();
      idcakey = idca;
      rs = st.executeQuery("select dn from ca where idca=" + idcakey);
      if (rs.next()) {
        key = rs.getString("DN");
        caPath.addFirst(key);
      }
      // walk up the issuer chain until a CA is its own issuer
      do
      {
        idca2 = idcakey;
        // Each executeQuery on the same Statement closes the previous ResultSet, so only the last
        // one is left for the finally block to close.
        rs = st.executeQuery("select dn, idca from ca where idca= (select issuer from capath where subject=" + idca2 + ")");

        // When no issuer row exists, idcakey keeps its value, idca2 equals it and the loop ends,
        // so a CA without a capath entry yields just its own DN.
        if (rs.next()) {
          key = rs.getString("dn");
          idcakey = rs.getInt("idca");
          // The self-issued row is skipped here so the root is not prepended a second time.
          if (idca2 != idcakey)
            caPath.addFirst(key);
        }
      }
      while (idca2 != idcakey);
    }
    catch (SQLException e) {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(conn);
    }

    return (String[])caPath.toArray(new String[caPath.size()]);
  }

  /**
   * Sets the CA's status to "E" through CAManager and returns whether CAManager reported an
   * update.
   */
  public boolean putCaInError(int idca)
    throws RemoteException
  {
    Connection conn = null;
    boolean update = false;
    try {
      conn = DBSource.getBackOfficeConnection();
      CAManager caManager = new CAManager(conn);
      update = caManager.updateStatusCA(idca, "E");
    }
    catch (Exception e) {
      throw new RemoteException(e.getMessage());
    } finally {
      try {
        if (conn != null)
          conn.close();
      }
      catch (SQLException e) {
        logger.error("SQL exception ", e); }
    }
    return update; } 
  /**
   * Acts on the canActivate code: 1 sets status "T", 2 sets "S", and 0 changes nothing. The code
   * is returned so the caller knows which case applied. canActivate uses and closes its own
   * connection before this one is opened.
   */
  public int activateCa(int idca) throws RemoteException {
    Connection conn = null;
    int canActivate = 0;
    try {
      canActivate = canActivate(idca);
      if (canActivate > 0) {
        conn = DBSource.getBackOfficeConnection();
        CAManager caManager = new CAManager(conn);
        if (canActivate == 1) {
          caManager.updateStatusCA(idca, "T");
        }
        if (canActivate == 2) {
          caManager.updateStatusCA(idca, "S");
        }
      }
    }
    catch (Exception e) {
      throw new RemoteException(e.getMessage());
    } finally {
      try {
        if (conn != null)
          conn.close();
      }
      catch (SQLException e) {
        logger.error("SQL exception ", e);
      }
    }
    return canActivate;
  }

  /**
   * Returns 0 when any of these holds: the CA is missing or its status is null, its status is "T"
   * or "t", it has a CRL missing thisupdate, nextupdate or nextpoll, it has a CRL whose nextupdate
   * is before now, or an SQL error occurs. Returns 2 when getListCRLFromCA returns no CRLs, and 1
   * otherwise. Example: two CRLs whose nextupdate is tomorrow give 1, while one of them expiring
   * yesterday gives 0.
   */
  public int canActivate(int idca) throws RemoteException {
    Connection conn = null;
    Statement st = null;
    ResultSet rs = null;
    CallableStatement cs = null;
    String status = null;
    int canActivate = 1;

    try {
      conn = DBSource.getBackOfficeConnection();
      st = conn.createStatement();
      String query = "select status from ca where idca=" + idca;
      rs = st.executeQuery(query);
      if (rs.next()) {
        status = rs.getString("status");
      }
      if ((status != null) && !(status.equalsIgnoreCase("T")))
      {
        cs = conn.prepareCall("{ CALL getListCRLFromCA(?) }");

        cs.setInt(1, idca);

        rs = cs.executeQuery();
        Timestamp now = new Timestamp(new Date().getTime());
        int i = 0;
        while ((rs.next())) {
          i++;
          Timestamp thisupdate = rs.getTimestamp("thisupdate");
          Timestamp nextupdate = rs.getTimestamp("nextupdate");
          Timestamp nextpoll = rs.getTimestamp("nextpoll");
          if ((thisupdate == null) || (nextupdate == null) || (nextpoll == null)) {
            canActivate = 0;
            break;
          }
          if (nextupdate.before(now)) {
            canActivate = 0;
            break;
          }
        }
        // Both breaks come after the increment, so i is positive whenever a row was read, and 2
        // means the procedure returned no rows at all.
        if (i == 0)
          canActivate = 2;
      }
      else
      {
        canActivate = 0;
      }
    } catch (SQLException e) {
      canActivate = 0;
      logger.error("SQL exception ", e);
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(cs);
      DBSource.close(conn);
    }
    return canActivate;
  }

  /**
   * Takes the new idpol as one more than the last first-column value read from the policy rows
   * ordered by idpol, and returns it. Example: ids 1, 2 and 5 give 6, and an empty table gives 1.
   */
  public int createPolicy(Policy policy)
    throws RemoteException
  {
    Connection conn = null;
    PreparedStatement st = null;

    ResultSet rs = null;
    Statement stat = null;
    int val = 0;
    try
    {
      conn = DBSource.getBackOfficeConnection();
      stat = conn.createStatement();
      rs = stat.executeQuery("select * from policy order by idpol");
      while (rs.next()) {
        val = rs.getInt(1);
      }
      val++;

      st = conn.prepareStatement("Insert into policy (idpol, iddom, lib, pkix, validity,pollinterval) values (?,?,?,?,?,?)");

      st.setInt(1, val);
      st.setInt(2, policy.getIddom());
      st.setString(3, policy.getLib());
      st.setString(4, policy.getPkix());
      st.setInt(5, policy.getValidity());
      st.setInt(6, policy.getPollinterval());

      st.executeUpdate();
      DBSource.close(st);
    }
    catch (SQLException e) {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(st);
      DBSource.close(rs);
      DBSource.close(stat);
      DBSource.close(conn);
    }
    return val;
  }

  /**
   * The policy's own idpol both sets and selects the row, so this call cannot change a policy's
   * id.
   */
  public void modifyPolicy(Policy policy) throws RemoteException {
    Connection conn = null;
    PreparedStatement st = null;
    try {
      conn = DBSource.getBackOfficeConnection();

      st = conn.prepareStatement("update policy set idpol=?, iddom=?, lib=?, pkix=?, validity=?, pollinterval=? where idpol=?");

      st.setInt(1, policy.getIdpol());
      st.setInt(2, policy.getIddom());
      st.setString(3, policy.getLib());
      st.setString(4, policy.getPkix());
      st.setInt(5, policy.getValidity());
      st.setInt(6, policy.getPollinterval());
      st.setInt(7, policy.getIdpol());
      st.executeUpdate();
    } catch (SQLException e) {
      logger.error("SQL exception ", e);
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(st);
      DBSource.close(conn);
    }
  }

  /**
   * Writes publisher into the CA's hascrlpublisher column.
   */
  public void associateCRLissuer(int idca, int publisher)
    throws RemoteException
  {
    Connection conn = null;
    PreparedStatement st = null;
    try
    {
      conn = DBSource.getBackOfficeConnection();
      st = conn.prepareStatement("Update ca set hascrlpublisher=? where idca=?");

      st.setInt(1, publisher);
      st.setInt(2, idca);
      st.executeUpdate();
    } catch (SQLException e) {
      logger.error("associateCRLissuer", e);
      throw new RemoteException(e.getMessage());
    } finally {
      DBSource.close(conn);
      DBSource.close(st);
    }
  }

  /**
   * Every entry is cast to String except larlastupdate, which must be a Timestamp. A value of
   * another type fails the cast and, not being an SQLException, passes the catch unwrapped. idca
   * both sets and selects the row, so the id stays the same.
   */
  public void modifyCa(Hashtable data) throws RemoteException {
    Connection conn = null;
    PreparedStatement st = null;
    try {
      conn = DBSource.getBackOfficeConnection();

      Timestamp larlastupdate = (Timestamp)data.get("larlastupdate");
      String status = (String)data.get("status");
      String idpol = (String)data.get("idpol");
      String trustable = (String)data.get("trustable");
      String larstatus = (String)data.get("larstatus");
      String oidpc = (String)data.get("oidpc");
      String dftcertoidpc = (String)data.get("dftcertoidpc");
      String idca = (String)data.get("idca");

      st = conn.prepareStatement("update ca set larlastupdate=?, status=?, idpol=?, trustable=?, larstatus=?, idca=?, oidpc=?, dftcertoidpc=?  where idca=?");

      st.setTimestamp(1, larlastupdate);
      st.setString(2, status);
      st.setString(3, idpol);
      st.setString(4, trustable);
      st.setString(5, larstatus);
      st.setString(6, idca);
      st.setString(7, oidpc);
      st.setString(8, dftcertoidpc);
      st.setString(9, idca);
      st.executeUpdate();
    } catch (SQLException e) {
      logger.error("SQL exception ", e);
      throw new RemoteException();
    }
    finally {
      DBSource.close(st);
      DBSource.close(conn);
    }
  }

  /**
   * Delegates the removal to DeleteCaEntity.deleteCAChain and returns its result.
   */
  public boolean deleteCa(int idca)
    throws RemoteException
  {
    return DeleteCaEntity.deleteCAChain(idca);
  }
}
