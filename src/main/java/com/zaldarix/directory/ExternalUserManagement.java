package com.zaldarix.directory;

import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Rdn;

/**
 * This class contains methods to perform CRUD operations on user objects against
 * an LDAP directory.
 * 
 */
public class ExternalUserManagement {
 
/**
 * delete/remove a user from the directory.
 * 
 * @param principal - security principal (ie. cn=Directory Manager)
 * @param credentials - password for security principal
 * @param host - LDAP host name
 * @param uid - uid of the user to be deleted
 * @param baseDN - base DN (ie. ou=People,o=node)
 */
    public static void deleteUser(String principal,
                                  String credentials,
                                  String host,
                                  String uid,
                                  String baseDN) throws Exception {

        //check input parameters.
        if( principal == null
            || credentials == null
            || host == null
            || uid == null
            || baseDN == null ) {
        
            // All five values are required. The check runs before any connection is opened.
            throw new Exception("Invalid input parameter value passed in. All values must be non null.");
        }
            
        //Create the initial context
        DirContext ctx = null;
        
        // In the DN built below, Rdn.escapeValue keeps characters such as ',' or '+' inside the
        // RDN, so uid "a,b" becomes "uid=a\,b,...". baseDN is appended as is and must already be a
        // valid DN.
        Hashtable environment
            = setEnvironment(principal, credentials, host);
            
        //contruct the dn.
        //the dn should look something like: "uid=someuser,ou=People,o=node"
        String uidDN = new StringBuffer("uid=")
                .append(Rdn.escapeValue(uid)).append(",").append(baseDN).toString();
        
        //Delete the entry
        try {
        
            ctx = new InitialDirContext(environment);
        
            // This removes the single entry at uidDN and nothing else under baseDN.
            ctx.destroySubcontext(uidDN);
        
        } finally {
                
            // If the InitialDirContext constructor throws, ctx is still null. The
            // NullPointerException from close is swallowed here, so the original naming exception
            // is the one that propagates.
            try {ctx.close();} catch(Exception ignored) {}
        }
    }
    
/**
 * add a user to the directory.
 * 
 * @param principal -  security principal (ie. cn=Directory Manager)
 * @param credentials - password for security principal
 * @param host - LDAP host name
 * @param uid - uid of the user to be added
 * @param userPassword - new user's password
 * @param baseDN - base DN (ie. ou=People,o=node)
 * @param attrNamesAndValues - attribute names and values to added to the new user object. 
 * This table's keys are attribute names.
 * All keys should be Strings and all values String arrays.
 * attrNamesAndValues can be null if there is no extra attributes to be added.
 */
    public static void addUser(String principal,
                               String credentials,
                               String host,
                               String uid,
                               String userPassword,
                               String baseDN,
                               Hashtable attrNamesAndValues) throws Exception {

        //check input parameters.
        if( principal == null
            || credentials == null
            || host == null
            || uid == null
            || userPassword == null
            || baseDN == null ) {
        
            throw new Exception("Invalid input parameter value passed in. "
                                + "Only attrNamesAndValues can be null.");
        }
            
        //Create the initial context
        DirContext ctx = null;
        
        Hashtable environment
            = setEnvironment(principal, credentials, host);

        //contruct the dn.
        //the dn should look something like: "uid=someuser,ou=People,o=node"
        String uidDN = new StringBuffer("uid=")
            .append(Rdn.escapeValue(uid))
            .append(",")
            .append(baseDN)
            .toString();
        
        //modify the user entry
        try {

            // add attributes
            BasicAttributes myAttrs = new BasicAttributes(); 
    
            BasicAttribute myAttr;
            
            //add objectclass attributes
            myAttr = new BasicAttribute("objectClass");
            // Each object class listed here must be defined in the target server's schema, or the
            // entry is rejected. A caller-supplied objectClass is skipped below, so this list is
            // the only one used.
            myAttr.add("inetOrgPerson");
            myAttr.add("nwPersonInfo");
            myAttr.add("organizationalPerson");
            myAttr.add("Person");
            myAttr.add("ndsLoginProperties");
            myAttr.add("Top");
    
            myAttrs.put(myAttr);
            
            //add the common name
            myAttr = new BasicAttribute("cn");
            // cn is always the raw, unescaped uid. A caller-supplied cn is dropped by the skip
            // list below.
            myAttr.add(uid);
        
            myAttrs.put(myAttr);
        
            //add the surename, this field is required
            myAttr = new BasicAttribute("sn");

            if(attrNamesAndValues != null) {
                
                // The Hashtable lookup is case sensitive, but the skip list below is not. A key
                // such as "SN" is therefore neither used here nor added later, and sn falls back
                // to uid. An sn array must hold at least one element, because index 0 is read
                // unconditionally.
                String[] snValues = (String[]) attrNamesAndValues.get("sn");
                if(snValues != null) {
                    myAttr.add(snValues[0]); //use the first sn value passed in
                } else {
                    myAttr.add(uid); //use uid if sn is not passed in
                }
            } else {
            
                //no extra attributes passed in, use uid
                myAttr.add(uid);
            }
            
            myAttrs.put(myAttr);

            myAttr = new BasicAttribute("userpassword");
            myAttr.add(userPassword);
    
            myAttrs.put(myAttr);
    
            //add extra attributes.
            if(attrNamesAndValues != null) {
            
                Enumeration attrKeys = attrNamesAndValues.keys();
                
                String attrName = null;
                
                String values[];
                
                while(attrKeys.hasMoreElements()) { //get the attribute names

                    // Keys must be Strings. The case-insensitive skip below stops the table from
                    // overriding the objectClass, cn, sn and password set above. uid and uniqueid
                    // are never written from the table.
                    attrName = (String) (attrKeys.nextElement());
                    
                    //these attributes are set above or must not be set, skip them.
                    if(attrName.equalsIgnoreCase("objectclass")
                       || attrName.equalsIgnoreCase("cn")
                       || attrName.equalsIgnoreCase("uid")
                       || attrName.equalsIgnoreCase("sn")
                       || attrName.equalsIgnoreCase("userpassword")
                       || attrName.equalsIgnoreCase("uniqueid") ) {
                                                    
                        continue;
                    }
                        
                    // Each remaining value must be a non-null String[]. An empty array adds an
                    // attribute with no values.
                    values = (String[])attrNamesAndValues.get(attrName);                    
                        
                    myAttr = new BasicAttribute(attrName);
                                                                
                    //get attribute values
                    for(int i = 0; i < values.length; i++) {
                    
                        myAttr.add(values[i]);
                    }
                    
                    //add to the mega object
                    myAttrs.put(myAttr);
                }
            }
            
            // The connection is opened only after the attribute set is fully built. A bad cast or
            // a missing sn element therefore fails before any network call.
            ctx = new InitialDirContext(environment);

            //create the dir entry.
            ctx.createSubcontext(uidDN, myAttrs);
    
        } finally {
                
            // This is the same null-tolerant close as in deleteUser. It runs whether
            // createSubcontext succeeds or not.
            try {ctx.close();} catch(Exception ignored) {}
        }
    }

/**
 * rename a user in the directory.
 * 
 * @param principal -  security principal (ie. cn=Directory Manager)
 * @param credentials - password for security principal
 * @param host - LDAP host name
 * @param originalUid - uid of the user to be renamed
 * @param originalBaseDN - base DN (ie. ou=People,o=node)
 * @param newUid - new uid of the user
 * @param newBaseDN - new base DN
 */
    public static void renameUser(String principal,
                                  String credentials,
                                  String host,
                                  String originalUid,
                                  String originalBaseDN,
                                  String newUid,
                                  String newBaseDN) throws Exception {

        //check input parameters.
        if( principal == null
            || credentials == null
            || host == null
            || originalUid == null
            || originalBaseDN == null
            || newUid == null
            || newBaseDN == null) {
        
            throw new Exception("Invalid input parameter value passed in. "
            + "No values can be null.");
        }

        //Create the initial context
        DirContext ctx = null;
        
        Hashtable environment
            = setEnvironment(principal, credentials, host);

        //contruct the original dn.
        //the originalUidDN should look something like: "uid=someuser,ou=People,o=node"
        String originalUidDN = new StringBuffer("uid=")
            .append(Rdn.escapeValue(originalUid))
            .append(",")
            .append(originalBaseDN)
            .toString();

        //contruct the new dn.
        String newUidDN = new StringBuffer("uid=")
            .append(Rdn.escapeValue(newUid))
            .append(",")
            .append(newBaseDN)
            .toString();

        //now do the rename
        try {
        
            ctx = new InitialDirContext(environment);
        
            // A newBaseDN that differs from originalBaseDN moves the entry as well as changing its
            // RDN. Both DNs are built and escaped the same way.
            ctx.rename(originalUidDN, newUidDN);
        
        } finally {
                
            try {ctx.close();} catch(Exception ignored) {}
        }
    }

/**
 * get user attributes.
 * 
 * @param principal -  security principal (ie. cn=Directory Manager)
 * @param credentials - password for security principal
 * @param host - LDAP host name
 * @param uid - uid of the user to be fetched
 * @param baseDN - base DN (ie. ou=People,o=node)
 * @param attrsToReturn - (String Array) names of attributes to be returned. All attributes are returned if this arg is null.
 * @return - a hash table which has attribute name as key and attribute values (String Array) as value.
 *           null will be returned if no attribute values are found.
*/
    public static Hashtable getUserAttributes(String principal,
                                              String credentials,
                                              String host,
                                              String uid,
                                              String baseDN,
                                              String[] attrsToReturn) throws Exception {

        //check input parameters.
        if( principal == null
            || credentials == null
            || host == null
            || uid == null
            || baseDN == null ) {

            throw new Exception("Invalid input parameter value passed in. "
                    + "Only attrsToReturn can be null.");
        }

        //Create the initial context
        DirContext ctx = null;
        
        Hashtable environment
            = setEnvironment(principal, credentials, host);

        //contruct the original dn.
        //the uidDN should look something like: "uid=someuser,o=node"
        String uidDN = new StringBuffer("uid=")
            .append(Rdn.escapeValue(uid))
            .append(",")
            .append(baseDN)
            .toString();

        //get the specified attributes
        try {

            ctx = new InitialDirContext(environment);
                
            // A null attrsToReturn asks for all attributes. Requested names that the entry lacks
            // are simply absent from the result.
            Attributes attrs = ctx.getAttributes(uidDN, attrsToReturn);
        
            //We need to convert this attributes set which holds attribute names and values into
            //A hashtable which has attribute name as its key, attribute values as hashtable's values.
            //The attribute values are stored as String array in the hashtable. 
            //all the hashtable's keys and values should be strings.
            
            Hashtable userAttrs = new Hashtable();
    
            // Each name maps to a String[]. Binary values arrive as Base64 text, so the strings
            // alone do not show which attributes were binary.
            NamingEnumeration myAttrIDs = attrs.getIDs();
    
            String key; //attr name
        
            Vector oneAttrValues; //value for one particular attr

            NamingEnumeration myAttrValues; //all values for one particular attr
        
            while ( myAttrIDs != null && myAttrIDs.hasMore() ) {
            
                key = (String)myAttrIDs.next();
    
                oneAttrValues = new Vector();
                
                myAttrValues = attrs.get(key).getAll();
        
                while ( myAttrValues != null && myAttrValues.hasMore() ) {
                
                    //we got a String, or a byte array for a binary attribute, which we Base64 encode.
                    Object value = myAttrValues.next();
                    // For example, the bytes {0x01, 0x02} become "AQI=".
                    oneAttrValues.addElement( value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[])value)
                                                                      : (String)value );
                }
            
                // Attributes that come back with no values are left out, so every entry in the
                // result holds at least one string.
                if(!oneAttrValues.isEmpty()) {
                                                        
                    //convert the vector to a String array and put it into the result table
                    userAttrs.put( key, 
                                   (String [])oneAttrValues.toArray(new String[0]) );
                }
            }
        
