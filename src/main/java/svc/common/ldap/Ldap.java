/*
 * Wraps one JNDI directory context. connect opens it from the LDAP URL and optional credentials in
 * Environment, addCACertificate writes into the entry named by the certificate's subject, and
 * close releases it. The context lives in the instance, so connect must come before
 * addCACertificate, and close after the last write.
 */
package svc.common.ldap;

import java.security.cert.CertificateEncodingException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

import codec.x509.X509Certificate;
import svc.common.environment.Environment;

/**
 * The directory where CA certificates are published, reached through JNDI's LDAP provider at the
 * URL, user and password of the settings.
 */
public class Ldap {

    private static Logger logger = Logger.getLogger(Ldap.class.getName());

    private DirContext ctx = null;

    public void connect() throws NamingException {
        Environment env = Environment.getInstance();
        Hashtable props = new Hashtable();
        props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        props.put(Context.PROVIDER_URL, env.getLdapUrl());
        // Simple bind with user and password only when ldap.user is set; otherwise no credentials
        // are passed and the bind is anonymous.
        if (env.getLdapUser() != null) {
            props.put(Context.SECURITY_AUTHENTICATION, "simple");
            props.put(Context.SECURITY_PRINCIPAL, env.getLdapUser());
            props.put(Context.SECURITY_CREDENTIALS, env.getLdapPassword());
        }
        ctx = new InitialDirContext(props);
    }

    /**
     * Publishes the CA certificate, and the CRL and ARL (DER) when given, in the entry named by the
     * certificate's subject DN; the entry is made when it does not exist.
     */
    public void addCACertificate(X509Certificate cert, byte[] crl, byte[] arl)
            throws NamingException, CertificateEncodingException {
        LdapName dn = new LdapName(cert.getSubjectDN().toString());
        // Attribute IDs are matched ignoring case, since the collection is built with ignoreCase
        // true.
        Attributes attrs = new BasicAttributes(true);
        attrs.put("cACertificate;binary", cert.getEncoded());
        if (crl != null) {
            attrs.put("certificateRevocationList;binary", crl);
        }
        if (arl != null) {
            attrs.put("authorityRevocationList;binary", arl);
        }
        try {
            // REPLACE_ATTRIBUTE sets each listed attribute to exactly the given value, so a CRL or
            // ARL passed as null keeps whatever value the entry already had.
            ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
        } catch (NameNotFoundException e) {
            Attribute oc = new BasicAttribute("objectClass");
            oc.add("top");
            oc.add("applicationProcess");
            oc.add("pkiCA");
            attrs.put(oc);
            // LdapName numbers RDNs from the right, so size()-1 is the leftmost one. For "CN=Sub
            // CA,O=Org,C=FR" it yields cn=Sub CA, which the new entry must carry as an attribute.
            Attributes naming = dn.getRdn(dn.size() - 1).toAttributes();
            for (String id : java.util.Collections.list(naming.getIDs())) {
                attrs.put(naming.get(id));
            }
            // Adds the entry with the same attributes plus objectClass and the naming attribute.
            // LDAP accepts this only when the parent entry (O=Org,C=FR in the example) already
            // exists.
            ctx.createSubcontext(dn, attrs);
        }
        logger.info("CA certificate published under " + dn);
    }

    public void close() {
        try {
            if (ctx != null) ctx.close();
        } catch (NamingException e) {
            logger.error("close", e);
        }
    }
}
