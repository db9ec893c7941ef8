/*
 * Compares the order in which take returns tuples from three spaces on localhost. One space is
 * plain, one gets a Long-keyed index named TimeStamp Index, and one is opened with the
 * ResultOrderFIFO option. Each space is emptied first. The same four tuples, a Key field and a SEQ
 * field from 0 to 3, then go into all three. Each space is drained with one template while its
 * index status is logged. Any exception ends the process with exit code 1.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

/**
  * Test indexes
  */
public class Fifo1 {
    static TupleSpace _ts = null;
    static String host="localhost";
    static String tsName1="fifo1a";
    static String tsName2="fifo1b";
    static String tsName3="fifo1c";

    public static void main(String[] argv)
    {
        Debug.setDebugOn(true);
        Debug.out("Fifo test");
        try {
            TupleSpace ts1=new TupleSpace(tsName1, host);
            // The dummy write followed by deleteAll leaves the space empty before the test tuples
            // go in.
            ts1.write("Dummy");
            ts1.deleteAll();

            TupleSpace ts2=new TupleSpace(tsName2, host);
            ts2.write("Dummy");
            ts2.deleteAll();

            Tuple index=ts2.indexCreate("TimeStamp Index",Long.class,null,true);
            Debug.out("Index=" + index);

            ConfigTuple ct=new ConfigTuple();
            ct.setOption("ResultOrderFIFO", new Boolean(true));
            TupleSpace ts3=new TupleSpace(tsName3, host, ct);
            ts3.write("Dummy");
            ts3.deleteAll();

            for (int i=0;i<4; i++) {
                Field f1=new Field("Key");
                Field f2=new Field("SEQ",new Integer(i));
                Tuple t=new Tuple(f1,f2);
                TupleID tid1=ts1.write(t);
                TupleID tid2=ts2.write(t);
                TupleID tid3=ts3.write(t);
                Debug.out("Write: " + tid1 + "/" + tid2 + "/" + tid3 + " = " +
                           t);
            }

            Field f1=new Field("Key");
            Field f2=new Field(Integer.class);
            // The template has the literal Key and an Integer-typed formal field, so all four
            // written tuples fit it.
            Tuple template=new Tuple(f1,f2);

            Debug.out("TS1");
            index=ts1.indexStatus("TimeStamp Index");
            Debug.out("Index=" + index);
            Tuple t=null;
            // take returns null once nothing matches, which ends the loop after the four tuples
            // are gone.
            while ((t=ts1.take(template)) != null) {
                Debug.out(tsName1 + ": " + t);
            }

            Debug.out("TS2");
            index=ts2.indexStatus("TimeStamp Index");
            Debug.out("Index=" + index);
            while ((t=ts2.take(template)) != null) {
                Debug.out(tsName2 + ": " + t);
            }
            index=ts2.indexStatus("TimeStamp Index");
            Debug.out("Index=" + index);

            Debug.out("TS3");
            index=ts3.indexStatus("TimeStamp Index");
            Debug.out("Index=" + index);
            while ((t=ts3.take(template)) != null) {
                Debug.out(tsName3 + ": " + t);
            }
            index=ts3.indexStatus("TimeStamp Index");
            Debug.out("Index=" + index);

        } catch(Exception e) {
            Debug.out(e);
            System.exit(1);
        }
    }
}