            // An entry with nothing returned yields null instead of an empty table, and callers
            // must check for null.
            if(userAttrs.isEmpty()) {
            
                return null; //no attribute values found
            }

            return userAttrs;
    
        } finally {
                
            // This is the same null-tolerant close, and it also runs on both return paths above.
            try {ctx.close();} catch(Exception ignored) {}
        }
    }

/**
 * update user attributes.
 * 
 * @param principal -  security principal (ie. cn=Directory Manager)
 * @param credentials - password for security principal
 * @param host - LDAP host name
 * @param uid - uid of the user to be modified
 * @param baseDN - base DN (ie. ou=People,o=node)
 * @param attributes - a hash table which has attribute name as its key, attribute values as hashtable's values.
 * The attribute values should be stored as String array in the hashtable. 
 * all the hashtable's keys and values are strings.
 */
    public static void modifyUserAttribute(String principal,
                                           String credentials,
                                           String host,
                                           String uid,
                                           String baseDN,
                                           Hashtable attributes) throws Exception {

        //check input parameters.
        if( principal == null
            || credentials == null
            || host == null
            || uid == null
            || baseDN == null
            || attributes == null ) {

            throw new Exception("Invalid input parameter value passed in. "
                    + "No values can be null.");
        }

        //Create the initial context
        DirContext ctx = null;
        
        Hashtable environment
                  = setEnvironment(principal, credentials, host);

        //contruct the original dn.
        //the uidDN should look something like: "uid=someuser,o=node"
        String uidDN = new StringBuffer("uid=")
            .append(Rdn.escapeValue(uid))
            .append(",")
            .append(baseDN)
            .toString();

        //modify the user's attributes
        try {

            ctx = new InitialDirContext(environment);

            // REPLACE sets each named attribute to exactly the given values. Under LDAP rules, an
            // empty array removes the attribute.
            modifyAttribute( ctx,
                             uidDN,
                             attributes,
                             DirContext.REPLACE_ATTRIBUTE );
    
        } finally {
                
            try {ctx.close();} catch(Exception ignored) {}
        }
    }

