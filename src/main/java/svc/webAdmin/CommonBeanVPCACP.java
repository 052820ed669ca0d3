package svc.webAdmin;

import java.io.Serializable;

/**
 * A link (vpcacp row) between a certificate policy oid, a CA and a validation policy.
 */
public class CommonBeanVPCACP implements Serializable {
    private static final long serialVersionUID = 1L;

    private String oidcp;
    private String idca;
    private String validationPolicy;

    public String getOidcp() { return oidcp; }
    public void setOidcp(String oidcp) { this.oidcp = oidcp; }

    public String getIdca() { return idca; }
    public void setIdca(String idca) { this.idca = idca; }

    public String getValidationPolicy() { return validationPolicy; }
    public void setValidationPolicy(String validationPolicy) { this.validationPolicy = validationPolicy; }
}
