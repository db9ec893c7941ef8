package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class of the test programs.  The constructor reads the common
 * arguments:
 * <pre>
 *   -h host     host of the server (localhost); "host:port" is accepted
 *   -p port     port of the server (8200)
 *   -n space    name of the first space
 *   -D          debug output on
 * </pre>
 * Other arguments are left to the subclass.  A subclass opens its spaces
 * with testInit(n) (_ts1.._tsN on _hostName1:_port1), runs its test and
 * calls testCleanup(), which empties those spaces and closes the
 * connections.
 */
public class TSTest
{
  protected String    _testName = null;
  protected String    _usage = null;

  // Spaces, hosts and ports of the test; set by the subclass (init) or by -n, -h and -p.
  protected String[]  _spaceNames = null;
  protected String[]  _hostNames = null;
  protected int[]     _ports = null;
  protected int       _spaceCount = 0;

  protected Thread    _runner = null;

  protected String    _spaceName1 = null;
  protected String    _spaceName2 = null;
  protected String    _spaceName3 = null;
  protected String    _hostName1 = "localhost";
  protected int       _port1 = ServerInfo.DEFAULT_PORT;

  protected TupleSpace _ts1 = null;
  protected TupleSpace _ts2 = null;
  protected TupleSpace _ts3 = null;

  /**
   * @param argv_ the arguments of main
   * @param testName_ the name of the test
   */
  public TSTest(String[] argv_, String testName_)
  {
    _testName = testName_;
    // The default names come from the test name: "Echo" gives "Echo1", "Echo2" and "Echo3". The -n
    // flag replaces only the first of them.
    _spaceName1 = testName_ + "1";
    _spaceName2 = testName_ + "2";
    _spaceName3 = testName_ + "3";
    for (int i = 0; argv_ != null && i < argv_.length; i++)
    {
      String arg = argv_[i];
      // A flag given as the last argument has no value and is ignored by every branch below.
      boolean hasValue = (i + 1 < argv_.length);
      if (arg.equals("-D"))
      {
        Debug.setDebugOn(true);
      }
      else if (arg.equals("-h") && hasValue)
      {
        _hostName1 = argv_[++i];
        // Only the one given host is kept, and a second -h replaces it.
        _hostNames = new String[] {_hostName1};
      }
      else if (arg.equals("-p") && hasValue)
      {
        try
        {
          // The ++i moves past the value even when it is not a number, so parsing goes on with the
          // next argument.
          _port1 = Integer.parseInt(argv_[++i]);
          _ports = new int[] {_port1};
        }
        catch (NumberFormatException nfe)
        {
          // i already points at the bad value here, and _port1 keeps its previous value.
          perror(_testName, "bad port " + argv_[i]);
        }
      }
      else if (arg.equals("-n") && hasValue)
      {
        _spaceName1 = argv_[++i];
        _spaceNames = new String[] {_spaceName1};
      }
    }
  }

  //--------------------------------------------------------------------------
  // Output
  //--------------------------------------------------------------------------

  /**
   * Print always.
   */
  public static void pout(String msg_)
  {
    System.out.println(msg_);
  }

  /**
   * Print through Debug at a level (0 always prints).
   */
  public static void dout(int level_, String msg_)
  {
    Debug.out(level_, msg_);
  }

  public void perror(String method_, String msg_)
  {
    System.out.println("ERROR in " + method_ + ": " + msg_);
  }

  public void perror(String method_, String msg_, Exception e_)
  {
    System.out.println("ERROR in " + method_ + ": " + msg_ + ": " + e_);
  }

  public static void printStartBanner(String testName_)
  {
    pout("==================================================");
    pout("== Start of test " + testName_ + "  " + newStringDateTime());
    pout("==================================================");
  }

  public static void printStep(int step_, String msg_)
  {
    pout("-- Step " + step_ + ": " + msg_);
  }

  public static void printFinishBanner(String testName_)
  {
    pout("==================================================");
    pout("== End of test " + testName_ + "  " + newStringDateTime());
    pout("==================================================");
  }

