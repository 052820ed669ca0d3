/*
 * Drives AdminService's user accounts end to end. newUser creates an account from the Hashtable
 * keys the service reads, and the tests check login, role and user lookups, modification and
 * createPassword against that account. unique appends System.nanoTime, so each run uses new ids
 * and does not collide with accounts left by earlier runs.
 */
package svc.webAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import svc.webAdmin.ejbservice.AdminService;

public class AdminServiceTest {

    private static final AdminService admin = new AdminService();

    /**
     * The password is "pw-" + id, so a test can rebuild it. The state decides login: "A" connects
     * and "S" does not.
     */
    static Hashtable newUser(String id, String state) throws Exception {
        Hashtable user = new Hashtable();
        user.put("user", id);
        user.put("password", "pw-" + id);
        user.put("name", "Name");
        user.put("firstName", "First");
        user.put("state", state);
        user.put("role", "admin");
        user.put("email", id + "@example.org");
        user.put("receivedMail", "Y");
        admin.createUser(user);
        return user;
    }

    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    @Test
    public void testAdminAnswersTheBeanText() {
        assertEquals("ejb Admin tested succesfully", admin.testAdmin());
    }

    @Test
    public void createdUserConnectsOnlyWithItsPassword() throws Exception {
        String id = unique("a");
        newUser(id, "A");
        assertTrue(admin.checkUserConnection(id, "pw-" + id));
        assertFalse(admin.checkUserConnection(id, "wrong"));
        // An unknown id fails the same way a wrong password does, instead of throwing.
        assertFalse(admin.checkUserConnection(unique("nobody"), "pw"));
    }

    @Test
    public void suspendedUserCannotConnect() throws Exception {
        String id = unique("s");
        // With state "S" even the right password is refused.
        newUser(id, "S");
        assertFalse(admin.checkUserConnection(id, "pw-" + id));
    }

    @Test
    public void roleAndUserOfKnownAndUnknownIds() throws Exception {
        String id = unique("r");
        newUser(id, "A");
        assertEquals("admin", admin.getRole(id));
        Hashtable stored = admin.getUser(id);
        assertEquals("First", stored.get("firstName"));
        assertEquals(id + "@example.org", stored.get("email"));
        // The flag given as receivedMail comes back under receivesemails.
        assertEquals("Y", stored.get("receivesemails"));
        String unknown = unique("u");
        // An unknown id gives null for the role but an empty, non-null Hashtable for the user.
        assertNull(admin.getRole(unknown));
        assertTrue(admin.getUser(unknown).isEmpty());
    }

    @Test
    public void modifyUserKeepsPasswordWhenEmpty() throws Exception {
        String id = unique("m");
        Hashtable user = newUser(id, "A");
        // An empty password means the stored one is kept, while the other fields are still
        // written.
        user.put("password", "");
        user.put("name", "Changed");
        admin.modifyUser(user);
        assertEquals("Changed", admin.getUser(id).get("name"));
        assertTrue(admin.checkUserConnection(id, "pw-" + id));
        user.put("password", "new");
        admin.modifyUser(user);
        assertTrue(admin.checkUserConnection(id, "new"));
    }

    @Test
    public void createPasswordAddsTheUserThroughTheXsqlPage() throws Exception {
        String id = unique("p");
        String status = admin.createPassword(id, "pass");
        // The status text is passed as the assertion message, and rows="1" in it marks one row
        // written.
        assertTrue(status, status.contains("rows=\"1\""));
        assertTrue(admin.checkUserConnection(id, "pass"));
    }
}