/**
 * remove specified user attributes.
 * 
 * @param principal -  security principal (ie. cn=Directory Manager)
 * @param credentials - password for security principal
 * @param host - LDAP host name
 * @param uid - uid of the user to be modified
 * @param baseDN - base DN (ie. ou=People,o=node)
 * @param attrNames - (String Array) specifies names of attributes to delete
 */
    public static void removeUserAttribute(String principal,
                                           String credentials,
                                           String host,
                                           String uid,
                                           String baseDN,
                                           String[] attrNames) throws Exception {

        //check input parameters.
        if( principal == null
            || credentials == null
            || host == null
            || uid == null
            || baseDN == null
            || attrNames == null ) {

            throw new Exception("Invalid input parameter value passed in. "
                    + "No values can be null.");
        }

        //Create the initial context
        DirContext ctx = null;
        
        Hashtable environment
            = setEnvironment(principal, credentials, host);

        //contruct the original dn.
        //the uidDN should look something like: "uid=someuser,o=node"
        String uidDN = new StringBuffer("uid=").append(Rdn.escapeValue(uid)).append(",").append(baseDN).toString();

        //remove the specified attributes
        try {

            ctx = new InitialDirContext(environment);

            // The items built for this call carry no values, so REMOVE deletes every value of each
            // named attribute.
            modifyAttribute( ctx,
                             uidDN,
                             attrNames,
                             DirContext.REMOVE_ATTRIBUTE );
    
        } finally {
                
            try {ctx.close();} catch(Exception ignored) {}
        }

    }

    /**
     * A fresh environment is built on every call. Each public method opens and closes its own
     * context, so no connection or credential is kept between calls.
     */
    private static Hashtable setEnvironment(String securityPrincipal,
                                            String credentials,
                                            String serverName) {
                                                 
        Hashtable environment = new Hashtable();
    
        String serverUrl = new StringBuffer("ldap://").append(serverName).append(":636").toString();
        
        // LDAP over SSL with simple authentication
        environment.put( Context.INITIAL_CONTEXT_FACTORY,
                         "com.sun.jndi.ldap.LdapCtxFactory" );

        environment.put( Context.PROVIDER_URL,  serverUrl );
                             
        // A simple bind sends the principal and password as given, so the SSL setting below is
        // what keeps them from travelling in clear text.
        environment.put( Context.SECURITY_AUTHENTICATION,
                         "simple" ); 
            
        environment.put( Context.SECURITY_PRINCIPAL,
                         securityPrincipal);
            
        environment.put( Context.SECURITY_CREDENTIALS,
                         credentials);

        // This pairs with the 636 port above. Without it the provider would speak plain LDAP to
        // the SSL port.
        environment.put( Context.SECURITY_PROTOCOL,
                         "ssl"); 
                    
        return environment;    
    }

