/*
 * Keeps a tuple space in one database table reached through JDBC, one row per tuple. The
 * constructor derives the columns from the TUPLESTRUCTURE tuple of the space's config, creates the
 * table (or reuses an existing one) and builds the INSERT and SELECT prefixes once. Writes append
 * a VALUES list to the insert prefix; reads run the select and rebuild each row with getNextTuple,
 * matching in Java with isCandidate. The column classes kept in _columnVector are the contract
 * between writing and reading, so a stored tuple must carry the structure's field classes in the
 * same order. Each operation opens its own connection from the URL.
 */
package com.ibm.tspaces.server.tsjdbc;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.ExpireManager;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSDBInterface;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.util.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/*
 *
 * Program Name: TSJDBC.java
 *
 * Description: Tuple space storage backed by a JDBC database table
 *
 *
 */

public class TSJDBC extends TSDB implements TSDBInterface {

    /**
     * Type name returned by getDBType.
     */
    public static final String _DB_TYPE = "JDBCDB";

	/**
	 * Shared by all spaces and read from the "Server" section of the Configuration only while
	 * still null, so a missing setting is looked up again by the next constructor.
	 */
	private static String _defaultDriver = null;
	private static String _defaultUrl = null;

    /**
     * Per-space driver and URL: the config tuple options JdbcDriver and JdbcUrl, falling back to
     * the shared defaults.
     */
    private String _driver = null;
    private String _dbURL = null;
	/**
	 * Set true only as the last step of a successful constructor; writeTuple, readTuple and
	 * scanTuple return null while it is false.
	 */
	private boolean _setup=false;
	/**
	 * Holds "INSERT INTO <table> (TUPLEID,TIMESTAMP,EXPIRE,Field0,...)"; each insert copies it and
	 * appends VALUES.
	 */
	private StringBuffer _insertBuffer;
	/**
	 * Holds "SELECT * FROM <table>" with no WHERE clause; select adds one for a lookup by id.
	 */
	private StringBuffer _selectBuffer;
	/**
	 * After setup, the quoted table name used by removeTuple.
	 */
	private String _tableName="";
	/**
	 * True once any field is stored as a serialized object, telling insertIntoStoreAndIndex to run
	 * the UPDATE statements after the insert.
	 */
	private boolean _embeddedObjectFlag = false;
	/**
	 * One Class per structure field in field order, even for a Long, which takes two columns.
	 */
	private Vector _columnVector;
	/**
	 * One UPDATE per object column in field order, paired by position with the object values an
	 * insert collects.
	 */
	private Vector _objectUpdateStatementVector;
	/**
	 * Class of the structure tuple; getNextTuple instantiates it for every row read.
	 */
	private Class _tupleClass;
	private int _tupleFieldTypes;


