/*
 * Remote interface of the certificate-policy session bean: listing policies, CAs and validation
 * policies, creating, changing, reading and deleting a policy as a CommonBeanPC, and managing its
 * vpcacp links to a CA and a validation policy through create, validate, refuse and delete.
 */
package svc.webAdmin.ejb.pc;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.EJBObject;

import svc.webAdmin.CommonBeanIdName;
import svc.webAdmin.CommonBeanPC;
import svc.webAdmin.CommonBeanVPCACP;

public interface SesPC extends EJBObject {

    Vector<String> getAllPC() throws RemoteException;

    /**
     * Answers ids and names in step, index i of each naming the same row.
     */
    CommonBeanIdName getAllAC() throws RemoteException;

    CommonBeanIdName getAllValidationPolicies() throws RemoteException;

    void createPC(CommonBeanPC cmnbnPc) throws RemoteException;

    void modifyPC(CommonBeanPC cmnbnPc) throws RemoteException;

    CommonBeanPC getPC(String oidpc) throws RemoteException;

    void deletePC(String oidpc) throws RemoteException;

    void createVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException;

    void validateVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException;

    void refuseVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException;

    void deleteVPCACP(CommonBeanVPCACP cmnbnVPCACP) throws RemoteException;
}
