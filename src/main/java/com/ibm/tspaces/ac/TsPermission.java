package com.ibm.tspaces.ac;

import com.ibm.tspaces.ac.acl.Permission;

import java.io.Serializable;

/**
 * A permission of a space ACL ("Read", "Write", "Admin"); equal by name, so that
 * copies read from different tuples compare equal.
 */
public class TsPermission implements Permission, Serializable
{
  private String _name = null;

  public TsPermission(String name)
  {
    _name = name;
  }

  public boolean equals(Object o)
  {
    // Only another TsPermission with the same case-sensitive name is equal; "read" does not match
    // P_READ.
    return (o instanceof TsPermission) && _name.equals(((TsPermission) o)._name);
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