    private static String _className = "com.ibm.tspaces.server.tsjdbc.TSJDBC";
    private static TSLogger _logger = TSLogger.getLogger();
    /* -------------------------------------------------------------
     *
     *   TSJDBC - Constuctor TSJDBC object
     *       load the JDBC driver
     *       create the db table for the space from the tuple structure
     *       and prepare the insert and select statements
     *
     */
    public TSJDBC(String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_)
    {
        super(tsName_ , checkpointer_);

		Connection con=null;

        try
        {
			// The lookup happens only for the first space that finds the default unset.
			if (_defaultDriver == null) {
				Configuration configuration = (Configuration)TSReference.getRef(Configuration.class);
				_defaultDriver = configuration.getStringValue("Server","JdbcDriver",null);
			}

			if (_defaultUrl == null) {
				Configuration configuration = (Configuration)TSReference.getRef(Configuration.class);
				_defaultUrl = configuration.getStringValue("Server","JdbcUrl",null);
			}

			// With no config tuple, _driver stays null, Class.forName fails and the space is left
			// unset.
			if (configTuple_ != null) {
				_driver = configTuple_.getOptionString("JdbcDriver", _defaultDriver);
				_dbURL = configTuple_.getOptionString("JdbcUrl", _defaultUrl);
			}
            Class.forName(_driver);

        }
        catch (Exception e)
        {
			_logger.debug("unable to load class " + _driver);
            _setup = false;
            return;
        }

        try
        {
			_tableName=tsName_;

            // The field classes of this structure tuple fix the column list and its order for the
            // life of the space.
            SuperTuple structure = (SuperTuple) configTuple_.getField("TUPLESTRUCTURE").getValue();

			_logger.debug("driver=" +_driver);
			_logger.debug("dbURL="+_dbURL);

			try
			{
				con = getConnection();
			}
			catch (Exception e)
			{
				_logger.debug(e,"Failed to get connection");
				_setup = false;
				return;
			}

			System.out.println("DB2 Connection for space " + tsName_ );

            _tupleClass = structure.getClass();
            _tupleFieldTypes = structure.getFieldType();
            Enumeration fields = structure.fields();


			// The quoted name is also stored so the DELETE in removeTuple names the same table.
			String quotedName = _tableName = quoteIdentifier(con, tsName_);

			StringBuffer statement = new StringBuffer("CREATE TABLE ");

			statement.append(quotedName);

			// Columns 1 to 3 are fixed; getNextTuple reads the tuple fields from column 4 on.
			statement.append(" (TUPLEID VARCHAR(32), TIMESTAMP BIGINT, EXPIRE BIGINT,");

			_insertBuffer = new StringBuffer("INSERT INTO ");
			_insertBuffer.append(quotedName);
			_insertBuffer.append(" (TUPLEID,TIMESTAMP,EXPIRE,");

			_selectBuffer = new StringBuffer("SELECT * FROM ");
			_selectBuffer.append(quotedName);

			// Field index used in the column names; a Long still takes one index, with suffixes a
			// and b.
			int count=0;

			_columnVector= new Vector();

			while (fields.hasMoreElements())
			{
				Field current = (Field) fields.nextElement();
				Class columnClass = current.getType();
				_columnVector.addElement(columnClass);

				// For a structure (String, Long, Integer) the statement ends "Field0 LONG VARCHAR
				// ,Field1a INT,Field1b INT,Field2 INT)".
				if (columnClass == String.class)
				{
					statement.append("Field"+count);
					statement.append(" LONG VARCHAR ");

					_insertBuffer.append("Field"+count);

				}
				else if (columnClass == Integer.class)
				{
					statement.append("Field"+count);
					statement.append(" INT");

					_insertBuffer.append("Field"+count);
				}
				else if (columnClass == byte[].class)
				{
					statement.append("Field"+count);
					statement.append(" VARBINARY(32) ");
					_insertBuffer.append("Field"+count);
				}
				else if (columnClass == Long.class)
				{
					statement.append("Field"+count);
					statement.append("a INT,");
					_insertBuffer.append("Field"+count);
					_insertBuffer.append('a');
					_insertBuffer.append(',');

					statement.append("Field"+count);
					statement.append("b INT");
					_insertBuffer.append("Field"+count);
					_insertBuffer.append('b');

				}
				else if (columnClass == Float.class)
				{
					statement.append("Field"+count);
					statement.append(" REAL");
					_insertBuffer.append("Field"+count);
				}
				else if (columnClass == Double.class)
				{
					statement.append("Field"+count);
					statement.append(" DOUBLE");

					_insertBuffer.append("Field"+count);
				}
				else if (columnClass instanceof Serializable)
				{
					statement.append("Field"+count);
					statement.append(" BLOB(10000)");
					_insertBuffer.append("Field"+count);

					_embeddedObjectFlag = true;

					if (_objectUpdateStatementVector == null)
						_objectUpdateStatementVector = new Vector();

					// For field 3 of table "space": UPDATE "space" SET Field3 = ? WHERE TUPLEID =
					// ?.
					StringBuffer objStatement = new StringBuffer("UPDATE ");
					objStatement.append(quotedName);
					objStatement.append(" SET Field");
					objStatement.append(count);
					objStatement.append(" = ? WHERE TUPLEID = ?");

					_objectUpdateStatementVector.addElement(objStatement.toString());
				}

				count++;
				// Commas go only between fields, so the closing parenthesis follows the last
				// column directly.
				if (fields.hasMoreElements())
				{
					statement.append(',');
					_insertBuffer.append(',');
				}

            }
			statement.append(')');
			_insertBuffer.append(')');

			System.out.println("Trying to execute table create:");
			System.out.println(statement);

			Statement s = con.createStatement();
			try
			{
				s.executeUpdate(statement.toString());
			}
			catch (SQLException e)
			{
				// The table of an earlier run is the store of the space and is used as it is. When
				// there is no table either, this query fails too and the space is not set up.
				s.executeQuery(_selectBuffer + " WHERE 1=0").close();
			}
			s.close();
			con.close();

			// Reached only when the table was created or the probe of an existing table succeeded.
			_setup=true;
        }
        catch (Exception e)
        {
            _logger.debug(e, "MakeTSDB failed");
            _setup = false;
            return;
        }
    }