/**
 * modify attributes specified in the attrNames.
 * 
 * @param theDC - directory context.
 * @param userDN - dn of the user
 * @param attrNames - (String Array) names of attributes to modify. 
 * @param modType - specifies how the attributes should be modified, e.g.
 * DirContext.REMOVE_ATTRIBUTE; no values are passed for the attributes.
 * @exception - Will throw an exception if uniqueID or uid is passed in in the attrNames.
 */
    private static void modifyAttribute(DirContext theDC,
                                        String userDN,
                                        String[] attrNames,
                                        int modType) throws Exception {

        // There is one item per name. The uid/uniqueID check can throw at any index before
        // modifyAttributes runs, so a forbidden name leaves the entry untouched.
        ModificationItem[] modItems = new ModificationItem[attrNames.length];
        
        BasicAttribute oneAttr;
        
        for(int i = 0; i < attrNames.length; i++) {
        
            if( attrNames[i].equalsIgnoreCase("uniqueID")
                || attrNames[i].equalsIgnoreCase("uid") ) {
        
                throw new Exception("Attempting to modify uniqueID "
                                    + "or UID. This action is not allowed.");
            }
            
            oneAttr = new BasicAttribute( attrNames[i] );
            
            modItems[i] = new ModificationItem( modType,
                                                oneAttr );                                                                            
        }

        // All items go in a single modify request, which LDAP applies as a whole or not at all.
        theDC.modifyAttributes(userDN, modItems);
    }

