/*
 * Session-bean operations for administering CRL definitions: reading one crl row, creating and
 * updating CRL records through CRLManager, keeping their indirect-issuer registrations in step
 * through CRLIndirect, importing encoded CRL bytes, writing revocation lines into numbered
 * revoline tables, and queuing or checking CRL requests. Each public method opens its own
 * connection from DBSource and closes it before returning, so calls share no database state apart
 * from what they write. Whether a CRL counts as indirect depends on comparing the issuer id passed
 * by the caller with the issuer id stored in the Crl object.
 */
package svc.webAdmin.ejb.crl;

import java.rmi.RemoteException;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.largecrl.io.MemoryInputStream;
import svc.common.modeles.db.Crl;
import svc.common.modeles.db.Revoline;
import svc.common.tools.DBSource;
import svc.crl2db.CRLData;
import svc.crl2db.CRLIndirect;
import svc.crl2db.CRLManager;
import svc.crl2db.CRLProcessException;


public class SesAdminCrlBean implements SessionBean
{
	private static Logger logger = Logger.getLogger(SesAdminCrlBean.class.getName());

    private SessionContext ctx;




    public void setSessionContext(SessionContext ctx) {
        this.ctx = ctx;
    }

    public void ejbRemove() {};
    public void ejbActivate() {};
    public void ejbPassivate() {};
    public void ejbCreate() {
    }

    

    public String testAdminCrl(){
        return ("ejb AdminCrl tested succesfully");
    }

    /**
     * The answer comes from CRLManager.checkTypeCRLcreated for this issuer and type. Any
     * exception, including a failure to obtain the connection, is logged and rethrown as a
     * RemoteException carrying only the message. A failure to close the connection also throws,
     * which replaces an otherwise successful result.
     */
    public boolean canCreate(int idissuer,String type) throws RemoteException {
        Connection cnx = null;
        boolean retour;
    	try {
            cnx = DBSource.getBackOfficeConnection();
            CRLManager crlMgr = new CRLManager (cnx);
            retour = crlMgr.checkTypeCRLcreated(idissuer, type);
           
        } catch (Exception e) {
        	logger.error("SQL exception ",e);
        	throw new RemoteException(e.getMessage());
		}
        finally{
            try{
                if(cnx != null)cnx.close();
            }catch(SQLException e){
            	logger.error("SQL exception ",e);
            	throw new RemoteException(e.getMessage());
            }
        }
        return retour;
    }

    /**
     * The id is bound as a string. When no row matches, the method returns a freshly constructed
     * Crl with default field values rather than null.
     */
    public Crl getCrl(String idcrl) throws RemoteException {
        Crl crl = new Crl();
        Connection cnx = null;
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        String req = "SELECT * FROM crl WHERE idcrl=?";
        try {
            cnx = DBSource.getBackOfficeConnection();
            pstmt = cnx.prepareStatement(req);
            pstmt.setString(1, idcrl);
            rs = pstmt.executeQuery();
            if (rs.next()) {
            	crl.setIssuerId(rs.getInt("idcrlissuer"));
            	crl.setIdcrl(rs.getInt("idcrl"));
            	crl.setUrl(rs.getString("url"));
            	crl.setVersion(rs.getString("version"));
            	crl.setSubject(rs.getString("subject"));
            	crl.setType(rs.getString("type"));
            	crl.setThisupdate(rs.getTimestamp("thisupdate"));
            	crl.setNextupdate(rs.getTimestamp("nextupdate"));
            	crl.setNextpoll(rs.getTimestamp("nextpoll"));
            	// The column valnext is copied into the bean's valext property.
            	crl.setValext(rs.getInt("valnext"));
            	
            }
        } catch (SQLException e) {
        	logger.error("SQL exception ",e);
        	throw new RemoteException(e.getMessage());
        }finally{
             DBSource.close(rs);
             DBSource.close(pstmt);
             DBSource.close(cnx);
        }

        return crl;
    }

    public int insertCrl(int issuerId, Crl crl) throws RemoteException{
        int idcrl = 0;
        Connection cnx = null;
        // Getting the connection is wrapped separately, so a connection failure is reported before
        // either manager object is built.
        try {
            cnx = DBSource.getBackOfficeConnection();
        } catch (Exception e) {
        	logger.error("SQL exception ",e);
        	throw new RemoteException(e.getMessage());
        }
        try {
			CRLManager crlMgr = new CRLManager (cnx);
			CRLIndirect crlindMgr = new CRLIndirect(cnx);
			int idIssuerCrl = crl.getIssuerId();
			// Both branches insert the CRL under its own issuer id. Only when the caller's issuer
			// differs is the new id also linked as an indirect CRL. For example, issuerId 5 and
			// crl issuer 7 insert a row for issuer 7, then register (5, 7, new id).
			if(issuerId == idIssuerCrl)
			{
				idcrl = crlMgr.insertCRL(crl.getIssuerId(), crl.getUrl(), crl.getVersion(), crl.getSubject(), crl.getType(), crl.getValext());
			}
			else
			{
				// CRL issued by another issuer: also register it as an indirect CRL
				idcrl = crlMgr.insertCRL(crl.getIssuerId(), crl.getUrl(), crl.getVersion(), crl.getSubject(), crl.getType(), crl.getValext());
                crlindMgr.insertICRL(issuerId, crl.getIssuerId(), idcrl);
			}	
		} catch (CRLProcessException e) {
			logger.error("CRLProcessException  ",e);
			throw new RemoteException(e.getMessage());
		}
		finally{
            try{
                if(cnx != null)cnx.close();
            }catch(SQLException e){
            	logger.error("SQL exception ",e);
            	throw new RemoteException(e.getMessage());
            }
        }
        return idcrl;
        
        
        
    }

