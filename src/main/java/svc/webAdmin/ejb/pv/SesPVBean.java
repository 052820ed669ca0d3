/*
 * Session-bean facade that stores and reads validation policies, trust domains, extended key
 * usages and their links to certification authorities in the back-office database. Each database
 * method opens its own connection with DBSource.getBackOfficeConnection, runs its SQL and closes
 * what it opened in its finally block, so no state is carried between calls apart from the logger.
 * New trust-domain and policy ids are made by appending one more than the largest numeric suffix
 * already stored to a prefix taken from Environment. A policy version is created by createPV or
 * modifyPV, each writing a validationpolicy row plus polparam rows keyed 0 to 3; validatePV or
 * refusePV then record a decision, and activatePV makes one version the active one. Writes turn
 * SQL errors into RemoteException, while most reads log the error and return an empty or partly
 * filled result.
 */
package svc.webAdmin.ejb.pv;

import codec.x509.X509Certificate;

import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.tools.DBSource;
import svc.webAdmin.precal.PrecalException;
import svc.webAdmin.precal.ValidPathBuilder;
import svc.webAdmin.precal.ValidPathManager;

/**
 * SesPV is the facade of the PV services
 *
 */
public class SesPVBean implements SessionBean {

	private SessionContext ctx;

	/**
	 * Logger named after the runtime class; most catch blocks write the SQLException here, with
	 * its stack trace, before rethrowing it or returning a default.
	 */
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	public void setSessionContext(SessionContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	public void ejbRemove() {
	}

	/**
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	public void ejbActivate() {
	}

	/**
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() {
	}

	/**
	 * @see javax.ejb.SessionBean#ejbCreate()
	 */
	public void ejbCreate() {
	}

	/**
	 * Create a new DC
	 * 
	 * @param dc =
	 *            data concern
	 */
	public void createDC(String dc[]) throws RemoteException {
		// Adds one trust domain whose id is generated from the configured prefix and the highest
		// existing suffix, and whose name is dc[1]; dc[0] is not read. The id lookup and the
		// insert are separate statements with no transaction set here.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		int idDc;
		String strIdDc = "";
		String idTrustDom;
		String name = dc[1];
		String strQuery;

		Environment env = Environment.getInstance();
		String prefixIdDC = env.getOIDTrustDom();

		PreparedStatement preparedStatement = null;
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();

			/** *** create a DC ***** */

			strQuery = "insert into trustdom (idtrustdom,name) values (?,?)";
			/** *** retrieved the max id of trustdom and 1 ***** */
			resultSet = statement.executeQuery("select * from trustdom order by idtrustdom");
			idDc = 0;
			strIdDc = "";
			// Each id is the prefix followed by a number: the loop keeps the largest number
			// after the last dot, and the new id follows it. On an empty table idDc stays 0 and
			// the first id is the prefix followed by "1".
			while (resultSet.next()) {
				String idDcStr = resultSet.getString(1);
				// Math.max is used rather than the last row's value because the ordering is on the
				// id column, and if that column sorts as text a suffix 12 comes before 3. With ids
				// ending in .3 and .12 the loop ends with idDc 12, and the new id ends in 13. When
				// an id has no dot, lastIndexOf gives -1 and substring(0) parses the whole id.
				idDc = Math.max(idDc, Integer.parseInt(idDcStr.substring(idDcStr.lastIndexOf(".") + 1)));
			}
			idDc++;
			strIdDc = idDc + "";
			// The number is appended straight after the prefix from getOIDTrustDom, with no
			// separator added here.
			idTrustDom = prefixIdDC + strIdDc;

			preparedStatement = connection.prepareStatement(strQuery);
			preparedStatement.setString(1, idTrustDom);
			preparedStatement.setString(2, name);
			preparedStatement.executeUpdate();

		} catch (SQLException e) {
			// The caller gets a RemoteException that carries only the SQL message; the stack trace
			// goes to the log.
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(preparedStatement);
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * Create a new pv
	 * 
	 */
	public void createPV(Hashtable infos) throws RemoteException {
		// Creates version "version" of a brand-new policy: it picks the next policy id, inserts
		// the validationpolicy row, then inserts one polparam row for each of the four optional
		// parameters that is not an empty string.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		/* Current vp id */
		int idVp;
		/* Current vp id in string form */
		String strIdVp = "";
		String idVpPrefix;
		String strOID;

		/*************** Infos to store *************************/

		int version = Integer.parseInt((String) infos.get("version"));
		String name = (String) infos.get("name");
		String isValid = (String) infos.get("isvalid");
		String active = (String) infos.get("isactive");
		String withExpDate = (String) infos.get("vercer");
		String revocation = (String) infos.get("valrev");
		String origin = (String) infos.get("vercac");
		String signature = (String) infos.get("sigrep");
		java.sql.Timestamp dateCreation = (java.sql.Timestamp) infos.get("creationDate");
		String useridCreation = (String) infos.get("creationUserID");
		String commentCreation = (String) infos.get("creationComment");

		// These four values become polparam rows only when they are not the empty string. equals
		// is called on each one, so the caller must put all four keys in infos, using "" for
		// parameters that are absent.
		String eku = (String) infos.get("eku");
		String unknow = (String) infos.get("unknown");
		String chain = (String) infos.get("path");
		String ac = (String) infos.get("ac");

		/*******************************************************/

		Environment env = Environment.getInstance();
		idVpPrefix = env.getOidPV();

		String strInsert = "";

		PreparedStatement paramStmt = null;
		PreparedStatement polParamStmt = null;
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();

			/** *** retrieved the max id of valiationpolicy ***** */
			resultSet = statement.executeQuery("select * from validationpolicy order by idvp");
			idVp = 0;
			strIdVp = "";

			// start is reset for every row, but idVpModuloStr and idVpModulo keep the previous
			// row's values when a row has no dot. The previous row's value is then compared again,
			// which cannot raise the maximum past a number already seen.
			int start = -1;
			String idVpModuloStr = null;
			int idVpModulo = 0;
			while (resultSet.next()) {
				// A row whose suffix does not parse is skipped by the empty catch, so a stray id
				// does not stop the numbering. For example, suffixes 1, 4 and x leave idVp at 4,
				// and the new policy gets 5.
				try {
					start = -1;
					String idVpStr = resultSet.getString(1);
					if (idVpStr != null)
						start = idVpStr.lastIndexOf(".");
					if (start >= 0)
						idVpModuloStr = idVpStr.substring(start + 1);
					if (idVpModuloStr != null)
						idVpModulo = Integer.parseInt(idVpModuloStr);
					if (idVpModulo > idVp)
						idVp = idVpModulo;
				} catch (Exception e) {
				}
			}
			idVp++;
			strIdVp = idVp + "";
			// Same scheme as trust domains: the prefix from getOidPV with the number appended and
			// no separator added.
			strOID = idVpPrefix + strIdVp;

			/********* Creation du policy de validation ********/
			strInsert = "insert into validationpolicy (idvp, version, name, isvalid, isactive, vercer, valrev, vercac, sigrep, creationdate, creationuserid, creationcomment, validationdate, validationuserid, validationcomment" +
					") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			// Columns 13 to 15 hold the validation date, user and comment. They start as NULL, and
			// validatePV or refusePV fill them in later for this id and version.
			paramStmt = connection.prepareStatement(strInsert);
			paramStmt.setString(1, strOID);
			paramStmt.setInt(2, version);
			paramStmt.setString(3, name);
			paramStmt.setString(4, isValid);
			paramStmt.setString(5, active);
			paramStmt.setString(6, withExpDate);
			// Binding is by index, so setting 8 before 7 has no effect: origin goes to vercac and
			// revocation goes to valrev.
			paramStmt.setString(8, origin);
			paramStmt.setString(7, revocation);
			paramStmt.setString(9, signature);
			// The creation timestamp and user come from the caller here, whereas modifyPV stamps
			// the current time itself.
			paramStmt.setTimestamp(10, dateCreation);
			paramStmt.setString(11, useridCreation);

			paramStmt.setString(12, commentCreation);
			paramStmt.setString(13, null);
			paramStmt.setString(14, null);
			paramStmt.setString(15, null);
			paramStmt.executeUpdate();

			/*************** Parametres du policy de validation (a voir) ********/
			polParamStmt = connection.prepareStatement("insert into polparam (idvp, version, paramid, paramvalue) values (?,?,?,?)");
			// eku
			if (!eku.equals("")) {
				// One statement is reused for all four rows, and clearParameters runs before each.
				// The paramid codes are 1 for eku, 0 for unknown, 3 for the certification path and
				// 2 for ac; getPolParam returns the values keyed by these numbers as strings, for
				// example "3" for the path.
				polParamStmt.clearParameters();
				polParamStmt.setString(1, strOID);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 1);
				polParamStmt.setString(4, eku);
				polParamStmt.executeUpdate();
			}
			// unknow
			if (!unknow.equals("")) {
				polParamStmt.clearParameters();
				polParamStmt.setString(1, strOID);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 0);
				polParamStmt.setString(4, unknow);
				polParamStmt.executeUpdate();
			}
			// chaine de certification
			if (!chain.equals("")) {
				polParamStmt.clearParameters();
				polParamStmt.setString(1, strOID);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 3);
				polParamStmt.setString(4, chain);
				polParamStmt.executeUpdate();
			}
			// ac
			if (!ac.equals("")) {
				polParamStmt.clearParameters();
				polParamStmt.setString(1, strOID);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 2);
				polParamStmt.setString(4, ac);
				polParamStmt.executeUpdate();
			}

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(paramStmt);
			DBSource.close(polParamStmt);
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * return the name of the eku
	 * 
	 * @param oid
	 */
	public String getEKUName(String oid) throws RemoteException {
		// Returns the stored name of the EKU with this exact oid, or "" when there is none. Only
		// the first matching row is read.
		String name = "";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement("select name from extkeyusage where oid = ?");
			statement.setString(1, oid);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				name = resultSet.getString("name");
			}
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return name;
	}

	/**
	 * Create a new EKU
	 * 
	 * @param eku =
	 *            data concern
	 */
	public void createEKU(String eku[]) throws RemoteException {

		// Stores an EKU under the configured EKU prefix followed directly by eku[0], with eku[1]
		// as its name. Unlike createDC and createPV, the number comes from the caller, so nothing
		// here looks up existing oids first. An SQL error from the insert reaches the caller as a
		// RemoteException.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		String nameEKU = eku[1];
		String strQuery;
		String ekuPrefixID = Environment.getInstance().getOIDEKU();
		String newOid;
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			PreparedStatement preparedStatement = null;
			/** *** create a EKU ***** */
			strQuery = "insert into extkeyusage (oid,name) values (?,?)";
			newOid = eku[0];
			newOid = ekuPrefixID + newOid;
			/** *** Insert of the eku ***** */
			preparedStatement = connection.prepareStatement(strQuery);
			preparedStatement.setString(1, newOid);
			preparedStatement.setString(2, nameEKU);
			preparedStatement.executeUpdate();
			DBSource.close(preparedStatement);
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * Get DC id corresponding to an DC name
	 * 
	 * @param name
	 * @return DC id
	 */
	public Hashtable getDCbyName(String name) throws RemoteException {
		// Looks up a trust domain by exact name and copies idtrustdom and name of the first match
		// into the table. No match leaves the table empty. On an SQL error the catch returns that
		// same empty table instead of throwing, so callers cannot tell an error from a missing
		// name.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String strSQL = "SELECT * FROM trustdom " + "WHERE name=?";

		Hashtable infos = new Hashtable();
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, name);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				infos.put("idtrustdom", resultSet.getString("idtrustdom"));
				infos.put("name", resultSet.getString("name"));
			}
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			return infos;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return infos;
	}

	/**
	 * Get DC corresponding to an idDC
	 * 
	 * @param idDC
	 * @return DC
	 */
	public Hashtable getDC(String idDC) throws RemoteException {
		// Same lookup and same empty-table result as getDCbyName, but keyed on the trust-domain
		// id.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Hashtable result = new Hashtable();
		String strSQL;
		strSQL = "SELECT * FROM trustdom " + "WHERE idtrustdom=?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idDC);
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				result.put("idtrustdom", resultSet.getString("idtrustdom"));
				result.put("name", resultSet.getString("name"));
			}
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			return result;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * modify the DC
	 * 
	 * @param dc =
	 *            data concern
	 */
	public void modifyDC(String dc[]) throws RemoteException {
		// dc[0] selects the row and dc[1] is the new name. The id column is set to the value it
		// already has, so only the name changes. An id that matches no row gives an update of zero
		// rows, and no error is raised.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		String strUpdate;
		try {
			String idtrustdom = dc[0];
			String name = dc[1];

			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			PreparedStatement paramStmt = null;

			/*************** Mise a jour de trustdom *******************/

			strUpdate = "update trustdom " + " set idtrustdom=?, name=? " + "where idtrustdom=?";

			paramStmt = connection.prepareStatement(strUpdate);
			paramStmt.setString(1, idtrustdom);
			paramStmt.setString(2, name);
			paramStmt.setString(3, idtrustdom);
			paramStmt.executeUpdate();
			DBSource.close(paramStmt);
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * Get the ams associated with a trust domain
	 * 
	 * @param idTrustdom =
	 *            data concern id
	 * @return AC ids
	 */
	public String[] getACtoDC(String idTrustdom) throws RemoteException {
		// Returns the CA ids linked to the domain as decimal strings, so idca 7 becomes "7", and
		// no link gives an empty array. result is assigned only after the loop finishes, so an SQL
		// error makes the method return null rather than an empty array.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String[] result = null;
		ArrayList listResult = new ArrayList();

		String strSQL;
		int idAC;
		strSQL = "SELECT idca FROM catrustdom where idtrustdom = ?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idTrustdom);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				idAC = resultSet.getInt("idca");
				listResult.add("" + idAC);
			}

			result = new String[listResult.size()];
			listResult.toArray(result);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * Get all the ams
	 * 
	 * @return AC ids
	 */
	public String[] getAllAC() throws RemoteException {
		// Lists every ca.idca as a decimal string, the same way getACtoDC does, including the null
		// return when the query fails.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		String[] result = null;
		ArrayList listResult = new ArrayList();

		String strSQL;
		int idAC;
		strSQL = "SELECT ca.idca FROM ca";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(strSQL);

			while (resultSet.next()) {
				idAC = resultSet.getInt("idca");
				listResult.add("" + idAC);
			}

			result = new String[listResult.size()];
			listResult.toArray(result);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * Get the ams associated with a trust domain
	 * 
	 * @param idtrustdom =
	 *            data concern id
	 * @return AC ids
	 */
	public String[] getAC(String idtrustdom) throws RemoteException {
		// Also lists the CA ids linked to a trust domain, but reads the first column of SELECT *
		// by position as the integer id. The result therefore depends on the column order of
		// catrustdom. It returns null on an SQL error, like getACtoDC.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String[] result = null;
		ArrayList listResult = new ArrayList();

		String strSQL;
		int idAC;
		strSQL = "SELECT * FROM catrustdom " + "WHERE idtrustdom=?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idtrustdom);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				idAC = resultSet.getInt(1);
				listResult.add("" + idAC);
			}

			result = new String[listResult.size()];
			listResult.toArray(result);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * Collects the polparam rows of a policy across all its versions, reading columns 3 and 4 by
	 * position as paramid and paramvalue. Keys repeat between versions, so each key keeps the
	 * value of whichever row the database returns last. An SQL error is logged and whatever was
	 * collected so far is returned.
	 */
	public Hashtable getPolParam(String idVp) throws RemoteException {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		Hashtable polParam = new Hashtable();
		String strSQL = "SELECT * FROM polparam  " + "WHERE idvp=?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVp);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				int paramId = resultSet.getInt(3);
				String paramValue = resultSet.getString(4);
				polParam.put("" + paramId, paramValue);
			}
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return polParam;
	}

	/**
	 * Version-specific form of getPolParam. Keys are "0" to "3" as written by createPV and
	 * modifyPV, and absent parameters have no key at all. Reading by column name makes it
	 * independent of the table's column order.
	 */
	public Hashtable getPolParam(String idVp, String version) throws RemoteException {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		Hashtable polParam = new Hashtable();
		String strSQL = "SELECT paramid, paramvalue FROM polparam  " + "WHERE idvp=? and version =?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVp);
			// The version arrives as a string and is bound as an INTEGER, leaving the conversion
			// to the JDBC driver; getPV and canActivate bind it the same way.
			statement.setObject(2, version, Types.INTEGER);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				String paramValue = resultSet.getString("paramvalue");
				int paramId = resultSet.getInt("paramid");
				polParam.put("" + paramId, paramValue);
			}
		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			return polParam;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}

		return polParam;
	}

	/**
	 * Get the PV corresponding to an id and a version
	 * 
	 * @param idVp
	 * @param version
	 * @return PV
	 */
	public Hashtable getPV(String idVp, String version) throws RemoteException {
		// Returns one policy version as a table for display. The creation and validation fields
		// are replaced by "" when NULL, while the other columns are copied as they are, so those
		// may be missing when NULL, since Hashtable rejects null values. No match, or an SQL
		// error, gives an empty table.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Hashtable result = new Hashtable();
		String strSQL;

		strSQL = "SELECT * FROM validationpolicy " + "WHERE idvp=? and version = ?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVp);
			statement.setObject(2, version, Types.INTEGER);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result.put("idvp", resultSet.getString("idvp"));
				result.put("name", resultSet.getString("name"));
				// version is echoed from the argument rather than read back, so it keeps the
				// caller's exact string form.
				result.put("version", version);

				result.put("vercer", resultSet.getString("vercer"));
				result.put("valrev", resultSet.getString("valrev"));
				result.put("vercac", resultSet.getString("vercac"));
				result.put("sigrep", resultSet.getString("sigrep"));
				// Each nullable column is read twice, once for the test and once for the value,
				// and replaced by "" when NULL.
				if (resultSet.getString("creationcomment") != null) {
					result.put("commentCreation", resultSet.getString("creationcomment"));
				} else {
					result.put("commentCreation", "");
				}
				if (resultSet.getString("creationuserid") != null) {
					result.put("useridCreation", resultSet.getString("creationuserid"));
				} else {
					result.put("useridCreation", "");
				}
				if (resultSet.getString("creationdate") != null) {
					result.put("dateCreation", resultSet.getString("creationdate"));
				} else {
					result.put("dateCreation", "");
				}
				if (resultSet.getString("validationcomment") != null) {
					result.put("commentValidation", resultSet.getString("validationcomment"));
				} else {
					result.put("commentValidation", "");
				}
				if (resultSet.getString("validationuserid") != null) {
					result.put("useridValidation", resultSet.getString("validationuserid"));
				} else {
					result.put("useridValidation", "");
				}
				if (resultSet.getString("validationdate") != null) {
					result.put("dateValidation", resultSet.getString("validationdate"));
				} else {
					result.put("dateValidation", "");
				}

				result.put("isactive", resultSet.getString("isactive"));
				result.put("isvalid", resultSet.getString("isvalid"));
			}

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}
	
	/**
	 * Get the PV corresponding to an id
	 * @param idVp
	 * @return PV
	 */
	public Hashtable getPV(String idVp) throws RemoteException {
		// Reads only the first row the database returns for this id. There is no version filter
		// and no ORDER BY, so when several versions exist, which one is returned depends on the
		// database. It returns fewer keys than the two-argument form, and version is converted
		// from the int column.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Hashtable result = new Hashtable();
		String strSQL;
		
		strSQL = "SELECT * FROM validationpolicy "
			+ "WHERE idvp=?";
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVp);
			resultSet = statement.executeQuery();
			
			if (resultSet.next()) {
				result.put("idvp",resultSet.getString("idvp"));
				result.put("name",resultSet.getString("name"));
				result.put("version",""+resultSet.getInt("version"));
				result.put("vercer",resultSet.getString("vercer"));
				result.put("valrev",resultSet.getString("valrev"));
				result.put("vercac",resultSet.getString("vercac"));
				result.put("sigrep",resultSet.getString("sigrep"));
			}
			
		}catch (SQLException e){
			logger.error("SQL exception ",e);
		}finally{
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * Modify the pv
	 * 
	 * @param infos =
	 *            data concern
	 */
	public void modifyPV(Hashtable infos) throws RemoteException {
		// Stores an edited policy as a new version rather than changing the old row. The next
		// version number is read, a fresh validationpolicy row is inserted, and the non-empty
		// parameters are written as polparam rows for that version.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		PreparedStatement paramStmt = null;
		PreparedStatement polParamStmt = null;

		String strSQL;
		String strUpdate;
		try {
			connection = DBSource.getBackOfficeConnection();

			/*************** Infos to store *************************/
			String idVp = (String) infos.get("idvp");
			String name = (String) infos.get("name");
			// max(version) over no rows still yields one row holding SQL NULL, which getInt turns
			// into 0, so a policy with no stored versions gets version 1. With versions 1 and 2
			// stored, the new version is 3.
			int version = 1;
			strSQL = "SELECT max(version) FROM validationpolicy WHERE idvp=?";
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVp);
			resultSet = statement.executeQuery();
			if (resultSet.next())
				version = resultSet.getInt(1) + 1;

			String isValid = (String) infos.get("isvalid");
			String active = (String) infos.get("isactive");
			// Every new version starts as A for isvalid and N for isactive, regardless of the
			// values in infos. validatePV or refusePV and activatePV change these afterwards.
			String isValidDefault = "A";
			String activeDefault = "N";

			String withExpDate = (String) infos.get("vercer");
			String revocation = (String) infos.get("valrev");
			String origin = (String) infos.get("vercac");
			String signature = (String) infos.get("sigrep");
			String eku = (String) infos.get("eku");
			String unknow = (String) infos.get("unknown");
			String chain = (String) infos.get("path");
			String ac = (String) infos.get("ac");
			String creationDate = (String) infos.get("creationDate");
			String creationUserID = (String) infos.get("creationUserID");
			String creationComment = (String) infos.get("creationComment");

			/*******************************************************/

			/*************** Mise a jour de la politique de validation *******************/

			// The new version is stored as a row of its own; the earlier versions stay as they are.
			strUpdate = "insert into validationpolicy (idvp, version, name, isvalid, isactive, vercer, valrev, vercac, sigrep, creationdate, creationuserid, creationcomment, validationdate, validationuserid, validationcomment" +
					") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			paramStmt = connection.prepareStatement(strUpdate);
			paramStmt.setString(1, idVp);
			paramStmt.setInt(2, version);
			paramStmt.setString(3, name);
			paramStmt.setString(4, isValidDefault);
			paramStmt.setString(5, activeDefault);
			paramStmt.setString(6, withExpDate);
			paramStmt.setString(8, origin);
			paramStmt.setString(7, revocation);
			paramStmt.setString(9, signature);
			java.util.Date date = new java.util.Date();

			// The creation time is the moment of this call, not the creationDate in infos.
			paramStmt.setTimestamp(10, new java.sql.Timestamp(date.getTime()));
			paramStmt.setString(11, creationUserID);
			paramStmt.setString(12, creationComment);
			paramStmt.setString(13, null);
			paramStmt.setString(14, null);
			paramStmt.setString(15, null);
			paramStmt.executeUpdate();

			/*************** Parametres du policy de validation (a voir) ********/
			polParamStmt = connection.prepareStatement("insert into polparam (idvp, version, paramid, paramvalue) values (?,?,?,?)");

			// eku
			if (!eku.equals("")) {
				// These rows carry the new version number, so getPolParam(idVp, oldVersion) still
				// returns each older version's own values. As in createPV, every one of the four
				// strings must be present, with "" meaning no row.
				polParamStmt.clearParameters();
				polParamStmt.setString(1, idVp);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 1);
				polParamStmt.setString(4, eku);
				polParamStmt.executeUpdate();
			}
			// unknow
			if (!unknow.equals("")) {
				polParamStmt.clearParameters();
				polParamStmt.setString(1, idVp);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 0);
				polParamStmt.setString(4, unknow);
				polParamStmt.executeUpdate();
			}
			// chaine de certification
			if (!chain.equals("")) {
				polParamStmt.clearParameters();
				polParamStmt.setString(1, idVp);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 3);
				polParamStmt.setString(4, chain);
				polParamStmt.executeUpdate();
			}
			// ac
			if (!ac.equals("")) {
				polParamStmt.clearParameters();
				polParamStmt.setString(1, idVp);
				polParamStmt.setInt(2, version);
				polParamStmt.setInt(3, 2);
				polParamStmt.setString(4, ac);
				polParamStmt.executeUpdate();
			}

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(paramStmt);
			DBSource.close(polParamStmt);
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * Associated a DC to a PV
	 * 
	 * @param infos =
	 *            data concern, idPV
	 */
	public void linkDC(Hashtable infos) throws RemoteException {
		// Makes the set of trust domains linked to a policy equal to infos "dc". Links not in the
		// new set are removed together with their validpath rows, links missing from the stored
		// set are inserted, and links in both sets are left as they are.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		String strSQLDelete;
		String strSQLInsert;
		String strSQL;

		// listMod is the full wanted set of domain ids, and listOrig, built below, is the stored
		// set. For example, stored {A, B} and wanted {B, C}: A is unlinked, C is linked, and B
		// keeps its isdefault value.
		String[] listMod = (String[]) infos.get("dc");

		String idVP = (String) infos.get("idvp");
		String version = (String) infos.get("version");

		ArrayList al = new ArrayList();
		try {
			connection = DBSource.getBackOfficeConnection();
			// The unlinks and links are stored together or not at all.
			connection.setAutoCommit(false);
			PreparedStatement preparedStatement = null;
			String theDC;
			/** *** delete the linked of pv-axis ***** */

			strSQL = "select idtrustdom from vptrustdom where idvp=?";

			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVP);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				String dc = resultSet.getString("idtrustdom");

				al.add("" + dc);
			}
			String[] listOrig;
			listOrig = new String[al.size()];
			al.toArray(listOrig);
			// semer le pv
			for (int i = 0; i < listOrig.length; i++) {
				boolean supp = true;
				for (int j = 0; j < listMod.length; j++) {

					if (listMod[j].equals(listOrig[i]))
						supp = false;

				}

				if (supp) {

					// The validpath rows of the policy in the removed domain are deleted before
					// the vptrustdom link itself, inside the same transaction.
					strSQLDelete = "delete from validpath where idvp=? and idtrustdom= ?";
					PreparedStatement deleteStmt = connection.prepareStatement(strSQLDelete);
					deleteStmt.setString(1, idVP);
					deleteStmt.setString(2, listOrig[i]);
					deleteStmt.execute();
					DBSource.close(deleteStmt);

					strSQLDelete = "delete from vptrustdom  where idvp=? and idtrustdom = ?";
					deleteStmt = connection.prepareStatement(strSQLDelete);
					deleteStmt.setString(1, idVP);
					deleteStmt.setString(2, listOrig[i]);
					deleteStmt.execute();
					DBSource.close(deleteStmt);
				}

			}

			/** ********* Create PV-DC links ************ */

			for (int i = 0; i < listMod.length; i++) {
				boolean insert = true;

				for (int j = 0; j < listOrig.length; j++) {
					if (listMod[i].equals(listOrig[j])) {
						insert = false;
					}
				}

				if (insert) {
					// New links are stored as non-default ("N"); linkDefaultPVtoDC is what sets a
					// default.
					strSQLInsert = "insert into vptrustdom (idtrustdom,idvp,isdefault) values (?,?,?)";
					preparedStatement = connection.prepareStatement(strSQLInsert);

					theDC = listMod[i];
					preparedStatement.setString(1, theDC);
					preparedStatement.setString(2, idVP);

					preparedStatement.setString(3, "N");
					preparedStatement.executeUpdate();
					DBSource.close(preparedStatement);
				}
			}

			// Nothing is visible to other connections until this commit.
			connection.commit();

		} catch (SQLException e) {
			// Closing the connection uncommitted rolls back the statements already run.
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * Activate a PV
	 * 
	 * @param idVP =
	 *            PV id
	 * @param strVersion =
	 *            data concern
	 */
	public void activatePV(String idVP, String strVersion) throws RemoteException {
		// Makes one version of a policy the active one. Every version currently marked Y is set to
		// N, then the requested version is set to Y, and both updates commit together.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			connection = DBSource.getBackOfficeConnection();
			// Both updates are stored together or not at all.
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			PreparedStatement preStmt = null;

			/*** Reset all other pv to inactive */
			String strSetInactive = "update validationpolicy  set isactive=?  " + "where isactive=? and idvp=?";

			// Example: with version 2 active, activating 3 sets 2 to N and 3 to Y. If strVersion
			// matches no row, the commit leaves the policy with no active version. Nothing here
			// checks canActivate or isvalid.
			preStmt = connection.prepareStatement(strSetInactive);
			preStmt.setString(1, "N");
			preStmt.setString(2, "Y");
			preStmt.setString(3, idVP);
			preStmt.executeUpdate();
			DBSource.close(preStmt);

			/** Mise a jour de la politique de validation ***** */

			String strActivate = "update validationpolicy  " + "set isactive=?  " + "where version=? and idvp=?";

			preStmt = connection.prepareStatement(strActivate);
			preStmt.setString(1, "Y");
			preStmt.setInt(2, Integer.parseInt(strVersion));
			preStmt.setString(3, idVP);

			preStmt.executeUpdate();
			DBSource.close(preStmt);
			connection.commit();

		} catch (SQLException e) {

			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {

			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

	/**
	 * Validate a PV
	 * 
	 * @param infos =
	 *            data concern idPv ValidationDate userID comment
	 */
	public void validatePV(Hashtable infos) throws RemoteException {
		// Records a positive decision on one policy version: isvalid becomes V, and the validation
		// date, user and comment are stored. Other versions and the polparam rows are left
		// unchanged.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		/**************** Infos to store ***************************/
		String version = (String) infos.get("version");
		String idVp = (String) infos.get("idvp");

		String comment = (String) infos.get("validationcomment");
		java.sql.Timestamp dateV = (java.sql.Timestamp) infos.get("validationdate");
		String userID = (String) infos.get("validationuserid");

		/*******************************************************/
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			PreparedStatement preStmt = null;

			/**************** UPDATE *****************************/
			String strValidate = "update validationpolicy " + "set isvalid=?,validationdate=?,validationuserid=?,validationcomment=? " + " where version=? and idvp=?";

			preStmt = connection.prepareStatement(strValidate);

			preStmt.setString(1, "V");
			if (dateV.toString().equals("''")) {
				dateV = null;

			}

			// setTimestamp with null writes SQL NULL to validationdate.
			preStmt.setTimestamp(2, dateV);
			preStmt.setString(3, userID);

			preStmt.setString(4, comment);
			preStmt.setInt(5, Integer.parseInt(version));
			preStmt.setString(6, idVp);

			preStmt.executeUpdate();

			DBSource.close(preStmt);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());

		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);

		}
	}

	/**
	 * Refuse a PV
	 * 
	 * @param infos =
	 *            data concern idPv
	 */
	public void refusePV(Hashtable infos) throws RemoteException {
		// Same update as validatePV, but isvalid becomes R, and the date is stored exactly as
		// passed in.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		/**************** Infos to store ***************************/
		String version = (String) infos.get("version");
		String idVp = (String) infos.get("idvp");

		String comment = (String) infos.get("validationcomment");
		java.sql.Timestamp dateV = (java.sql.Timestamp) infos.get("validationdate");
		String userID = (String) infos.get("validationuserid");

		/*******************************************************/
		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			PreparedStatement preStmt = null;

			/**************** UPDATE *****************************/
			String strRefuse = "update validationpolicy " + "set isvalid=?,validationdate=?,validationuserid=?,validationcomment=? " + " where version=? and idvp=?";
			preStmt = connection.prepareStatement(strRefuse);
			preStmt.setString(1, "R");
			preStmt.setTimestamp(2, dateV);

			preStmt.setString(3, userID);

			preStmt.setString(4, comment);
			preStmt.setInt(5, Integer.parseInt(version));
			preStmt.setString(6, idVp);

			preStmt.executeUpdate();

			DBSource.close(preStmt);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());

		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);

		}
	}

	/**
	 * Search PV Ids according to a DC Id
	 * 
	 * @param idTrustDom =
	 *            data concern Id
	 * @return list of PV ids
	 */
	public String[] getPVbyDC(String idTrustDom) throws RemoteException {
		// Returns the ids of the policies linked to a trust domain. result starts as the
		// one-element array [""] and is replaced only after the query, so an SQL error returns
		// [""], while a domain with no links gives an empty array.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String[] result = new String[1];
		result[0] = "";

		String strSQL = "SELECT idvp " + "FROM vptrustdom " + "WHERE idtrustdom=?";

		ArrayList listResult = new ArrayList();

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idTrustDom);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String idvp = resultSet.getString("idvp");

				listResult.add("" + idvp);
			}

			result = new String[listResult.size()];
			listResult.toArray(result);
		} catch (SQLException e) {

			logger.error("SQL exception ", e);
			return result;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;

	}

	/**
	 * Make a PV default for a DC
	 * 
	 * @param infos =
	 *            data concern IDPV OID (DC)
	 */
	public void linkDefaultPVtoDC(Hashtable infos) throws RemoteException {
		// Makes idvp the default policy of trust domain oid. The first update clears isdefault on
		// every link of the domain, and the second sets Y on the one link to idvp, leaving at most
		// one default per domain. If that policy is not linked to the domain, the domain ends up
		// with no default.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		String idVp = (String) infos.get("idvp");
		String oid = (String) infos.get("oid");

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			PreparedStatement preStmt = null;
			/**************** UPDATE *****************************/
			String strSameDefault = "update vptrustdom " + "set isdefault=? " + " where idtrustdom=? ";
			preStmt = connection.prepareStatement(strSameDefault);
			preStmt.setString(1, "N");
			preStmt.setString(2, oid);

			preStmt.executeUpdate();
			DBSource.close(preStmt);

			strSameDefault = "update vptrustdom " + "set isdefault=? " + " where idtrustdom=? and idvp=?";
			preStmt = connection.prepareStatement(strSameDefault);
			preStmt.setString(1, "Y");
			preStmt.setString(2, oid);
			preStmt.setString(3, idVp);

			preStmt.executeUpdate();

			DBSource.close(preStmt);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);

		}
	}

	/**
	 * Search DC names according to a PV id
	 * 
	 * @param idVP =
	 *            PV id
	 * @return result list of DC names
	 */
	public String[] getDCbyPV(String idVP) throws RemoteException {
		// Returns the names of the trust domains linked to a policy, found through the
		// vptrustdom–trustdom join. An SQL error returns [""], and no links gives an empty array,
		// as in getPVbyDC.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String[] result = new String[1];
		result[0] = "";

		String strSQL = "SELECT trustdom.idtrustdom, name " + "FROM vptrustdom, trustdom " + "WHERE vptrustdom.idtrustdom=trustdom.idtrustdom and idvp=?";

		ArrayList listResult = new ArrayList();

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVP);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String name = resultSet.getString("name");
				listResult.add("" + name);
			}

			result = new String[listResult.size()];
			listResult.toArray(result);
		} catch (SQLException e) {

			logger.error("SQL exception ", e);
			return result;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;

	}

	/**
	 * Search DC ids according to a PV id
	 * 
	 * @param idVP =
	 *            PV id
	 * @return result list of DC ids
	 */
	public String[] getDCIDbyPV(String idVP) throws RemoteException {
		// Same join as getDCbyPV, but returns the trust-domain ids, in the form linkDC and the
		// other domain methods use.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String[] result = new String[1];
		result[0] = "";

		String strSQL = "SELECT trustdom.idtrustdom, name " + "FROM vptrustdom, trustdom " + "WHERE vptrustdom.idtrustdom=trustdom.idtrustdom and idvp=?";

		ArrayList listResult = new ArrayList();

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVP);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String idtrustdom = resultSet.getString("idtrustdom");
				listResult.add("" + idtrustdom);
			}
			result = new String[listResult.size()];
			listResult.toArray(result);
		} catch (SQLException e) {

			logger.error("SQL exception ", e);
			return result;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;

	}

	/**
	 * Verify with precalc if a PV can be activated
	 * 
	 * @param idVp =
	 *            PV id
	 * @return true if PV can be activated
	 */
	public boolean canActivate(String idVp, String version) throws RemoteException {
		// True only when validpath holds at least one row for this policy id and version,
		// otherwise false. Unlike most reads here, an SQL error is thrown as a RemoteException
		// rather than logged.
		boolean result = false;
		ResultSet resultSet = null;
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			// Ouverture_/Creation de connexions
			connection = DBSource.getBackOfficeConnection();
			String strSQL = "SELECT count(*) FROM validpath " + "WHERE idvp=? and version = ?";
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, idVp);
			statement.setObject(2, version, Types.INTEGER);
			resultSet = statement.executeQuery();
			int count = 0;
			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
			if (count > 0)
				result = true;

		} catch (SQLException e) {
			throw new RemoteException(e.getMessage());
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}

		return result;
	}

	/**
	 * Find all the DC
	 * 
	 * @return DC Names
	 */
	public String[] getAllDC() throws RemoteException {
		// Returns the names of all trust domains except the one whose id
		// Environment.getIdTrustdomSvc gives. An SQL error is logged and raised as a
		// RemoteException with no message.
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		String idTrustdomSvc = Environment.getInstance().getIdTrustdomSvc();
		String[] result = new String[1];
		result[0] = "";

		// The excluded id is placed into the SQL text directly, between single quotes, rather than
		// bound as a parameter.
		String strSQL = "SELECT name " + "FROM trustdom  where idtrustdom !='" + idTrustdomSvc + "'";

		ArrayList listResult = new ArrayList();

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(strSQL);

			while (resultSet.next()) {
				String name = resultSet.getString("name");
				listResult.add("" + name);
			}
			result = new String[listResult.size()];
			listResult.toArray(result);
		} catch (SQLException e) {

			logger.error("SQL exception ", e);
			throw new RemoteException();
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * Pre-calculation for the certificate of a user to become an AV
	 * 
	 * @param infos =
	 *            data concern and his certificate
	 * @return Proposal for validation AC path
	 */
	public Vector loadCACalcul(Hashtable infos) throws RemoteException {

		// The connection is opened before the try and handed to ValidPathBuilder, which keeps it
		// for buildValidPath. The finally therefore closes it only after the path has been built
		// or an error has been raised.
		Connection connection = DBSource.getBackOfficeConnection();

		// infos must hold the trust-domain id under "dc", the policy id, the version as a decimal
		// string, and the certificate's encoded bytes under "cert".
		String idTrustDom = (String) infos.get("dc");
		String idVP = (String) infos.get("idvp");
		String strVersion = (String) infos.get("version");
		byte[] certBuf = (byte[]) infos.get("cert");

		Vector result = new Vector();
		int version = Integer.parseInt(strVersion);

		ValidPathBuilder buildPath = new ValidPathBuilder(connection, idTrustDom, idVP, version);

		try {
			Environment.getSunCertificateFactory();
			// Bytes that do not parse as a certificate raise CertificateException, which becomes a
			// RemoteException with a fixed French message. A PrecalException from path building
			// becomes a RemoteException carrying its own message.
			X509Certificate cert = new X509Certificate(certBuf);
			try {
				// On success the builder's Vector replaces the empty one created above and is
				// returned to the caller unchanged.
				result = buildPath.buildValidPath(cert);
			} catch (PrecalException pe) {
				logger.warn("Erreur lors du précalcul: PrecalException", pe);
				throw new RemoteException(pe.getMessage());
			}
		} catch (CertificateException e) {
			logger.warn("Erreur lors du précalcul: le fichier n'est pas un certificat valide", e);
			throw new RemoteException("Erreur lors du précalcul: le fichier n'est pas un certificat valide");

		} finally {
			DBSource.close(connection);
		}
		return result;
	}

	/**
	 * Store in the DB the proposal for validation path calculated by the manager
	 * 
	 * @param listValPath =
	 *            Proposal for certification path by an AV
	 */
	public void validateAcPath(Vector listValPath) throws RemoteException {
		// Stores the given path list through ValidPathManager.storeListValidPathByXsql on a fresh
		// connection. The connection is closed before the result is checked, and a false result
		// becomes a RemoteException with no message.
		Connection connection = null;
		connection = DBSource.getBackOfficeConnection();
		boolean result = ValidPathManager.storeListValidPathByXsql(connection, listValPath);
		DBSource.close(connection);
		if (!result) {
			throw new RemoteException();
		}

	}

	/**
	 * Get PV associated to an active policy
	 * 
	 * @param idVp =
	 *            PV id
	 * @return DC with active pv
	 */
	public Hashtable getActivatePV(String idVp) throws RemoteException {

		// Returns idvp and the active version as a string, with "" when no version is marked Y.
		// Only the first active row is read, and activatePV sets every other version of the id to
		// N. If the query fails, the table holds only idvp.
		Hashtable activate = new Hashtable();
		activate.put("idvp", idVp);

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String strSelect = "SELECT version FROM validationpolicy where isactive= 'Y' and idvp=?";

		try {
			connection = DBSource.getBackOfficeConnection();
			statement = connection.prepareStatement(strSelect);
			statement.setString(1, idVp);
			resultSet = statement.executeQuery();

			String version = "";
			if (resultSet.next()) {
				version = resultSet.getString("version");
			}
			activate.put("version", version);

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			return activate;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
		return activate;
	}

	/* Link the AC and DC */
	public void addACtoDC(String idCA[], String idTrustDom) throws RemoteException {
		// Replaces the whole CA set of a trust domain. Every catrustdom row for the domain is
		// deleted, then one row is inserted per entry of idCA; for example {"3", "7"} gives rows
		// (3, id) and (7, id), and an empty array just removes the links. Each entry must be a
		// decimal integer string for Integer.parseInt, and SQL errors are rethrown without being
		// logged.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		PreparedStatement preparedStatement = null;
		String strSQL;

		try {
			connection = DBSource.getBackOfficeConnection();
			// delete the existing links
			strSQL = "delete from catrustdom where idtrustdom=?";
			statement = connection.prepareStatement(strSQL);
			// The id is trimmed for both the delete and the inserts, so surrounding spaces from
			// the caller still match the stored domain.
			statement.setString(1, idTrustDom.trim());
			statement.execute();
			/** *** insert the linked of dc-ac ***** */
			strSQL = "insert into catrustdom (idca,idtrustdom) values (?,?)";
			preparedStatement = connection.prepareStatement(strSQL);
			for (int i = 0; i < idCA.length; i++) {
				preparedStatement.clearParameters();
				preparedStatement.setInt(1, Integer.parseInt(idCA[i]));
				preparedStatement.setString(2, idTrustDom.trim());
				preparedStatement.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RemoteException(e.getMessage());
		} finally {

			DBSource.close(preparedStatement);
			DBSource.close(resultSet);
			DBSource.close(statement);
			DBSource.close(connection);
		}
	}

}
