// Stands in for java.security.acl.Acl (removed from the JDK in Java 14).
package com.ibm.tspaces.ac.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * An access control list: a named set of AclEntry. Only an owner
 * may change it.
 */
public interface Acl {

    /** The name of the ACL. */
    public String getName();

    /** Adds an entry; false if the principal already has an entry of that sign. */
    public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    /** Removes an entry; false if it was not there. */
    public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    /** The entries (AclEntry) of this ACL. */
    public Enumeration entries();

    /** True if the principal holds the permission by this ACL. */
    public boolean checkPermission(Principal principal, Permission permission);

    /** Printable form of the ACL. */
    public String toString();
}
