/*
 * Runs the basic tuple-space commands against the space's TSDBInterface and states the access each
 * command needs. A static table maps command names to required access attributes, and attributes
 * reads that table. handles always accepts, so command is the point where unknown names are
 * rejected, with TSHandlerCmdNotImplemented. Take-style commands lock matching tuples, read them
 * by id, then delete by id. A TupleSpaceException from the store is rewrapped as
 * TSHandlerCommandError carrying the command and space name.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SubclassableTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;
import java.util.Hashtable;

public class TSHBasic extends TSHandler implements TSLogTypes {
  /**
   * Maps each command name to its required attributes. It is filled once in the static block and
   * shared by all instances, and several names share one array.
   */
  static Hashtable _attributeTable = new Hashtable();

  private static final String _className = "com.ibm.tspaces.server.TSHBasic";
  private static final TSLogger _log = TSLogger.getLogger();

  // access attributes required by each command
  static {
    AccessAttribute[] read = {AccessAttribute._READ_ATTRIBUTE};
    _attributeTable.put("Read", read);
    _attributeTable.put("ReadTupleById", read);
    _attributeTable.put("MultiRead", read);
    _attributeTable.put("Scan", read);
    _attributeTable.put("WaitToRead", read);
    _attributeTable.put("ReadAll", read);
    _attributeTable.put("Count", read);
    _attributeTable.put("CountAll", read);
    _attributeTable.put("EventRegister", read);
    _attributeTable.put("EventDeRegister", read);
    _attributeTable.put("IndexStatus", read);
    _attributeTable.put("PurgeWait", read);
    _attributeTable.put("ReadClass", read);

    // Used by commands that both return or match tuples and remove or replace them, so they need
    // read and write access together.
    AccessAttribute[] rw = {AccessAttribute._READ_ATTRIBUTE, AccessAttribute._WRITE_ATTRIBUTE};
    _attributeTable.put("Update", rw);
    _attributeTable.put("MultiUpdate", rw);
    _attributeTable.put("Take", rw);
    _attributeTable.put("MultiTake", rw);
    _attributeTable.put("ConsumingScan", rw);
    _attributeTable.put("TakeAll", rw);
    _attributeTable.put("TakeTupleById", rw);
    _attributeTable.put("WaitToTake", rw);
    _attributeTable.put("Delete", rw);
    _attributeTable.put("DeleteAll", rw);
    _attributeTable.put("Rhonda", rw);
    _attributeTable.put("IndexCreate", rw);
    _attributeTable.put("IndexDestroy", rw);
    _attributeTable.put("WriteClass", rw);
    _attributeTable.put("TakeClass", rw);

    AccessAttribute[] write = {AccessAttribute._WRITE_ATTRIBUTE};
    _attributeTable.put("Write", write);
    _attributeTable.put("MultiWrite", write);
    _attributeTable.put("DeleteTupleById", write);

    // Adding a handler or a factory changes the space's behaviour, so these need the admin
    // attribute and not read or write.
    AccessAttribute[] admin = {AccessAttribute._ADMIN_ATTRIBUTE};
    _attributeTable.put("ADDHANDLER", admin);
    _attributeTable.put("ADDFACTORY", admin);

    AccessAttribute[] owner = {AccessAttribute._OWNER_ATTRIBUTE};
    _attributeTable.put("CheckPoint", owner);
    _attributeTable.put("TSDestroy", owner);

    // Set_TSClassPath shares the owner array with CheckPoint and TSDestroy.
    _attributeTable.put("Set_TSClassPath", owner);
  }

  /**
   * A name missing from the table yields null. The lookup is case-sensitive, so "read" does not
   * match "Read".
   */
  public AccessAttribute[] attributes(String commandString, SuperTuple argTuple)
      throws TSHandlerException {

    return (AccessAttribute[]) _attributeTable.get(commandString);
  }

  /**
   * Final and always true, so subclasses cannot narrow which commands are routed here.
   */
  public final boolean handles(String commandString, SuperTuple argTuple) {
    return true;
  }

  public SuperTuple command(
      TS ts,
      String cmdString,
      SuperTuple argTuple,
      String clientID,
      TSResponse communicator,
      String user)
      throws TSHandlerException {

    SuperTuple retValue = null;
    TSDBInterface tsdb = ts.getTSDB();
    if (TSLogger.traceOn) {
      _log.text(
          1056776,
          _className,
          "command",
          " (3) ---->" + cmdString + " <------" + argTuple);
    }
    try {
      // When no tuple matches, the lock yields null and the result stays null. The lock is
      // followed by a read, and the delete happens only if the read returned a tuple.
      if (cmdString.equals("Take")) {
        TupleID tid = tsdb.lockTupleByQuery(clientID, argTuple);
        if (tid != null) {
          TupleID[] tids = new TupleID[1];
          tids[0] = tid;
          SuperTuple[] result = tsdb.readTuplesById(clientID, tids);
          if (result[0] != null) {
            tsdb.deleteTuplesById(clientID, tids);
          }
          retValue = result[0];
        }
      } else if (cmdString.equals("Read")) {
        retValue = tsdb.readTuple(clientID, argTuple);
      } else if (cmdString.equals("ReadTupleById")) {
        TupleID id = argTuple.getTupleID();
        TupleID[] tids = {id};
        SuperTuple[] result = tsdb.readTuplesById(clientID, tids);
        retValue = result[0];
      } else if (cmdString.equals("TakeTupleById")) {
        TupleID[] ids = new TupleID[1];
        ids[0] = argTuple.getTupleID();
        // retValue stays null when no tuple comes back for the id.
        SuperTuple[] results = tsdb.takeLockedTuplesById(clientID, ids);
        if (results[0] != null) retValue = results[0];
      } else if (cmdString.equals("Write")) {
        // Clearing the timestamp and id first means values carried in from the client are not
        // passed to the store. The reply is a one-field tuple holding the TupleID returned by
        // writeTuple.
        argTuple.setTimeStamp(0);
        argTuple.setTupleID(null);
        TupleID uniqueId = tsdb.writeTuple(clientID, argTuple);
        retValue =
            new Tuple(
                new Field(
                    TupleID.class,
                    uniqueId));
      } else if (cmdString.equals("MultiWrite")) {
        retValue = new Tuple();
        // Each field of the argument holds one tuple to write. The reply gets one TupleID field
        // per input, in input order, so three tuples give three ids.
        Enumeration e = argTuple.fields();
        while (e.hasMoreElements()) {
          SuperTuple next = (SuperTuple) ((Field) e.nextElement()).getValue();
          next.setTimeStamp(0);
          next.setTupleID(null);
          TupleID uniqueId = tsdb.writeTuple(clientID, next);
          retValue.add(
              new Field(
                  TupleID.class,
                  uniqueId));
        }
      } else if (cmdString.equals("Update")) {
        TupleID uniqueId = null;
        retValue = null;
        // Field 0 is the template to match and field 1 is its replacement. The reply holds the id
        // returned by updateTuple.
        SuperTuple template = (SuperTuple) argTuple.getField(0).getValue();
        SuperTuple replacer = (SuperTuple) argTuple.getField(1).getValue();
        uniqueId = tsdb.updateTuple(clientID, template, replacer);
        retValue =
            new Tuple(
                new Field(
                    TupleID.class,
                    uniqueId));
      } else if (cmdString.equals("MultiUpdate")) {
        retValue = new Tuple();
        Enumeration e = argTuple.fields();
        while (e.hasMoreElements()) {
          SuperTuple next = (SuperTuple) ((Field) e.nextElement()).getValue();
          // Each field's tuple is passed as both the template and the replacer.
          TupleID uniqueId = tsdb.updateTuple(clientID, next, next);
          retValue.add(
              new Field(
                  TupleID.class,
                  uniqueId));
        }
      } else if (cmdString.equals("DeleteTupleById")) {
        TupleID[] ids = new TupleID[1];
        ids[0] = argTuple.getTupleID();
        tsdb.deleteTuplesById(clientID, ids);
      } else if (cmdString.equals("WaitToTake") || cmdString.equals("WaitToRead")) {
        // Both blocking commands are delegated together with the communicator and user, so the
        // store can answer through the communicator.
        retValue = tsdb.asyncBlockingCmd(clientID, cmdString, argTuple, communicator, user);
      } else if (cmdString.equals("MultiRead")) {
        // MultiRead and Scan run the same scanTuple call with the given template.
        retValue = tsdb.scanTuple(clientID, argTuple);
      } else if (cmdString.equals("Scan")) {
        retValue = tsdb.scanTuple(clientID, argTuple);
      } else if (cmdString.equals("MultiTake")) {
        retValue = new Tuple();
        // All matches are locked, then read, then deleted by id before the read tuples are
        // appended. size comes from the lock result, so the reply has one entry per locked id.
        TupleID[] tids = tsdb.lockTuplesByQuery(clientID, argTuple);
        int size = tids.length;
        SuperTuple[] result = tsdb.readTuplesById(clientID, tids);
        tsdb.deleteTuplesById(clientID, tids);
        for (int i = 0; i < size; i++) {
          retValue.add(result[i]);
        }
      } else if (cmdString.equals("DeleteAll")) {
        retValue = new Tuple(new Integer(0));
        // The reply holds the count returned by deleteAll.
        retValue = new Tuple(new Integer(tsdb.deleteAll(clientID)));
      } else if (cmdString.equals("Delete")) {
        retValue = new Tuple(new Integer(0));
        // The reply holds the number of locked ids. For example, four matches give Tuple(4).
        TupleID[] tids = tsdb.lockTuplesByQuery(clientID, argTuple);
        int size = tids.length;
        tsdb.deleteTuplesById(clientID, tids);
        retValue = new Tuple(new Integer(size));
      } else if (cmdString.equals("ReadAll")) {
        // Scans with an empty Tuple and with an empty SubclassableTuple template, then appends the
        // second scan's tuples after the first's.
        retValue = tsdb.scanTuple(clientID, new Tuple());
        Tuple retValue2 = tsdb.scanTuple(clientID, new SubclassableTuple());
        Enumeration e = retValue2.fields();
        while (e.hasMoreElements()) {
          SuperTuple next = (SuperTuple) ((Field) e.nextElement()).getValue();
          retValue.add(next);
        }
      } else if (cmdString.equals("TakeAll")) {
        retValue = new Tuple();
        // Both groups are locked before any are read, and only the locked tuples are deleted, so a
        // tuple written meanwhile stays in the space.
        TupleID[] tids1 = tsdb.lockTuplesByQuery(clientID, new Tuple());
        TupleID[] tids2 = tsdb.lockTuplesByQuery(clientID, new SubclassableTuple());
        int size1 = tids1.length;
        SuperTuple[] t1 = tsdb.readTuplesById(clientID, tids1);
        for (int i = 0; i < size1; i++) {
          retValue.add(t1[i]);
        }
        int size2 = tids2.length;
        SuperTuple[] t2 = tsdb.readTuplesById(clientID, tids2);
        for (int i = 0; i < size2; i++) {
          retValue.add(t2[i]);
        }
        // The reply lists the plain-tuple group first and the subclassable group second, and each
        // group is deleted only after both are read.
        tsdb.deleteTuplesById(clientID, tids1);
        tsdb.deleteTuplesById(clientID, tids2);
      } else if (cmdString.equals("Count")) {
        retValue = new Tuple(new Integer(0));
        int intValue = tsdb.countTuple(clientID, argTuple);
        retValue = new Tuple(new Integer(intValue));
      } else if (cmdString.equals("CountAll")) {
        retValue = new Tuple(new Integer(0));
        // Adds the SubclassableTuple count to the template's count, so 5 and 2 give Tuple(7).
        int intValue = tsdb.countTuple(clientID, argTuple);
        intValue += tsdb.countTuple(clientID, new SubclassableTuple());
        retValue = new Tuple(new Integer(intValue));
      } else if (cmdString.equals("EventRegister")) {
        // The communicator is registered as an external waiter, and the reply stays null.
        tsdb.addExternalWaiter(argTuple, communicator);
      } else if (cmdString.equals("EventDeRegister")) {
        tsdb.removeExternalWaiter(argTuple, communicator);
      } else if (cmdString.equals("ADDHANDLER")) {
        // Field 0 is the handler name and field 1 is the handler string passed to ts.addHandler,
        // whose result is returned.
        String handlerName = (String) argTuple.getField(0).getValue();
        String handler = (String) argTuple.getField(1).getValue();
        retValue = ts.addHandler(handlerName, handler);
      } else if (cmdString.equals("ADDFACTORY")) {
        // A TSFactoryException is rewrapped with the command and space name. On success the reply
        // echoes the factory string.
        try {
          String factory = (String) argTuple.getField(0).getValue();
          ts.setFactory(factory);
          retValue = new Tuple(factory);
        } catch (TSFactoryException e) {
          throw new TSHandlerException(
              "TSHandlerCommandError", new Object[] {cmdString, ts.getTSName()}, e);
        }
      } else if (cmdString.equals("IndexCreate")) {
        retValue = tsdb.indexCreate(clientID, argTuple);
      } else if (cmdString.equals("IndexStatus")) {
        retValue = tsdb.indexStatus(clientID, argTuple);
      } else if (cmdString.equals("IndexDestroy")) {
        retValue = new Tuple();
        tsdb.indexDestroy(clientID, argTuple);
      } else if (cmdString.equals("PurgeWait")) {
        retValue = new Tuple();
        tsdb.removeInternalWaiter(clientID);
      } else if (cmdString.equals("CheckPoint")) {
        retValue = new Tuple();
        // Checkpointing happens only for a persistent space; otherwise an empty tuple is returned
        // with no other effect.
        if (ts.getPersistence()) {
          tsdb.checkpoint();
        }
      } else if (cmdString.equals("Set_TSClassPath")) {
        // Returns an empty tuple and changes nothing else here.
        retValue = new Tuple();
      } else if (cmdString.equals("WriteClass")) {
        // Unlike Write, the timestamp and id are kept. The tuple is stored first and then passed
        // to the class manager.
        TupleID uniqueId = tsdb.writeTuple(clientID, argTuple);
        TSServer.getRef().getClassManager().writeClass(argTuple, clientID);
        retValue =
            new Tuple(
                new Field(
                    TupleID.class,
                    uniqueId));
      } else if (cmdString.equals("TakeClass")) {
        // Deletes the first matching tuple if one locks, then calls the class manager's takeClass
        // whether or not a tuple matched. The reply stays null.
        TupleID tid = tsdb.lockTupleByQuery(clientID, argTuple);
        if (tid != null) {
          TupleID[] tids = new TupleID[1];
          tids[0] = tid;
          tsdb.deleteTuplesById(clientID, tids);
        }
        TSServer.getRef().getClassManager().takeClass(argTuple, clientID);
      } else if (cmdString.equals("ReadClass")) {
        retValue = tsdb.readTuple(clientID, argTuple);
      } else if (cmdString.equals("TSDestroy")) {
        // All tuples are deleted before the space itself is destroyed.
        tsdb.deleteAll(clientID);
        ts.destroyTS(clientID, communicator);
        retValue = new Tuple();
      } else throw new TSHandlerException("TSHandlerCmdNotImplemented", cmdString, ts.getTSName());
    } catch (TSHandlerException ex) {
      throw ex;
    } catch (TupleSpaceException e) {
      if (TSLogger.traceOn) {
        _log.exception(8712, _className, "command", e);
      }
      Object[] args = {cmdString, ts.getTSName()};
      throw new TSHandlerException("TSHandlerCommandError", args, e);
    }

    if (TSLogger.traceOn) {
      _log.text(270344, _className, "command ", "Command " + cmdString + " returning: " + retValue);
    }

    return retValue;
  }
  // ---------------------------< Private methods >------------------------------
  /** Replaces a tuple by deleting the matched tuple and writing the replacer under its id. */
  private TupleID updateTuple(
      TSDBInterface tsdb, String clientID, SuperTuple template, SuperTuple replacer)
      throws TSDBException {

    // An id already set on the template is used directly, and a query lock happens only when it is
    // null. If neither gives an id, TSDB0005 is thrown.
    TupleID tid = template.getTupleID();
    if (tid == null) {
      tid = tsdb.lockTupleByQuery(clientID, template);
    }

    if (tid != null) {
      TupleID[] tids = new TupleID[1];
      tids[0] = tid;
      tsdb.deleteTuplesById(clientID, tids);
      replacer.setTupleID(tid);
      // The replacer keeps the old id but gets its timestamp cleared before it is written.
      replacer.setTimeStamp(0);
      tsdb.writeTuple(clientID, replacer);
      return tid;
    }
    throw new TSDBException("TSDB0005");
  }
}
