package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;

/**
 * AuthChecker -- checks a user's password against the users table, a Hashtable
 * user -> BigInteger key kept in the space "Admin" as ["UsersTable", Hashtable].
 * The key is the one AuthCheckerClient.getKeyFromPassword computes: SHA-1 over the
 * password's chars, two bytes each, high byte first.
 * It is used by the server (authenticate) and by the admin programs (storePassword),
 * so it touches no server singleton.
 */
public class AuthChecker
{
  /**
   * One digest is shared by every call; getKey is synchronized because MessageDigest keeps state
   * between update and digest.
   */
  private MessageDigest _MD = null;

  private Hashtable _users = new Hashtable();

  /** When false, authenticate lets everyone in. */
  private boolean _checkAccess = false;

  public AuthChecker()
  {
    try {
      // SHA-1 is needed to compute keys, so an AuthChecker cannot exist without it. A missing
      // algorithm becomes an unchecked exception.
      _MD = MessageDigest.getInstance("SHA-1");
    }
    catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Use this table; it is kept, not copied, so storePassword changes it.
   */
  public void setUsers(Hashtable users)
  {
    _users = users;
  }

  void setCheckAccess(boolean check)
  {
    _checkAccess = check;
  }

  public boolean contains(String user)
  {
    return _users.containsKey(user);
  }

  /**
   * Replaces any key the user had. The change is made in whatever table setUsers handed in.
   */
  public void storePassword(String user, String password)
  {
    _users.put(user, getKey(password));
  }

  /**
   * Check the credentials of user.
   * 
   * @param credentials a BigInteger key, or the plain password String
   * @return Tuple(user, version, Boolean ok)
   */
  public Tuple authenticate(String user, Object credentials, String version)
  {
    // Passwords are checked under the name "anonymous" when no user is given.
    if (user == null)
      user = "anonymous";
    if (version == null)
      version = "";
    boolean ok = true;
    if (_checkAccess) {
      Object key = credentials;
      // A null or String credential is hashed as a password, and a null one counts as "". Any
      // other object is compared as it stands, so it must be the BigInteger key.
      if (credentials == null || credentials instanceof String)
        key = getKey((String) credentials);
      Object stored = _users.get(user);
      // An unknown user always fails. BigInteger.equals compares values, and a key of another type
      // never matches.
      ok = (stored != null) && stored.equals(key);
    }
    try {
      return new Tuple(user, version, Boolean.valueOf(ok));
    }
    catch (TupleSpaceException tse) {
      // The caller gets null, not a denial, when the reply tuple cannot be built.
      return null;
    }
  }

  /**
   * Replace the ["UsersTable", Hashtable] tuple in the space.
   */
  public static void writeUserFileTuple(TupleSpace ts, Hashtable users) throws TupleSpaceException
  {
    // The Hashtable class field matches any table, so every earlier UsersTable tuple goes and only
    // the new one is left.
    ts.delete(new Tuple("UsersTable", new Field(Hashtable.class)));
    ts.write(new Tuple("UsersTable", users));
  }

  synchronized BigInteger getKey(String password)
  {
    if (password == null)
      password = "";
    int len = password.length();
    // Two bytes per char, high first. For example "ab" gives 00 61 00 62. A surrogate pair counts
    // as two chars.
    byte b[] = new byte[len * 2];
    for (int i = 0; i < len; i++) {
      char c = password.charAt(i);
      b[i * 2] = (byte) (c >> 8);
      b[i * 2 + 1] = (byte) c;
    }
    // The signed constructor is used, so a key can be negative. Keys match only if both sides
    // build them the same way.
    return new BigInteger(_MD.digest(b));
  }
}
