package com.ibm.tspaces.ac.adminapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.ac.TsAcl;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.server.AuthChecker;
import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TsAclDBase;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The admin views open on what the server keeps in the space "Admin", as AdminApp builds them.
 */
public class AclAdminViewsTest {

  @Test
  public void treeAndAclListShowTheAdminSpace() throws Exception {
    TupleSpace admin = new TupleSpace("Admin", "localhost", ServerFixture.port(), null, null,
        "sysadmin", "admin");
    TsAclDBase db = (TsAclDBase) admin.read(new Tuple("ACLDB", new Field(TsAclDBase.class)))
        .getField(1).getValue();
    AuthChecker auth = new AuthChecker();
    auth.setUsers((Hashtable) admin.read(new Tuple("UsersTable", new Field(Hashtable.class)))
        .getField(1).getValue());

    AclTree tree = new AclTree(db, auth);
    assertEquals("AllUsers", tree._tree.getModel().getRoot().toString());

    AclList list = new AclList(admin, db.getPrincipal("sysadmin"));
    Acl acl = (Acl) list._aclTable.get("Admin");
    list.doDisplayAcl("Admin", acl);
    // the administrators' group entry: shown in the group column, found again by it
    assertEquals("Admin", list._tableModel.getValueAt(0, 1));
    assertNotNull(((TsAcl) acl).getSpecificEntry((String) list._tableModel.getValueAt(0, 0),
        (String) list._tableModel.getValueAt(0, 1)));
  }
}
