// Stands in for java.security.acl.Group (removed from the JDK in Java 14).
package com.ibm.tspaces.ac.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A Principal that holds other principals (users or groups).
 */
public interface Group extends Principal {

    /** Adds a member; false if it was already one. */
    public boolean addMember(Principal user);

    /** Removes a member; false if it was not one. */
    public boolean removeMember(Principal user);

    /** True if the principal is a member, directly or through a member group. */
    public boolean isMember(Principal member);

    /** The members (Principal) of this group. */
    public Enumeration members();
}
