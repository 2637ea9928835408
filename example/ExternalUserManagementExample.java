/*
 * Runs the six calls of ExternalUserManagement in turn on one user, with each step depending on
 * the one before it: it adds jdoe under People, reads the entry back, replaces one attribute,
 * removes another, renames and moves the entry under Staff, and then deletes it. After each change
 * a read goes through print, so the output shows the effect. The default bind DN and password are
 * the same as those StandInDirectoryServer accepts.
 */
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import com.zaldarix.directory.ExternalUserManagement;

/**
 * This example runs the six calls of ExternalUserManagement in a row on one user.
 * 
 * usage: ExternalUserManagementExample <host> [principal] [credentials]
 * principal and credentials default to those of the stand-in directory server.
 */
public class ExternalUserManagementExample {

    public static void main(String[] args) throws Exception {

        // Arguments are taken by position, so a principal can only be given after a host, and
        // passing only a host keeps the default bind DN and password.
        String host = args.length > 0 ? args[0] : "localhost";
        String principal = args.length > 1 ? args[1] : "cn=Directory Manager";
        String credentials = args.length > 2 ? args[2] : "secret";

        // Both units must already exist on the server, because renameUser moves the user from
        // people into staff.
        String people = "ou=People,o=node";
        String staff = "ou=Staff,o=node";

        //add the user with a few extra attributes
        Hashtable<String, String[]> extra = new Hashtable<>();
        extra.put("sn", new String[] {"Doe"});
        extra.put("givenName", new String[] {"Jane"});
        // Each attribute name maps to an array so that one name can carry several values, as mail
        // does here.
        extra.put("mail", new String[] {"jdoe@zaldarix.com", "jane.doe@zaldarix.com"});
        extra.put("telephoneNumber", new String[] {"555-0100"});

        ExternalUserManagement.addUser(principal, credentials, host, "jdoe", "Secret-123", people, extra);
        System.out.println("addUser jdoe: done");

        // A null list asks for every attribute the read can return, and a named list narrows the
        // result to those names.
        print("getUserAttributes all", ExternalUserManagement.getUserAttributes(
            principal, credentials, host, "jdoe", people, null));
        print("getUserAttributes cn, mail", ExternalUserManagement.getUserAttributes(
            principal, credentials, host, "jdoe", people, new String[] {"cn", "mail"}));

        //replace one attribute
        Hashtable<String, String[]> changes = new Hashtable<>();
        changes.put("telephoneNumber", new String[] {"555-0199"});

        ExternalUserManagement.modifyUserAttribute(principal, credentials, host, "jdoe", people, changes);
        print("modifyUserAttribute telephoneNumber", ExternalUserManagement.getUserAttributes(
            principal, credentials, host, "jdoe", people, new String[] {"telephoneNumber"}));

        //remove one attribute
        ExternalUserManagement.removeUserAttribute(principal, credentials, host, "jdoe", people,
                                                   new String[] {"givenName"});
        // Once givenName is gone this read has nothing to return and can give null, which print
        // reports instead of failing.
        print("removeUserAttribute givenName", ExternalUserManagement.getUserAttributes(
            principal, credentials, host, "jdoe", people, new String[] {"givenName"}));

        //rename the user and move it to the other unit
        ExternalUserManagement.renameUser(principal, credentials, host, "jdoe", people, "janedoe", staff);
        // After the move the user is found only by its new uid under staff, so both lookup
        // arguments change together.
        print("renameUser to uid=janedoe,ou=Staff,o=node", ExternalUserManagement.getUserAttributes(
            principal, credentials, host, "janedoe", staff, new String[] {"uid", "cn"}));

        // Deletion has to use the new uid and unit, because the old name no longer exists after
        // renameUser.
        ExternalUserManagement.deleteUser(principal, credentials, host, "janedoe", staff);
        System.out.println("deleteUser janedoe: done");
    }

    /**
     * Every value is cast to String[], which is the value type getUserAttributes puts in its
     * table.
     */
    private static void print(String call, Map<?, ?> attrs) {

        System.out.println(call + ":");

        // A null result means the entry has none of the requested attributes, so there is nothing
        // to iterate.
        if(attrs == null) {
            System.out.println("  null (no attribute values found)");
            return;
        }

        for(Map.Entry<?, ?> attr : attrs.entrySet()) {
            System.out.println("  " + attr.getKey() + " = " + Arrays.toString((String[]) attr.getValue()));
        }
    }
}
