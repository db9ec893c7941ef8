package com.ibm.tspaces;

import java.io.Serializable;

/**
 * SubclassableTuple is used as the base class for new subclasses
 * of Tuple. For example:
   <PRE>
   public class Job extends SubclassableTuple
   {
	public Job( String name) 
		throws TupleSpaceException    	
	{
	  super(name);
	}

	public Job( String name, String description) 
      		throws TupleSpaceException    	
	{
	  super(name, description);
	}
  }
   </PRE>
*/
public class SubclassableTuple extends SuperTuple 
{
  /**
   * Used by Java serialization to check that a serialized SubclassableTuple matches this class.
   * Changing the value makes instances serialized earlier unreadable.
   */
  static final long serialVersionUID = 2119318101474089340L;

  /** 
  * The default constructor for SubclassableTuple.  An empty tuple is created.
  */
  public SubclassableTuple()
  {
      super();
  }


  /** 
  * Create a SubclassableTuple with one unnamed field from obj.
   * 
   * @param obj an object from which this tuple will be created
   * @exception TupleSpaceException if the field can not be created.
   * @see com.ibm.tspaces.Field
  */
  public SubclassableTuple(Serializable obj) throws TupleSpaceException
  {
    // Each constructor fills the unused slots with null so that one seven-argument SuperTuple
    // constructor serves every arity from one to seven. Supplying a real value in a padded slot
    // would change how many arguments reach SuperTuple. Subclasses such as Job in the example pass
    // their values straight through. A failure creating any field surfaces as TupleSpaceException
    // from super.
    super(obj, 
          null, null, null, null, null, null);
  }

  /** 
  * Create a SubclassableTuple with two unnamed fields from
  * obj1 and obj2.
   *
   * @param obj1 an object from which this tuple will be created
   * @param obj2 an object from which this tuple will be created
   * @exception TupleSpaceException if any field can not be created.
   * @see com.ibm.tspaces.Field
  */
  public SubclassableTuple(Serializable obj1, Serializable obj2)
      throws TupleSpaceException
  {
    // Two given values followed by five null slots, in the same order as the parameters.
    super(obj1, obj2, 
          null, null, null, null, null);
  }

  /** 
  * Create a SubclassableTuple with three unnamed fields from
   * obj1, obj2 and obj3.
   *
   * @param obj1 an object from which this tuple will be created
   * @param obj2 an object from which this tuple will be created
   * @param obj3 an object from which this tuple will be created
   * @exception TupleSpaceException if any field can not be created.
   * @see com.ibm.tspaces.Field
  */
  public SubclassableTuple(Serializable obj1, Serializable obj2, 
                         Serializable obj3)
          throws TupleSpaceException
  {
    // Three given values followed by four null slots. Parameter order becomes field order.
    super(obj1, obj2, obj3, 
          null, null, null, null);
  }
 
 /** 
  * Create a SubclassableTuple with 4 unnamed fields from
  * obj1, obj2, obj3 and obj4.
  *
  * @param obj1 an object from which this tuple will be created
  * @param obj2 an object from which this tuple will be created
  * @param obj3 an object from which this tuple will be created
  * @param obj4 an object from which this tuple will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
 */
 public SubclassableTuple(Serializable obj1, Serializable obj2, 
                         Serializable obj3, Serializable obj4)
      throws TupleSpaceException
 {
   // Four given values followed by three null slots.
   super(obj1, obj2, obj3, obj4,
         null, null, null);
 }

 /** 
  * Create a SubclassableTuple with 5 unnamed fields from
  * obj1, obj2, obj3, obj4 and obj5.
  *
  * @param obj1 an object from which this tuple will be created
  * @param obj2 an object from which this tuple will be created
  * @param obj3 an object from which this tuple will be created
  * @param obj4 an object from which this tuple will be created
  * @param obj5 an object from which this tuple will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
 */
 public SubclassableTuple(Serializable obj1, Serializable obj2, 
            Serializable obj3, Serializable obj4, 
            Serializable obj5)
      throws TupleSpaceException
 {
    // Five given values followed by two null slots.
    super(obj1, obj2, obj3, obj4, obj5, 
          null, null);
 }

 /** 
  * Create a SubclassableTuple with 6 unnamed fields from
  * obj1, obj2, obj3, obj4, obj5 and obj6.
  *
  * @param obj1 an object from which this tuple will be created
  * @param obj2 an object from which this tuple will be created
  * @param obj3 an object from which this tuple will be created
  * @param obj4 an object from which this tuple will be created
  * @param obj5 an object from which this tuple will be created
  * @param obj6 an object from which this tuple will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
 */
 public SubclassableTuple(Serializable obj1, Serializable obj2, 
            Serializable obj3, Serializable obj4, 
            Serializable obj5, Serializable obj6)
                        throws TupleSpaceException
 {
   // Six given values followed by one null slot.
   super(obj1, obj2, obj3, obj4, obj5, obj6, 
         null);
 }

 /** 
  * Create a SubclassableTuple with 7 unnamed fields from
  * obj1, obj2, obj3, obj4, obj5, obj6 and obj7.
  *
  * @param obj1 an object from which this tuple will be created
  * @param obj2 an object from which this tuple will be created
  * @param obj3 an object from which this tuple will be created
  * @param obj4 an object from which this tuple will be created
  * @param obj5 an object from which this tuple will be created
  * @param obj6 an object from which this tuple will be created
  * @param obj7 an object from which this tuple will be created
  * @exception TupleSpaceException if any field can not be created.
  * @see com.ibm.tspaces.Field
 */
 public SubclassableTuple(Serializable obj1, Serializable obj2, 
            Serializable obj3, Serializable obj4, 
            Serializable obj5, Serializable obj6, 
            Serializable obj7)
                        throws TupleSpaceException
 {
    // All seven slots are filled, so no null padding is needed. This is the largest tuple these
    // constructors can build in one call. A longer tuple would have to be built some other way.
    super(obj1, obj2, obj3, obj4, obj5, obj6, obj7);
 }

}