    /**
     * The main CRL row is updated first, and then the indirect registration is reconciled against
     * the same comparison that insertCrl uses. Exceptions from this path are wrapped without being
     * logged.
     */
    public void updateCrl(Crl crl, int issuerId) throws RemoteException{
		Connection cnx = null;
		try {
			cnx = DBSource.getBackOfficeConnection();
			CRLManager crlMgr = new CRLManager (cnx);
			CRLIndirect crlindMgr = new CRLIndirect(cnx);
			int idCrlIssuer = crl.getIssuerId();
			crlMgr.updateCRL(crl.getIdcrl(), crl.getIssuerId(), crl.getThisupdate(), crl.getNextupdate(), crl.getNextpoll(), crl.getUrl(), crl.getVersion(), crl.getSubject(), crl.getType(), crl.getValext());
			if(issuerId == idCrlIssuer)
			{
				// direct CRL: drop any former indirect registration
				if(crlindMgr.isIndirectCRL(crl.getIdcrl()) != 0)
				{
					crlindMgr.deleteICRL(crl.getIdcrl());
				}
			}
			else
			{
				int idcrl = 0;
				// isIndirectCRL is used only as an existence test: nonzero means a registration
				// already exists and is updated in place; zero means one is inserted.
				idcrl = crlindMgr.isIndirectCRL(crl.getIdcrl());
				if(idcrl != 0)
				{
					crlindMgr.updateICRL(issuerId, crl.getIssuerId(), crl.getIdcrl());
				}
				else
				{
					crlindMgr.insertICRL(issuerId, crl.getIssuerId(), crl.getIdcrl());
				}
			}	
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
		finally{
            try{
                if(cnx != null)cnx.close();
            }catch(SQLException e){
            	logger.error("SQL exception ",e);
            	throw new RemoteException(e.getMessage());
            }
        }
        
        
        
    }

    /**
     * The bytes passed as certCRL are parsed as an encoded X.509 CRL and handed to CRLData for
     * import. If importCRLFile returns false, the caller gets a RemoteException with a fixed
     * message.
     */
    public void importCrl(Crl crl, byte[] certCRL, int partition ) throws RemoteException{ 
        boolean ok;
        X509CRL x509crl = null;
        try {
	        // The raw bytes are wrapped in an in-memory stream so LoadX509LargeCRL can parse them
	        // into an X509CRL. A parse failure surfaces as the same RemoteException as a failed
	        // import.
	        MemoryInputStream crlInput = new MemoryInputStream (certCRL);
	        x509crl = LoadX509LargeCRL.getCrl(crlInput); 
			// The partition, issuer id, CRL id, type and version are passed through to CRLData
			// unchanged.
			ok = CRLData.importCRLFile(x509crl, partition, crl.getIssuerId(), crl.getIdcrl(), crl.getType(), crl.getVersion());
	        if(!ok)throw new Exception("Probleme d'import LCR");
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
    }
 
    /**
     * The target table name is built from the partition number; for example, partition 3 writes to
     * revoline_3. The row values themselves are bound as parameters.
     */
    public void insertRevoline(Revoline revoline,int partition) throws RemoteException{
		Connection cnx = null;
		PreparedStatement ps=null;
		try {
			cnx = DBSource.getBackOfficeConnection();
			ps = cnx.prepareStatement( "Insert into revoline_" + partition + "(idcrl, certnum, revodate, reason) values (?,?,?,?)");
			ps.setInt(1,revoline.getIdcrl());
			ps.setString(2,revoline.getCertnum());
			ps.setTimestamp(3,revoline.getRevodate());
			ps.setString(4,revoline.getReason());
			ps.executeUpdate();
		}
		catch(SQLException e){
	    	logger.error("SQL exception ",e);
	    	throw new RemoteException(e.getMessage());
	    }
		finally{
		      DBSource.close(ps);
		      DBSource.close(cnx);
		   }
    }

	/**
	 * The id passed in is written to the idcrl column. The row is stamped with the current time
	 * and status "A", and processdate is not supplied.
	 */
	public void insertRequestCrl(int idCa ) throws RemoteException{
		Connection cnx = null;
		PreparedStatement ps=null;
		try {
			cnx = DBSource.getBackOfficeConnection();
			ps = cnx.prepareStatement( "Insert into requestcrl (idcrl, requestdate, status) values (?,?,?)");
			ps.setInt(1,idCa);
			ps.setTimestamp(2,new Timestamp((new Date()).getTime()));
			ps.setString(3,"A");
			ps.executeUpdate();
		}
		catch(SQLException e){
	    	logger.error("SQL exception ",e);
	    	throw new RemoteException(e.getMessage());
	    }
		finally{
		      DBSource.close(ps);
		      DBSource.close(cnx);
		   }

    }
	
	/**
	 * Counts rows with status 'A' and a null processdate for the id, which is the shape
	 * insertRequestCrl writes. This query reads through the front-office connection, whereas the
	 * insert uses the back-office one.
	 */
	public boolean isRequestCrlExist(int idCa)
	{		
		int nb=0;
		ResultSet rs=null;
		PreparedStatement ps=null;
		Connection cnx = null;
		try {
			cnx = DBSource.getFrontOfficeConnection();
			ps = cnx.prepareStatement( "select count(*) nb from requestcrl where status='A' and processdate is null and idcrl= ?");
			
			ps.setInt(1,idCa);			
			rs = ps.executeQuery();
			if (rs.next())
				nb = rs.getInt("nb");
			
		} catch (SQLException e) 
		{
			logger.error("sql" ,e);
		}
		finally{
              DBSource.close(rs);
              DBSource.close(ps);
              DBSource.close(cnx);
         }
		return nb>0;
	}
	
}
