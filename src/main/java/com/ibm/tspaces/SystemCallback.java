package com.ibm.tspaces;

/**
 * Registered callback that handles only exception events; it logs the error and closes the
 * connection for the given host and port.
 */
class SystemCallback implements Callback
{
   private String _hostAndPort = null;
   
   public SystemCallback(String hostAndPort_)
   {
      _hostAndPort = hostAndPort_;
   }
   
   public boolean call(String eventName_, String tsName_, int sequenceNumber_, SuperTuple tuple_, boolean isException_)
   {
      //----------------------------------------------------------------------
      // - A callback that only handles exceptions; it logs the exception
      //   and closes the connection.
      //----------------------------------------------------------------------
      if (!isException_)
	 throw new java.lang.Error("SystemCallback: InternalStateBlown");

      Exception e;
      try
      {
	 // Field 0 is expected to hold the Exception; a different value type throws
	 // ClassCastException, which is not caught here.
	 e = (Exception)(tuple_.getField(0).getValue());
      }
      catch (TupleSpaceException tse)
      {
	 Debug.out(0, tse);
	 e = tse;
      }
      Debug.out(0, "SystemCallback.call(): " + e.getMessage());

      // Close up socket to prevent further messages
      if (_hostAndPort != null)
	 TSCmdSocketImpl.killConnection(_hostAndPort, e);

      // Returns false after killing the connection.
      return false;
   }
}
