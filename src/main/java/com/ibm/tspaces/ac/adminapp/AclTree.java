package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.AuthChecker;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * AclTree.java -- Constructs a tree of principals (users or groups) and
 * enforces their group hierarchy relationships.
 */
public class AclTree extends JPanel
{
  private static final String TITLE_LINE = "  Group and User Hierarchy  ";

  private static final Dimension SIZE_MIN = new Dimension(250, 100);

  private static TupleSpace _ts = null;

  JTree _tree = null;

  private DefaultTreeModel _treeModel = null;

  private TsAclDBase _aclDB = null;

  private AuthChecker _authChecker = null;

  private boolean _modified = false;

  private AclFolder _firstGroup = null;

  /**
   * Build an interim structure.
   */
  public AclTree(TsAclDBase aclDB, AuthChecker authck)
  {
    _aclDB = aclDB;
    _authChecker = authck;
    Group topGroup = aclDB.getTopGroup();
    Debug.out("Top=" + topGroup);
    AclFolder topFolder = new AclFolder(topGroup);
    // Now, add new Tree one level at a time, with Users
    // at the bottom rather than the top.
    addMembers(topFolder, topGroup, 0);
    // Construct a browsable tree from this structure.
    _treeModel = new DefaultTreeModel(topFolder);
    // The model is built from the finished folder structure, so the JTree shows every level added
    // by addMembers above.
    _tree = new JTree(_treeModel);
    // Add the listener to catch right mouse clicks
    MouseListener ml = new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // Null when the press lands outside any row; no menu is shown then.
        TreePath selPath = _tree.getPathForLocation(e.getX(), e.getY());
        // Only right-button presses on a row open the menu; other presses fall through to the
        // JTree's own selection handling.
        if (selPath != null && (e.getModifiers() & e.BUTTON3_MASK) != 0) {
          /* Adjust menu according to the path level. */
          doPopupMenu(_tree, e.getX(), e.getY(), selPath);
        }
      }
    };
    _tree.addMouseListener(ml);
    // Expand the first group below the top level; there is none when no member of the top group
    // has members of its own.
    if (_firstGroup != null) {
      TreePath defaultSel = new TreePath(this._firstGroup.getPath());
      _tree.expandPath(defaultSel);
    }
    JScrollPane scrollPane = new JScrollPane(_tree);
    setBorder(BorderFactory.createTitledBorder(TITLE_LINE));
    setLayout(new BorderLayout());
    add("Center", scrollPane);
    setMinimumSize(SIZE_MIN);
    setPreferredSize(SIZE_MIN);
  }

  // -------------------------------------------------------------------------
  // general functions

  public boolean isModified()
  {
    return _modified;
  }

  public void setModified(boolean newStatus)
  {
    _modified = newStatus;
  }

  // -------------------------------------------------------------------------
  // methods

  /**
   * Recursively add new members at this level
   */
  private void addMembers(AclFolder folder, Group current, int level)
  {
    // Every member is cast to Group below, so users are expected to be Group principals too; a
    // plain Principal member would throw ClassCastException.
    Enumeration enumeration = current.members();
    while (enumeration.hasMoreElements()) {
      // Perform the individual operation on the member.
      Principal nextP = (Principal) enumeration.nextElement();
      Debug.out("Group/user=" + nextP);
      AclFolder next = new AclFolder(((Group) nextP));
      // Keeps the first member found one level below the top, which the constructor expands by
      // default. Calls with level -1 never reach 1 through -1, 0, so additions made after
      // construction never replace it.
      if (_firstGroup == null && level == 1) {
        _firstGroup = next;
      }
      folder.add(next);
      // Recursion has no visited set, so a group that contains itself, directly or through others,
      // recurses until the stack overflows.
      addMembers(next, (Group) nextP, level + 1);
    }
  }

  /**
   * Add new PopupMenu onto this tree
   */
  final void doPopupMenu(Component parentComponent, int x, int y,
      TreePath selPath)
  {
    /* Adjust menu according to the path level. */
    int n = selPath.getPathCount() - 1;
    final AclFolder selected = (AclFolder) selPath.getPathComponent(n);
    final AclFolder parent = (n == 0) ? null : (AclFolder) selPath
        .getPathComponent(n - 1);
    Debug.out("DoPopupMenu");
    JPopupMenu menu = new JPopupMenu();
    menu.addSeparator();
    JMenuItem add = new JMenuItem("Add Existing User or Group");
    add.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // This action reloads the model itself, so unlike the other items the caller only marks
        // the tree modified.
        if (doAddExistingToGroup(selected)) {
          Debug.out("Added");
          _modified = true;
        }
      }
    });
    menu.add(add);

    JMenuItem addNewU = new JMenuItem("Add New User");
    addNewU.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Debug.out("Add New User");
        if (doAddNewUser(selected)) {
          // Folders were added directly to the nodes, so the model must be reloaded before the
          // JTree shows the change.
          _treeModel.reload();
          _modified = true;
        }
      }
    });
    menu.add(addNewU);

    JMenuItem addNewG = new JMenuItem("Add New Group");
    addNewG.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Debug.out("Add New Group");
        if (doAddNewGroup(selected)) {
          _treeModel.reload();
          _modified = true;
        }
      }
    });
    menu.add(addNewG);

    // The top group cannot be removed because there is no parent group to remove it from.
    if (parent != null) {
      JMenuItem remove = new JMenuItem("Remove User/Group");
      remove.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Debug.out("Remove");
          if (doRemoveGroup(selected, parent)) {
            _treeModel.reload();
            _modified = true;
          }
        }
      });
      menu.add(remove);
    }
    // Password setting is offered for any non-top node; doSetPassword rejects names that are not
    // users.
    if (parent != null) {
      JMenuItem setpassword = new JMenuItem("Set User Password");
      setpassword.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Debug.out("Set User Password");
          if (doSetPassword(selected)) {
            _modified = true;
          }
        }
      });
      menu.add(setpassword);
    }
    menu.pack();
    menu.show(parentComponent, x, y);
    menu.setVisible(true);
  }

  /**
   * Add Existing user to Group
   * 
   * @return false if nothing was modified
   */
  protected boolean doAddExistingToGroup(AclFolder selected)
  {
    Debug.out("Add to: " + selected.getPrincipal());
    String add = JOptionPane.showInputDialog(this,
        "Please enter existing User or group name");
    Debug.out(add);
    // A null answer means the dialog was cancelled; nothing changes and false is returned.
    if (add != null) {
      // Make sure this is an actual existing user.
      Principal addP = _aclDB.getPrincipal(add);
      if (addP == null) {
        JOptionPane.showMessageDialog(this,
            "Not an Existing User or Group", "alert",
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // The database is updated before the tree, so the display mirrors what will be written on
      // Apply.
      _aclDB.addPrincipalToGroup(add, selected.getPrincipal().getName());
      // insert into the tree
      AclFolder newFolder = new AclFolder((Group) addP);
      selected.add(newFolder);
      // Level -1 counts -1, 0, 1 as it descends, so a group three or more levels deep inside the
      // added principal can still reach level 1 and set _firstGroup if it is still null.
      addMembers(newFolder, (Group) addP, -1);
      Debug.out(selected.getPrincipal());
      // Scroll the new node into view.
      _treeModel.reload();
      TreePath path = new TreePath(newFolder.getPath());
      _tree.scrollPathToVisible(path);
      return true;
    }
    else {
      return false;
    }
  }

  protected boolean doAddNewGroup(AclFolder selected)
  {
    Debug.out("Add Group to: " + selected.getPrincipal());
    String add = JOptionPane.showInputDialog(this, "Please enter new group name");
    Debug.out(add);
    if (add != null) {
      // Make sure this isn't already an existing Group or User name alias.
      Principal addP = _aclDB.getPrincipal(add);
      // Names are shared between users and groups, so any existing principal blocks the new group
      // name.
      if (addP != null) {
        JOptionPane.showMessageDialog(this, "Group " + add + " already exists", "alert",
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // Create new Principal in the AclDBase
      addP = AclFactory.createPrincipal(add);
      _aclDB.putPrincipal(addP);
      // Insert into the tree
      _aclDB.addPrincipalToGroup(add, selected.getPrincipal().getName());
      AclFolder newFolder = new AclFolder((Group) addP);
      selected.add(newFolder);
      addMembers(newFolder, (Group) addP, -1);
      Debug.out(selected.getPrincipal());
      return true;
    }
    else {
      return false;
    }
  }

  protected boolean doAddNewUser(AclFolder selected)
  {
    Debug.out("Add User to: " + selected.getPrincipal());
    String add = JOptionPane.showInputDialog(this, "Please enter new Userid");
    // The password starts empty, so the null check below always passes for it; a real password is
    // set later through Set User Password.
    String password = "";
    Debug.out("User=" + add + "/" + password);
    if ((add != null) && (password != null)) {
      // Make sure this isn't already an existing users name.
      if (_authChecker.contains(add)) {
        JOptionPane.showMessageDialog(this, "User " + add + " already exists.", "alert",
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // Make sure this isn't already an existing Principal name.
      Principal addP = _aclDB.getPrincipal(add);
      if (addP != null) {
        JOptionPane.showMessageDialog(this, "User " + add
            + " already exists as a Group name", "alert", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // The password entry is stored before the principal is created, so a failure later on leaves
      // a user with no principal.
      _authChecker.storePassword(add, password);
      // Create new Principal in the AclDBase
      addP = AclFactory.createPrincipal(add);
      _aclDB.putPrincipal(addP);
      // Insert into the tree
      _aclDB.addPrincipalToGroup(add, selected.getPrincipal().getName());
      AclFolder newFolder = new AclFolder((Group) addP);
      selected.add(newFolder);
      addMembers(newFolder, (Group) addP, -1);
      Debug.out(selected.getPrincipal());
      return true;
    }
    else {
      return false;
    }
  }

  protected boolean doRemoveGroup(AclFolder selected, AclFolder parent)
  {
    try {
      Debug.out("Remove " + selected.getPrincipal() + " from "
          + parent.getPrincipal());
      // Only the membership under this parent is removed; the principal stays in the database and
      // in any other groups that hold it.
      _aclDB.removePrincipalFromGroup(selected.getPrincipal().getName(), parent
          .getPrincipal().getName());
      Debug.out(selected.getPrincipal());
      Debug.out(parent.getPrincipal());
      // The node is detached from the model directly, so the caller reloads the model for the
      // JTree to notice.
      selected.removeFromParent();
      TreePath path = new TreePath(parent.getPath());
      _tree.scrollPathToVisible(path);
      return true;
    }
    catch (Exception e) {
      Debug.out(e);
      return false;
    }
  }

  protected boolean doSetPassword(AclFolder selected)
  {
    try {
      Debug.out("Set Password for " + selected.getPrincipal());
      String password = JOptionPane.showInputDialog(this, "Please enter new Password");
      String user = selected.getPrincipal().getName();
      Debug.out("User=" + user);
      // user comes from an existing principal, so in practice only a cancelled dialog, with a null
      // password, skips the update.
      if ((user != null) && (password != null)) {
        // Make sure that $user$ is indeed already a User name.
        if (!_authChecker.contains(user)) {
          JOptionPane.showMessageDialog(this, "Principal " + user
              + " is not a User.", "alert", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // Make sure that this one is indeed a User previously setup.
        Principal userP = _aclDB.getPrincipal(user);
        if (userP == null) {
          JOptionPane.showMessageDialog(this, "User " + user
              + " does not exist", "alert", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        _authChecker.storePassword(user, password);
        return true;
      }
    }
    catch (Exception e) {
      Debug.out(e);
    }
    return false;
  }

  // -------------------------------------------------------------------------
  // main

  public static void main(String[] argv)
  {
    String host = "localhost";
    int port = ServerInfo.DEFAULT_PORT;
    String user = "sysadmin";
    String pass = "PASSWORD_PLACEHOLDER";
    if (argv.length == 0) {
      System.out.println("Syntax: java classname host port password CHECK");
    }
    try {
      if (argv.length > 0) {
        host = argv[0];
      }
      if (argv.length > 1) {
        port = Integer.parseInt(argv[1]);
      }
      if (argv.length > 2) {
        pass = argv[2];
      }
    }
    catch (Exception e) {
      Debug.out(e);
      e.printStackTrace();
      System.exit(1);
    }

    // Allocate a TupleSpace to the host and connect, as user:password
    // and read ACLDB and authDB Hashtable as Tuple objects.
    TupleSpace ts = null;
    // required input to constructor
    TsAclDBase aclDB = null;
    Hashtable userTable = null;
    AuthChecker authChecker = null;
    try {
      Debug.out("Allocate Admin@" + host + ":" + port);
      // One connection attempt only, so a wrong host or port fails at once instead of retrying.
      TupleSpace.setConnectionTries(1);
      ts = new TupleSpace("Admin", host, port, null, null, user, pass);
      _ts = ts;
      // The template matches the tuple named ACLDB whose second field holds a TsAclDBase; field 1
      // of the result is that object.
      Tuple t1 = new Tuple("ACLDB", new Field(TsAclDBase.class));
      Debug.out("Read TSAclDBase");
      Tuple result = ts.read(t1);
      Debug.out("Tuple=" + result);
      aclDB = (TsAclDBase) result.getField(1).getValue();
      // initial password caching
      authChecker = new AuthChecker();
      // The users table is read as a Hashtable and handed to AuthChecker, which checks names and
      // stores passwords for this tool.
      Tuple t2 = new Tuple("UsersTable", new Field(Hashtable.class));
      Debug.out("Read userTable");
      Tuple result2 = ts.read(t2);
      Debug.out("Tuple=" + result2);
      userTable = (Hashtable) result2.getField(1).getValue();
      authChecker.setUsers(userTable);
    }
    catch (TupleSpaceException tse) {
      Debug.out("AclTree.main: Failure =" + tse);
      TupleSpace.cleanup();
      System.exit(1);
    }
    catch (Exception e) {
      Debug.out(e);
      System.exit(1);
    }

    AclTree aclTree = null;
    JFrame frame = new JFrame("AclTree");
    WindowListener l = new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }
    };
    frame.addWindowListener(l);
    aclTree = new AclTree(aclDB, authChecker);
    frame.getContentPane().add("Center", aclTree);
    frame.pack();
    frame.setVisible(true);
  }
}
