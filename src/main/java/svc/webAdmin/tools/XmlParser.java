/*
 * Builds a signed validation-policy XML document from the data PVService returns for one policy id
 * and version, then writes it to a timestamped file. Each public creer method first sets the type
 * field and then calls creerXmlPV, which reads that field to decide on the activation date.
 * ecrireFichier reads the same field to pick the target directory and the file suffix. creerXmlPV
 * fills two buffers in parallel: one is the full file, the other is the exact text that gets
 * signed. The signature and the service certificates are added only to the full buffer, and then
 * the file is written.
 */
package svc.webAdmin.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import svc.common.crypto.Crypto;
import svc.common.crypto.SigRep;
import svc.common.environment.Environment;
import svc.common.tools.XMLEncoder;
import svc.webAdmin.ejbservice.PVService;

public class XmlParser 
{
	private static Logger logger = Logger.getLogger(XmlParser.class);
	/**
	 * Holds one of the three constants below, or null until a public creer method has run. It is
	 * read by equals calls in creerXmlPV and ecrireFichier, so it must be set before either of
	 * them runs.
	 */
	private String type;

	/**
	 * These values are only compared with equals against type. They select whether an activation
	 * date is written, which directory is used and which suffix is added: _V, _A or _D.
	 */
	private final String validation 	= "Validation";
	private final String activation 	= "Activation";
	private final String desactivation	= "Desactivation";

	public XmlParser() 
	{}

	/**
	 * The output's activationdate element stays empty for a validation, and the file goes to the
	 * validation directory.
	 */
	public void creerXmlValidation(String idvp, String version)
	throws RemoteException
	{
		type = validation;
		creerXmlPV (idvp, version);
	}
	
	/**
	 * Writes today's date into activationdate and stores the file in the activation directory with
	 * the _A suffix.
	 */
	public void creerXmlActivation(String idvp, String version)
	throws RemoteException
	{
		type = activation;
		creerXmlPV (idvp, version);	
	}
	
	public void creerXmlDesactivation(String idvp, String version)
	throws RemoteException
	{
		type = desactivation;
		creerXmlPV (idvp, version);
	}
	
