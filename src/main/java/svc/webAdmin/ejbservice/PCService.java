/*
 * Forwards operations on PC records and their VPCACP links to one SesPC session bean, which is
 * created in the constructor and shared by all methods. It also reads AC and validation-policy
 * lists for the admin screens. A lookup or creation failure aborts construction with a
 * RuntimeException. Every public method declares only RemoteException and returns the bean's
 * result unchanged.
 */
package svc.webAdmin.ejbservice;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import svc.common.ejb.EJBHomeFactory;
import svc.webAdmin.CommonBeanIdName;
import svc.webAdmin.CommonBeanPC;
import svc.webAdmin.CommonBeanVPCACP;
import svc.webAdmin.ejb.pc.SesPC;
import svc.webAdmin.ejb.pc.SesPCHome;

public class PCService {

    private SesPC myPC = null;

    private Logger logger = Logger.getLogger(this.getClass());

    public PCService() {
        init();
    }

    private void init() {
        try {
            logger.info("PCService : init()");
            SesPCHome pcHome = (SesPCHome) EJBHomeFactory.getInstance().lookupHome("SesPC", SesPCHome.class);
            myPC = pcHome.create();

        } catch (NamingException ex) {
            // Checked exceptions are turned into a RuntimeException carrying only the message.
            throw new RuntimeException(ex.getMessage());
        } catch (CreateException ex1) {
            throw new RuntimeException(ex1.getMessage());
        } catch (RemoteException ex2) {
            throw new RuntimeException(ex2.getMessage());
        }

    }

    public Vector<String> getAllPC() throws RemoteException {
        return myPC.getAllPC();
    }

    /**
     * Returns identifiers and names together in one CommonBeanIdName rather than as a list.
     */
    public CommonBeanIdName getAllAC() throws RemoteException {
        return myPC.getAllAC();
    }

    /**
     * Served by the bean's getAllValidationPolicies, so this method's name differs from the
     * bean's.
     */
    public CommonBeanIdName getAllPV() throws RemoteException {
        return myPC.getAllValidationPolicies();
    }

    public void createPC(CommonBeanPC pc) throws RemoteException {
        myPC.createPC(pc);
    }

    public void modifyPC(CommonBeanPC pc) throws RemoteException {
        myPC.modifyPC(pc);
    }

    public CommonBeanPC getPC(String pcName) throws RemoteException {
        return myPC.getPC(pcName);
    }

    /**
     * Calls the same bean method as createVPCACP, so the two wrappers behave the same.
     */
    public void linkVPCACP(CommonBeanVPCACP vpcacp) throws RemoteException {
        myPC.createVPCACP(vpcacp);
    }

    /**
     * validateVPCACP and refuseVPCACP each take the same CommonBeanVPCACP shape, and the bean
     * alone decides the resulting state.
     */
    public void validateVPCACP(CommonBeanVPCACP vpcacp) throws RemoteException {
        myPC.validateVPCACP(vpcacp);
    }

    public void createVPCACP(CommonBeanVPCACP vpcacp) throws RemoteException {
        myPC.createVPCACP(vpcacp);
    }

    public void refuseVPCACP(CommonBeanVPCACP vpcacp) throws RemoteException {
        myPC.refuseVPCACP(vpcacp);
    }

    public void deletePC(String pcName) throws RemoteException {
        myPC.deletePC(pcName);
    }

    public void deleteVPCACP(CommonBeanVPCACP vpcacp) throws RemoteException {
        myPC.deleteVPCACP(vpcacp);
    }
}