    /**
     * Opens a new connection on each call; callers close it with try-with-resources or explicitly.
     */
    private  Connection getConnection() throws SQLException {
	return DriverManager.getConnection(_dbURL);
    }

    /**
     * Quotes with the driver's identifier quote string, or a double quote if it is null or blank,
     * doubling that character inside the name; name a"b becomes "a""b".
     */
    private static String quoteIdentifier(Connection con, String name) throws SQLException {
	String q = con.getMetaData().getIdentifierQuoteString();
	if (q == null || q.trim().length() == 0)
		q = "\"";
	q = q.trim();
	return q + name.replace(q, q + q) + q;
    }
    /* -------------------------------------------------------------
     *
     *   write
     */
    public final synchronized TupleID writeTuple(String clientID_, SuperTuple t_) throws TSDBException
    {
        // A null result is also returned below for a full server memory or an already expired
        // tuple.
        if (_setup==false)
            return null;

        /* server memory Check */
        if (!TSServer.memoryAvailable())
            return null;

		// A new tuple gets a fresh id and timestamp; a tuple that already has an id, as from
		// updateTuple, keeps both.
		if (t_.getTupleID() == null)
		{
			TupleID tid = new TupleID (_serverName, super.getUniqueID() );
			t_.setTupleID(tid);
			timestamp(t_);
		}

		// Checked after timestamping so the expiry is judged against the tuple's own time values.
		if (t_.isExpired())
			return null;

		// Called with 1 here and with 2 in delete, only for tuples whose field type is non-zero.
		if (t_.getFieldType() != 0)
			handleFieldTypes(clientID_, t_, 1);

        // Throws TSDBException on failure, so changed and the expire registration are skipped for
        // an unstored tuple.
        insertIntoStoreAndIndex(clientID_, t_);

        /* Transaction Processing */
        // undo and log records in a transaction; the event and the waiting readers once committed
        changed(clientID_, "Write", t_);

        // Only tuples with an expiry are registered with the ExpireManager. The manager is
        // looked up on first use.
        if (t_.getExpire() != 0)
        {
            if (_expireManager == null)
                _expireManager = (ExpireManager) TSReference.getRef(ExpireManager.class);

            _expireManager.addTuple(this, t_);
            _logger.debug("add expire: " + t_ );
        }


        return t_.getTupleID();
    }

    /**
     * Replaces the tuple with the id of the template (or else the first tuple the template
     * matches) by the replacer, which gets that id; null when nothing matched.
     */
    public final synchronized TupleID updateTuple(String clientID_, SuperTuple template, SuperTuple replacer)
                                                         throws TSDBException
    {
		TupleID tid = template.getTupleID();
		if (tid == null)
			tid = lockTupleByQuery(clientID_, template);
		if (tid == null)
			return null;
		// The old row is deleted before the write so the replacer can reuse its id without two
		// rows sharing a TUPLEID.
		TupleID[] tids = {tid};
		deleteTuplesById(clientID_, tids);
		replacer.setTupleID(tid);
		timestamp(replacer);
		return writeTuple(clientID_, replacer);
    }

