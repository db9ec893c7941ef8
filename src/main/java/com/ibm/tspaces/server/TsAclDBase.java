package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.acl.Group;

import java.io.Serializable;
import java.security.Principal;
import java.util.Hashtable;

/**
 * TsAclDBase -- the database of principals (users and groups) and their group hierarchy.
 * It is kept in the space "Admin" as ["ACLDB", TsAclDBase]. Every principal is a Group;
 * all of them hang below the top group "AllUsers".
 */
public class TsAclDBase implements Serializable
{
  public static final String TOP_GROUP = "AllUsers";

  public static final String ADMIN_GROUP = "Admin";

  /** name -> Principal (a Group) */
  private Hashtable _principals = new Hashtable();

  private Group _topGroup = null;

  /**
   * The default contents: AllUsers holds the group Admin, which holds the administrator,
   * and the user anonymous.
   * 
   * @param adminUser the administrator's name
   */
  public TsAclDBase(String adminUser)
  {
    // The cast relies on createPrincipal returning a Group for the top group.
    _topGroup = (Group) AclFactory.createPrincipal(TOP_GROUP);
    putPrincipal(_topGroup);
    putPrincipal(AclFactory.createPrincipal(ADMIN_GROUP));
    putPrincipal(AclFactory.createPrincipal(adminUser));
    putPrincipal(AclFactory.createPrincipal("anonymous"));
    // All four principals must be put first, because addPrincipalToGroup returns false for a name
    // it does not know.
    addPrincipalToGroup(ADMIN_GROUP, TOP_GROUP);
    addPrincipalToGroup(adminUser, ADMIN_GROUP);
    addPrincipalToGroup("anonymous", TOP_GROUP);
  }

  /** @return the principal of this name, or null if unknown */
  public Principal getPrincipal(String name)
  {
    if (name == null)
      return null;
    return (Principal) _principals.get(name);
  }

  public Group getTopGroup()
  {
    return _topGroup;
  }

  public void putPrincipal(Principal p)
  {
    // Replaces any principal of the same name already in the table.
    _principals.put(p.getName(), p);
  }

  /**
   * Make member a member of group. Refused (false) if either is unknown or if group is
   * the member itself or lies below it, which would make a cycle.
   */
  public synchronized boolean addPrincipalToGroup(String member, String group)
  {
    Principal m = getPrincipal(member);
    Principal g = getPrincipal(group);
    // The instanceof test also rejects an unknown group, which is null here.
    if (m == null || !(g instanceof Group))
      return false;
    // If g is already below m, adding m to g would close a loop in the hierarchy.
    if (m.equals(g) || ((m instanceof Group) && ((Group) m).isMember(g)))
      return false;
    return ((Group) g).addMember(m);
  }

  /**
   * Remove member from group.
   * 
   * @exception IllegalArgumentException if member is not a direct member of group
   */
  public synchronized boolean removePrincipalFromGroup(String member, String group)
  {
    Principal m = getPrincipal(member);
    Principal g = getPrincipal(group);
    // A failed removal throws instead of returning false, so this method either returns true or
    // throws.
    if (m == null || !(g instanceof Group) || !((Group) g).removeMember(m))
      throw new IllegalArgumentException(member + " is not a member of " + group);
    return true;
  }

  /**
   * Replace the ["ACLDB", TsAclDBase] tuple in the space.
   */
  public static void writeAclDBaseTuple(TupleSpace ts, TsAclDBase db) throws TupleSpaceException
  {
    // The typed field matches any TsAclDBase value, so one tuple is left after the write. Between
    // the delete and the write the space holds no ACLDB tuple.
    ts.delete(new Tuple("ACLDB", new Field(TsAclDBase.class)));
    ts.write(new Tuple("ACLDB", db));
  }

  public String toString()
  {
    return "TsAclDBase" + _principals.keySet();
  }
}
