package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.security.Principal;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * AclEntryEdit -- panel, shown inside a JOptionPane, to edit or create one ACL entry: the
 * user or group name, the Read, Write and Admin permissions and whether they are denied.
 * The name must be a principal of the ACL database in the space "Admin".
 */
public class AclEntryEdit extends JPanel implements AclFactory.DefaultPermissions
{
  private TupleSpace _admin = null;

  private JTextField _nameField = new JTextField(15);

  private JCheckBox _read = new JCheckBox("Read");

  private JCheckBox _write = new JCheckBox("Write");

  private JCheckBox _adminBox = new JCheckBox("Admin");

  private JCheckBox _negative = new JCheckBox("Deny (negative entry)");

  /**
   * @param entry the entry to edit, or null for a new one
   * @param admin the space "Admin"
   * @param tsName the space whose ACL is edited
   */
  public AclEntryEdit(AclEntry entry, TupleSpace admin, String tsName)
  {
    _admin = admin;
    // A null entry leaves the name empty and every box unchecked.
    if (entry != null) {
      _nameField.setText(entry.getPrincipal().getName());
      _read.setSelected(entry.checkPermission(P_READ));
      _write.setSelected(entry.checkPermission(P_WRITE));
      _adminBox.setSelected(entry.checkPermission(P_ADMIN));
      _negative.setSelected(entry.isNegative());
    }
    setLayout(new BorderLayout(5, 5));
    add("North", new JLabel("ACL entry for space " + tsName));
    JPanel name = new JPanel(new GridLayout(1, 2, 5, 5));
    name.add(new JLabel("User or group:"));
    name.add(_nameField);
    add("Center", name);
    JPanel boxes = new JPanel(new GridLayout(2, 2));
    boxes.add(_read);
    boxes.add(_write);
    boxes.add(_adminBox);
    boxes.add(_negative);
    add("South", boxes);
  }

  /**
   * Call once the dialog holding this panel has closed.
   * 
   * @return the new entry, or null if the dialog was cancelled or the name is not a known
   *         user or group
   */
  public AclEntry getResult(Component parent)
  {
    // The choice is read from the enclosing JOptionPane, so the panel must still sit inside it
    // when this is called.
    JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, this);
    Object value = (pane == null) ? null : pane.getValue();
    // Only OK counts: Cancel, closing the window or a missing pane all give null.
    if (!(value instanceof Integer) || ((Integer) value).intValue() != JOptionPane.OK_OPTION)
      return null;
    String name = _nameField.getText().trim();
    Principal p = null;
    try {
      // The name is looked up in the saved "ACLDB" tuple, so users or groups not yet written there
      // are refused.
      Tuple result = _admin.read(new Tuple("ACLDB", new Field(TsAclDBase.class)));
      if (result != null)
        p = ((TsAclDBase) result.getField(1).getValue()).getPrincipal(name);
    }
    catch (TupleSpaceException tse) {
      // A failed read is only logged and is then reported as an unknown name.
      Debug.out(tse);
    }
    if (p == null) {
      JOptionPane.showMessageDialog(parent, "\"" + name
          + "\" is not a saved user or group (Apply new ones first)", "alert",
          JOptionPane.ERROR_MESSAGE);
      return null;
    }
    Vector perms = new Vector();
    if (_read.isSelected())
      perms.addElement(P_READ);
    if (_write.isSelected())
      perms.addElement(P_WRITE);
    if (_adminBox.isSelected())
      perms.addElement(P_ADMIN);
    // With no box checked, the entry still holds the principal, but with no permissions.
    Permission[] array = new Permission[perms.size()];
    perms.copyInto(array);
    AclEntry entry = AclFactory.createAclEntry(p, array);
    // When Deny is selected, the same checked boxes become denials.
    if (_negative.isSelected())
      entry.setNegativePermissions();
    return entry;
  }
}
