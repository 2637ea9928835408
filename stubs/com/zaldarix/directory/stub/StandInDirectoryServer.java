package com.zaldarix.directory.stub;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * STAND-IN: not Novell eDirectory. A small directory server for running the library
 * and its tests on one machine, which hands the work to UnboundID's in-memory server.
 * 
 * It listens LDAPS on 127.0.0.1:636 with the certificate in stubs/localhost.p12
 * (password changeit, also the clients' trust store), holds o=node with the units
 * ou=People and ou=Staff, accepts the bind DN cn=Directory Manager (password secret),
 * checks no schema and, like eDirectory, never returns userPassword on a read.
 * 
 */
public class StandInDirectoryServer {

    public static final String BIND_DN = "cn=Directory Manager";

    public static final String BIND_PASSWORD = "secret";

/**
 * create and start the server.
 * 
 * @return - the running server, shut it down with shutDown(true).
 */
    public static InMemoryDirectoryServer start() throws Exception {

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=node");

        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);

        //nwPersonInfo and ndsLoginProperties are in no standard schema
        config.setSchema(null);

        //LDAP over SSL with the localhost certificate
        SSLUtil sslUtil = new SSLUtil(
            new KeyStoreKeyManager("stubs/localhost.p12", "changeit".toCharArray(), "PKCS12", "localhost"),
            null);

        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPSConfig("LDAPS",
                                                     InetAddress.getByName("127.0.0.1"),
                                                     636,
                                                     sslUtil.createSSLServerSocketFactory(),
                                                     null));

        //userPassword is write-only: used for binds, never returned
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {

            public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {

                Entry searchEntry = entry.getSearchEntry().duplicate();
                searchEntry.removeAttribute("userPassword");
                entry.setSearchEntry(searchEntry);
            }
        });

        // Entries live only in memory, unlike eDirectory, which keeps them on disk. Each start
        // begins with just o=node and its two units.
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);

        server.add("dn: o=node", "objectClass: organization", "o: node");
        server.add("dn: ou=People,o=node", "objectClass: organizationalUnit", "ou: People");
        server.add("dn: ou=Staff,o=node", "objectClass: organizationalUnit", "ou: Staff");

        server.startListening();

        return server;
    }

    public static void main(String[] args) throws Exception {

        start();

        System.out.println("Stand-in directory server listening on ldaps://localhost:636, base o=node. Ctrl-C stops it.");

        //run until stopped
        Thread.currentThread().join();
    }
}
