package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;

import java.util.ArrayList;

/**
 * TSDBInterface provides the methods needed by the TupleServer to pass
 * information to the database. These methods provide the minimal functionality
 * to support a TupleSpaces Server implementation.
 */
public interface TSDBInterface {
    /**
     * read a tuple in a specific database
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @return the Tuple that matches the template
     * @throws TSDBException
     */
    public SuperTuple readTuple(String space, SuperTuple template)
            throws TSDBException;

    /**
     * scan a tuple in a specific database
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @return the Tuple that matches the template
     * @throws TSDBException
     */
    public Tuple scanTuple(String space, SuperTuple template)
            throws TSDBException;

    /**
     * read Tuples from the database using their unique ids
     * 
     * @param space
     *            is the name of the database to use
     * @param existingIds_
     *            is an array of TupleID to get
     * @return the SuperTuples
     * @throws TSDBException
     */
    public SuperTuple[] readTuplesById(String space, TupleID[] existingIds_)
            throws TSDBException;

    /**
     * get an array of Tuples from the database using an array of unique ids
     * 
     * @param space
     *            is the name of the database to use
     * @param requestedIds_
     *            is an array of TupleID to get
     * @return the Tuples
     * @throws TSDBException
     */
    public SuperTuple[] getTuplesById(String space, TupleID[] requestedIds_)
            throws TSDBException;

    /**
     * delete an array of Tuples from the database using an array of unique ids
     * 
     * @param space
     *            is the name of the database to use
     * @param existingIds_
     *            is an array of TupleID to delete
     * @throws TSDBException
     */
    public void deleteTuplesById(String space, TupleID[] existingIds_)
            throws TSDBException;

    /**
     * write a tuple
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the tuple to write
     * @return the TupleID of the written tuple
     * @throws TSDBException
     */
    public TupleID writeTuple(String space, SuperTuple template)
            throws TSDBException;

    /**
     * update a tuple
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @param newTuple_
     *            is the new tuple
     * @return the TupleID of the updated tuple
     * @throws TSDBException
     */
    public TupleID updateTuple(String space, SuperTuple template,
            SuperTuple newTuple_) throws TSDBException;

    /**
     * delete all the tuples in a specific space.
     * 
     * @param space
     *            is the name of the database to use
     * @return the number deleted
     * @throws TSDBException
     */
    public int deleteAll(String space) throws TSDBException;

    /**
     * lock a tuple by query
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @return the TupleID that matches the template
     * @throws TSDBException
     */
    public TupleID lockTupleByQuery(String space, SuperTuple template)
            throws TSDBException;

    /**
     * find tuples by query and lock them
     * 
     * @param space
     *            String representing database where tuples are stored
     * @param template
     *            contains the query
     * @return the TupleIDs of the tuples that matched the query and are in the
     *         queried database, null if no tuples matched their query
     * @throws TSDBException
     */
    public TupleID[] lockTuplesByQuery(String space, SuperTuple template)
            throws TSDBException;

    /**
     * find out if tuples with the following ids are locked
     * 
     * @param space
     *            String representing database with tuples
     * @param tupleIDs_
     *            the ids of the tuples to check in space specified
     * @param transactionID_
     *            String representing the transaction id
     * @return boolean[] true if tuple is locked false if the tuple is unlocked
     * @throws TSDBException
     */
    public boolean[] lockTuplesById(String space, TupleID[] tupleIDs_,
            String transactionID_) throws TSDBException;

    /**
     * unlocks all tuples specified
     * 
     * @param space
     *            String representing the database where tuples are to be
     *            unlocked
     * @param tupleIDs_
     *            TupleIDs of all tuples to be unlocked
     * @param transactionID_
     *            String representing the transaction id
     * @throws TSDBException
     */
    public void unlockTuplesById(String space, TupleID[] tupleIDs_,
            String transactionID_) throws TSDBException;

    /**
     * take locked tuples
     * 
     * @param space
     *            is the name of the database to use
     * @param template_
     *            is the array of TupleID to take
     * @return the SuperTuple array
     * @throws TSDBException
     */
    public SuperTuple[] takeLockedTuplesById(String space, TupleID[] template_)
            throws TSDBException;

