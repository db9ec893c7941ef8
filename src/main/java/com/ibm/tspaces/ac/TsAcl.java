package com.ibm.tspaces.ac;

import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Group;
import com.ibm.tspaces.ac.acl.NotOwnerException;
import com.ibm.tspaces.ac.acl.Permission;
import com.ibm.tspaces.server.AdminManager;
import com.ibm.tspaces.server.TsAclDBase;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TsAcl -- the access control list of one tuple space, kept in the space "Admin" as
 * ["ACL", tsName, TsAcl]. Its name is the name of the space. Only an owner may change it;
 * owners and principals are compared by name.
 */
public class TsAcl implements Acl, Serializable
{
  private String _name = null;

  /**
   * Owners are matched by name only, so a copy of the owner principal passes isOwner.
   */
  private Vector _owners = new Vector();

  private Vector _entries = new Vector();

  public TsAcl(String name, Principal owner)
  {
    _name = name;
    _owners.addElement(owner);
  }

  public String getName()
  {
    return _name;
  }

  /** True if owner is, by name, an owner of this ACL. */
  public boolean isOwner(Principal owner)
  {
    Enumeration e = _owners.elements();
    while (e.hasMoreElements()) {
      Principal p = (Principal) e.nextElement();
      if (p.getName().equals(owner.getName()))
        return true;
    }
    return false;
  }

  /**
   * Adds the entry unless the principal already has one of the same sign.
   */
  public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException
  {
    checkOwner(caller);
    // There is at most one positive and one negative entry per principal name. A duplicate is
    // refused, not merged, and the existing entry is kept.
    if (findEntry(entry.getPrincipal().getName(), entry.isNegative()) != null)
      return false;
    _entries.addElement(entry);
    return true;
  }

  /**
   * Removes the entry of the same principal and sign.
   */
  public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException
  {
    checkOwner(caller);
    // Entries are matched by name and sign, so the entry passed need not be the stored object.
    AclEntry old = findEntry(entry.getPrincipal().getName(), entry.isNegative());
    if (old == null)
      return false;
    return _entries.removeElement(old);
  }

  public Enumeration entries()
  {
    return _entries.elements();
  }

  /**
   * Return the entry whose principal is named user, or else group; null if none.
   */
  public AclEntry getSpecificEntry(String user, String group)
  {
    // A null or empty user falls back to group. The first entry with that name is returned,
    // whatever its sign.
    String name = (user != null && user.length() > 0) ? user : group;
    if (name == null)
      return null;
    Enumeration e = _entries.elements();
    while (e.hasMoreElements()) {
      AclEntry entry = (AclEntry) e.nextElement();
      if (entry.getPrincipal().getName().equals(name))
        return entry;
    }
    return null;
  }

  /**
   * The permissions granted to user: those of the groups holding user, less those the groups
   * also deny, then the user's own entries (a negative one takes away, a positive one adds).
   */
  private Enumeration getPermissions(Principal user)
  {
    // ip and in hold the user's own grants and denials; gp and gn hold those of the groups that
    // contain the user.
    Vector ip = new Vector(), in = new Vector(), gp = new Vector(), gn = new Vector();
    Enumeration e = _entries.elements();
    while (e.hasMoreElements()) {
      AclEntry entry = (AclEntry) e.nextElement();
      Principal p = entry.getPrincipal();
      Vector target;
      // An entry naming the user is treated as the user's own, even when that principal has
      // members.
      if (p.getName().equals(user.getName()))
        target = entry.isNegative() ? in : ip;
      else if (memberOf(user, p))
        target = entry.isNegative() ? gn : gp;
      else
        continue;
      Enumeration pe = entry.permissions();
      while (pe.hasMoreElements()) {
        Object perm = pe.nextElement();
        if (!target.contains(perm))
          target.addElement(perm);
      }
    }
    // Example: a group grants Read and Write and denies Write, and the user's own entry grants
    // Write; the result is Read and Write. A denial in the user's own entry always wins.
    Vector result = new Vector();
    for (int i = 0; i < gp.size(); i++) {
      Object perm = gp.elementAt(i);
      if (!gn.contains(perm) && !in.contains(perm))
        result.addElement(perm);
    }
    for (int i = 0; i < ip.size(); i++) {
      Object perm = ip.elementAt(i);
      if (!in.contains(perm) && !result.contains(perm))
        result.addElement(perm);
    }
    return result.elements();
  }

  public boolean checkPermission(Principal user, Permission permission)
  {
    Enumeration e = getPermissions(user);
    while (e.hasMoreElements()) {
      // Permissions compare by equals, which for TsPermission compares names.
      if (e.nextElement().equals(permission))
        return true;
    }
    return false;
  }

  public String toString()
  {
    return "ACL " + _name + " owners=" + _owners + " entries=" + _entries;
  }

  private void checkOwner(Principal caller) throws NotOwnerException
  {
    // A null caller is refused like a non-owner.
    if (caller == null || !isOwner(caller))
      throw new NotOwnerException();
  }

  private AclEntry findEntry(String name, boolean negative)
  {
    Enumeration e = _entries.elements();
    while (e.hasMoreElements()) {
      AclEntry entry = (AclEntry) e.nextElement();
      if (entry.getPrincipal().getName().equals(name) && entry.isNegative() == negative)
        return entry;
    }
    return null;
  }

  /**
   * Is user a member of the group p? In the server the current ACL database decides, since
   * the group copies kept inside this ACL may be outdated.
   */
  private static boolean memberOf(Principal user, Principal p)
  {
    // _ref is set only after seeding, so while init runs, the group copies inside this ACL decide.
    AdminManager am = AdminManager.getRef();
    if (am != null) {
      TsAclDBase db = am.getAclDBase();
      Principal current = db.getPrincipal(p.getName());
      Principal member = db.getPrincipal(user.getName());
      // A name missing from the database is never a member, so that group's entries do not apply.
      if (current == null || member == null)
        return false;
      return (current instanceof Group) && ((Group) current).isMember(member);
    }
    return (p instanceof Group) && ((Group) p).isMember(user);
  }
}
