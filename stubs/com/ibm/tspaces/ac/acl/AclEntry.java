// Stands in for java.security.acl.AclEntry (removed from the JDK in Java 14).
package com.ibm.tspaces.ac.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * One entry of an ACL: a principal and the permissions granted
 * (or, when negative, denied) to it.
 */
public interface AclEntry {

    /** The principal of this entry. */
    public Principal getPrincipal();

    /** Makes this entry deny its permissions. */
    public void setNegativePermissions();

    /** True if this entry denies its permissions. */
    public boolean isNegative();

    /** Adds a permission; false if it was already there. */
    public boolean addPermission(Permission permission);

    /** True if the permission is part of this entry. */
    public boolean checkPermission(Permission permission);

    /** The permissions (Permission) of this entry. */
    public Enumeration permissions();

    /** Printable form of this entry. */
    public String toString();
}
