package svc.webAdmin.precal;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import codec.x509.X509Certificate;
import svc.common.tools.DBSource;
import svc.crl2db.CAManager;

/**
 * Proposes the validation path of a certificate for a policy version and a trust domain: the CA of
 * the trust domain that issued it, then the CAs above it (capath) up to the root. Works on the
 * connection it is given; the caller closes it.
 */
public class ValidPathBuilder {

    private Logger logger = Logger.getLogger(this.getClass());

    private Connection connection;

    private String idTrustDom;

    private String idVP;

    private int version;

    public ValidPathBuilder(Connection connection, String idTrustDom, String idVP, int version) {
        this.connection = connection;
        this.idTrustDom = idTrustDom;
        this.idVP = idVP;
        this.version = version;
    }

    /**
     * @return the rows of the proposed path, from the issuing CA up to its root
     * @throws PrecalException when no CA of the trust domain issued the certificate
     */
    public Vector buildValidPath(X509Certificate cert) throws PrecalException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            int issuer = 0;
            statement = connection.prepareStatement("select idca from catrustdom where idtrustdom=?");
            statement.setString(1, idTrustDom);
            resultSet = statement.executeQuery();
            while (issuer == 0 && resultSet.next()) {
                int idca = resultSet.getInt(1);
                X509Certificate caCert = CAManager.getCertificateCA(connection, idca);
                if (caCert != null && caCert.getSubjectDN().equals(cert.getIssuerDN()) && isSignedBy(cert, caCert)) {
                    issuer = idca;
                }
            }
            DBSource.close(resultSet);
            DBSource.close(statement);
            if (issuer == 0) {
                throw new PrecalException("Aucune AC du domaine de confiance " + idTrustDom + " n'a émis le certificat " + cert.getSubjectDN());
            }

            Vector path = new Vector();
            List seen = new ArrayList();
            statement = connection.prepareStatement("select issuer from capath where subject=?");
            while (issuer != 0 && !seen.contains(issuer)) {
                seen.add(issuer);
                ValidPath row = new ValidPath();
                row.setIdvp(idVP);
                row.setVersion(version);
                row.setIdtrustdom(idTrustDom);
                row.setIdca(issuer);
                path.add(row);
                statement.setInt(1, issuer);
                resultSet = statement.executeQuery();
                issuer = resultSet.next() ? resultSet.getInt(1) : 0;
                DBSource.close(resultSet);
            }
            return path;
        } catch (SQLException e) {
            logger.error("SQL exception ", e);
            throw new PrecalException(e.getMessage());
        } catch (GeneralSecurityException e) {
            logger.error("buildValidPath", e);
            throw new PrecalException(e.getMessage());
        } finally {
            DBSource.close(resultSet);
            DBSource.close(statement);
        }
    }

    private static boolean isSignedBy(X509Certificate cert, X509Certificate caCert) {
        try {
            cert.verify(caCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
