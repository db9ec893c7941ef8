/*
 * Switches access checks on for the shared test server. It adds user bob with a password and an
 * ACL that gives him only read on space "acltest", then checks login, reading, a refused write and
 * refused Admin access. It then widens the ACL to write and shows the new rights count only after
 * SetUpdateFlag. The finally block turns checks off again so the other tests on the same server
 * run unchecked.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;
import com.ibm.tspaces.server.util.Configuration;

import java.io.Serializable;
import java.security.Principal;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Access control through the client against the test server, switched on through its
 * configuration plus SetUpdateFlag, and off again at the end.
 */
public class AclAccessControlTest implements AclFactory.DefaultPermissions {

  @Test
  public void permissionsFollowTheAclOfTheSpace() throws Exception {
    int port = ServerFixture.port();
    // The server's Configuration object is reached in-process through TSReference, so values set
    // here are seen by the running server.
    Configuration config = (Configuration) TSReference.getRef(Configuration.class);
    TupleSpace admin = new TupleSpace("Admin", "localhost", port, null, null, "sysadmin", "admin");
    try {
      config.getSection("accesscontrol"); // makes the section if missing
      // Takes effect through the SetUpdateFlag command below, as do the users, database and ACL
      // written meanwhile.
      config.setValue("AccessControl", "CheckAccess", "true");
      // add user bob (password "pw") and an ACL of space "acltest" that lets him only read
      Hashtable users = (Hashtable) admin.read(new Tuple("UsersTable", new Field(Hashtable.class)))
          .getField(1).getValue();
      AuthChecker auth = new AuthChecker();
      auth.setUsers(users);
      // storePassword records bob in the table given to setUsers, and writeUserFileTuple stores
      // that table back in the Admin space.
      auth.storePassword("bob", "pw");
      AuthChecker.writeUserFileTuple(admin, users);
      TsAclDBase db = (TsAclDBase) admin.read(new Tuple("ACLDB", new Field(TsAclDBase.class)))
          .getField(1).getValue();
      db.putPrincipal(AclFactory.createPrincipal("bob"));
      db.addPrincipalToGroup("bob", TsAclDBase.TOP_GROUP);
      // The changed database goes back into the Admin space, where the server picks it up on the
      // update.
      TsAclDBase.writeAclDBaseTuple(admin, db);
      Principal sysadmin = AclFactory.createPrincipal("sysadmin");
      Acl acl = AclFactory.createAcl("acltest", sysadmin);
      AclEntry bobEntry = AclFactory.createAclEntry(db.getPrincipal("bob"), new Permission[] {P_READ});
      acl.addEntry(sysadmin, bobEntry);
      // Stored as ("ACL", space name, acl), the same shape AclAdminViewsTest counts for its ACLs.
      admin.write(new Tuple("ACL", "acltest", (Serializable) acl));
      // Until this command the new users, database and ACL are only tuples in the Admin space.
      admin.command("SetUpdateFlag", new Tuple());

      assertThrows(TupleSpaceException.class,
          () -> new TupleSpace("acltest", "localhost", port, null, null, "bob", "wrong"));
      TupleSpace bob = new TupleSpace("acltest", "localhost", port, null, null, "bob", "pw");
      TupleSpace sys = new TupleSpace("acltest", "localhost", port, null, null, "sysadmin", "admin");
      sys.write(new Tuple("k", 1));
      assertNotNull(bob.read(new Tuple("k", new Field(Integer.class))));
      assertThrows(TupleSpaceException.class, () -> bob.write(new Tuple("k", 2)));
      // bob has no entry granting him the Admin space, so even reading there is refused.
      assertThrows(TupleSpaceException.class,
          () -> new TupleSpace("Admin", "localhost", port, null, null, "bob", "pw")
              .read(new Tuple("UsersTable", new Field(Hashtable.class))));

      // the administrator grants Write too: once the server re-reads, bob may write
      acl.removeEntry(sysadmin, bobEntry);
      acl.addEntry(sysadmin, AclFactory.createAclEntry(db.getPrincipal("bob"), new Permission[] {P_READ, P_WRITE}));
      // The old ACL tuple is deleted first so only one ACL for acltest stays in the Admin space.
      admin.delete(new Tuple("ACL", "acltest", new Field(Acl.class)));
      admin.write(new Tuple("ACL", "acltest", (Serializable) acl));
      // Still refused: the server keeps the old rights until the next SetUpdateFlag.
      assertThrows(TupleSpaceException.class, () -> bob.write(new Tuple("k", 2)));
      admin.command("SetUpdateFlag", new Tuple());
      bob.write(new Tuple("k", 2));
      // Both tuples are now present: 1 written by sysadmin and 2 by bob.
      assertEquals(2, sys.multiRead(new Tuple("k", new Field(Integer.class))).numberOfFields());
    } finally {
      config.setValue("AccessControl", "CheckAccess", "false");
      // A second SetUpdateFlag makes the server actually drop the checks for the tests that
      // follow.
      admin.command("SetUpdateFlag", new Tuple());
    }
  }
}
