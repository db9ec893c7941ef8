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
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.NotOwnerException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Tspaces Access Control administration application that allows user
 * to update the TsAcl ACLs in the Admin tuplespace. This class extends
 * JPanel and presents the user a list of tuplespaces to choose from along
 * with their associated ACL.  The user can edit entries of the ACL
 * using the AclEntryEdit panel.
 */
public class AclList extends JPanel {

    private static final String TITLE_SPACES		= "T Spaces Names:";
    private static final String TITLE_ACL		= "ACL ";
    private static final String ACL_NAME		= "ACL for: ";

    private static final String M_EDIT 			= "Edit ACL Entry";
    private static final String M_ADD			= "Add ACL Entry";
    private static final String M_DELETE 		= "Delete ACL Entry";

    private static final int    SIZE_SPACES_WIDTH	= 140;
    private static final int    SIZE_SPACES_HEIGHT	= 150;
    private static final Dimension SIZE_SPACES 	= new Dimension(SIZE_SPACES_WIDTH, SIZE_SPACES_HEIGHT);
    private static final int    SIZE_ACL_WIDTH		= 150;
    private static final int    SIZE_ACL_HEIGHT		= 150;

    private static JFrame _frame = null;
    JList        _list = null;
    private JPanel _listSpace = null;
    private JPanel _displayAcl = null;

    /** The Table model of the current acl being displayed  */
    AclTableModel _tableModel = null;

    /** The Table of the current acl being displayed  */
    JTable _table = null;

    private JLabel _aclLabel = null;
    private TsAclDBase _aclDB = null;

    private AuthChecker _authChecker = null;

    /** The TupleSpace Admin instance  */
    private TupleSpace _admin = null;

    /** The Principal for adminuser  */
    private Principal _adminUser = null;

    /** Has any acl been modified?  */
    private boolean _modified = false;

    /** The model of the tuplespace list   */
    DefaultListModel _listModel = null;

    /** The set of acls for the tuplespaces  */
    Hashtable _aclTable = null;

    /** The set of acls that have been modified  */
    private Hashtable _modifiedAcls = new Hashtable(2);

    /** The current acl that is being displayed  */
    Acl _currentAcl = null;

    /** The current tuplespace that is selected  */
    private String _tsName = null;