/**
 * modify attributes specified in the attributes argument.
 * attributes is a hash table which stores attribute names as keys and attribute string values as values.
 * get method will return attribute values as String arrays.
 * 
 * @param theDC - directory context.
 * @param userDN - dn of the user
 * @param attributes - a hash table which stores attribute names as keys and attribute string values as values.
 * @param modType - specifies how the attributes should be modified.
 * @exception - Will throw an exception if uniqueID or uid is passed in as a key of attributes.
 */
    private static void modifyAttribute(DirContext theDC,
                                        String userDN,
                                        Hashtable attributes,
                                        int modType ) throws Exception {
    
        // The array size equals the key count. Every key either fills the next slot or throws, so
        // no slot is null when modifyAttributes runs.
        ModificationItem[] modItems = new ModificationItem[attributes.size()];
        
        BasicAttribute oneAttr;
                
        Enumeration attrKeys = attributes.keys();
                
        int i = 0;
        
        String attrName;
        
        String values[];
        
        while(attrKeys.hasMoreElements()) { //get the attribute names
                                    
            attrName = (String)(attrKeys.nextElement());
             
            // The comparison ignores case, so "UID" or "UniqueId" are refused as well.
            if( attrName.equalsIgnoreCase("uniqueID")
                || attrName.equalsIgnoreCase("uid") ) {
        
                throw new Exception("Attempting to modify uniqueID "
                                    + "or UID. This action is not allowed.");
            }
             
            // Each value must be a non-null String[].
            values = (String[])attributes.get(attrName);
                
            oneAttr = new BasicAttribute(attrName);
                                                                
            //get attribute values
            for(int j = 0; j < values.length; j++) {
                    
                oneAttr.add(values[j]);
            }
                
            modItems[i++] = new ModificationItem(modType, oneAttr);          
        }
                  
        theDC.modifyAttributes(userDN, modItems);
    }
}
