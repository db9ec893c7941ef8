package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.ac.acl.Group;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * AclFolder -- a node of the user and group tree; it shows the principal's name.
 */
public class AclFolder extends DefaultMutableTreeNode
{
  private Group _principal = null;

  public AclFolder(Group principal)
  {
    // The principal is also the node's user object.
    super(principal);
    _principal = principal;
  }

  public Group getPrincipal()
  {
    return _principal;
  }

  public String toString()
  {
    // The tree label is the name only, not the members.
    return _principal.getName();
  }
}
