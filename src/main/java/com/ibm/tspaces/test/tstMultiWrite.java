/*
 * Times the same number of small tuples written two ways to one server. The first phase calls
 * write once per tuple on the named space; the second opens another space whose name has an "X"
 * suffix, clears it, and sends the tuples in batches with multiWrite. Each phase is bracketed by
 * startTest and endTest, which share one static start time.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/*********************************************************************
 * Benchmark multiWrite                          
 *   Compares writing tuples one at a time with writing them in          
 *   batches of max tuples using multiWrite.                             
 ********************************************************************/          
public class tstMultiWrite {                                              
   /**
    * Start time of the current phase, shared by startTest and endTest.
    */
   static long      _startTime;                                                   
   static long      _startMemory;                                                 

    public static void usage()
    {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out.println("**  java com.ibm.spaces.examples.simple.tstMultiWrite [options]");
        System.out.println("**    -h hostname      Host name for server (localhost)");
        System.out.println("**    -np              Specify non persistent  (Persistent)");
        System.out.println("**    number           Number of Tuples to write ( 1000 )");
        System.out.println("**    max              Number to write at one time ( 100 )");
    }

    public static void main(String argv[])
    {
        String tsName = "tstMultiWrite";
        String host = "localhost";
        ConfigTuple config = new ConfigTuple();
        boolean persistent = true;
        int num = 1000;
        int max = 100;
        boolean numSpecified = false;
        int i;
        try
        {
            for(i = 0; i < argv.length; i++)
                if(argv[i].equals("?"))
                {
                    usage();
                    return;
                } else
                if(argv[i].equals("-D"))
                    Debug.setDebugOn(true);
                else
                if(argv[i].equals("-h"))
                    host = argv[++i];
                else
                if(argv[i].equals("-n"))
                    tsName = argv[++i];
                else
                if(argv[i].equals("-np"))
                    persistent = false;
                else
                if(argv[i].startsWith("-"))
                {
                    usage();
                    return;
                } else
                    try
                    {
                        // The first bare number sets num and every later one sets max; a bare
                        // non-number becomes the host, so "myhost 2000 50" writes 2000 tuples in
                        // batches of 50.
                        if(!numSpecified)
                        {
                            num = Integer.parseInt(argv[i]);
                            numSpecified = true;
                        } else
                        {
                            max = Integer.parseInt(argv[i]);
                        }
                    }
                    catch(NumberFormatException nfe)
                    {
                        host = argv[i];
                    }
            config = new ConfigTuple();
            if(!persistent)
            {
                // The "NP" suffix also carries into the second space's name, which becomes tsName
                // plus "NPX".
                tsName += "NP";
                config.setOption("Persistence", Boolean.FALSE);
            }
        }
        catch(Exception e)
        {
            Debug.out(e);
            usage();
            return;
        }
        try
        {
            TupleSpace ts;
            System.out.println("Access Space@Server " + tsName + "@" + host);
            ts = new TupleSpace(tsName, host, config);
            // Clearing first keeps tuples from an earlier run out of the space being timed.
            ts.deleteAll();
            Debug.out("Start test");
            Tuple tup = new Tuple();
            long total = 0L;
            startTest();
            for(i = 0; i < num; i++)
            {
                tup = new Tuple();
                // Each tuple has one field named key whose value is "#" plus the index, "#0"
                // through "#999" with the defaults.
                tup.add(new Field("key", "#" + i));
                ts.write(tup);
            }

            total = num;
            endTest(total + " Tuples written to space");
            // A separate space keeps the batched phase from adding to the tuples the first phase
            // left in tsName.
            ts = new TupleSpace(tsName + "X", host, config);
            // The value deleteAll returns is only logged below; total is set back to num before
            // the report.
            total = ts.deleteAll();
            Debug.out("deleted=" + total);
            tup = new Tuple();
            startTest();
            int count;
            // count advances only in the inner loop, and the inner guard count < num cuts the last
            // batch short, so num=250 and max=100 give batches of 100, 100 and 50. max must be
            // positive: with zero the inner loop adds nothing, count never advances and the outer
            // loop never ends.
            for(count = 0; count < num;)
            {
                tup = new Tuple();
                for(i = 0; i < max && count < num; i++)
                {
                    // Each batch field is a one-field inner tuple shaped like those of the first
                    // phase.
                    tup.add(new Tuple(new Field("key", "#" + count)));
                    count++;
                }

                ts.multiWrite(tup);
            }

            total = num;
            // Reports num as written together with the batch size, so runs with different max
            // values can be compared.
            endTest(total + " Tuples written to space using multiWrite " + max);
        }
        catch(Exception e)
        {
            Debug.out(0, "failed");
            Debug.out(e);
        }
    }

    private static void startTest()
    {
        _startTime = System.currentTimeMillis();
    }

    private static void endTest(String msg)
    {
        long totaltime = System.currentTimeMillis() - _startTime;
        System.out.println(msg + " Time : " + totaltime);
    }

    private static void pause(int time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch(Exception exception) { }
    }
}
