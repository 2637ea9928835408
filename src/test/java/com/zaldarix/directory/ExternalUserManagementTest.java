/*
 * Tests ExternalUserManagement against one in-memory directory server, which is started once for
 * the whole class and shut down after every test has run. Each test adds its own user with a
 * distinct uid, so the tests share the server without touching each other's entries. The read
 * helper wraps getUserAttributes and turns an empty name list into null, which requests all
 * attributes. Besides the six calls, the tests check the messages for null arguments, the refusal
 * to change uid or uniqueID in any letter case, a uid that contains a comma and a plus sign, and a
 * failed bind.
 */
package com.zaldarix.directory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.zaldarix.directory.stub.StandInDirectoryServer;

/**
 * Tests of the six calls of ExternalUserManagement against the stand-in directory server.
 * 
 */
public class ExternalUserManagementTest {

    private static final String PRINCIPAL = StandInDirectoryServer.BIND_DN;

    private static final String CREDENTIALS = StandInDirectoryServer.BIND_PASSWORD;

    private static final String HOST = "localhost";

    private static final String PEOPLE = "ou=People,o=node";

    private static final String STAFF = "ou=Staff,o=node";

    /**
     * Every test shares this server: startServer sets it before any test runs, and stopServer
     * closes it after the last one.
     */
    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startServer() throws Exception {

        server = StandInDirectoryServer.start();
    }

    @AfterAll
    static void stopServer() {

        // Passing true also closes any client connections that are still open, so the JVM is not
        // held by lingering sockets.
        server.shutDown(true);
    }

    //add a user with a mail attribute of two values.
    private static void addUser(String uid) throws Exception {

        Hashtable extra = new Hashtable();
        extra.put("mail", new String[] {uid + "@zaldarix.com", uid + "@node.com"});

        // The password is built from the uid, so any test can bind as a user it has just added.
        ExternalUserManagement.addUser(PRINCIPAL, CREDENTIALS, HOST, uid, "pw-" + uid, PEOPLE, extra);
    }

    private static Hashtable read(String uid, String baseDN, String... attrs) throws Exception {

        // Varargs always arrive as an array, never as null, so an empty array is turned into null
        // here to request every attribute.
        return ExternalUserManagement.getUserAttributes(PRINCIPAL, CREDENTIALS, HOST, uid, baseDN,
                                                        attrs.length == 0 ? null : attrs);
    }

    @Test
    void addUser() throws Exception {

        Hashtable extra = new Hashtable();
        extra.put("sn", new String[] {"Smith", "Smyth"});
        extra.put("mail", new String[] {"jsmith@zaldarix.com", "john@node.com"});
        // These extra values collide with attributes that addUser sets itself. The assertions
        // below expect cn, uid and objectClass to keep addUser's own values, uniqueID to be
        // absent, only the first of the two sn values to survive, and both mail values to be kept
        // in order.
        extra.put("objectclass", new String[] {"device"});
        extra.put("CN", new String[] {"other"});
        extra.put("uid", new String[] {"other"});
        extra.put("userPassword", new String[] {"other"});
        extra.put("uniqueID", new String[] {"other"});

        ExternalUserManagement.addUser(PRINCIPAL, CREDENTIALS, HOST, "jsmith", "pw-jsmith", PEOPLE, extra);

        Hashtable attrs = read("jsmith", PEOPLE);

        assertArrayEquals(new String[] {"jsmith"}, (String[]) attrs.get("cn"));
        assertArrayEquals(new String[] {"Smith"}, (String[]) attrs.get("sn"));
        assertArrayEquals(new String[] {"jsmith"}, (String[]) attrs.get("uid"));
        assertEquals(Arrays.asList("jsmith@zaldarix.com", "john@node.com"),
                     Arrays.asList((String[]) attrs.get("mail")));
        // The result is keyed objectClass even though objectclass was passed in, and a missing key
        // would make Arrays.asList throw NullPointerException.
        assertFalse(Arrays.asList((String[]) attrs.get("objectClass")).contains("device"));
        assertNull(attrs.get("uniqueID"));

        //the new user binds with its own password
        assertNotNull(ExternalUserManagement.getUserAttributes("uid=jsmith," + PEOPLE, "pw-jsmith", HOST,
                                                               "jsmith", PEOPLE, null));

        //sn is the uid when none is passed in
        ExternalUserManagement.addUser(PRINCIPAL, CREDENTIALS, HOST, "nosn", "pw-nosn", PEOPLE, null);

        assertArrayEquals(new String[] {"nosn"}, (String[]) read("nosn", PEOPLE, "sn").get("sn"));
    }

    @Test
    void getUserAttributes() throws Exception {

        addUser("reader");

        Hashtable all = read("reader", PEOPLE);

        // Six object classes are expected on any user that addUser creates.
        assertEquals(6, ((String[]) all.get("objectClass")).length);
        assertArrayEquals(new String[] {"reader"}, (String[]) all.get("cn"));

        Hashtable some = read("reader", PEOPLE, "sn", "mail");

        // Only the two named attributes come back, not the whole entry.
        assertEquals(2, some.size());
        assertArrayEquals(new String[] {"reader"}, (String[]) some.get("sn"));
        assertEquals(2, ((String[]) some.get("mail")).length);

        // Asking only for an attribute the entry lacks yields null rather than an empty table.
        assertNull(read("reader", PEOPLE, "description"));

        //a binary attribute comes back Base64 encoded
        Hashtable photo = new Hashtable();
        photo.put("jpegPhoto", new String[] {"photo"});

        ExternalUserManagement.addUser(PRINCIPAL, CREDENTIALS, HOST, "pictured", "pw-pictured", PEOPLE, photo);

        assertArrayEquals(new String[] {"cGhvdG8="}, (String[]) read("pictured", PEOPLE).get("jpegPhoto"));
    }