  /**
   * @return the date and time now, e.g. "2004-03-01 14:05:09.123"
   */
  public static String newStringDateTime()
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
  }

  /**
   * Switch all debug output on.
   */
  public void debugAllOn()
  {
    Debug.setDebugOn(true);
  }

  //--------------------------------------------------------------------------
  // Arguments
  //--------------------------------------------------------------------------

  /**
   * Set the usage text of the common arguments.
   */
  public void setUsageString()
  {
    // getClass() puts the subclass's name in the usage text.
    _usage = "java " + getClass().getName() + " [-h host] [-p port] [-n space] [-D]";
  }

  /**
   * Print the usage when the arguments ask for help ("?", "-?", "-help").
   *
   * @param usage_ the usage text, or null for the one of setUsageString
   * @return true if the usage was printed
   */
  public boolean processHelp(String[] argv_, String usage_)
  {
    for (int i = 0; argv_ != null && i < argv_.length; i++)
    {
      // "-help" is matched ignoring case, while "?" and "-?" are matched exactly. The first match
      // prints the usage and stops the scan.
      if (argv_[i].equals("?") || argv_[i].equals("-?") || argv_[i].equalsIgnoreCase("-help"))
      {
        if (usage_ == null)
        {
          // The usage text is built lazily, only when help is asked for.
          if (_usage == null)
            setUsageString();
          usage_ = _usage;
        }
        pout(usage_);
        return true;
      }
    }
    return false;
  }

  //--------------------------------------------------------------------------
  // Server and spaces
  //--------------------------------------------------------------------------

  /**
   * @return true if a server answers on host and port
   */
  public boolean serverStatus(String host_, int port_)
  {
    try
    {
      // Only whether this call throws matters; its result is ignored. Any TupleSpaceException
      // counts as no server.
      TupleSpace.exists("Galaxy", host_ + ":" + port_);
      return true;
    }
    catch (TupleSpaceException tse)
    {
      dout(1, "serverStatus(" + host_ + ", " + port_ + "): " + tse.getMessage());
      return false;
    }
  }

  /**
   * Open the spaces _ts1.._tsN (N at most 3) named _spaceName1.._spaceNameN
   * on _hostName1:_port1.
   *
   * @return false if a space could not be opened
   */
  public boolean testInit(int nSpaces_)
  {
    String methodName = _testName + ".testInit";
    try
    {
      // Set before opening, so it holds the requested count even when an open fails. A count above
      // 3 still opens only three spaces.
      _spaceCount = nSpaces_;
      if (nSpaces_ >= 1)
        _ts1 = new TupleSpace(_spaceName1, _hostName1, _port1);
      if (nSpaces_ >= 2)
        _ts2 = new TupleSpace(_spaceName2, _hostName1, _port1);
      if (nSpaces_ >= 3)
        _ts3 = new TupleSpace(_spaceName3, _hostName1, _port1);
      return true;
    }
    catch (TupleSpaceException tse)
    {
      // Spaces opened before the failure stay assigned, and testCleanup still empties them.
      perror(methodName, "could not open the spaces", tse);
      return false;
    }
  }

  /**
   * Empty the spaces of the test and close the connections.
   */
  public void testCleanup()
  {
    // Spaces that were never opened are null and skipped. The spaces are emptied before cleanup()
    // closes the connections.
    cleanupSpace(_ts1);
    cleanupSpace(_ts2);
    cleanupSpace(_ts3);
    TupleSpace.cleanup();
  }

  /**
   * Delete all tuples of the space (nothing for null).
   */
  public void cleanupSpace(TupleSpace ts_)
  {
    if (ts_ == null)
      return;
    try
    {
      ts_.deleteAll();
    }
    catch (TupleSpaceException tse)
    {
      // A failure is reported and does not stop the cleanup of the other spaces.
      perror(_testName + ".cleanupSpace", "deleteAll failed for " + ts_, tse);
    }
  }
}
