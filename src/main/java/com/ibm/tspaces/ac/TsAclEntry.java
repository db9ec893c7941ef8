/*
 * Holds one principal's share of a space ACL: a permission list without duplicates, and a sign
 * that starts positive and, once set negative, stays so because nothing clears it. TsAcl reads
 * isNegative and permissions to put the entry's permissions among the granted or the denied ones.
 */
package com.ibm.tspaces.ac;

import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One entry of a TsAcl: a principal, its permissions and whether they are granted
 * (positive) or denied (negative).
 */
public class TsAclEntry implements AclEntry, Serializable
{
  private Principal _principal = null;

  private Vector _permissions = new Vector();

  private boolean _negative = false;

  public TsAclEntry(Principal p)
  {
    _principal = p;
  }

  public Principal getPrincipal()
  {
    return _principal;
  }

  public void setNegativePermissions()
  {
    _negative = true;
  }

  public boolean isNegative()
  {
    return _negative;
  }

  /**
   * Returns false and adds nothing for a permission already held; contains compares with equals,
   * so TsPermission copies of the same name count as one.
   */
  public boolean addPermission(Permission permission)
  {
    if (_permissions.contains(permission))
      return false;
    _permissions.addElement(permission);
    return true;
  }

  public boolean checkPermission(Permission permission)
  {
    return _permissions.contains(permission);
  }

  public Enumeration permissions()
  {
    return _permissions.elements();
  }

  public String toString()
  {
    return (_negative ? "-" : "+") + _principal + ":" + _permissions;
  }
}
