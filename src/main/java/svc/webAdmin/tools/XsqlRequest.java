/*
 * Runs the web admin's database requests through XSQLDBCli. Each public method creates a new
 * client, names an .xsql request file, puts its named parameters and calls process(). Insert
 * methods and getRole return the raw result string. List methods wrap the result in a
 * StringReader, and fall back to an empty default when process() returns null. Passwords are
 * hashed before they are embedded in the XML row, and several list requests also receive an
 * exclusion condition built from Environment identifiers.
 */
package svc.webAdmin.tools;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import java.util.Base64;

import svc.common.environment.Environment;
import svc.common.tools.XMLEncoder;

import valcer.valrev.xml.XSQL.XSQLDBCli;

public class XsqlRequest {
	
	private static Logger logger = Logger.getLogger(XsqlRequest.class);
	
	/**
	 * Gets the MD5 digest of the password's bytes in the platform default charset and
	 * Base64-encodes it. MD5 always yields 16 bytes, so the result is always 24 characters ending
	 * in "==". A null password fails with a NullPointerException at getBytes.
	 */
	private static String hashPassword(String password) throws NoSuchAlgorithmException{
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();
		md.update(password.getBytes());
		byte[] digest = md.digest();
		return Base64.getEncoder().encodeToString(digest);
	}
	
	/**
	 *  ajoute un admusr
	 * @throws Exception
	 */
	public String insertAdmusr(String iduser ,String passwd )throws Exception{
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("insert-admusr.xsql");
		
		// The hash needs no XML encoding below because the Base64 alphabet (letters, digits, '+',
		// '/', '=') contains no XML markup characters. The iduser value, by contrast, is user text
		// and goes through xmlEncode.
		String newpass = hashPassword(passwd);
	
		
		
		// The row is passed as one XML string under the key "data", and the insert-admusr request
		// reads the row's elements from it.
		cli.put("data", "<rowset><row>"
							+"<iduser>"+XMLEncoder.xmlEncode(iduser, false)+"</iduser>"
							+"<passwd>"+newpass+"</passwd>"
						+"</row></rowset>");
		return cli.process();
	}
	
	/**
	 * ajoute un admusr
	 * @param data  0:iduser  1:passwd  2:name  3:firstname  4:state 5:role 6:dn 7:email
	 * @throws Exception
	 */
	public String insertAdmusr(String[] data) throws Exception {
		// data must hold at least 8 entries (indexes 0 to 7), or an ArrayIndexOutOfBoundsException
		// is thrown before any request is sent. Index 1 is hashed like the two-argument overload,
		// while every other field is XML-encoded.
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("insert-admusr.xsql");
		
		String newpass = hashPassword(data[1]);
	
		
		
		cli.put("data", "<rowset><row>"
							+"<iduser>"+XMLEncoder.xmlEncode(data[0], false)+"</iduser>"
							+"<passwd>"+newpass+"</passwd>"
							+"<name>"+XMLEncoder.xmlEncode(data[2], false)+"</name>"
							+"<firstname>"+XMLEncoder.xmlEncode(data[3], false)+"</firstname>"
							+"<state>"+XMLEncoder.xmlEncode(data[4], false)+"</state>"
							+"<role>"+XMLEncoder.xmlEncode(data[5], false)+"</role>"
							+"<dn>"+XMLEncoder.xmlEncode(data[6], false)+"</dn>"
							+"<email>"+XMLEncoder.xmlEncode(data[7], false)+"</email>"
						+"</row></rowset>");
		return cli.process();
	}
	
	/**
	 * ajoute un log
	 * @param <code>idUser</code> iduser.
	 * @param <code>lib</code> resume du but de l'action
	 * @throws Exception
	 */
	public String insertLog(String idUser,String lib)throws Exception{
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("insert-log.xsql");
		
		
		// Unlike insertAdmusr, these values are not wrapped in XML or encoded here; they are put
		// under separate keys exactly as given.
		cli.put("iduser", idUser);
		cli.put("lib", lib);
		return cli.process();
	}
	
