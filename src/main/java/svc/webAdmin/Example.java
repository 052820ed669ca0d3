package svc.webAdmin;

import java.util.Hashtable;

import svc.webAdmin.ejbservice.AdminService;

/**
 * Start of the back end: in the admin web tier's place, boots the EJB container through the
 * facades and makes a few of its calls, printing their results.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AdminService admin = new AdminService();
        System.out.println("testAdmin: " + admin.testAdmin());

        String id = "example" + System.currentTimeMillis();
        Hashtable user = new Hashtable();
        user.put("user", id);
        user.put("password", "secret");
        user.put("name", "Example");
        user.put("firstName", "Ann");
        user.put("state", "A");
        user.put("role", "admin");
        user.put("email", "ann@example.org");
        user.put("receivedMail", "N");
        admin.createUser(user);
        System.out.println("created administrator " + id);
        System.out.println("connection with the right password: " + admin.checkUserConnection(id, "secret"));
        System.out.println("connection with a wrong password: " + admin.checkUserConnection(id, "wrong"));
        System.out.println("role: " + admin.getRole(id));
        System.exit(0);
    }
}
