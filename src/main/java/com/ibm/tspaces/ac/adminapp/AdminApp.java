package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.AuthChecker;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.Principal;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * AdminApp.java -- Main class of Admin Application.
 * 
 * <ul>
 * <li>Allocate a TS to the host server
 * <li>Read the host ACLDB Tuple
 * </ul>
 * 
 * <ul>
 * <li>Display a tree of groups and users and a list of Acls</li>
 * <li>On Apply, rewrite the modified Tuples.</li>
 * </ul>
 */
public class AdminApp extends JPanel
{
  private static final String TITLE_LINE = "T Spaces Administration";

  private static final String BUTTON_APPLY = " Apply ";

  private static final String BUTTON_CANCEL = " Cancel ";

  private static final String BUTTON_SHUTDOWN = " Shutdown ";

  // There is only ONE AdminApp/TS server, so no need for non static variables.
  private static String _host = "localhost";

  /**
   * -1 marks an unset port; doLogin then leaves the host without a ":port" suffix.
   */
  private static int _port = -1; // -1 means the default is used

  private static String _user = "sysadmin";

  private static String _pass = "";

  private static JFrame _frame = null;

  // To update outdated ACLDB
  TsAclDBase _aclDB = null;

  Hashtable _userTable = null;

  AuthChecker _AuthChecker = null;

  // To pass permissions back to
  TupleSpace _adminTS = null;

  AclTree _aclTree = null;

  AclList _aclList = null;

