/*
 * Empties the fifo6 space and indexes it with a Long-keyed TimeStamp Index. Then writes three
 * Key/SEQ/data tuples, lists them with multiRead, and takes them one at a time through a query
 * that combines that index with a template match. Any exception exits with code 1.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Range;

/**
  * Test indexes
  */
public class Fifo2 {
    static TupleSpace _ts = null;
    static String host="localhost";
    static String tsName="fifo6";

    public static void main(String[] argv)
    {
        Debug.setDebugOn(true);
        Debug.out("Fifo test");
        try {
            TupleSpace ts=new TupleSpace(tsName, host);
            ts.deleteAll();
            ts.indexCreate("TimeStamp Index",Long.class,null,true);
            Debug.out(ts);

            for (int i=0;i<3; i++) {
	            Field f2=new Field("SEQ",new Integer(i));
                Tuple t=new Tuple("Key",f2,"data");
                TupleID tid1=ts.write(t);
                Debug.out("" + tid1 + " = " + t);
            }
            Tuple template=new Tuple("Key", 
                                     new Field(Integer.class),
                                     new Field(String.class)
                                    );
            Tuple result=ts.multiRead(template);
	    // multiRead gives one tuple whose fields each hold a match, so field i's value is the i-th
	    // matching tuple.
	    for(int i=0;i<result.numberOfFields();i++) {
            Debug.out("Scan: " + result.getField(i).getValue());
	    }
            Range rg=new Range(null,null);
            // The query goes through the "TimeStamp Index" made above.
            IndexQuery iq=new IndexQuery("TimeStamp Index",rg);
            MatchQuery mq=new MatchQuery(template);
            // build the full query.
            AndQuery imq=new AndQuery( iq, mq);
            while ((result=(Tuple)ts.take(imq)) != null) {
            Debug.out("Query: " + result);
            }
        } catch(Exception e) {
            Debug.out(e);
            System.exit(1);
        }
    }
}
