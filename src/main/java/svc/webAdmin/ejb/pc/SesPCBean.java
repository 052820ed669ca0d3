/*
 * Session-bean operations for administering certification-policy parameters, held as pcparam rows
 * keyed by policy OID, and their links to a CA and a validation policy, held as vpcacp rows.
 * Listing methods supply choices for an admin screen: the policy OIDs, the CAs whose status is T
 * or S, and the valid, active validation policies apart from two ids configured in Environment. A
 * link row is created with isvalid "A" and then moved between the states T, A and E through
 * changeVPCACP. Each method opens its own back-office connection, closes what it opened in a
 * finally block, and logs any SQLException before rethrowing it as a RemoteException.
 */
package svc.webAdmin.ejb.pc;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.tools.DBSource;
import svc.common.tools.Misc;
import svc.webAdmin.CommonBeanIdName;
import svc.webAdmin.CommonBeanPC;
import svc.webAdmin.CommonBeanVPCACP;


public class SesPCBean implements SessionBean {
    private static final long serialVersionUID = 19876987436L;
	private SessionContext ctx;
    /**
     * The logger is created per instance from the runtime class.
     */
    private Logger logger = Logger.getLogger(this.getClass());

    public void setSessionContext(SessionContext ctx) {
        this.ctx = ctx;
    }

    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbCreate() {}

    /**
     * OIDs come back in whatever order the database returns them, since the query has no ORDER BY.
     * An empty table yields an empty vector.
     */
    public Vector<String> getAllPC() throws RemoteException {
    	Vector<String> lstPC = new Vector<String>(0);
        Connection sqlConnection = null;
        Statement sqlStmt=null;
        ResultSet rs=null;
        String req = "SELECT oidpc FROM pcparam";
        try {
            sqlConnection = DBSource.getBackOfficeConnection();
            sqlStmt = sqlConnection.createStatement();
            rs = sqlStmt.executeQuery(req);

            while (rs.next()) {
            	lstPC.add(rs.getString("oidpc"));
            }
        } catch (SQLException e) {
            logger.error("SQL exception ",e);
            throw new RemoteException(e.getMessage());
        }finally{
             DBSource.close(rs);
             DBSource.close(sqlStmt);
             DBSource.close(sqlConnection);
        }
        return lstPC;
    }

	/**
	 * ids and names are parallel vectors: index i of each describes the same CA. For example, a
	 * row (12, "CN=X") adds "12" to ids and "CN=X" to names at the same position. The pattern 'T'
	 * contains no wildcards, so LIKE here matches exactly T or S.
	 */
	public CommonBeanIdName getAllAC() throws RemoteException
	{
		Connection sqlConnection = null;
		Statement sqlStmt=null;
		ResultSet rs=null;
		
		CommonBeanIdName cmnBn = new CommonBeanIdName();
		Vector<String> names = new Vector<String>(0);
		Vector<String> ids = new Vector<String>(0);
		String req = "SELECT idca,dn FROM ca WHERE status like 'T' or status like 'S'";
		try 
		{
			sqlConnection = DBSource.getBackOfficeConnection();
			sqlStmt = sqlConnection.createStatement();
			rs = sqlStmt.executeQuery(req);

			while (rs.next()) 
			{
				String id = rs.getString("idca");
				String dn = rs.getString("dn");
				
				ids.add(id);
                names.add(dn);
			}
		} 
		catch (SQLException e) 
		{
			logger.error("SQL exception ",e);
			throw new RemoteException(e.getMessage());
		}
		finally{
		  DBSource.close(rs);
		  DBSource.close(sqlStmt);
		  DBSource.close(sqlConnection);
		}
		cmnBn.setIds(ids);
		cmnBn.setNames(names);
		return cmnBn;
	}	
	
