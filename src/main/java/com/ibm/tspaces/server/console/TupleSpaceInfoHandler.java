/*
 * Serves four admin-only status commands about the spaces. ReadTupleSpaces needs no argument and
 * walks every space. The other three take a space name from field 0 of the argument tuple, look up
 * that space's database through space(), and then either scan it or read its waiter lists.
 * Space-layer failures become STAT002, and unknown command names become STAT001.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.AccessAttribute;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDBInterface;
import com.ibm.tspaces.server.TSHandler;
import com.ibm.tspaces.server.TSHandlerException;

import java.util.Enumeration;

/**
 * Status commands about the spaces, added to the status space by StatusManager:
 * <ul>
 * <li>ReadTupleSpaces: () -> Tuple of (name, Integer number of tuples), one a space;
 * <li>ScanAllTupleIds: (tsName) -> Tuple of the TupleIDs of all its tuples;
 * <li>ReadRegisteredEvents: (tsName) -> (String list of its event registrations);
 * <li>ReadWaits: (tsName) -> (String list of its waiting reads and takes).
 * </ul>
 */
public class TupleSpaceInfoHandler extends TSHandler {

   /**
    * Passed as the client id to every space and database lookup, in place of a real client's id.
    */
   private static final String NO_CLIENT_ID = "ignore client id";

   public AccessAttribute[] attributes(String cmdString, SuperTuple argTuple)
      throws TSHandlerException {
      AccessAttribute[] admin = {AccessAttribute._ADMIN_ATTRIBUTE};
      return admin;
   }

   public SuperTuple command(TS ts, String cmdString, SuperTuple argTuple, String clientID_,
                             TSResponse communicator_, String user_) throws TSHandlerException {
      try {
         if (cmdString.equals("ReadTupleSpaces")) {
            Tuple result = new Tuple();
            TS[] spaces = TS.getSpaces(NO_CLIENT_ID);
            for (int i = 0; i < spaces.length; i++) {
               result.add(new Tuple(spaces[i].getTSName(), new Integer(spaces[i].getNumberOfTuples())));
            }
            return result;
         }
         // Runs for every command except ReadTupleSpaces, so even an unknown name needs a valid
         // space name in field 0 before STAT001 is thrown.
         TSDBInterface db = space(argTuple, cmdString).getTSDB();
         if (cmdString.equals("ScanAllTupleIds")) {
            Tuple result = new Tuple();
            // Two scans, one with an empty Tuple template and one with an empty SubclassableTuple
            // template, feed their IDs into the same result.
            addIds(result, db.scanTuple(NO_CLIENT_ID, new Tuple()));
            addIds(result, db.scanTuple(NO_CLIENT_ID, new SubclassableTuple()));
            return result;
         } else if (cmdString.equals("ReadRegisteredEvents")) {
            return new Tuple(String.valueOf(db.waiters()));
         } else if (cmdString.equals("ReadWaits")) {
            return new Tuple(String.valueOf(db.internalWaiters()));
         }
         throw new TSHandlerException("STAT001", cmdString);
      } catch (TSHandlerException e) {
         // Caught first so STAT001 and TSFAC0005 keep their own codes instead of being wrapped as
         // STAT002.
         throw e;
      } catch (TupleSpaceException e) {
         throw new TSHandlerException("STAT002", e);
      }
   }

   private TS space(SuperTuple argTuple, String cmdString) throws TupleSpaceException {
      // Field 0 of the argument tuple is cast to String.
      String tsName = (String) argTuple.getField(0).getValue();
      TS ts = TS.getTS(tsName, NO_CLIENT_ID);
      if (ts == null) {
         // An unknown space name gives TSFAC0005 carrying the name.
         throw new TSHandlerException("TSFAC0005", tsName);
      }
      return ts;
   }

   private void addIds(Tuple result, SuperTuple tuples) throws TupleSpaceException {
      // A null scan result adds no IDs.
      if (tuples == null) {
         return;
      }
      Enumeration e = tuples.fields();
      while (e.hasMoreElements()) {
         // Each field of a scan result holds one tuple, and that tuple's TupleID becomes a new
         // field of the result.
         SuperTuple t = (SuperTuple) ((Field) e.nextElement()).getValue();
         result.add(new Field(t.getTupleID()));
      }
   }
}