    @Test
    void modifyUserAttribute() throws Exception {

        addUser("modifier");

        Hashtable changes = new Hashtable();
        changes.put("mail", new String[] {"new@zaldarix.com"});

        ExternalUserManagement.modifyUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "modifier", PEOPLE, changes);

        assertArrayEquals(new String[] {"new@zaldarix.com"}, (String[]) read("modifier", PEOPLE, "mail").get("mail"));
    }

    @Test
    void removeUserAttribute() throws Exception {

        addUser("remover");

        ExternalUserManagement.removeUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "remover", PEOPLE,
                                                   new String[] {"mail"});

        assertNull(read("remover", PEOPLE, "mail"));
    }

    @Test
    void renameUser() throws Exception {

        addUser("mover");

        ExternalUserManagement.renameUser(PRINCIPAL, CREDENTIALS, HOST, "mover", PEOPLE, "moved", STAFF);

        assertArrayEquals(new String[] {"moved"}, (String[]) read("moved", STAFF, "uid").get("uid"));
        // A missing entry fails with NameNotFoundException, whereas a missing attribute only gives
        // null, as shown at 196.
        assertThrows(NameNotFoundException.class, () -> read("mover", PEOPLE));
    }

    @Test
    void deleteUser() throws Exception {

        addUser("leaver");

        ExternalUserManagement.deleteUser(PRINCIPAL, CREDENTIALS, HOST, "leaver", PEOPLE);

        assertThrows(NameNotFoundException.class, () -> read("leaver", PEOPLE));
    }

    private static void assertRefused(String message, Executable call) {

        // Any exception type passes, and only its message is compared, so these tests fix the
        // exact wording of each refusal.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    void nullArgumentsAreRefused() {

        // Each call has its own message for which parameter may be null: deleteUser allows none,
        // addUser allows only its attribute table, getUserAttributes allows only its name list,
        // and the other three share this text.
        String noNulls = "Invalid input parameter value passed in. No values can be null.";

        assertRefused("Invalid input parameter value passed in. All values must be non null.",
            () -> ExternalUserManagement.deleteUser(PRINCIPAL, CREDENTIALS, HOST, null, PEOPLE));
        assertRefused("Invalid input parameter value passed in. Only attrNamesAndValues can be null.",
            () -> ExternalUserManagement.addUser(PRINCIPAL, CREDENTIALS, HOST, "nopw", null, PEOPLE, null));
        assertRefused("Invalid input parameter value passed in. Only attrsToReturn can be null.",
            () -> ExternalUserManagement.getUserAttributes(PRINCIPAL, CREDENTIALS, null, "x", PEOPLE, null));
        assertRefused(noNulls,
            () -> ExternalUserManagement.renameUser(PRINCIPAL, CREDENTIALS, HOST, "x", PEOPLE, "y", null));
        assertRefused(noNulls,
            () -> ExternalUserManagement.modifyUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "x", PEOPLE, null));
        // Here both principal and the name list are null, yet the null-argument message is still
        // the one expected.
        assertRefused(noNulls,
            () -> ExternalUserManagement.removeUserAttribute(null, CREDENTIALS, HOST, "x", PEOPLE, null));
    }

    @Test
    void uidAndUniqueIDAreNotModified() throws Exception {

        addUser("keeper");

        String refused = "Attempting to modify uniqueID or UID. This action is not allowed.";

        Hashtable changes = new Hashtable();
        changes.put("mail", new String[] {"changed@zaldarix.com"});
        // The key is written in capitals, so the refusal shows that the check ignores case.
        // Because mail sits in the same table, the count at 302 also shows that none of the change
        // was applied.
        changes.put("UID", new String[] {"other"});

        assertRefused(refused,
            () -> ExternalUserManagement.modifyUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "keeper", PEOPLE, changes));

        changes.remove("UID");
        changes.put("uniqueid", new String[] {"other"});

        assertRefused(refused,
            () -> ExternalUserManagement.modifyUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "keeper", PEOPLE, changes));
        assertRefused(refused,
            () -> ExternalUserManagement.removeUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "keeper", PEOPLE,
                                                             new String[] {"mail", "Uid"}));
        assertRefused(refused,
            () -> ExternalUserManagement.removeUserAttribute(PRINCIPAL, CREDENTIALS, HOST, "keeper", PEOPLE,
                                                             new String[] {"mail", "UNIQUEID"}));

        // Neither refused call touched mail, so both values set by addUser remain.
        assertEquals(2, ((String[]) read("keeper", PEOPLE, "mail").get("mail")).length);
    }

    @Test
    void uidWithCommaAndPlusRoundTrips() throws Exception {

        // Comma and plus have special meaning in an LDAP distinguished name, so adding, reading
        // and deleting this uid succeed only if it is escaped where the entry's DN is built.
        String uid = "smith, john+2";

        addUser(uid);

        assertArrayEquals(new String[] {uid}, (String[]) read(uid, PEOPLE, "uid").get("uid"));

        ExternalUserManagement.deleteUser(PRINCIPAL, CREDENTIALS, HOST, uid, PEOPLE);

        assertThrows(NameNotFoundException.class, () -> read(uid, PEOPLE));
    }

    @Test
    void wrongPasswordFails() {

        // The bind with the wrong password fails first, so the uid x never has to exist.
        assertThrows(AuthenticationException.class,
            () -> ExternalUserManagement.getUserAttributes(PRINCIPAL, "wrong", HOST, "x", PEOPLE, null));
    }
}
