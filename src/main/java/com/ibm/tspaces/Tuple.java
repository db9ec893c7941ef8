package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Tuple is the ordinary tuple: an ordered list of Fields. Every method
 * is inherited from SuperTuple; this class only adds the constructors.
 * Arguments that are Fields are added as they are, and any other value
 * becomes an unnamed actual Field.
 *
 * @see com.ibm.tspaces.SuperTuple
 * @see com.ibm.tspaces.Field
 */
public class Tuple extends SuperTuple
{
  /**
   * Fixed so serialized tuples stay readable after the class changes.
   */
  static final long serialVersionUID = -2741570398226613514L;

  /**
  * The default constructor.  An empty tuple is created.
  */
  public Tuple()
  {
    // An empty tuple, used as the argument of commands that need no data.
    super();
  }

  /**
  * Create a Tuple with one unnamed field from an object given as Object.
  * The object must be Serializable.
  *
  * @param obj an object from which a field will be created
  * @exception TupleSpaceException if the field can not be created.
  */
  public Tuple(Object obj) throws TupleSpaceException
  {
    // The cast chooses the Serializable constructor instead of calling this one again. An object
    // that is not Serializable fails here with a ClassCastException, not a TupleSpaceException.
    this((Serializable) obj);
  }

  /**
  * Create a Tuple with 1 unnamed field.
  * @param obj1 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1) throws TupleSpaceException
  {
    // The unused slots of the seven-argument SuperTuple constructor are filled with null. These
    // constructors therefore build at most seven fields, and the nulls always come after the given
    // values.
    super(obj1, null, null, null, null, null, null);
  }

  /**
  * Create a Tuple with 2 unnamed fields.
  * @param obj1 an object from which a field will be created
  * @param obj2 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1, Serializable obj2) throws TupleSpaceException
  {
    super(obj1, obj2, null, null, null, null, null);
  }

  /**
  * Create a Tuple with 3 unnamed fields.
  * @param obj1 an object from which a field will be created
  * @param obj2 an object from which a field will be created
  * @param obj3 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1, Serializable obj2, Serializable obj3) throws TupleSpaceException
  {
    super(obj1, obj2, obj3, null, null, null, null);
  }

  /**
  * Create a Tuple with 4 unnamed fields.
  * @param obj1 an object from which a field will be created
  * @param obj2 an object from which a field will be created
  * @param obj3 an object from which a field will be created
  * @param obj4 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1, Serializable obj2, Serializable obj3, Serializable obj4) throws TupleSpaceException
  {
    super(obj1, obj2, obj3, obj4, null, null, null);
  }

  /**
  * Create a Tuple with 5 unnamed fields.
  * @param obj1 an object from which a field will be created
  * @param obj2 an object from which a field will be created
  * @param obj3 an object from which a field will be created
  * @param obj4 an object from which a field will be created
  * @param obj5 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1, Serializable obj2, Serializable obj3, Serializable obj4, Serializable obj5) throws TupleSpaceException
  {
    super(obj1, obj2, obj3, obj4, obj5, null, null);
  }

  /**
  * Create a Tuple with 6 unnamed fields.
  * @param obj1 an object from which a field will be created
  * @param obj2 an object from which a field will be created
  * @param obj3 an object from which a field will be created
  * @param obj4 an object from which a field will be created
  * @param obj5 an object from which a field will be created
  * @param obj6 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1, Serializable obj2, Serializable obj3, Serializable obj4, Serializable obj5, Serializable obj6) throws TupleSpaceException
  {
    super(obj1, obj2, obj3, obj4, obj5, obj6, null);
  }

  /**
  * Create a Tuple with 7 unnamed fields.
  * @param obj1 an object from which a field will be created
  * @param obj2 an object from which a field will be created
  * @param obj3 an object from which a field will be created
  * @param obj4 an object from which a field will be created
  * @param obj5 an object from which a field will be created
  * @param obj6 an object from which a field will be created
  * @param obj7 an object from which a field will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
  */
  public Tuple(Serializable obj1, Serializable obj2, Serializable obj3, Serializable obj4, Serializable obj5, Serializable obj6, Serializable obj7) throws TupleSpaceException
  {
    // The largest form. Tuples with more fields have to be built another way, for example starting
    // from the empty constructor.
    super(obj1, obj2, obj3, obj4, obj5, obj6, obj7);
  }
}
