package com.ibm.tspaces.ac;

import com.ibm.tspaces.ac.acl.Group;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A named principal that may hold members: a user is a TsGroup without members.
 * Equal by name, so copies read from different tuples compare equal.
 */
public class TsGroup implements Group, Serializable
{
  private String _name = null;

  /**
   * Members may be groups themselves; isMember searches down through them.
   */
  private Vector _members = new Vector();

  public TsGroup(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public boolean addMember(Principal user)
  {
    if (_members.contains(user))
      return false;
    _members.addElement(user);
    return true;
  }

  public boolean removeMember(Principal user)
  {
    return _members.removeElement(user);
  }

  /**
   * True if user is a member of this group or of a group below it.
   */
  public boolean isMember(Principal member)
  {
    Enumeration e = _members.elements();
    while (e.hasMoreElements()) {
      Principal p = (Principal) e.nextElement();
      // Equality is by name, so a member found through a stored copy still matches.
      if (p.equals(member))
        return true;
      if ((p instanceof Group) && ((Group) p).isMember(member))
        return true;
    }
    return false;
  }

  public Enumeration members()
  {
    return _members.elements();
  }

  public boolean equals(Object o)
  {
    // This is equal to any Principal of the same name, not only a TsGroup. hashCode uses the name
    // too, so the two agree.
    return (o instanceof Principal) && _name.equals(((Principal) o).getName());
  }

  public int hashCode()
  {
    return _name.hashCode();
  }

  public String toString()
  {
    return _name;
  }
}