    /**
     *
     * scanTuple - interface DBImplementation Method
     * @param clientID_ String
     * @param queryTuple_ SuperTuple
     */
    public Tuple scanTuple(String clientID_, SuperTuple queryTuple_) throws TSDBException
    {
		if (_setup == false) return null;

		// The result Tuple holds every matching tuple as a field, not just one.
		return select(queryTuple_, null);
    }

    public SuperTuple readTuple(String clientID_, SuperTuple queryTuple_) throws TSDBException
    {

        if (_setup==false)
            return null;

		try (Connection con = getConnection())
		{
			Statement stmt = con.createStatement();
			System.out.println("Trying to execute SELECT:");
			System.out.println(_selectBuffer.toString());
			// A full table scan; the first row isCandidate accepts is returned. Errors are printed
			// and give null, the same as no match.
			ResultSet results =	stmt.executeQuery(_selectBuffer.toString() );

			while (results.next())
			{
				SuperTuple candidate = getNextTuple(results);
				if (isCandidate(candidate,queryTuple_))
					return candidate;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
    }

    public void deleteTuplesById(String clientID_, TupleID[] id_)
                                                     throws TSDBException
    {
		// Expired or missing tuples come back null here, and delete skips nulls.
		SuperTuple[] found = readTuplesById(clientID_, id_);
		for (int i = 0; i < found.length; i++)
			delete(clientID_, found[i]);
    }

    public void deleteTuplesByIdWithE(String clientID_, TupleID[] ids_)
                                                        throws TSDBException
    {
        _logger.debug("DeleteTuplesByIdWithE() not yet implemented. ");

    }

    public SuperTuple[] readTuplesById(String clientID_, TupleID[] tupleID_)
                                                      throws TSDBException
    {
		// expired tuples are not read
		SuperTuple[] result = getTuplesById(clientID_, tupleID_);
		for (int i = 0; i < result.length; i++)
			if (result[i] != null && result[i].isExpired())
				result[i] = null;
        return result;
    }

    public SuperTuple[] getTuplesById(String clientID_, TupleID[] ids_)
                                                   throws TSDBException
    {
		SuperTuple[] result = new SuperTuple[ids_.length];
		for (int i = 0; i < ids_.length; i++)
		{
			// A null id gives a null entry; otherwise the first row carrying that id is taken.
			Enumeration found = (ids_[i] == null) ? null : select(null, ids_[i]).fields();
			if (found != null && found.hasMoreElements())
				result[i] = (SuperTuple) ((Field) found.nextElement()).getValue();
		}
        return result;
    }

    /**
     *
     * count  - interface -  Database Method
     *
     * @param clientID_ String
     * @param queryTuple_ SuperTuple
     *
     */
    public int countTuple(String clientID_, SuperTuple queryTuple_) throws TSDBException
    {
        // Counts the tuples select returned; since select prints and swallows errors, a failure
        // shows up as a low or zero count.
        return select(queryTuple_, null).numberOfFields();
    }

    public int deleteAll(String clientID_) throws TSDBException
    {
		// Every row, expired or not; delete returns 0 for expired rows, so they are not counted.
		Enumeration all = select(null, null).fields();
		int count = 0;
		while (all.hasMoreElements())
			count += delete(clientID_, (SuperTuple) ((Field) all.nextElement()).getValue());
        return count;
    }

    /**
     * The tuples of the rows (all of them, or the row of id_) that the query tuple matches, as the
     * fields of a Tuple; with no query tuple every row, expired or not.
     */
    private Tuple select(SuperTuple queryTuple_, TupleID id_)
    {
		Tuple found = new Tuple();
		try (Connection con = getConnection())
		{
			// The id is bound as a parameter, so it cannot alter the statement.
			PreparedStatement stmt = con.prepareStatement(_selectBuffer + (id_ == null ? "" : " WHERE TUPLEID = ?"));
			if (id_ != null)
				stmt.setString(1, id_.getID());
			ResultSet results = stmt.executeQuery();
			while (results.next())
			{
				SuperTuple candidate = getNextTuple(results);
				// With no query tuple each row is kept.
				if (queryTuple_ == null || isCandidate(candidate, queryTuple_))
					found.add(candidate);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return found;
    }

    /**
     * Deletes the row of a tuple read from the table unless it is null or expired, and records
     * the change (undo and log records, the event).
     * @return 1 if deleted, else 0
     */
    private int delete(String clientID_, SuperTuple t_) throws TSDBException
    {
		if (t_ == null || t_.isExpired())
			return 0;
		// The row goes first; changed then records the delete and handleFieldTypes runs with 2.
		removeTuple(t_.getTupleID());
		changed(clientID_, "Delete", t_);
		if (t_.getFieldType() != 0)
			handleFieldTypes(clientID_, t_, 2);
		return 1;
    }

    /** Deletes the row of the tuple ID, without transaction and without event */
    protected void removeTuple(TupleID tid_) throws TSDBException
    {
		try (Connection con = getConnection())
		{
			// SQL failures are only printed, so callers cannot tell whether a row was removed.
			PreparedStatement stmt = con.prepareStatement("DELETE FROM " + _tableName + " WHERE TUPLEID = ?");
			stmt.setString(1, tid_.getID());
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
    }

    public SuperTuple getQuery(SuperTuple argTuple_) throws TSDBException
    {
        return null;
    }

    /**
     *
     * verifyTransaction  - interface -  Database Method
     *
     * @param clientID_ String
     * @return true if verified otherwise false
     *
     */
    public  boolean verifyTransaction(String clientID_)
    {
        return true;
    }

    public String getDBType()
    {
        return _DB_TYPE;
    }

    /**
     *
     * dumpTuples  - interface Checkpoint TSDB class
     *
     * @param out_ ObjectOutputStream
     *
     * @exception CheckpointException - IO Exception writting to stream
     *
     */
    protected void dumpTuples(ObjectOutputStream out_) throws CheckpointException
    {

        try (Connection con = getConnection())
        {
			Statement stmt = con.createStatement();
			System.out.println("dumpTuples: Trying to execute SELECT:");
			System.out.println(_selectBuffer.toString());
			// The same unfiltered select as readTuple, so the checkpoint covers the whole table.
			ResultSet results =	stmt.executeQuery(_selectBuffer.toString() );

			// Each row is rebuilt and written to the checkpoint stream as one object. An IO or
			// SQL failure aborts the checkpoint.
			while (results.next())
			{
				SuperTuple candidate = getNextTuple(results);

                if (candidate.isExpired()) {
                }
	            out_.writeObject(candidate);
			}
        }
		catch (java.io.IOException e)
		{
		   throw new CheckpointException("CheckpointIOE", e.getMessage());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new CheckpointException("CheckpointIOE", e.getMessage());
		}
	}

    protected void dumpCtlInfo(ObjectOutputStream out_) throws CheckpointException
    {
        // not needed
    }

    protected void readCtlInfo(ObjectInputStream out_) throws CheckpointException
    {
        // not needed
    }

    protected void insertIntoStoreAndIndex(String clientID_, SuperTuple t_) throws TSDBException {
		try (Connection con = getConnection())
		{
			// A copy is extended so _insertBuffer stays a reusable prefix.
			StringBuffer statement = new StringBuffer(_insertBuffer.toString());
			statement.append(" VALUES (");

			statement.append('\'');
            // The id is a quoted literal with single quotes doubled.
            statement.append(String.valueOf(t_.getTupleID().getID()).replace("'", "''"));
			statement.append("',");

            long timelong = t_.getTimeStamp();
            statement.append(timelong);
			statement.append(',');

			timelong = t_.getExpire();
			statement.append(timelong);
			statement.append(',');

			// The field classes must follow _columnVector in order and kind, or the values fall
			// into the wrong columns.
			Enumeration fields = t_.fields();
			int count = 0;

			Vector objectFields = new Vector(0);
			// Long and byte[] values are parameters of the insert, in column order.
			Vector parameters = new Vector(0);

			while (fields.hasMoreElements())
			{
				Field current = (Field) fields.nextElement();
				Class columnClass = current.getType();

				if (columnClass == String.class)
				{
					statement.append('\'');
					// double embedded quotes so the value stays a single SQL literal
					statement.append(String.valueOf(current.getValue()).replace("'", "''"));
					statement.append('\'');
				}
				else
					if (columnClass == Integer.class ||
						columnClass == Float.class ||
						columnClass == Double.class )
					{
						statement.append((current.getValue()).toString());
				}
				else if (columnClass == Long.class)
				{
					// a Long fills its two INT columns: the high 32 bits, then the low 32 bits
					long value = ((Long) current.getValue()).longValue();
					// For value 0x100000005 the parameters are 1 then 5; for -1 both are -1.
					statement.append("?,?");
					parameters.addElement(Integer.valueOf((int) (value >> 32)));
					parameters.addElement(Integer.valueOf((int) value));
				}
				else if (columnClass == byte[].class)
				{
					statement.append('?');
					parameters.addElement(current.getValue());
				}
				else
				{
					// objects are written afterwards through the prepared UPDATE statements
					statement.append("null");
					objectFields.addElement(current.getValue());
				}

				count++;
				if (fields.hasMoreElements())
				{
					statement.append(',');
				}
			}
			statement.append(')');

			System.out.println("Trying to execute table insert:");
			System.out.println(statement);

			// Parameters are bound from index 1 in the order their ? marks were appended.
			PreparedStatement stmt = con.prepareStatement(statement.toString());
			for (int i = 0; i < parameters.size(); i++)
				stmt.setObject(i + 1, parameters.elementAt(i));
			stmt.executeUpdate();
			stmt.close();

			// Both enumerations are in field order, so the n-th UPDATE receives the n-th object
			// value.
			if (_embeddedObjectFlag)
			{
				Enumeration updateStrings = _objectUpdateStatementVector.elements();
				Enumeration values = objectFields.elements();

				while (updateStrings.hasMoreElements())
				{
					PreparedStatement pstmt = con.prepareStatement((String)updateStrings.nextElement());
					// Parameter 2 is the WHERE TUPLEID of the row just inserted.
					pstmt.setString(2,t_.getTupleID().getID());

					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					ObjectOutputStream objOut = new ObjectOutputStream(bOut);

					objOut.writeObject(values.nextElement());
					int objectSize = bOut.size();
					System.out.println("Writing object of size "+objectSize);

					ByteArrayInputStream bIn = new ByteArrayInputStream(bOut.toByteArray());

					// The serialized bytes fill the BLOB column left null by the insert.
					pstmt.setBinaryStream(1,bIn,objectSize);

					pstmt.executeUpdate();

					System.out.println("Done writing object of size "+objectSize);
				}
			}
			con.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// as the in-memory store, leave no part of the tuple behind and report the failure
			removeTuple(t_.getTupleID());
			throw new TSDBException("TSJDBCInsert", e.getMessage());
		}
	}

    public Tuple indexCreate(String clientID_, SuperTuple t_) throws TSDBException {
	    return(null);
    }

    public Tuple indexStatus(String clientID_, SuperTuple t_) throws TSDBException {
	    return(null);
    }
    public void indexDestroy(String clientID_, SuperTuple t_) throws TSDBException {
	    System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++");
	    System.out.println("|| TSJDBC IndexDestroy Not Implemented      |||||");
	    System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++");
    }

	private SuperTuple getNextTuple(ResultSet results_)
	{
		SuperTuple x = null;
		try
		{
			// Needs a no-argument constructor reachable through newInstance.
			x= (SuperTuple)_tupleClass.newInstance() ;
			Enumeration columns = _columnVector.elements();

			// Columns 1 to 3 are TUPLEID, TIMESTAMP and EXPIRE, in creation order, since SELECT *
			// returns them that way.
			x.setTupleID( new TupleID (results_.getString(1) ));

			long timelong = results_.getLong(2);
			x.setTimeStamp(timelong);

			x.setExpire(results_.getLong(3));

			// The field columns are read back using the classes stored in _columnVector. The count
			// must advance once per column, so twice for a Long.
			int count = 4;
			while (columns.hasMoreElements())
			{
				Class columnClass = (Class)columns.nextElement();
				System.out.println("class="+columnClass);
				// The branches must mirror the column types chosen in the constructor for the same
				// classes.
				if (columnClass == String.class)
				{
					x.add(new Field(results_.getString(count)));
				}
				else if (columnClass == Integer.class)
				{
					x.add(new Field (results_.getInt(count)) );
				}
				else if (columnClass == Double.class)
				{
					x.add(new Field (results_.getDouble(count)) );
				}
				else if (columnClass == Float.class)
				{
					x.add(new Field (results_.getFloat(count)) );
				}
				else if (columnClass == Long.class)
				{
					// high 32 bits, then (count moves to the second column) the low 32 bits
					x.add(new Field (((long) results_.getInt(count) << 32) | (results_.getInt(++count) & 0xFFFFFFFFL)) );
				}
				else if (columnClass == byte[].class)
				{
					x.add(new Field (results_.getBytes(count)) );
				}
				else
				{
					try
					{
						// Deserializes the BLOB written by the UPDATE in insertIntoStoreAndIndex;
						// a failure leaves the field out.
						ObjectInputStream oIn = new ObjectInputStream(results_.getBinaryStream(count) );
						x.add(new Field ((Serializable)oIn.readObject()) );
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}
				count++;
			}
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (TupleSpaceException e)
		{
			e.printStackTrace();
		}
		// On error the tuple may be partly filled, or null if instantiation failed.
		return x;
	}

    /**
     *
     * toString - output TSJDBC ToString
     *
     *
     * @return String
     *
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(512);
        sb.append("TSJDBC: Name=" + _tsName);
        return sb.toString();
    }

    public static void main(String argv[])
    {
        Debug.setDebugOn (true);

        Debug.out("testing TupleSpace");

		String tableName="space";

        if (argv.length > 0)
            tableName = argv[0];

        try {
			// The structure is built but the config tuple passed to the TupleSpace is empty.
			Tuple structure = new Tuple();
			structure.add(String.class);
			structure.add(Integer.class);
			structure.add(Float.class);
			structure.add(Double.class);

			 ConfigTuple config = new ConfigTuple();

			 // Connects as a client to a server on localhost port 8200.
			 TupleSpace ts = new TupleSpace(tableName,
						       "localhost",
						       8200,
						       config,
							   null,
							   null);

            Debug.out("Created TupleSpace:");
            Debug.out(tableName);

            Tuple tuple = new Tuple();

            String a = new String("2Test String");
            int b = 1;
            float c = 2;
            double d = 3;
            long e = 4;
			byte[] f = "123".getBytes();

            tuple.add(a);
            tuple.add(b);
            tuple.add(c);
            tuple.add(d);

            ts.write(tuple);

            Debug.out("Wrote: " + tuple);

            Tuple template = new Tuple();

            // A template of formal fields, one per class, matches the written tuple by type.
            template.add(new Field(String.class));
            template.add(new Field(Integer.class));
            template.add(new Field(Float.class));
            template.add(new Field(Double.class));

            Tuple inTuple = ts.read(template);

            Debug.out("Read: " + inTuple.toString());

        }
        catch (Exception e) {
            Debug.out(e);
        }
        catch (Error err)
        {
	    Debug.out(err);
        }

        System.out.println("All done.");
    }

}
