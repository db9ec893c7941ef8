package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * Base class of the queries a client can give to read, take, waitToTake
 * and the other template operations in place of a template tuple.
 * The query travels to the server as the only field of a Tuple, and
 * the server turns it into its own query plan.
 *
 * @see com.ibm.tspaces.TupleSpace#read(Query)
 */
public abstract class Query implements Serializable
{
  /**
   * The id is fixed so the client and the server can deserialize each other's queries.
   */
  static final long serialVersionUID = 6024153294416810931L;
}