	/**
	 * Récupère la liste des CRL d'une CA
	 * @param idCA
	 */
	public StringReader listCrlfromCa(String idCA)throws Exception{
		// The fallback here is an empty string, not the empty ROWSET document the other list
		// methods use, so a caller parsing XML gets no document at all when process() returns
		// null.
		StringReader retour = new StringReader("");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listCRLFromCA.xsql");
		cli.put("idcertissuer",idCA);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des CA
	 */
	public StringReader listCa(String dn, String idcert) throws Exception{
		// This empty ROWSET document is what callers read when process() returns null, so they can
		// still parse a valid, empty result.
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listCA.xsql");
		cli.put("dn", dn);
		// The idcert argument is sent under the key "status", not under an id key.
		cli.put("status", idcert);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des PC
	 * @param oidPC
	 */
	public StringReader listPC(String oidPC) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listPC.xsql");
		cli.put("oidpc", oidPC);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des liens VP / CA / PC
	 * @param oidPc
	 * @param idvp
	 * @param idca
	 * @param isvalid
	 */
	public StringReader listVPCACP(String oidPc, String idvp, String idca, String isvalid) throws Exception{
		// All four filters are forwarded unchanged under their lowercase keys; their order of put
		// calls does not matter to the shown code.
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listVPCACP.xsql");
		cli.put("isvalid", isvalid);
		cli.put("idca", idca);
		cli.put("oidpc", oidPc);
		cli.put("idvp", idvp);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des VP PreCal d'un DC
	 * @param idDC
	 * @param vaIsActive
	 */
	public StringReader listPvPrecalCheck(String idDC, String vaIsActive) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listPvPrecalCheck.xsql");
		cli.put("idtrustdom", idDC);
		cli.put("vaisactive", vaIsActive);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des CA d'un DC
	 * @param idCAs
	 */
	public StringReader listCaForDC(String[] idCAs) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		String paramCA = "";
		// Joins the ids with commas into one parameter value. For example, {"12","15","20"} gives
		// "12,15,20", and a single {"12"} gives "12". A null array fails here with a
		// NullPointerException.
		if (idCAs.length>0){ //Transforme la liste de IDCA en une valeur liee a la requete
			paramCA = idCAs[0];
			for(int i=1;i<idCAs.length;i++){
				paramCA += ","+idCAs[i];
			}
		}else{
			// An empty array still sends a non-empty value, "0", so the request always has an idca
			// parameter.
			paramCA = "0";
		}
		cli.setRequest("listCAByDC.xsql");
		cli.put("idca", paramCA);
		
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	
	/**
	 * Récupère la liste des admins
	 */
	public StringReader listAdmin(String role, String status, String middleName) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listAdmin.xsql");
		// The middleName argument is sent under the key "name".
		cli.put("name", middleName);
		cli.put("state", status);
		cli.put("role", role);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des DC
	 */
	public StringReader listDC(String dn,String idDC) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listDC.xsql");
		// The "nodc" value is a condition fragment, not a plain id. With a service trust-domain id
		// of "7" it is " (idtrustdom != '7')".
		cli.put("nodc",getOIDSVCDCToNotLoad());
		cli.put("name", dn);
		cli.put("idtrustdom", idDC);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des EKU
	 */
	public StringReader listEKU(String dn, String idDC) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listEKU.xsql");
		cli.put("name", dn);
		// Same exclusion fragment as listDC, recomputed from Environment on this call.
		cli.put("nodc", getOIDSVCDCToNotLoad());
		cli.put("idtrustdom", idDC);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des EKU d'une VP
	 */
	public StringReader listEKUforPV(String oidPV) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listEKUforPV.xsql");
		// "noidvp" receives the idvp exclusion fragment built by getOIDSVCToNotLoad.
		cli.put("noidvp", getOIDSVCToNotLoad());
		cli.put("oid", oidPV);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des VP
	 * @param filterName 
	 * @param idvp 
	 * @param isValid 
	 * @param isactive 
	 */
	public StringReader listPV(String filterName,String idvp,String isValid,String isactive ) throws Exception{
		XSQLDBCli cli = new XSQLDBCli();
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		cli.setRequest("listPV.xsql");
		// Besides the exclusion fragment, the four filter arguments are forwarded unchanged.
		cli.put("noidvp", getOIDSVCToNotLoad());
		cli.put("name",filterName);
		cli.put("idvp", idvp);
		cli.put("isvalid", isValid);
		cli.put("isactive", isactive);
		
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des VP d'un DC
	 * @param idDC
	 */
	public StringReader listPVbyDC(String idDC) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listPVbyDC.xsql");
		// Only the trust-domain id is sent, with no exclusion fragment, unlike listPVPreCal and
		// listPVBonFonc.
		cli.put("idtrustdom", idDC);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des VP PreCal d'un DC
	 * @param idDC
	 */
	public StringReader listPVPreCal(String idDC) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listPVPreCal.xsql");
		// Excludes the same identifiers as listPV, then filters by trust domain.
		cli.put("noidvp", getOIDSVCToNotLoad());
		cli.put("idtrustdom", idDC);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des VP BonFonc d'un DC
	 * @param idDC
	 */
	public StringReader listPVBonFonc(String idDC) throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listPVBonFonc.xsql");
		// Same parameter set as listPVPreCal; only the request file differs.
		cli.put("noidvp", getOIDSVCToNotLoad());
		cli.put("idtrustdom", idDC);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère la liste des politiques
	 */
	public StringReader listPolicies() throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		// The request takes no parameters, so the whole result of listPolicies.xsql is returned.
		cli.setRequest("listPolicies.xsql");
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	
	/**
	 *  recup du log referent a un user
	 *
	 */
	public StringReader listLog(String userid,String date)throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		
		
		XSQLDBCli cli = new XSQLDBCli();
		
		cli.setRequest("listLog.xsql");
		cli.put("iduser", userid);
		// The date string is passed as given; this method does no parsing or formatting.
		cli.put("logdate", date);
		
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
		
	}
	
	/**
	 * list Revocation Crl
	 * @param idcrl
	 */
	public StringReader listRevoline(String idcrl)throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listRevoline.xsql");
		cli.put("idcrl",idcrl);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * Récupère l'historique des CRL d'une CA
	 * @param idCertIssuer
	 * @param begindate
	 * @param enddate
	 */
	public StringReader listHistoricCrlfromCa(String idCertIssuer, String begindate, String enddate)throws Exception{
		StringReader retour = new StringReader("<?xml version = '1.0'?>"+ "<ROWSET></ROWSET>");
		XSQLDBCli cli = new XSQLDBCli();
		cli.setRequest("listHistoricCRLFromCA.xsql");
		// The issuer id and both date bounds are forwarded unchanged; their format is left to the
		// request.
		cli.put("idcertissuer",idCertIssuer);
		cli.put("begindate",begindate);
		cli.put("enddate",enddate);
		String resultat = cli.process();
		if (resultat!=null){
				retour = new StringReader(resultat);
		}
		return retour;
	}
	
	/**
	 * recup le role du user
	 * @param iduser
	 */
	public String getRole(String iduser)throws Exception{
		XSQLDBCli cli = new XSQLDBCli();
		String request ="getRole.xsql";
		
		cli.setRequest(request);
		cli.put("iduser", iduser);
		
		// Returned unwrapped, so a null from process() reaches the caller as null, with no
		// empty-ROWSET fallback.
		return cli.process();
		
		
	}
	
	/**
	 * Condition excluant les VP admin et vercac ainsi que le DC du svc
	 */
	private String getOIDSVCToNotLoad(){
		// Reads the three identifiers from the Environment singleton on each call and concatenates
		// them between single quotes. With admin "A", vercac "B" and trust domain "C" the result
		// is " (idvp != 'A' AND idvp != 'B' AND idvp != 'C')". All three values, including the
		// trust-domain id, are compared against the idvp column.
		String idPvSvcAdmin = Environment.getInstance().getIdPvSvcAdmin();
		String idPvSvcVercac = Environment.getInstance().getIdPvSvcVercac();
		String idDCSvc = Environment.getInstance().getIdTrustdomSvc();
		return " (idvp != '" + idPvSvcAdmin + "' AND idvp != '" + idPvSvcVercac + "' AND idvp != '" + idDCSvc + "')";
	}
	
	/**
	 * Condition excluant le DC du svc
	 */
	private String getOIDSVCDCToNotLoad(){
		// Builds the single-condition fragment used as "nodc" by listDC and listEKU. The leading
		// space and parentheses are part of the string.
		String idDCSvc = Environment.getInstance().getIdTrustdomSvc();
		return " (idtrustdom != '" + idDCSvc + "')";
	}
}