    /**
     * get the name of the space in the database
     * 
     * @return the Name of the Space
     */
    public String getSpace();

    /**
     * checkpoint the database
     * 
     * @throws CheckpointException
     */
    public void checkpoint() throws CheckpointException;

    /**
     * get the type of the database
     * 
     * @return the type
     */
    public String getDBType();

    /**
     * create an Index
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @return the Index created
     * @throws TSDBException
     */
    public Tuple indexCreate(String space, SuperTuple template)
            throws TSDBException;

    /**
     * get the status of an Index
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @return the Index status or null
     * @throws TSDBException
     */
    public Tuple indexStatus(String space, SuperTuple template)
            throws TSDBException;

    /**
     * delete an Index
     * 
     * @param space
     *            is the name of the database to use
     * @param index
     *            is the Index to delete
     * @throws TSDBException
     */
    public void indexDestroy(String space, SuperTuple index)
            throws TSDBException;

    /**
     * return a count of the tuples matching
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the query template
     * @return count of the tuples
     * @throws TSDBException
     */
    public int countTuple(String space, SuperTuple template)
            throws TSDBException;

    /**
     * return the waiter list of IDs
     * 
     * @return the waiters
     */
    public ArrayList internalWaiters();

    /**
     * remove a waiter via id
     * 
     * @param id_
     *            identifies the waiter
     **/
    public boolean removeInternalWaiter(String id_);

    /**
     * handle all fields before read, write, take
     * 
     * @param space
     *            is the name of the database to use
     * @param template
     *            is the tuple being read, written or taken
     * @param type_
     *            the type of the operation
     * @throws TSDBException
     */
    void handleFieldTypes(String space, SuperTuple template, int type_)
            throws TSDBException;

    /**
     * return a list of the waiters in the server
     * 
     * @return ArrayList of the waiters
     */
    public ArrayList waiters();

    /**
     * add a Template to the list of waiting templates
     * 
     * @param template
     *            to add
     * @param response_
     *            on addition
     * @throws TupleSpaceException
     */
    public void addExternalWaiter(SuperTuple template, TSResponse response_)
            throws TupleSpaceException;

    /**
     * remove a Template from the list of waiting templates
     * 
     * @param template
     *            to remove
     * @param response_
     *            of the wait template
     * @throws TupleSpaceException
     */
    public void removeExternalWaiter(SuperTuple template, TSResponse response_)
            throws TupleSpaceException;

    /**
     * asynchronous check for a Tuple
     * 
     * @param space
     *            is the name of the database to use
     * @param command
     *            is the blocking command
     * @param template
     *            is the SuperTuple to get
     * @param response_
     *            is the response for the command
     * @param transactionID_
     *            is the String of the ID associated with all blocking commands
     * @return the SuperTuple that matches the template
     * @throws TSDBException
     */
    public SuperTuple asyncBlockingCmd(String space, String command,
            SuperTuple template, TSResponse response_, String transactionID_)
            throws TSDBException;

    /**
     * cleanup all locked tuples associated with a transactionID
     * 
     * @param transactionID_
     *            the transactionID
     */
    public void cleanupTransaction(String transactionID_);

    /**
     * verifies if this transactionID has a wal and lm
     * 
     * @param transactionID_
     *            the transactionID
     * @return true if it does
     */
    public boolean verifyTransaction(String transactionID_);

    /**
     * redo an operation
     * 
     * @param space
     *            is the name of the database to use
     * @param search
     *            the tuple of the operation
     */
    public void redo(String space, SuperTuple search);

    /**
     * undo all operations associated with a transactionID
     * 
     * @param space
     *            is the name of the database to use
     * @param transactionID_
     *            the transactionID
     * @param search
     *            the tuple of the operation
     */
    public void undo(String space, String transactionID_, SuperTuple search)
            throws LMAbortedException;

    /**
     * get the count of tuples in memory or in disk for temporary spaces
     * 
     * @return number of tuples in disk or memory
     */
    public int getNumberOfTuples();

    /**
     * onscreen status
     */
    public String status();

} // end public interface TSDBInterface
