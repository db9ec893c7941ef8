package com.ibm.tspaces.server.console;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 	Posts the transaction rate (per second since the last update) and the total
 	number of transactions counted by the StatusManager.
 */
public class TransactionStatus extends Status {

   private StatusManager _statusManager;

   public TransactionStatus(String name_t, int interval_t, StatusManager statusManager_t) {
      super(name_t, interval_t);
      _statusManager = statusManager_t;
   }

   /**
    * @return (name, interval, Float rate, Integer total)
    */
   public SuperTuple update() throws TupleSpaceException {
      // The rate is recomputed first, so the posted rate and total belong to this update.
      _statusManager.calculateTransactionRate(_interval);
      return new Tuple(_name, new Integer(_interval),
                       new Float(_statusManager.getTransactionRate()),
                       new Integer(_statusManager.getTransactionTotal()));
   }
}
