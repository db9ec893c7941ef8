/*
 * Tuple subclass whose matches treats a tuple with no fields as a wildcard and otherwise defers to
 * the parent's matching.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import java.io.Serializable;

class MyTuple3 extends SubclassableTuple implements Serializable {

   public MyTuple3() throws TupleSpaceException {
      super();
   }

   public  MyTuple3(Serializable obj) throws TupleSpaceException {
      super(obj);
   }

   public boolean  matches(SuperTuple t_) { // an empty tuple matches anything
      // So new MyTuple3() matches any argument, even null, without looking at it.
      if(this.numberOfFields()== 0)
            return true;

      return super.matches(t_);
  }
}