    public CommonBeanIdName getAllValidationPolicies() throws RemoteException {
    	Connection sqlConnection = null;
    	Statement sqlStmt=null;
    	ResultSet rs=null;

    	CommonBeanIdName cmnBn = new CommonBeanIdName();
    	Vector<String> names = new Vector<String>(0);
    	Vector<String> ids = new Vector<String>(0);


    	// The two excluded ids are read from the Environment singleton and concatenated into the
    	// query text. upper() makes the isvalid and isactive tests case-insensitive.
    	String req = "SELECT idvp,name FROM validationpolicy WHERE upper(isvalid)='V' AND upper(isactive)='Y' AND idvp != '"+Environment.getInstance().getIdPvSvcAdmin()+"' "+ 
    	         "AND idvp != '"+Environment.getInstance().getIdPvSvcVercac()+"'";
        try {
            sqlConnection = DBSource.getBackOfficeConnection();
            sqlStmt = sqlConnection.createStatement();
            rs = sqlStmt.executeQuery(req);

            while (rs.next()) {
            	String idvp = rs.getString("idvp");
            	String name = rs.getString("name");
            	ids.add(idvp);
                names.add(name);
            }
        } catch (SQLException e) {
            logger.error("SQL exception ",e);
            throw new RemoteException(e.getMessage());
        }finally{
             DBSource.close(rs);
             DBSource.close(sqlStmt);
             DBSource.close(sqlConnection);
        }
        cmnBn.setIds(ids);
        cmnBn.setNames(names);
        return cmnBn;
    }	
    
