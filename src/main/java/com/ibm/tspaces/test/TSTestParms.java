package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.ServerInfo;

/**
 * The parameters of a test that uses two spaces, possibly on two servers.
 * They are static, so every part of the test reads the same values.
 * processArgs reads:
 * <pre>
 *   -h host, -p port, -n space      server and space one (localhost, 8200)
 *   -h2 host, -p2 port, -n2 space   server and space two (the same server)
 *   -D                              debug output on
 * </pre>
 */
public class TSTestParms
{
  static String      _testName = null;
  static String      _usage = null;

  static String      _spaceName1 = null;
  static String      _spaceName2 = null;
  static String      _hostName1 = "localhost";
  static String      _hostName2 = null;
  static int         _port1 = ServerInfo.DEFAULT_PORT;
  static int         _port2 = -1;
  static ConfigTuple _config1 = null;
  static ConfigTuple _config2 = null;

  /**
   * @param testName_ the name of the test; the default space names are made from it
   * @param usage_ the usage text, or null for the one of the arguments above
   */
  public TSTestParms(String testName_, String usage_)
  {
    _testName = testName_;
    _usage = (usage_ != null) ? usage_
      : "java " + testName_ + " [-h host] [-p port] [-n space] [-h2 host] [-p2 port] [-n2 space] [-D]";
    // These are static fields, set only while still null. A name given earlier, for example by -n,
    // or a second instance keeps the first name.
    if (_spaceName1 == null)
      _spaceName1 = testName_ + "Space1";
    if (_spaceName2 == null)
      _spaceName2 = testName_ + "Space2";
  }

  /**
   * Read the arguments; space two is on server one unless -h2 or -p2 is given.
   */
  static void processArgs(String[] args_)
  {
    String host2 = null;
    int port2 = -1;
    for (int i = 0; args_ != null && i < args_.length; i++)
    {
      String arg = args_[i];
      // A flag given as the last argument has no value and is ignored.
      boolean hasValue = (i + 1 < args_.length);
      try
      {
        if (arg.equals("-D"))
          Debug.setDebugOn(true);
        else if (arg.equals("-h") && hasValue)
          _hostName1 = args_[++i];
        else if (arg.equals("-p") && hasValue)
          _port1 = Integer.parseInt(args_[++i]);
        else if (arg.equals("-n") && hasValue)
          _spaceName1 = args_[++i];
        else if (arg.equals("-h2") && hasValue)
          host2 = args_[++i];
        else if (arg.equals("-p2") && hasValue)
          port2 = Integer.parseInt(args_[++i]);
        else if (arg.equals("-n2") && hasValue)
          _spaceName2 = args_[++i];
      }
      catch (NumberFormatException nfe)
      {
        // i already points at the bad value here, and the port keeps its previous value.
        System.out.println(_testName + ": bad port " + args_[i]);
      }
    }
    // Resolved after the loop, so the order of -h and -h2 does not matter. "-p 9000" alone puts
    // both spaces on port 9000.
    _hostName2 = (host2 != null) ? host2 : _hostName1;
    // A port of 0 or below counts as not given.
    _port2 = (port2 > 0) ? port2 : _port1;
  }

  /**
   * Print the usage when the arguments ask for help ("?", "-?", "-help").
   *
   * @return true if the usage was printed
   */
  static boolean processHelp(String[] args_, String usage_)
  {
    for (int i = 0; args_ != null && i < args_.length; i++)
    {
      if (args_[i].equals("?") || args_[i].equals("-?") || args_[i].equalsIgnoreCase("-help"))
      {
        // usage_ takes precedence. _usage is null when no TSTestParms has been constructed.
        System.out.println((usage_ != null) ? usage_ : _usage);
        return true;
      }
    }
    return false;
  }
}
