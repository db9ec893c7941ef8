/*
 * Stress test against the space named big on localhost. Each round writes a tuple with a growing
 * byte-array field, reads it back, prints it, then deletes it.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class BigField
{

    public static void main(String[] argv)
    {
	try {
	    String tsName="big";
	    String host="localhost";
	    TupleSpace ts=new TupleSpace(tsName, host);
            for (int i=1; i<999; i++) {
                System.out.println(i);
                // Round i carries 1000*i bytes, so i=1 gives 1000 bytes and the last round, i=998,
                // gives 998000.
                byte[] buff = new byte[1000*i];
                for (int j=0; j<1000*i; j++)
                    buff[j] = 0x41;
                String val = "hello"+i;
                Tuple t=new Tuple(val, buff);
                ts.write(t);
                // The template fixes the string and accepts any byte array, so read and delete
                // reach the tuple just written.
                Tuple templ=new Tuple(val,new Field(byte[].class));
                Tuple lookup=ts.read(templ);
                System.out.println(lookup);
                ts.delete(templ);
            }

	} catch (TupleSpaceException tse) {
	    System.out.print(tse);	
	    tse.printStackTrace();
	} catch (Exception e) {
	    System.out.print(e);
	    e.printStackTrace();
	}
        System.out.println("finished.");
	System.exit(0);
    }
}
