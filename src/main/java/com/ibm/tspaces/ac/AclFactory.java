package com.ibm.tspaces.ac;

import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;

import java.security.Principal;

/**
 * AclFactory -- creates the principals, ACL entries and ACLs that are kept in the
 * space "Admin". Every principal, user or group, is a Group (TsGroup), so that the
 * admin tree can show users and groups alike.
 */
public class AclFactory
{
  /**
   * The permissions a space ACL grants.
   */
  public interface DefaultPermissions
  {
    /**
     * The TsPermission equality is by name, so copies read from stored ACLs still equal these
     * constants.
     */
    Permission P_READ = new TsPermission("Read");

    Permission P_WRITE = new TsPermission("Write");

    Permission P_ADMIN = new TsPermission("Admin");
  }

  /**
   * Create a principal (a named group) of this name.
   */
  public static Principal createPrincipal(String name)
  {
    // Every principal is a TsGroup, so a user can gain members later without being replaced.
    return new TsGroup(name);
  }

  /**
   * Create a positive ACL entry for the principal with these permissions.
   */
  public static AclEntry createAclEntry(Principal p, Permission[] perms)
  {
    // The entry is positive; call setNegativePermissions on it to deny. An empty array gives an
    // entry with no permissions.
    AclEntry entry = new TsAclEntry(p);
    for (int i = 0; i < perms.length; i++)
      entry.addPermission(perms[i]);
    return entry;
  }

  /**
   * Create an empty ACL for the space of this name, owned by owner.
   */
  public static Acl createAcl(String name, Principal owner)
  {
    return new TsAcl(name, owner);
  }
}
