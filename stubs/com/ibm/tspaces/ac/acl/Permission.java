// Stands in for java.security.acl.Permission (removed from the JDK in Java 14).
package com.ibm.tspaces.ac.acl;

/**
 * A permission granted or denied by an ACL entry.
 * Implementations must be Serializable, since they travel inside tuples.
 */
public interface Permission {

    /** True if this permission is the same as the given one. */
    public boolean equals(Object another);

    /** Printable form of this permission. */
    public String toString();
}