    /**
     * Constructor that takes the Admin tuplespace instance and the
     * userid who is the administrator.
     * @param admin TupleSpace instance of the Admin tuplespace
     * @param adminUser Acl Principal of the adminuser (sysadmin)
     */
    public AclList(TupleSpace admin, Principal adminUser)  {
	_admin = admin;
	_adminUser = adminUser;

	/**
	 * Read in all of the tuplespace names and acls from the Admin tuplespace.
	 * The tuple is ["ACL",TupleSpaceName,TsAcl]
	 */

	_listModel = new DefaultListModel();
	_aclTable = new Hashtable(10);
	
	getSpaceList();

	_list = new JList(_listModel);
	MouseListener ml = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    // getSelectedIndex is -1 when the click leaves no item selected; nothing to show then.
		    int index = _list.getSelectedIndex();
		    if (index < 0)
			return;
		    String name = (String)_listModel.get(index);
		    Acl acl = (Acl)_aclTable.get(name);
		    doDisplayAcl(name,acl);
		}
	    };
	_list.addMouseListener(ml);
	JScrollPane scrollPane = new JScrollPane(_list);

	setLayout(new BorderLayout());
	_listSpace = new JPanel();
	_listSpace.setLayout(new BorderLayout());
	_listSpace.setBorder(BorderFactory.createTitledBorder(TITLE_SPACES));
	_listSpace.add("Center",scrollPane);
	_listSpace.setMinimumSize(SIZE_SPACES);
	_listSpace.setPreferredSize(SIZE_SPACES);
	add("West",_listSpace);

	JPanel centerp1 = new JPanel();
	centerp1.setLayout(new BorderLayout());
	centerp1.setBorder(BorderFactory.createTitledBorder(TITLE_ACL));
	_aclLabel = new JLabel(ACL_NAME,JLabel.CENTER);
	_aclLabel.setVerticalAlignment(JLabel.TOP);
	_displayAcl = new JPanel();
	centerp1.add("North",_aclLabel);
	centerp1.add("Center",_displayAcl);
	add("Center",centerp1);
	doDisplayAcl("",null);
    }

    /** Method to create a list of the tuplespace names and their acls  */
    private void getSpaceList() {
	// Only the list model is cleared; _aclTable keeps old keys, so an ACL removed from the Admin
	// space stays reachable by name until overwritten with the same name.
	_listModel.clear();
	try {
	    // Matches every ["ACL", name, TsAcl] tuple; multiRead returns one tuple whose fields each
	    // hold one matching tuple, unwrapped in the loop below.
	    Tuple template = new Tuple("ACL", new Field(String.class), new Field(com.ibm.tspaces.ac.TsAcl.class));
	    Debug.out(template);
	    Tuple result = _admin.multiRead(template);
	    Debug.out(result);
	    Enumeration enumeration = result.fields();
	    while (enumeration.hasMoreElements()) {
		Tuple telement = (Tuple)((Field)enumeration.nextElement()).getValue();
		Debug.out("Tuple="+telement);
		// Field 0 is the "ACL" tag; field 1 is the tuplespace name, which becomes both the list
		// entry and the _aclTable key.
		String name = (String)(telement.getField(1).getValue());
		Acl acl = (Acl)(telement.getField(2).getValue());
		_listModel.addElement(name);
		_aclTable.put(name,acl);    
	    }
	} catch (TupleSpaceException tse) {
	    // A failed read leaves the list empty or partly filled; no error reaches the user beyond
	    // the debug output.
	    Debug.out(tse);
	}
    }
    
    /** Determine if there has been any modification to the tuplespace acls  */
    public boolean isModified() {
	return _modified;
    }

    /** Set the modified status of the tuplespace acls  */
    public void setModified(boolean newStatus) {
	_modified = newStatus;
    }

    /** Method to refresh the list of tuplespaces and acls from the Admin tuplespace  */
    public void refresh() {
	getSpaceList();
    }


    /**
     * Method to write all modified acls back into the Admin tuplespace
     * @return false if any acl could not be written; the acls stay in the modified set, so
     *         writing again puts back any that were deleted
     */
    public boolean writeModifiedAcls() {
	boolean ok = true;
	try {
	    Debug.out("writeModifiedAcls: "+_modifiedAcls);
	    Enumeration enumeration = _modifiedAcls.elements();
	    while (enumeration.hasMoreElements()) {
		Acl updatedAcl = (Acl)enumeration.nextElement();
		// The tuple key is the ACL's own name, so it must equal the tuplespace name it was read
		// under.
		String tsName = updatedAcl.getName();
		// Delete-then-write replaces the stored tuple, so the Admin space holds at most one ACL
		// tuple for this name written here; the template matches any TsAcl under that name.
		Tuple template = new Tuple("ACL",tsName, new Field(com.ibm.tspaces.ac.TsAcl.class));
		Tuple write = new Tuple("ACL",tsName, (Serializable)updatedAcl);
		Debug.out("write:"+write);
		// A failed acl does not stop the others from being written.
		try {
		    _admin.delete(template);
		    _admin.write(write);
		}
		catch (TupleSpaceException tse) {
		    Debug.out(tse);
		    ok = false;
		}
	    }
	}
	catch (TupleSpaceException tse) {
	    Debug.out(tse);
	    ok = false;
	}
	return ok;
    }
    
    /** Display the acl information in the display area  */
    final void doDisplayAcl(String name,Acl selectedAcl) {
	_aclLabel.setText(ACL_NAME+name);
	_currentAcl = selectedAcl;
	_tsName = name;

	Debug.out("doDisplayAcl: "+name+";"+selectedAcl);
        // A fresh model on every call; a null ACL gives the empty table shown at startup.
        _tableModel = new AclTableModel(selectedAcl);

	// The table, its scroll pane and its listener are built once on the first call; later calls
	// only swap the model, so only one listener is ever attached.
	if (_table != null) {
	    _table.setModel(_tableModel);
	}
	else {
	    _table = new JTable(_tableModel);
	    JScrollPane scrollPane = new JScrollPane(_table);
	    _displayAcl.setLayout(new GridLayout(1,0));
	    MouseListener ml = new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
			// Only right-button (button 3) clicks open the popup; all other clicks are ignored.
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
			    return;
			}
			// rowAtPoint returns -1 below the last row; the cast assumes _currentAcl is a TsAcl,
			// and before any space is chosen _currentAcl is null.
			int row = _table.rowAtPoint(e.getPoint());
			String user = (String)_tableModel.getValueAt(row,0);
			String group = (String)_tableModel.getValueAt(row,1);
			Debug.out("MouseListener:"+user+";"+group);
			// The entry is looked up by the user and group columns of the clicked row; it may come
			// back null, which the add and delete actions tolerate.
			doPopupMenu(e.getComponent(),e.getX(),e.getY(),_currentAcl,row,((com.ibm.tspaces.ac.TsAcl)_currentAcl).getSpecificEntry(user,group));
		    }
		};
	        _table.addMouseListener(ml);
	    _displayAcl.add(scrollPane);
	}
	_table.setVisible(true);
	_displayAcl.setVisible(true);
	_displayAcl.repaint(getVisibleRect());
	_displayAcl.setVisible(true);
    }

    /** Display a JPopup menu to add and edit acl entries  */
    final void doPopupMenu(Component parentComponent,int x, int y, Acl current, int row,final AclEntry entry) {
	// Final copies let the anonymous listeners below capture the values at the time the menu was
	// opened.
	final AclEntry selectedEntry = entry;
	final Acl selectedAcl = current;
	final Component parent = parentComponent;
	System.out.println("DoPopupMenu");
	JPopupMenu menu = new JPopupMenu();
	menu.addSeparator();
	JMenuItem edit = new JMenuItem(M_EDIT);
	edit.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (AclList.this.doEditAclEntry(parent,selectedAcl,selectedEntry)) {
			Debug.out("Edited");
			// Each successful action rebuilds the model from the ACL so the table shows the
			// changed entries; _modified tells the caller that a save is pending.
			_tableModel = new AclTableModel(selectedAcl);
			_table.setModel(_tableModel);
			_modified = true;
		    }
		}
	    });
	menu.add(edit);
	JMenuItem add = new JMenuItem(M_ADD);
	add.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (AclList.this.doEditAclEntry(parent,selectedAcl,null)) {
			Debug.out("Added");
			_tableModel = new AclTableModel(selectedAcl);
			_table.setModel(_tableModel);
			_modified = true;
		    }

		}
	    });
	menu.add(add);
	JMenuItem delete = new JMenuItem(M_DELETE);
	delete.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (AclList.this.doDeleteAclEntry(parent,selectedAcl,selectedEntry)) {
			Debug.out("Deleted");
			_tableModel = new AclTableModel(selectedAcl);
			_table.setModel(_tableModel);
			_modified = true;
		    }
		}
	    });
	menu.add(delete);
	menu.pack();
	menu.show(parentComponent,x,y);
	menu.setVisible(true);
    }

    /** Display the edit dialog to edit an acl entry  */
    private boolean doEditAclEntry(Component parentComponent, Acl current,AclEntry entry)
    {
	AclEntryEdit aclEntryEdit = new AclEntryEdit(entry,_admin,_tsName);
	JOptionPane pane =
        new JOptionPane(aclEntryEdit,JOptionPane.PLAIN_MESSAGE,
        JOptionPane.OK_CANCEL_OPTION,null);
	JDialog dialog = pane.createDialog(parentComponent,M_EDIT);
	// The dialog is modal, so getResult runs only after the user closes it; a null result means
	// cancel and nothing is changed.
	dialog.show();
	AclEntry newentry = aclEntryEdit.getResult(parentComponent);
	Debug.out("newentry="+newentry);
	if (newentry != null) {
	    try {
		// Passing a non-null entry edits it by removing the old entry before adding the new one; a
		// null entry is a pure add.
		if (entry != null)
		    current.removeEntry(_adminUser,entry);
		current.addEntry(_adminUser,newentry);
		// Keyed by ACL name, so several edits to the same ACL are written once by
		// writeModifiedAcls.
		_modifiedAcls.put(current.getName(),current);
		return true;
	    }
	    catch (NotOwnerException noe) {
		Debug.out(noe);
		return false;
	    }
	}
	else
	    return false;
    }

    /** Delete an Acl entry from the ACL  */
    private boolean doDeleteAclEntry(Component parentComponent, Acl current,AclEntry entry) {
	try {
	    // A null entry removes nothing, yet the ACL is still marked modified and true is returned.
	    if (entry != null)
	        current.removeEntry(_adminUser,entry);
	    _modifiedAcls.put(current.getName(),current);
	    return true;
	}
	catch (NotOwnerException noe) {
	    Debug.out(noe);
	    return false;
	}
    }
    /**
     * Main method that connects to the Admin tuplespace and shows an AclList
     * object in a frame; closing the window terminates the program.
     */
    public static void main(String argv[]) {
	String host = "localhost";
	int port = ServerInfo.DEFAULT_PORT;
	String user = "sysadmin";
	String pass = "PASSWORD_PLACEHOLDER";

	// accept host, port and password as args
	if (argv.length == 0)
	    System.out.println("Syntax: java classname host port password CHECK");
	try {
	    if (argv.length > 0)
		host = argv[0];
	    if (argv.length > 1)
		port = new Integer(argv[1]).intValue();
	    if (argv.length > 2)
		pass = argv[2];
	}
	catch (Exception e) { 
	    System.out.println(e);
	    e.printStackTrace();
	    System.exit(1); 
	}

	TupleSpace admints = null;

	try { // connect to tuplespace server
	    System.out.println("Allocate Admin@"+host+":"+port);
	    // A single connection attempt makes an unreachable server fail quickly instead of
	    // retrying.
	    TupleSpace.setConnectionTries(1); // try connect once
	    admints  = new TupleSpace("Admin",host,port,null,null,user,pass);
	}
	catch (TupleSpaceException tse) {
	    System.out.println("AclList.main: Failure ="+tse);
	    // Releases TupleSpace client resources before exiting on a connection failure.
	    TupleSpace.cleanup();
	    System.exit(1);
	}
	catch (Exception e) { 
	    System.out.println(e);
	    e.printStackTrace();
	    System.exit(1);
	}
	AclList aclList = null;
	_frame = new JFrame("AclList");

	// Used for when the x-box is clicked at top of window
	WindowListener l = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    System.exit(0);
		}
	    };
	_frame.addWindowListener(l);

	// Principal for the sysadmin user
	Principal sysadminP = AclFactory.createPrincipal("sysadmin");
	aclList = new AclList(admints,sysadminP);
	_frame.getContentPane().add("Center",aclList);
	_frame.setSize(500,200);
	// pack() resizes the frame to the preferred sizes of its contents, replacing the setSize
	// above.
	_frame.pack();
	_frame.show();
    }

}