	/**
	 * Any of isactive, vercer, valrev, vercac or sigrep missing from the policy hashtable throws a
	 * NullPointerException at its equals call. The param values are defaulted to empty strings
	 * first, so they cannot throw there. A signing failure ends the method before any file is
	 * written.
	 */
	private void creerXmlPV (String idvp, String version)
	throws RemoteException
	{
		/* Init */
		Hashtable validationPolicyData;
		Hashtable policyElements;
		StringBuffer sb, sbVif;
		String xmlPolicy;
		String pvSignature="";
		PVService pvService = new PVService();

		/* Get the validation policy data */
			validationPolicyData = pvService.getPV( idvp, version );
			// This hashtable is keyed by the strings "0" to "3", not by field names. The mapping
			// is read further down.
			policyElements = pvService.getIdParam (idvp, version);
		
		/* Validation policy fields */
			String name 					= (String) validationPolicyData.get ("name"); 
			String vercer 					= (String) validationPolicyData.get ("vercer"); 
			String valrev 					= (String) validationPolicyData.get ("valrev"); 
			String sigrep 					= (String) validationPolicyData.get ("sigrep"); 
			String vercac 					= (String) validationPolicyData.get ("vercac"); 
			String isactive 				= (String) validationPolicyData.get ("isactive");
			String isvalid 					= (String) validationPolicyData.get ("isvalid");
			String commentCreation 			= (String) validationPolicyData.get ("commentCreation"); 
			// The comments, the name, the user ids and the EKU names and values are XML-encoded in
			// both buffers. Ids and dates are inserted as they are.
			commentCreation = XMLEncoder.xmlEncode(commentCreation, true);
			String commentValidation 		= (String) validationPolicyData.get ("commentValidation");
			commentValidation = XMLEncoder.xmlEncode(commentValidation, true);
			
			String useridValidation 		= XMLEncoder.xmlEncode((String) validationPolicyData.get ("useridValidation"), true); 
			String useridCreation 			= XMLEncoder.xmlEncode((String) validationPolicyData.get ("useridCreation"), true);
			String activationDate 			= "";
			// Only activation and deactivation get a date, formatted as two-digit day, month and
			// year separated by slashes. For validation it stays empty.
			if ((this.type.equals(this.activation))||(this.type.equals(this.desactivation))){
				Date dateCourante = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yy");
				activationDate = formatter.format(dateCourante); 	


			}
			String dateCreation 			= (String) validationPolicyData.get ("dateCreation"); 
			String dateValidation 			= (String) validationPolicyData.get ("dateValidation");		

		/* Id param data */
			String vercacActive 		= (String) policyElements.get ("2");
			String vercacPathLength	 	= (String) policyElements.get ("3");
			String valrevActive 		= (String) policyElements.get ("0");
			String vercerEKU			= (String) policyElements.get ("1");

			String [] ekus = null;
			// The EKU string is split on ';', so "a;b" gives two eku elements. When it is absent or
			// holds no EKU, a single eku element with an empty value is written.
			if (vercerEKU != null)
			{
				StringTokenizer st = new StringTokenizer(vercerEKU,";");
				int nb = st.countTokens();
				// StringTokenizer merges consecutive delimiters, so "a;;b" counts 2 tokens, and
				// ";" counts 0. In that case Math.max still allocates one slot, which receives "".
				ekus = new String[Math.max(nb, 1)];
	  			ekus[0] = nb > 0 ? st.nextToken() : "";
				for (int i=1 ; i<nb ; i++)
					ekus[i] = st.nextToken();
			}
			else
			{
				ekus = new String[1];
				ekus[0] = "";
			}

			// Defaulting to "" keeps the later equals calls on vercacActive and valrevActive from
			// throwing. It also makes an absent path length come out as an empty element.
			if (vercacPathLength == null)
				vercacPathLength = "";

			if (valrevActive == null)
				valrevActive = "";

			if (vercacActive == null)
				vercacActive = "";


		/* XML Creation */
			sb = new StringBuffer();
			sbVif = new StringBuffer();

			/* xml header */
			sb.append ("<?xml version=\"1.0\"?>\n");
			sb.append ("<signedvalidationpolicy>\n");
			sb.append ("<vp>\n");
			/* version */			
			sb.append ("<svc version=\"2.00\" />\n");
			/* idvp */
			sb.append ("<idvp>\n");
			sb.append (idvp);			
			sb.append ("</idvp>\n");
			/* version */
			sb.append ("<version>\n");
			sb.append (version);			
			sb.append ("</version>\n");
			/* name */
			sb.append ("<name>\n");
			sb.append (XMLEncoder.xmlEncode(name, true));			
			sb.append ("</name>\n");
			/* isvalid */
			sb.append ("<isvalid>\n");
			sb.append (isvalid);
			sb.append ("</isvalid>\n");

			/* xml header */
			sbVif.append ("<?xml version=\"1.0\"?>\n");
			sbVif.append ("<signedvalidationpolicy>\n");
			sbVif.append ("<vp>\n");
			/* version */
			sbVif.append ("<svc version=\"2.00\" />\n");
			/* idvp */
			sbVif.append ("<idvp>\n");
			sbVif.append (idvp);			
			sbVif.append ("</idvp>\n");
			/* version */
			sbVif.append ("<version>\n");
			sbVif.append (version);			
			sbVif.append ("</version>\n");
			/* name */
			sbVif.append ("<name>\n");
			sbVif.append (XMLEncoder.xmlEncode(name, true));			
			sbVif.append ("</name>\n");
			/* isvalid */
			sbVif.append ("<isvalid>\n");
			sbVif.append (isvalid);
			sbVif.append ("</isvalid>\n");
			
			/* isActive */
			String xmlActive;
			// Only an exact "Y" maps to "true"; anything else, including "y" or "", gives "false".
			// The same rule is used for vercer, vercacActive, valrev, vercac and sigrep.
			if (isactive.equals("Y"))
				xmlActive = "true";
			else
				xmlActive = "false";
			sb.append ("<isactive>\n");
			sb.append (xmlActive);
			sb.append ("</isactive>\n");
			/* activationdate */
			sb.append ("<activationdate>\n");
			// activationDate was filled only for these two types, so a validation leaves this
			// element empty in sb as well.
			if ((this.type.equals(this.activation))||(this.type.equals(this.desactivation))){
				sb.append (activationDate);
			};
			sb.append ("</activationdate>\n");
			sbVif.append ("<isactive>\n");
			sbVif.append (xmlActive);
			sbVif.append ("</isactive>\n");
			/* activationdate, left empty in the signed content */
			sbVif.append ("<activationdate>\n");
			sbVif.append ("</activationdate>\n");

			/* vercer */
			sb.append ("<vercer>\n");
			sbVif.append ("<vercer>\n");
			String vercerActive, xmlVercacActive;
			if (vercer.equals("Y"))
				vercerActive = "true";
			else
				vercerActive = "false";
			if (vercacActive.equals("Y"))
				xmlVercacActive = "true";
			else
				xmlVercacActive = "false";
			/* vercer-active */
			sb.append ("<vercer-active>\n");
			sb.append (vercerActive);
			sb.append ("</vercer-active>\n");
			/* vercer-ac */
			sb.append ("<vercer-ac>\n");
			sb.append (xmlVercacActive);
			sb.append ("</vercer-ac>\n");
			/* vercer-extendedKeyUsage */
			sb.append ("<vercer-extendedKeyUsage>\n");
			sbVif.append ("<vercer-active>\n");
			sbVif.append (vercerActive);
			sbVif.append ("</vercer-active>\n");
			sbVif.append ("<vercer-ac>\n");
			sbVif.append (xmlVercacActive);
			sbVif.append ("</vercer-ac>\n");
			sbVif.append ("<vercer-extendedKeyUsage>\n");
			/* EKU */
			String ekuName,ekuValue;
			for (int i=0; i<ekus.length; i++)
			{
				ekuValue = ekus[i];
				// getEKUName is called for every entry, including the empty placeholder written
				// when no EKU is configured. Both the name and the value are encoded before they
				// are inserted into the attributes.
				ekuName = XMLEncoder.xmlEncode(pvService.getEKUName (ekuValue), true);
				ekuValue = XMLEncoder.xmlEncode(ekuValue, true);
				// The same string goes into both buffers, so the signed text and the written text
				// match byte for byte for each eku element.
				sb.append ("<eku name='"+ekuName+"' value = '"+ekuValue+" '/>");
				sbVif.append ("<eku name='"+ekuName+"' value = '"+ekuValue+" '/>");
			}
			sb.append ("</vercer-extendedKeyUsage>\n");
			sb.append ("</vercer>\n");
			sbVif.append ("</vercer-extendedKeyUsage>\n");
			sbVif.append ("</vercer>\n");

			/* valrev */
			String xmlValrev;
			if (valrev.equals("Y"))
				xmlValrev = "true";
			else
				xmlValrev = "false";
			sb.append ("<valrev>\n");
			/* valrev-active */      			
			sb.append ("<valrev-active>\n");
			sb.append (xmlValrev);
			sb.append ("</valrev-active>\n");
			sbVif.append ("<valrev>\n");
			sbVif.append ("<valrev-active>\n");
			sbVif.append (xmlValrev);
			sbVif.append ("</valrev-active>\n");
			/* valrev-unknown */
     			String valrevUnknown;
			// Only "R" gives "Revoque". Any other value, including the "" used when param "0" is
			// absent, gives "Valide".
			if (valrevActive.equals("R"))
				valrevUnknown = "Revoque";
			else
				valrevUnknown = "Valide";

     			sb.append ("<valrev-unknown>\n");
     			sb.append (valrevUnknown);
			sb.append ("</valrev-unknown>\n");
			sb.append ("</valrev>\n");

			sbVif.append ("<valrev-unknown>\n");
     			sbVif.append (valrevUnknown);
			sbVif.append ("</valrev-unknown>\n");
			sbVif.append ("</valrev>\n");
			
			/* vercac */
			sb.append ("<vercac>\n");
			sbVif.append ("<vercac>\n");
			String xmlVercac;
			if (vercac.equals("Y"))
				xmlVercac = "true";
			else
				xmlVercac = "false";
			/* vercac-active */
			sb.append ("<vercac-active>\n");
			sb.append (xmlVercac);
			sb.append ("</vercac-active>\n");
			/* pathLengthConstraint */
			sb.append ("<vercac-pathLengthConstraint>\n");
			// The path length is inserted as stored, without XML encoding.
			sb.append (vercacPathLength);
			sb.append ("</vercac-pathLengthConstraint>\n");
			sb.append ("</vercac>\n");

			sbVif.append ("<vercac-active>\n");
			sbVif.append (xmlVercac);
			sbVif.append ("</vercac-active>\n");
			/* pathLengthConstraint */
			sbVif.append ("<vercac-pathLengthConstraint>\n");
			sbVif.append (vercacPathLength);
			sbVif.append ("</vercac-pathLengthConstraint>\n");
			sbVif.append ("</vercac>\n");
			
			/* sigrep */
			sb.append ("<sigrep>\n");
			sbVif.append ("<sigrep>\n");
			/* sigrep-active */
			String xmlSigrep;
			if (sigrep.equals("Y"))
				xmlSigrep = "true";
			else
				xmlSigrep = "false";
			sb.append ("<sigrep-active>\n");
			sb.append (xmlSigrep);
			sb.append ("</sigrep-active>\n");
			sb.append ("</sigrep>\n");
			sbVif.append ("<sigrep-active>\n");
			sbVif.append (xmlSigrep);
			sbVif.append ("</sigrep-active>\n");
			sbVif.append ("</sigrep>\n");
						
			/* creation */
			sb.append ("<creation>\n");
			sbVif.append ("<creation>\n");
			/* creation-userid */
			sb.append ("<creation-userid>\n");
			sb.append (useridCreation);
			sb.append ("</creation-userid>\n");

			sbVif.append ("<creation-userid>\n");
			sbVif.append (useridCreation);
			sbVif.append ("</creation-userid>\n");
			/* creation-date */
			sb.append ("<creation-date>\n");
			sb.append (dateCreation);
			sb.append ("</creation-date>\n");

			sbVif.append ("<creation-date>\n");
			sbVif.append (dateCreation);
			sbVif.append ("</creation-date>\n");
			/* creation-comment */
			sb.append ("<creation-comment>\n");
			sb.append (commentCreation);
			sb.append ("</creation-comment>\n");

			sbVif.append ("<creation-comment>\n");
			sbVif.append (commentCreation);
			sbVif.append ("</creation-comment>\n");
			/* creation end */
			sb.append ("</creation>\n");

			sbVif.append ("</creation>\n");

			/* validation */
			sb.append ("<validation>\n");
			sbVif.append ("<validation>\n");
			/* validation-userid */
			sb.append ("<validation-userid>\n");
			sb.append (useridValidation);
			sb.append ("</validation-userid>\n");

			sbVif.append ("<validation-userid>\n");
			sbVif.append (useridValidation);
			sbVif.append ("</validation-userid>\n");
			/* validation-date */
			sb.append ("<validation-date>\n");
			sb.append (dateValidation);
			sb.append ("</validation-date>\n");

			sbVif.append ("<validation-date>\n");
			sbVif.append (dateValidation);
			sbVif.append ("</validation-date>\n");
			/* validation-comment */
			sb.append ("<validation-comment>\n");
			sb.append (commentValidation);
			sb.append ("</validation-comment>\n");

			sbVif.append ("<validation-comment>\n");
			sbVif.append (commentValidation);
			sbVif.append ("</validation-comment>\n");
			/* validation end*/
			sb.append ("</validation>\n");

			sbVif.append ("</validation>\n");

			sb.append ("</vp>\n");

			sbVif.append ("</vp>\n");

			/* signature */
			xmlPolicy = sbVif.toString();
	  		try {
				pvSignature = SigRep.signAndBase64 (xmlPolicy);
			} catch (Exception ex) {
				logger.error("Crypto exception " , ex);
				// The new RemoteException carries no message. The original cause is only in the
				// log entry above it.
				throw new RemoteException();
			}
			sb.append ("<signature>\n");
			sb.append (pvSignature);
			sb.append ("</signature>\n");
			/* certificates */
			sb.append ("<certs>\n");
			String xmlCertificate;
			String xmlCaCertificate;
			// Both certificates come back as PEM text and are inserted without XML encoding, after
			// the signature.
			Crypto crypto = Crypto.getInstance();
			xmlCaCertificate = crypto.getSvcCaCertificatePem();
			xmlCertificate = crypto.getSvcCertificatePem();
			sb.append ("<certificate>\n");
			sb.append (xmlCertificate);
			sb.append ("</certificate>\n");
			sb.append ("<cacertificate>\n");
			sb.append (xmlCaCertificate);
			sb.append ("</cacertificate>\n");
			sb.append ("</certs>\n");
			/* xml end*/
			sb.append ("</signedvalidationpolicy>\n");

		// The raw, unencoded policy name is used to build the file name.
		ecrireFichier (sb, name);

	}

