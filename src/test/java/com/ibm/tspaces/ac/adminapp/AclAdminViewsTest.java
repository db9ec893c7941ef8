/*
 * Builds the admin views, AclTree and AclList, from what the server keeps in the space "Admin":
 * the ACL database, the users table and the ACL tuples. It checks what they show, that a tree
 * built after sysadmin leaves ADMIN_GROUP copes with a press off its rows, and that AclList
 * reports a failed ACL write yet writes the rest and retries it. It also checks that a failed
 * Apply in AdminApp shows a dialog and leaves the change pending.
 */
package com.ibm.tspaces.ac.adminapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAcl;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.server.AuthChecker;
import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.security.Principal;
import java.util.Hashtable;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * The admin views open on what the server keeps in the space "Admin", as AdminApp builds them.
 */
public class AclAdminViewsTest {

  @Test
  public void treeAndAclListShowTheAdminSpace() throws Exception {
    // Logs in as sysadmin because the Admin space holds the ACL database and users table.
    TupleSpace admin = new TupleSpace("Admin", "localhost", ServerFixture.port(), null, null,
        "sysadmin", "admin");
    // The database is the value in field 1 of the tuple keyed "ACLDB". The users table below is
    // read the same way.
    TsAclDBase db = (TsAclDBase) admin.read(new Tuple("ACLDB", new Field(TsAclDBase.class)))
        .getField(1).getValue();
    AuthChecker auth = new AuthChecker();
    auth.setUsers((Hashtable) admin.read(new Tuple("UsersTable", new Field(Hashtable.class)))
        .getField(1).getValue());

    // AclTree takes its groups from db and its users from auth, and with the server's data its
    // root shows AllUsers.
    AclTree tree = new AclTree(db, auth);
    assertEquals("AllUsers", tree._tree.getModel().getRoot().toString());

    // AclList loads the ACLs kept in the Admin space into _aclTable, where each ACL is found by
    // its name.
    AclList list = new AclList(admin, db.getPrincipal("sysadmin"));
    Acl acl = (Acl) list._aclTable.get("Admin");
    list.doDisplayAcl("Admin", acl);
    // the administrators' group entry: shown in the group column, found again by it
    assertEquals("Admin", list._tableModel.getValueAt(0, 1));
    // The first two columns of the row go back into getSpecificEntry, which must find the entry
    // they came from.
    assertNotNull(((TsAcl) acl).getSpecificEntry((String) list._tableModel.getValueAt(0, 0),
        (String) list._tableModel.getValueAt(0, 1)));
  }

  @Test
  public void treeWithoutSecondLevelOpensAndIgnoresPressesOffItsRows() {
    TsAclDBase db = new TsAclDBase("sysadmin");
    db.removePrincipalFromGroup("sysadmin", TsAclDBase.ADMIN_GROUP);
    // The test has no assertion: it passes if building the tree and handling the press below throw
    // nothing.
    AclTree tree = new AclTree(db, new AuthChecker());
    // a right press below the rows: no path, no menu
    tree._tree.dispatchEvent(new MouseEvent(tree._tree, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON3_MASK, 5, 500, 1, true, MouseEvent.BUTTON3));
  }

  @Test
  public void failedAclWriteIsReportedAndTheOthersAreWritten() throws Exception {
    TupleSpace admin = new TupleSpace("Admin", "localhost", ServerFixture.port(), null, null,
        "sysadmin", "admin");
    // This client throws on its first write only and passes later writes to the server, so exactly
    // one of the two ACL writes fails.
    TupleSpace failOnce = new TupleSpace("Admin", "localhost", ServerFixture.port(), null, null,
        "sysadmin", "admin") {
      boolean _failed = false;

      public TupleID write(Tuple t) throws TupleSpaceException {
        if (!_failed) {
          _failed = true;
          throw new TupleSpaceException("ServerException", "refused");
        }
        return super.write(t);
      }
    };
    Principal sysadmin = AclFactory.createPrincipal("sysadmin");
    AclList list = new AclList(failOnce, sysadmin);
    // _modifiedAcls is private. Filling it through reflection makes two ACLs pending without going
    // through the UI.
    java.lang.reflect.Field f = AclList.class.getDeclaredField("_modifiedAcls");
    f.setAccessible(true);
    Hashtable modified = (Hashtable) f.get(list);
    modified.put("aclw1", AclFactory.createAcl("aclw1", sysadmin));
    modified.put("aclw2", AclFactory.createAcl("aclw2", sysadmin));
    try {
      // writeModifiedAcls returns false when a write failed but carries on with the other, so one
      // ACL reaches the server.
      assertFalse(list.writeModifiedAcls());
      assertEquals(1, admin.countN(new Tuple("ACL", "aclw1", new Field(TsAcl.class)))
          + admin.countN(new Tuple("ACL", "aclw2", new Field(TsAcl.class))));
      // writing again puts back the one that failed
      assertTrue(list.writeModifiedAcls());
      // A total of 2 shows that the retry adds the missing ACL without a second copy of the first.
      assertEquals(2, admin.countN(new Tuple("ACL", "aclw1", new Field(TsAcl.class)))
          + admin.countN(new Tuple("ACL", "aclw2", new Field(TsAcl.class))));
    } finally {
      // Removes both test ACLs from the shared Admin space even when an assertion failed.
      admin.delete(new Tuple("ACL", "aclw1", new Field(TsAcl.class)));
      admin.delete(new Tuple("ACL", "aclw2", new Field(TsAcl.class)));
    }
  }

  @Test
  public void failedApplyIsShownAndStaysPending() throws Exception {
    // as "AdminApp -p port sysadmin/admin" sets them
    java.lang.reflect.Field pass = AdminApp.class.getDeclaredField("_pass");
    java.lang.reflect.Field port = AdminApp.class.getDeclaredField("_port");
    pass.setAccessible(true);
    port.setAccessible(true);
    pass.set(null, "admin");
    port.set(null, ServerFixture.port());
    AdminApp app = new AdminApp();
    // the server refuses to change the Admin space
    app._adminTS = new TupleSpace("Admin", "localhost", ServerFixture.port(), null, null,
        "sysadmin", "admin") {
      // Every delete through this client throws, so Apply cannot complete.
      public int delete(SuperTuple t) throws TupleSpaceException {
        throw new TupleSpaceException("ServerException", "refused");
      }
    };
    // Marks the tree as changed so saveAction has something to apply.
    app._aclTree.setModified(true);
    // saveAction runs on its own thread because it may not return while its message dialog is
    // open. The test thread looks for the dialog meanwhile.
    Thread apply = new Thread(app::saveAction);
    apply.start();
    JDialog shown = null;
    // Polls at most 50 times at 100 ms, about 5 s, for any showing JDialog.
    for (int i = 0; i < 50 && shown == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          shown = (JDialog) w;
        }
      }
    }
    if (shown != null) {
      // The dialog is disposed before the join so that a saveAction waiting on it can return.
      shown.dispose();
    }
    apply.join(5000);
    assertNotNull(shown, "no message after a failed Apply");
    // The failed Apply leaves the tree marked modified, so the change stays pending for another
    // try.
    assertTrue(app._aclTree.isModified());
  }
}