	public void createPC(CommonBeanPC cmnbnPc)	throws RemoteException 
	{
		Connection sqlConnection = null;
		Statement sqlStmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		String oidPc = cmnbnPc.getOidpc();
		// The OID is validated before any connection is opened. The exception messages are keys
		// such as "changePC.errorNomVide" rather than readable text.
		if ((oidPc == null) || (oidPc.length() == 0)) 
		{
			logger.error("OIDPC vide");
			throw new RemoteException(
					"changePC.errorNomVide");
		}

		// OIDs that Misc.isValidOID rejects never reach the insert.
		if (!Misc.isValidOID(oidPc)) 
		{
			logger.error("OIDPC invalid: " + oidPc);
			throw new RemoteException(
					"changePC.errorNomInvalid");
		}

		try {
			logger.info("createPC: " + cmnbnPc.toString());

			sqlConnection = DBSource.getBackOfficeConnection();
			sqlStmt = sqlConnection.createStatement();

			String sqlCommand = "insert into pcparam (oidpc, categorie, type, service, niveau, modifdate, modifuserid, modifcomment) "
					+ "values (?,?,?,?,?,?,?,?)";
			ps = sqlConnection.prepareStatement(sqlCommand);
			
			ps.setString(1, oidPc);
			ps.setString(2, cmnbnPc.getCategorie());
			ps.setString(3, cmnbnPc.getType());
			ps.setString(4, cmnbnPc.getService());
			ps.setInt(5, cmnbnPc.getNiveau());
			// The change date, user and comment all come from the caller's bean; the server adds
			// no timestamp of its own.
			ps.setTimestamp(6, cmnbnPc.getChangeDate());
			ps.setString(7, cmnbnPc.getChangeUserID());
			ps.setString(8, cmnbnPc.getChangeComment());
			ps.executeUpdate();

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage(), e);
		} finally {
			DBSource.close(ps);
			DBSource.close(rs);
			DBSource.close(sqlStmt);
			DBSource.close(sqlConnection);
		}
	}


	/**
	 * Every non-key column is overwritten for the given OID. The affected row count is not
	 * checked, so an unknown OID updates nothing and raises no error.
	 */
	public void modifyPC(CommonBeanPC cmnbnPc)	throws RemoteException 
	{
		Connection sqlConnection = null;
		Statement sqlStmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			sqlConnection = DBSource.getBackOfficeConnection();
			sqlStmt = sqlConnection.createStatement();

			String sqlCommand = "update pcparam set categorie=?, type=?, service=?, niveau=?, modifdate=?, modifuserid=?, modifcomment=?"+						
					"where oidpc=?";

			ps = sqlConnection.prepareStatement(sqlCommand);
			
			ps.setString(1, cmnbnPc.getCategorie());
			ps.setString(2, cmnbnPc.getType());
			ps.setString(3, cmnbnPc.getService());
			ps.setInt(4, cmnbnPc.getNiveau());
			ps.setTimestamp(5, cmnbnPc.getChangeDate());
			ps.setString(6, cmnbnPc.getChangeUserID());
			ps.setString(7, cmnbnPc.getChangeComment());
			ps.setString(8, cmnbnPc.getOidpc());
			ps.executeUpdate();

		} catch (SQLException e) {
			logger.error("SQL exception ", e);
			throw new RemoteException(e.getMessage(), e);
		} finally {
			DBSource.close(ps);
			DBSource.close(rs);
			DBSource.close(sqlStmt);
			DBSource.close(sqlConnection);
		}
	}

	
	public void deletePC(String oidpc) throws RemoteException {
	     Connection sqlConnection = null;
	     Statement sqlStmt=null;
	     PreparedStatement ps = null;
	     // sqlCommand is declared outside the try block so the error log can include the statement
	     // text; if the connection fails, the logged text is null.
	     String sqlCommand = null;
	     try {
	            sqlConnection = DBSource.getBackOfficeConnection();
	            sqlStmt = sqlConnection.createStatement();
	            // Only the pcparam row is deleted here; no vpcacp rows are touched by this method.
	            sqlCommand = "delete from pcparam where oidpc=?";
	            ps = sqlConnection.prepareStatement(sqlCommand);
	            ps.setString(1, oidpc);
	            ps.executeUpdate();
	     } catch (SQLException e) {
	            logger.error("SQL exception : statement='"+sqlCommand+"'",e);
	            throw new RemoteException(e.getMessage(),e);
	     }finally{
	          DBSource.close(ps);
	          DBSource.close(sqlStmt);
	          DBSource.close(sqlConnection);
	     }
	}


   /**
    * When no row matches, an empty CommonBeanPC is returned. Comment and user are copied only when
    * non-null, so the bean keeps its defaults otherwise.
    */
   public CommonBeanPC getPC(String oidpc) throws RemoteException {
	   Connection sqlConnection = null;
       PreparedStatement sqlStmt=null;
       ResultSet rs=null;
       CommonBeanPC cmnbnPc = new CommonBeanPC();

       String req = "SELECT * FROM pcparam WHERE oidpc=?";
       try {
           sqlConnection = DBSource.getBackOfficeConnection();
           sqlStmt = sqlConnection.prepareStatement(req);
           sqlStmt.setString(1, oidpc);
           rs = sqlStmt.executeQuery();
           
           if (rs.next()) {
        	   cmnbnPc.setOidpc(rs.getString("oidpc"));
        	   cmnbnPc.setCategorie(rs.getString("categorie"));
        	   cmnbnPc.setType(rs.getString("type"));
        	   cmnbnPc.setService(rs.getString("service"));
        	   cmnbnPc.setNiveau(rs.getInt("niveau"));

        	   if (rs.getString("modifComment") != null)
        		   cmnbnPc.setChangeComment(rs.getString("modifComment"));

        	   if (rs.getString("modifUserID") != null)
        		   cmnbnPc.setChangeUserID(rs.getString("modifUserID"));

        	   // modifDate is read with its time of day; a NULL date leaves the bean's default.
        	   if (rs.getTimestamp("modifDate") != null)
        		   cmnbnPc.setChangeDate(rs.getTimestamp("modifDate"));
           }
       } catch (SQLException e) {
           logger.error("SQL exception ",e);
           throw new RemoteException(e.getMessage());
       } finally{
            DBSource.close(rs);
            DBSource.close(sqlStmt);
            DBSource.close(sqlConnection);
       }
       return cmnbnPc;
   }


	/**
	 * The bean's oidcp value goes into the oidpc column. The CA id is a string parsed with
	 * Integer.parseInt, so a non-numeric value throws an unchecked NumberFormatException that the
	 * SQLException handler does not catch. A new link always starts with isvalid "A".
	 */
	public void createVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException 
	{
		Connection cnx = null;
		Statement sqlStmt=null;
		ResultSet rs=null;
		PreparedStatement ps=null;
		String sqlCommand=null;
		try {
			cnx = DBSource.getBackOfficeConnection();
			sqlStmt = cnx.createStatement();
			
			sqlCommand = "insert into vpcacp (oidpc,idca,idvp,isvalid)values (?,?,?,?)";
			ps = cnx.prepareStatement(sqlCommand);
			ps.setString(1,cmnbnVPCACP.getOidcp());
			ps.setInt(2,Integer.parseInt(cmnbnVPCACP.getIdca()));
			ps.setString(3, cmnbnVPCACP.getValidationPolicy());
			ps.setString(4,"A");
			ps.executeUpdate();
		}
		catch(SQLException e){
	    	logger.error("SQL exception ",e);
	    	throw new RemoteException(e.getMessage(),e);
	    }
		finally{
		      DBSource.close(ps);
		      DBSource.close(rs);
		      DBSource.close(sqlStmt);
		      DBSource.close(cnx);
		   }
	}
	
	
	/**
	 * Validating sets the link's isvalid to "T".
	 */
	public void validateVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException 
	{
		changeVPCACP(cmnbnVPCACP,"T");
	}
	
	/**
	 * Modifying puts the link back to "A", the same state a newly created link has.
	 */
	public void modifyVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException 
	{
		changeVPCACP(cmnbnVPCACP,"A");
	}

	/**
	 * Refusing sets the link's isvalid to "E".
	 */
	public void refuseVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException 
	{
		changeVPCACP(cmnbnVPCACP,"E");
	}

	/**
	 * The row is matched on all three keys: oidpc, idca and idvp. If no row matches, nothing
	 * changes and no error is raised. A non-numeric idca fails in parseInt before the update runs.
	 */
	private void changeVPCACP(CommonBeanVPCACP cmnbnVPCACP,String isValid) throws RemoteException 
	{
		Connection cnx = null;
		Statement sqlStmt=null;
		ResultSet rs=null;
		PreparedStatement ps=null;
		
		
		try {
			cnx = DBSource.getBackOfficeConnection();
			sqlStmt = cnx.createStatement();
			String sqlCommand = null;
		
			sqlCommand = "update vpcacp set isvalid=? where oidpc=? and idca=? and idvp=?";
			ps = cnx.prepareStatement(sqlCommand);
			ps.setString(1,isValid);
			ps.setString(2,cmnbnVPCACP.getOidcp());
			ps.setInt(3,Integer.parseInt(cmnbnVPCACP.getIdca()));
			ps.setString(4, cmnbnVPCACP.getValidationPolicy());
			ps.executeUpdate();
		}
		catch(SQLException e){
	    	logger.error("SQL exception ",e);
	    	throw new RemoteException(e.getMessage());
	    }
		finally{
		      DBSource.close(ps);
		      DBSource.close(rs);
		      DBSource.close(sqlStmt);
		      DBSource.close(cnx);
		   }
	}
	
	
	/**
	 * Deletes the single link identified by the same three-key match used by changeVPCACP. The
	 * pcparam row itself is left in place.
	 */
	public void deleteVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException 
	{
		 Connection cnx = null;
		 Statement sqlStmt=null;
		 
		 PreparedStatement ps = null;
		
		try {
			cnx = DBSource.getBackOfficeConnection();
			sqlStmt = cnx.createStatement();
			String sqlCommand = null;
		
			sqlCommand = "delete from vpcacp where oidpc=? and idca=? and idvp=?";
			ps = cnx.prepareStatement(sqlCommand);
			ps.setString(1,cmnbnVPCACP.getOidcp());
			ps.setInt(2,Integer.parseInt(cmnbnVPCACP.getIdca()));
			ps.setString(3, cmnbnVPCACP.getValidationPolicy());
			ps.executeUpdate();
		}
		catch(SQLException e){
	    	logger.error("SQL exception ",e);
	    	throw new RemoteException(e.getMessage());
	    }
		finally{
		      DBSource.close(ps);
		      DBSource.close(sqlStmt);
		      DBSource.close(cnx);
		   }
	}

    
}
