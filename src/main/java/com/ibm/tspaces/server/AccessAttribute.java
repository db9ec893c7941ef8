package com.ibm.tspaces.server;

import java.io.Serializable;

/**
 * An access attribute names what a command needs on a space: "Read", "Write", "Admin" or
 * "Owner". Handlers return them from attributes(cmd, args) and AdminManager checks them
 * against the space's ACL. Two attributes are equal when their names are equal.
 */
public class AccessAttribute implements Serializable
{
  public static final AccessAttribute _READ_ATTRIBUTE = new AccessAttribute("Read");

  public static final AccessAttribute _WRITE_ATTRIBUTE = new AccessAttribute("Write");

  public static final AccessAttribute _ADMIN_ATTRIBUTE = new AccessAttribute("Admin");

  /**
   * Owner is not a permission: AdminManager checks it against the ACL's owners.
   */
  public static final AccessAttribute _OWNER_ATTRIBUTE = new AccessAttribute("Owner");

  private String _name = null;

  public AccessAttribute(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public boolean equals(Object o)
  {
    // Equality is by name, so a copy compares equal to these constants.
    return (o instanceof AccessAttribute) && _name.equals(((AccessAttribute) o)._name);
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
