package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAcl;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;
import com.ibm.tspaces.server.util.Configuration;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * AdminManager -- the server's access control. It keeps in the space "Admin":
 * <ul>
 * <li>["ACLDB", TsAclDBase] the users and groups,
 * <li>["UsersTable", Hashtable] user -> password key,
 * <li>["ACL", tsName, Acl] one ACL for each protected space.
 * </ul>
 * They are cached and read again once the update count has changed (SetUpdateFlag),
 * and so is the switch: access control is on when the config says
 * [AccessControl] CheckAccess=true; when off,
 * every login and every command is allowed. A space without an ACL is open to every user
 * that logged in; the administrator ([AccessControl] AdminUser, default sysadmin, password
 * "admin" until changed) and the internal user "SuperUser" pass every check.
 */
public class AdminManager implements AclFactory.DefaultPermissions, TSLogTypes
{
  public static final String SUPER_USER = "SuperUser";

  private static final String NO_CLIENT_ID = "ignore client id";

  private static final String DEFAULT_ADMIN_PASSWORD = "admin";

  /**
   * init sets this only after seed, so during seeding getRef is null and TsAcl.memberOf uses the
   * groups stored in the ACL.
   */
  private static AdminManager _ref = null;

  private TS _adminTS = null;

  private Configuration _config = null;

  private String _adminUser = "sysadmin";

  private boolean _checkAccess = false;

  private AuthChecker _authChecker = new AuthChecker();

  private TsAclDBase _aclDB = null;

  /** tsName -> Acl */
  private Hashtable _acls = new Hashtable();

  /**
   * The count is incremented without a lock, and refresh compares it to _readCount; volatile makes
   * each increment visible to the next check.
   */
  private volatile int _updateCount = 0;

  /** The update count of the cached tuples; -1 = never read */
  private int _readCount = -1;

  private static final String _className = "com.ibm.tspaces.server.AdminManager";

  private static final TSLogger _log = TSLogger.getLogger();

  private AdminManager(TSServer server, Configuration config)
  {
    _adminTS = server.admin();
    _config = config;
    if (config != null) {
      _adminUser = config.getStringValue("AccessControl", "AdminUser", _adminUser);
      _checkAccess = config.getBooleanValue("AccessControl", "CheckAccess", false);
    }
    // This is a default database for the admin user. It is replaced at the first refresh when an
    // "ACLDB" tuple exists in "Admin".
    _aclDB = new TsAclDBase(_adminUser);
  }

  /**
   * Create the singleton once the space "Admin" exists: put the default users table,
   * ACL database and ACL of "Admin" there when they are missing. They are read at the
   * first login or check, so that ACLs the server writes while it starts (TSFileStore)
   * are seen.
   */
  public static AdminManager init(TSServer server, Configuration config)
  {
    AdminManager am = new AdminManager(server, config);
    am.seed();
    _ref = am;
    if (TSLogger.traceOn)
      _log.text(TS_LOW | TS_AUTH, _className, "init", "Access control " + (am._checkAccess ? "on" : "off"));
    return am;
  }

  public static AdminManager getRef()
  {
    return _ref;
  }

  /**
   * @return the server's AuthChecker, with the current users table
   */
  public static AuthChecker getAuthChecker()
  {
    AdminManager am = _ref;
    if (am == null)
      return new AuthChecker(); // no server: access control is off
    am.refresh();
    return am._authChecker;
  }

  public TsAclDBase getAclDBase()
  {
    refresh();
    return _aclDB;
  }

  /**
   * The tuples in "Admin" were changed: read them again before the next check.
   */
  public void incrementUpdateCount()
  {
    _updateCount++;
  }

  /**
   * May user run a command that needs attrs on the space ts?
   * 
   * @return true if allowed
   */
  public boolean checkAccess(TS ts, AccessAttribute[] attrs, String user)
  {
    // The super user and the admin user pass before any refresh, even with access control on. An
    // empty attribute list needs nothing.
    if (attrs == null || attrs.length == 0 || SUPER_USER.equals(user) || _adminUser.equals(user))
      return true;
    Acl acl;
    Principal p;
    // The lookups run under the lock, but the check runs on the ACL taken here, so a refresh that
    // replaces _acls does not disturb it.
    synchronized (this) {
      refresh();
      if (!_checkAccess)
        return true;
      acl = (Acl) _acls.get(ts.getTSName());
      if (acl == null)
        return true;
      p = (user == null) ? null : _aclDB.getPrincipal(user);
    }
    // An unknown or null user gets a bare principal (named "null" for null), so only entries
    // naming it exactly apply.
    if (p == null)
      p = AclFactory.createPrincipal(String.valueOf(user));
    for (int i = 0; i < attrs.length; i++) {
      String name = attrs[i].getName();
      boolean ok;
      // Every attribute must pass; the first one refused denies the command.
      if (name.equals("Owner"))
        ok = (acl instanceof TsAcl) && ((TsAcl) acl).isOwner(p);
      else
        ok = acl.checkPermission(p, permission(name));
      if (!ok) {
        if (TSLogger.traceOn)
          _log.text(TS_LOW | TS_AUTH, _className, "checkAccess", "Denied " + name + " on "
              + ts.getTSName() + " to " + user);
        return false;
      }
    }
    return true;
  }

