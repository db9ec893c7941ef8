package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Group;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * AclTableModel -- the entries of one ACL as table rows: User, Group, Read, Write, Admin and
 * Deny. A principal with members is shown as a group, any other as a user. A null ACL gives
 * an empty table.
 */
public class AclTableModel extends AbstractTableModel implements AclFactory.DefaultPermissions
{
  private static final String[] COLUMNS = { "User", "Group", "Read", "Write", "Admin", "Deny" };

  /**
   * The entries are copied at construction, so a changed ACL needs a new model.
   */
  private Vector _entries = new Vector();

  public AclTableModel(Acl acl)
  {
    if (acl != null) {
      Enumeration e = acl.entries();
      while (e.hasMoreElements())
        _entries.addElement(e.nextElement());
    }
  }

  public int getRowCount()
  {
    return _entries.size();
  }

  public int getColumnCount()
  {
    return COLUMNS.length;
  }

  public String getColumnName(int column)
  {
    return COLUMNS[column];
  }

  public Class getColumnClass(int column)
  {
    // Columns 0 and 1 render as text; the others render as check boxes.
    return column < 2 ? String.class : Boolean.class;
  }

  /**
   * @return the user or group name (String) in columns 0 and 1, a Boolean in the others;
   *         null for a row that does not exist
   */
  public Object getValueAt(int row, int column)
  {
    if (row < 0 || row >= _entries.size())
      return null;
    AclEntry entry = (AclEntry) _entries.elementAt(row);
    Principal p = entry.getPrincipal();
    // A group without members is shown in the User column.
    boolean isGroup = (p instanceof Group) && ((Group) p).members().hasMoreElements();
    switch (column) {
    case 0:
      return isGroup ? "" : p.getName();
    case 1:
      return isGroup ? p.getName() : "";
    case 2:
      return Boolean.valueOf(entry.checkPermission(P_READ));
    case 3:
      return Boolean.valueOf(entry.checkPermission(P_WRITE));
    case 4:
      return Boolean.valueOf(entry.checkPermission(P_ADMIN));
    default:
      // Column 5, and any higher index, shows whether the entry denies.
      return Boolean.valueOf(entry.isNegative());
    }
  }
}
