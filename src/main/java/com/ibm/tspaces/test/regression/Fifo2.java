/*
 * Writes three tuples of the form "Key", a field named SEQ holding 0, 1 and 2, and "data". It then
 * scans them with a typed template and takes them one at a time with an AND of an index query on
 * SEQ and a match on that template. The space is emptied before and after, then destroyed, and any
 * exception is logged as a failure.
 */
package com.ibm.tspaces.test.regression;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Range;

/**
 * Test that scan and take with multiple fields work.
 */
public class Fifo2 {
  static TupleSpace _ts              = null;
  static String host              = "localhost";
  static String tsName            = "fifo6";

  public static void main( String argv[] ) {
    // Arguments are read by position: the space name, the host, and the debug switch "yes" at
    // index 3. With fewer than four arguments this throws before the try block.
    tsName = argv[0];
    host = argv[1];
    if( argv[3].equals("yes") )
      Debug.setDebugOn(true);
    else 
      Debug.setDebugOn(false);
    Debug.out( "Fifo test" );
    try {
      TupleSpace ts = new TupleSpace(tsName,host);
      ts.deleteAll();
      Debug.out(ts);
      for (int i=0; i<3; i++) {
        Field f2 = new Field("SEQ",new Integer(i));
        Tuple t = new Tuple("Key",f2,"data");
        TupleID tid = ts.write(t);
        Debug.out(""+tid+" = "+t);
      }
      // Matches the literal "Key" followed by any Integer and any String, so all three written
      // tuples fit.
      Tuple template = new Tuple (
                       "Key",
                       new Field(Integer.class),
			                 new Field(String.class)
                      );
      SuperTuple result;

      // Prints the value of each field in the one SuperTuple that scan returns.
      result = ts.scan(template);
      for (int i=0; i<result.numberOfFields(); i++)
        Debug.out("Scan: "+result.getField(i).getValue());

      // Both range bounds are null, and the index query applies the range to the field named SEQ.
      Range ran = new Range(null,null);
      IndexQuery iq = new IndexQuery("SEQ",ran);
  	  MatchQuery mq = new MatchQuery(template);
      // Loops until take yields null, and each pass removes one tuple that meets both queries.
      while ( (result = ts.take(new AndQuery(iq,mq))) != null ) {
        Debug.out("Query: "+result);
      }
      ts.deleteAll();
      ts.destroy();
      Debug.out(0, "Fifo2 ended");
    }
    catch (Exception e) {    
      Debug.out(0, "Fifo2 Failed");
      Debug.out(e);
    }
  }
}