  private static Permission permission(String attrName)
  {
    if (attrName.equals("Read"))
      return P_READ;
    if (attrName.equals("Write"))
      return P_WRITE;
    // Any name other than Read or Write, including "Admin", maps to P_ADMIN.
    return P_ADMIN;
  }

  /**
   * Write the default tuples that are missing from "Admin".
   */
  private void seed()
  {
    try {
      // Each default tuple is checked on its own, so existing ones are never overwritten. The
      // admin user starts with password "admin"; anonymous is stored too.
      if (read(new Tuple("UsersTable", new Field(Hashtable.class))) == null) {
        Hashtable users = new Hashtable();
        _authChecker.setUsers(users);
        _authChecker.storePassword(_adminUser, DEFAULT_ADMIN_PASSWORD);
        _authChecker.storePassword("anonymous", "");
        write(new Tuple("UsersTable", users));
      }
      if (read(new Tuple("ACLDB", new Field(TsAclDBase.class))) == null) {
        write(new Tuple("ACLDB", _aclDB));
      }
      if (read(new Tuple("ACL", "Admin", new Field(Acl.class))) == null) {
        Principal admin = AclFactory.createPrincipal(_adminUser);
        Permission[] all = { P_READ, P_WRITE, P_ADMIN };
        Acl acl = AclFactory.createAcl("Admin", admin);
        // The ACL of "Admin" is owned by the admin user and grants all three permissions to the
        // database's admin group.
        AclEntry entry = AclFactory.createAclEntry(_aclDB.getPrincipal(TsAclDBase.ADMIN_GROUP), all);
        acl.addEntry(admin, entry);
        write(new Tuple("ACL", "Admin", (Serializable) acl));
      }
    }
    catch (Exception e) {
      // Failures are only logged; the server goes on without the missing defaults.
      _log.exception(TS_LOW | TS_AUTH, _className, "seed", e);
    }
  }

  /**
   * Read the ACL database, the users table and the ACLs again if the update count changed.
   */
  private synchronized void refresh()
  {
    // The count is read once, so an increment during this refresh leaves the counts unequal and
    // the next call reads again.
    int count = _updateCount;
    if (count == _readCount)
      return;
    // The count is marked as read before the reads, so a failed read is not retried until the next
    // update.
    _readCount = count;
    if (_config != null)
      _checkAccess = _config.getBooleanValue("AccessControl", "CheckAccess", false);
    _authChecker.setCheckAccess(_checkAccess);
    try {
      SuperTuple t = read(new Tuple("ACLDB", new Field(TsAclDBase.class)));
      if (t != null)
        _aclDB = (TsAclDBase) t.getField(1).getValue();
      t = read(new Tuple("UsersTable", new Field(Hashtable.class)));
      if (t != null)
        _authChecker.setUsers((Hashtable) t.getField(1).getValue());
      Hashtable acls = new Hashtable();
      // Scan answers with one field per matching ["ACL", name, Acl] tuple: field 1 is the space
      // name and field 2 the ACL.
      SuperTuple all = _adminTS.command("Scan", new Tuple("ACL", new Field(String.class), new Field(
          Acl.class)), NO_CLIENT_ID, null, SUPER_USER);
      if (all != null) {
        Enumeration e = all.fields();
        while (e.hasMoreElements()) {
          SuperTuple aclTuple = (SuperTuple) ((Field) e.nextElement()).getValue();
          acls.put(aclTuple.getField(1).getValue(), aclTuple.getField(2).getValue());
        }
      }
      // The map is replaced whole, so a space whose ACL tuple was removed becomes open. On an
      // error the old map stays.
      _acls = acls;
      if (TSLogger.traceOn)
        _log.text(TS_LOW | TS_AUTH, _className, "refresh", "Read " + _aclDB + " ACLs=" + _acls.keySet());
    }
    catch (TupleSpaceException tse) {
      _log.exception(TS_LOW | TS_AUTH, _className, "refresh", tse);
    }
  }

  private SuperTuple read(Tuple template) throws TupleSpaceException
  {
    // These commands run as SUPER_USER, which checkAccess always allows.
    return _adminTS.command("Read", template, NO_CLIENT_ID, null, SUPER_USER);
  }

  private void write(Tuple t) throws TupleSpaceException
  {
    _adminTS.command("Write", t, NO_CLIENT_ID, null, SUPER_USER);
  }
}
