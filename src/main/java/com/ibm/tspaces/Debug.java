package com.ibm.tspaces;

/**
 * Debug output of the client side and of the test programs. All members
 * are static.
 * <ul>
 * <li>out(String), out(Object) and proc() print only when debug is on
 *     (setDebugOn(true));</li>
 * <li>out(level, ...) prints for level 0 always, and for another level
 *     when debug is on or that level was switched on by setDebugOn(level, true);</li>
 * <li>exceptions and error() always print;</li>
 * <li>asserted() reports a failed condition with a stack trace only after
 *     setAssert(true); it never throws.</li>
 * </ul>
 */
public class Debug
{
  /** True when debug output is on. */
  public static boolean ON = false;

  /** Levels switched on one by one. */
  private static boolean[] _levelOn = new boolean[10];

  /** True when asserted() checks its condition. */
  private static boolean _assert = false;

  private Debug()
  {
  }

  /**
  * Switch debug output on or off.
  */
  public static void setDebugOn(boolean on)
  {
    ON = on;
  }

  /**
  * Switch the output of one level on or off.
  */
  public static void setDebugOn(int level, boolean on)
  {
    if (level < 0)
      return;
    // The lock makes growing and replacing the array atomic, so two threads switching on new
    // levels at once cannot lose each other's flag. levelOn reads without the lock.
    synchronized (Debug.class)
    {
      if (level >= _levelOn.length)
      {
        // The array grows to exactly level + 1 entries. For example, level 12 gives 13 entries,
        // and the earlier flags are copied over.
        boolean[] more = new boolean[level + 1];
        System.arraycopy(_levelOn, 0, more, 0, _levelOn.length);
        _levelOn = more;
      }
      _levelOn[level] = on;
    }
  }

  /**
  * Switch the checking of asserted() on or off.
  */
  public static void setAssert(boolean on)
  {
    _assert = on;
  }

  private static boolean levelOn(int level)
  {
    // Level 0 always prints. With debug on, every level prints, negative ones included.
    if (level == 0 || ON)
      return true;
    // The field is read once, so the length check and the index use the same array even while
    // another thread grows it.
    boolean[] levels = _levelOn;
    return (level > 0 && level < levels.length && levels[level]);
  }

  private static void print(String msg)
  {
    System.out.println(Thread.currentThread().getName() + ": " + msg);
  }

  public static void out(String msg)
  {
    if (ON)
      print(msg);
  }

  public static void out(Object obj)
  {
    if (ON)
      print(String.valueOf(obj));
  }

  /**
  * Print an exception and its stack; always printed.
  */
  public static void out(Throwable e)
  {
    print(String.valueOf(e));
    e.printStackTrace(System.out);
  }

  public static void out(int level, String msg)
  {
    if (levelOn(level))
      print(msg);
  }

  public static void out(int level, Object obj)
  {
    if (levelOn(level))
      print(String.valueOf(obj));
  }

  /**
  * Print an exception and its stack; always printed.
  */
  public static void out(int level, Throwable e)
  {
    // The level is ignored here, so exceptions print regardless of the level settings.
    out(e);
  }

  /**
  * Print a message and an exception with its stack; always printed.
  */
  public static void out(String msg, Throwable e)
  {
    print(msg);
    out(e);
  }

  /**
  * Trace of a method, printed when debug is on.
  */
  public static void proc(String method, String msg)
  {
    if (ON)
      print(method + ": " + msg);
  }

  /**
  * An error; always printed.
  */
  public static void error(String method, String msg)
  {
    // Unlike print, this output has no thread-name prefix.
    System.out.println("ERROR in " + method + ": " + msg);
  }

  /**
  * An error with its exception; always printed.
  */
  public static void error(String method, String msg, Throwable e)
  {
    error(method, msg);
    out(e);
  }

  public static void asserted(boolean condition)
  {
    asserted(condition, "");
  }

  /**
  * Report a failed condition, with a stack trace, when setAssert(true)
  * was called.
  */
  public static void asserted(boolean condition, String msg)
  {
    if (_assert && ! condition)
    {
      print("Assertion failed: " + msg);
      // The Throwable is only created for its stack trace. It is never thrown.
      new Throwable("Assertion failed: " + msg).printStackTrace(System.out);
    }
  }
}