  /*
   * BorderLayout: east AclList _aclList south JButton Apply / Cancel /
   * Shutdown center AclTree _aclTree north JLabel Title
   */
  /**
   * Allocate a TS to the host server Allocate the frame and connect user and
   * buttons to the displays.
   */
  public AdminApp()
  {
    if (!doLogin()) {
      JOptionPane.showMessageDialog(this, "Unable to Login to the T Spaces Server", "alert",
          JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    // The login name must also be a principal in the ACL database; the list is built for this
    // principal.
    Principal sysadmin = _aclDB.getPrincipal(_user);
    Debug.out("sysadmin=" + sysadmin);
    _aclTree = new AclTree(_aclDB, _AuthChecker);
    _aclList = new AclList(_adminTS, sysadmin);
    setLayout(new BorderLayout());
    JLabel title = new JLabel(TITLE_LINE, JLabel.CENTER);
    // add(title) already puts the label in the panel, and the outer add then places it at North.
    add("North", add(title));
    _aclTree.setSize(300, 200);
    add("Center", _aclTree);
    _aclList.setSize(300, 200);
    add("East", _aclList);
    setupButtons();
  }

  /**
   * The three buttons: Apply, Cancel, Shutdown.
   */
  private void setupButtons()
  {
    JButton apply = new JButton(BUTTON_APPLY);
    JButton cancel = new JButton(BUTTON_CANCEL);
    JButton shutdown = new JButton(BUTTON_SHUTDOWN);
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
    setFont(new Font("Dialog", Font.BOLD, 15));
    panel.add(apply);
    apply.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        saveAction();
      }
    });
    panel.add(cancel);
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Debug.out("Cancel");
        // Cancel drops unsaved changes; nothing is written back to the space.
        TupleSpace.cleanup();
        System.exit(0);
      }
    });
    panel.add(shutdown);
    shutdown.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Debug.out("Shutdown");
        try {
          TupleSpace.shutdown(_host, _port == -1 ? ServerInfo.DEFAULT_PORT : _port, _user, _pass);
          TupleSpace.cleanup();
        }
        catch (Exception tse) {
          Debug.out(tse);
        }
        System.exit(0);
      }
    });
    add("South", panel);
  }

  /**
   * Save modified ACL and ACLDB to Tuple space. Set the updateFlag to enable
   * the Acl services to relock the TS and re-cache.
   */
  protected void saveAction()
  {
    Debug.out("Save");
    try {
      // if user tree or List tree are modified, save by rewriting
      // ACLDB tuple and/or for each modified Acl, rewrite the Acl tuple.
      if (_aclTree.isModified() || _aclList.isModified()) {
        Debug.out("need to save state");
        // Both the users table and the ACL database are rewritten whenever either view changed,
        // since a tree edit can touch either store.
        AuthChecker.writeUserFileTuple(_adminTS, _userTable);
        TsAclDBase.writeAclDBaseTuple(_adminTS, _aclDB);
        // A failed write keeps both views modified, so Apply can be pressed again.
        if (_aclList.isModified() && !_aclList.writeModifiedAcls()) {
          JOptionPane.showMessageDialog(this, "Unable to save the ACLs", "alert",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        // Activate the new status.
        _adminTS.command("SetUpdateFlag", new Tuple());
        _aclTree.setModified(false);
        _aclList.setModified(false);
      }
      // Refresh the current list of acls to catch dependencies.
      _aclList.refresh();
    }
    catch (TupleSpaceException tse) {
      Debug.out(tse);
      JOptionPane.showMessageDialog(this, "Unable to save the changes: " + tse.getMessage(), "alert",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  private boolean doLogin()
  {
    // An empty password means none was given on the command line, so the login dialog asks for
    // everything.
    if (_pass.equals("")) {
      LoginDialog login = new LoginDialog(_frame);
      // The port is folded into the host string as "host:port" so the dialog shows one field; the
      // port is then read back from the dialog.
      if (_port != -1)
        _host += ":" + _port;
      login.setLoginDefaults(_host, _user, _pass);
      login.setVisible(true);
      _host = login.getHost();
      _port = login.getPort();
      _user = login.getUser();
      _pass = login.getPassword();
    }
    Debug.out("Host=" + _host);
    Debug.out("Port=" + _port);
    Debug.out("User=" + _user);
    // Allocate a TupleSpace to the host and connect, as user:password
    // and read ACLDB and the user table (as Tuple objects)
    TupleSpace.setConnectionTries(1);
    System.out.println("Allocate Admin@" + _host + ":" + _port);
    try {
      _adminTS = new TupleSpace("Admin", _host, _port, null, null, _user, _pass);
      Tuple t1 = new Tuple("ACLDB", new Field(TsAclDBase.class));
      System.out.println("Read TSAclDBase");
      Tuple result = _adminTS.read(t1);
      System.out.println("Tuple=" + result);
      _aclDB = (TsAclDBase) result.getField(1).getValue();
      // initial password caching
      _AuthChecker = new AuthChecker();
      Tuple t2 = new Tuple("UsersTable", new Field(Hashtable.class));
      System.out.println("Read userTable");
      Tuple result2 = _adminTS.read(t2);
      System.out.println("Tuple=" + result2);
      _userTable = (Hashtable) result2.getField(1).getValue();
      _AuthChecker.setUsers(_userTable);
      // Only TupleSpaceException is caught; a missing tuple that makes read return null ends in a
      // NullPointerException that reaches main.
      return true;
    }
    catch (TupleSpaceException tse) {
      Debug.out(tse);
      return false;
    }
  }

  // -------------------------------------------------------------------------
  // main
  public static void main(String[] argv)
  {
    if (argv.length == 0) {
      System.out.println("Syntax:  [ -h ServerHost]  [-p port] userid/password");
    }
    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals("-D")) {
        Debug.setDebugOn(true);
      }
      else if (argv[i].equals("-h")) {
        // "-h" and "-p" read the next argument; given as the last argument they throw
        // ArrayIndexOutOfBoundsException before the try below.
        _host = argv[++i];
      }
      else if (argv[i].equals("-p")) {
        _port = Integer.parseInt(argv[++i]);
      }
      else {
        _user = argv[i];
        int n;
        // "user/pass" splits at the first slash, so "sysadmin/abc/d" gives user "sysadmin" and
        // password "abc/d"; a leading slash (n == 0) keeps the whole argument as the user name.
        if ((n = _user.indexOf('/')) > 0) {
          _pass = _user.substring(n + 1);
          _user = _user.substring(0, n);
        }
      }
    }
    System.out.println("Host=" + _host + " User=" + _user);
    try {
      _frame = new JFrame(TITLE_LINE);
      WindowListener l = new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          System.exit(0);
        }
      };
      _frame.addWindowListener(l);
      AdminApp app = new AdminApp();
      _frame.getContentPane().add("Center", app);
      _frame.setSize(800, 200);
      _frame.pack();
      _frame.setVisible(true);
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      System.exit(1);
    }
  }
}