	/**
	 * Builds the file path from the configured directory for the current type, the policy name
	 * with spaces turned into underscores, and a timestamp of the moment of writing. It then
	 * writes the buffer's characters to that file.
	 */
	private void ecrireFichier (StringBuffer sb, String name)
	throws RemoteException
	{

		try{
			name = name.replace (' ', '_');
			Date dateCourante = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yy/HH/mm");
			String s = formatter.format(dateCourante); 
			StringTokenizer st = new StringTokenizer(s,"/");
			String jour = st.nextToken();
			String mois = st.nextToken();
			String annee = st.nextToken();
			String heure = st.nextToken();
			String minute = st.nextToken();
			// Yields "dd_MM_yy_HHhmm_" (24-hour clock), so the final name takes the form
			// "name_dd_MM_yy_HHhmm__A.xml" with two underscores before the suffix.
			s = jour+"_"+mois+"_"+annee+"_"+heure+"h"+minute+"_";

			String directory	= "";
			String nomFichier 	= "";

			// The three tests are independent. If type matched none of them, nomFichier would stay
			// "" and opening the writer would fail with an IOException, which is reported as a
			// RemoteException.
			if (this.type.equals(this.activation))
			{
				directory = Environment.getInstance().getXmlActivationPVdirectory (); 

				// The directory is joined without a separator, so its configured value has to end
				// with one. For example, the name "My policy" activated at 14:07 gives
				// "My_policy_" followed by day, month and year separated by underscores, then
				// "_14h07__A.xml".
				nomFichier = directory + name + "_" + s + "_A.xml";
			}
			if (this.type.equals(this.desactivation))
			{
				directory = Environment.getInstance().getXmlDesactivationPVdirectory (); 
				nomFichier = directory + name + "_" + s + "_D.xml";
			}
			if (this.type.equals(this.validation))
			{
				directory = Environment.getInstance().getXmlValidationPVdirectory (); 
				nomFichier = directory + name + "_" + s + "_V.xml";
			}

			// Any IOException is rethrown as a RemoteException carrying only its message; the
			// file is closed either way.
			try (FileWriter fw = new FileWriter (nomFichier))
			{
				// FileWriter encodes the characters with the platform default charset. The XML
				// header declares no encoding, so readers must assume the same charset.
				for (int i = 0; i < sb.length (); i++)
				{
					fw.write (sb.charAt(i));
				}
			}

		}
		catch (IOException ex) 
		{
			throw new RemoteException (ex.getMessage());
		}
	  }
}
