package com.ibm.tspaces;

import java.io.Serializable;

/**
 * A Field is a piece of a {@link Tuple}.  It consists of a 
 * <ul>
 * <li>serializable object representing its value.
 * <li>optional string naming the field (to make it associative).
 * </ul>
 * 
 * Fields can also be formal meaning that they contain a Class
 * object which does not have a value.  Formal fields are useful
 * for making templates that will match groups of tuples.
 * </p>
 */
public class Field implements Serializable, Cloneable 
{
    static final long serialVersionUID = -6637682750458017206L;
    
    protected String  theName   = null;
    /**
     * The type is kept in theType, or in theTypeString when it is stored by name; getType and
     * toString read whichever is set.
     */
    protected Class   theType   = null;
    protected String  theTypeString   = null;
    protected Serializable theValue  = null;
    protected boolean isFormal  = false;

    // Internal Constructor --------------------------------------------------
    private Field(String name, Class t, Serializable v, boolean isFormal_)
        throws TupleSpaceException
    {
        // check for invalid types
        if (v != null && t != null && !t.isInstance(v))
        {
            throw new TupleSpaceException("TupleFieldClassMismatch");
        }
        if (t == null && v == null)
        {
            throw new TupleSpaceException("TupleFieldNull");
        }
        if (isFormal_ && v != null)
        {
            throw new TupleSpaceException("FormalHasValue");
        }
        // The checks above guarantee v is non-null when t is null, so the type is derived from the
        // value; Field("n", new Integer(5)) gets type Integer.
        if (t == null) t = v.getClass(); // t cannot be null after this
        // assign all to the Field
        theName = name;
        theValue = v;
        isFormal = isFormal_;
        if(t instanceof Serializable)
        {
        	theType = t;
        }
        else
        {
        	theTypeString = t.getName();
        }
    }
    // Public constructors ---------------------------------------------------

    /**
     * Constructor for a field with a Serializable object
     * <ul><li>Type will be derived from the object
     * </ul> 
     * 
     * @param v a Serializable object that is the value of the Field
     */
    public Field(Serializable v) throws TupleSpaceException
	{
		this(null, null, v, false);
	}

    /**
     * Constructor for a non-formal field with a serializable class  
     * and a value of that class.  The Field has no name.
     * 
     * @param t the class type of the Field
     * @param v a Serializable object that is the value of the Field
     */
    public Field(Class t, Serializable v) throws TupleSpaceException
	{
		this(null, t, v, false);
	}

    /**
     * Constructor for a named non-formal field.  The value must be
     * an instance of the given type.  
     * 
     * @param t the class type of the Field
     * @param v a Serializable object that is the value of the Field
     */
    public Field(String name, Class t, Serializable v) throws TupleSpaceException
	{
		this(name, t, v, false);
	}

    /**
     * Constructor for a formal field with one parameter.  The type of  
     * to convey into a formal field.  The object is null.
     *
     * @param t the class type of the Field
     */
    public Field(Class t) throws TupleSpaceException
	{
		this(null, t, null, true);
	}

    /**
     * Constructor for a formal field with one parameter.  The type of  
     * to convey into a formal field.  The object is null.
     * 
     * @param t the class type of the Field
     */
    public Field(String name, Class t) throws TupleSpaceException
	{
		this(name, t, null, true);
	}

    /**
     * Constructor for a field with two parameters.  The name
     * and serializable object are conveyed into the Field.  Type
     * is derived from the runtime type of the object.
     * 
     * @param name the String to name the Field
     * @param v a Serializable object that is the value of the Field
     */
    public Field(String name, Serializable v) throws TupleSpaceException
	{
		this(name, null, v, false);
	}

    /**
     * Constructor for a field that copies a another field
     * 
     * @param f the original Field to copy
     */
    public Field(Field f)
    {
        // This is a shallow copy: the value object is shared with f, and no type check is applied.
        theType   = f.theType;
        theValue  = f.theValue;
        isFormal  = f.isFormal;
        theName   = f.theName;
        theTypeString = f.theTypeString;
    }

    /**
     * Constructor for a non-formal Field object from a 
     * float, which is converted to a java.lang.Float.
     *
     * @param f_ a float value
     */
    public Field(float f_) throws TupleSpaceException
	{
		// Field(1.5f) holds a Float 1.5 with type Float; the other primitive constructors box the
		// value the same way.
		this(new Float(f_));
	}

    /**
     * Constructor for a named non-formal Field object from a 
     * float, which is converted to a java.lang.Float.
     * 
     * @param name the String to name the Field
     * @param f_ a float value
     */
    public Field(String name, float f_) throws TupleSpaceException
	{
		this(name, new Float(f_));
	}

    /**
     * Constructor for a non-formal Field object from a 
     * double, which is converted to a java.lang.Double.
     * 
     * @param d_ a double value
     */
    public Field(double d_) throws TupleSpaceException
	{
		this(new Double(d_));
	}

    /**
     * Constructor for a named non-formal Field object from a 
     * double, which is converted to a java.lang.Double.
     * 
     * @param name the String to name the Field
     * @param d_ a double value
     */
    public Field(String name, double d_) throws TupleSpaceException
	{
		this(name, new Double(d_));
	}

    /**
     * Constructor for a non-formal Field object from a 
     * 32-bit integer, which is converted to a java.lang.Integer.
     *
     * @param i_ an int (32-bit keyword) value
     */
    public Field(int i_) throws TupleSpaceException
	{
		this(new Integer(i_));
	}

    /**
     * Constructor for a named non-formal Field object from a 
     * 32-bit integer, which is converted to a java.lang.Integer
     *
     * @param name the String to name the Field
     * @param i_ an int (32-bit keyword) value
     */
    public Field(String name, int i_) throws TupleSpaceException
	{
		this(name, new Integer(i_));
	}

    /**
     * Constructor for a non-formal Field object from a 
     * 64-bit integer, which is converted to a java.lang.Long.
     *
     * @param l_ a long (64-bit keyword) integer value
     */
    public Field(long l_) throws TupleSpaceException
	{
		this(new Long(l_));
	}

    /**
     * Constructor for a named non-formal Field object from a 
     * 64-bit integer, which is converted to a java.lang.Long
     * @param name the String to name the Field
     * @param l_ a long (64-bit keyword) integer value
     */
    public Field(String name, long l_) throws TupleSpaceException
	{
		this(name, new Long(l_));
	}

    
    // Methods ---------------------------------------------------------------

    /**
     * Change the name on the field
     * @param name The new name
     */
    public void setName(String name)
    {
        theName = name;
    }

    /**
     * Change the class type on the field
     * @param t The new type
     */
    public void setType(Class t)
    {
    	// getType prefers the value's class, so a new type only takes effect while the value is
    	// null; the value is not rechecked against it.
    	if(t instanceof Serializable)
        {
        	theType = t;
        }
        else
        {
        	theTypeString = t.getName();
        }
    }

    /**
     * Change the value of the field
     * @param v The new value
     * @throws TupleSpaceException if the type has not been previously set 
     * and the object value is null
     */
    public void setValue(Serializable v) throws TupleSpaceException
    {
        // A null value is accepted only when a type is already known; the result is a non-formal
        // field without a value.
        if (v == null && theType == null)
        {
           throw new TupleSpaceException("TupleFieldNull");
        }

        theValue  = v;
        // Assigning any value, even null, turns a formal field into an actual one.
        isFormal  = false;
        theTypeString = null;
    }

    /**
     * Convert the Field to a formal
     */
    public void setFormal()
    {
        // The name and type are kept, so the formal still matches by type.
        theValue  = null;
        isFormal  = true;
        //theType is not mandatory for a formal
    }

    /**
     * Set the formal indicator on this Field.  If setting to true
     * , will invoke {@link #setFormal()}, and set value to null.
     * <p> If setting to false, the {@link #setValue(Serializable)} method should
     * be used instead. It is included here for completeness.
     */
    public void setFormal(boolean setting)
    {
        // Passing false only clears the flag; a field that was formal keeps a null value.
        isFormal  = setting;
        if (isFormal)
        {
            setFormal();
        }

    }
    
    /**
     * Copy the entire Field as an assignment into this Field
     * @param f Field to be assigned into this Field
     */
    public void assign(Field f)
    {
       // References are copied, including the name, so both fields share one value object.
       theType   = f.theType;
       theTypeString   = f.theTypeString;
       theValue  = f.theValue;
       isFormal  = f.isFormal;
       theName   = f.theName;
    }

           
    /**
     * Get the name of the Field
     * @return the name
     */
    public String getName()
    {
        return theName;
    }

    /**
     * Get the class type of the Field
     * @return the type (or null)
     */
    public Class getType()
    {
    	try
		{
    		// The value's runtime class wins over the declared type: a field typed Number holding
    		// Integer 5 reports Integer.
    		if(theValue!=null)
	        	return theValue.getClass();	
	        if(theType!=null)
	        	return theType;
	        if(theTypeString!=null)
	        	return Class.forName(theTypeString);
	        return null; // shouldn't happen
		}
    	catch(ClassNotFoundException cnfe)
		{
    		// A type stored by name whose class cannot be loaded reports null.
    		return null;
    	}
    }

    /**
     * Get the serializable object representing the value
     * @return the value (or null)
     */
    public Serializable getValue()
    {
        return theValue;
    }

    /**
     * If true, the Field is formal 
     * @return if the Field is formal
     */
    public boolean isFormal() 
    {
        return isFormal;
    }
    
    /**
     * A Field field matches if the values match, or if this field is a "formal" meaning
     * it is only a Class or a Class and a name.  This match returns true 
     * in any of the following cases:
     * <ol>
     * <li>this field is not formal, both fields have values, and the values match
     * <li>this field is not formal, both fields have no values, and f2's type
     * is assignable to this field's type.
     * <li>this field is formal and f2's type is assignable to this field's type
     * </ol>
     * @param f2 Field to compare with this Field 
     */
    public boolean matches(Field f2)
    {
        // Names are never compared by matches, only types and values.
        if (isFormal())
        {
            Class f1Type = null;
            Class f2Type = null;

            if (theType == null)
            {
               f1Type = getType();
            }
            else
            {
               f1Type = theType;
            }

            if (f2.theType == null)
            {
               f2Type = f2.getType();
            }
            else
            {
               f2Type = f2.theType;
            }

            // The test is one-way: a formal Number matches Integer 5 or another formal Integer,
            // but a formal Integer does not match a Number field.
            if (f1Type.isAssignableFrom(f2Type))
	    {
                return true;
            }
	    else
	    {
                return false;
            }
        }
        else                                // this is not formal
        {
            // An actual field without a value matches only other valueless fields of an assignable
            // type.
            if (theValue == null)              // this field has no value
            {                               
                // TupleKeyType's must match
                if (f2.getValue() == null &&
                    getType().isAssignableFrom(f2.getType()))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else                            // this field has a value, check
            {                               // against the other's value
                // A formal f2 has no value, so an actual field with a value never matches a
                // formal.
                if (f2.getValue() == null)
		{
                    return false;    // no match
                }
                // this fields' value must match f2's value
		Serializable f1Value = getValue();
		// Nested tuples are compared by matching rather than equals, so a nested template with
		// formal fields can match.
		if(f1Value instanceof SuperTuple){
			return f2.getValue() instanceof SuperTuple && ((SuperTuple)f1Value).matches((SuperTuple)f2.getValue());
		  }
                return getValue().equals(f2.getValue());
            }
        }
    }

    /**
     * Test for equivalence of two Fields, which occurs
     * when the names and values are both equal.
     * @param f_ the Field to compare
     */
    public boolean equals(Object f_)
    {
        boolean equals = false;
        if (f_!=null && f_ instanceof Field)
        {
            Field f = (Field)f_;
            // Names must be both null or equal before values are compared.
            if (getName() != null ? !getName().equals(f.getName()) : f.getName() != null)
	    {
		return false; //if the names are not equal, the fields cant be equal
            }
            if (theValue==null)
            {
                if (f.getValue()==null &&
                    getType().isAssignableFrom(f.getType()))
                {
                    equals = true;
                }
            }
            else if (f.getValue()!=null)
            {
                equals = getValue().equals(f.getValue());
            }
        }
        return equals;
    }

    /**
     * Returns a hash code for a Field
     * @return hashcode
     */
    public int hashCode()
    {
        // Hash is the name's hash XOR the value's hash; the type is left out, which keeps equal
        // fields hashing alike, since equals requires equal names and values.
        int hashcode = 0;
        if (theName != null)
        {
            hashcode = theName.hashCode();
        }
        if (theValue != null)
        {
            hashcode ^= theValue.hashCode();
        }
        return hashcode;
    }


    /**
     * Clone a new Field from an old Field
     * @return cloned Field
     */
    public Object clone() throws CloneNotSupportedException
    {
        // The clone shares its value object with this field.
        return super.clone(); // shallow copy
    }

    /**
     * Convert to a string
     * @return String representation of Field
     */
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      if (theName != null)
      {
         sb.append(theName+": ");
      }

      // Formal or valueless fields print their type in angle brackets; e.g. a formal Integer named
      // "n" prints "n: <java.lang.Integer> Formal".
      if (isFormal() || theValue == null)
      {
          if(theType!=null)
             	sb.append("<"+ theType.getName() + "> ");
      	 else
      	 	sb.append("<"+ theTypeString + "> ");
          if (isFormal)
          {
              sb.append("Formal");
          }
          else
          {
              sb.append(" null ");
           }

      }
      else
      {
         if (theValue instanceof String)
         {
            // String values print quoted without their type, e.g. Name: "test".
            sb.append( "\"" + theValue + "\"");
         }
         else
         {
            sb.append("<"+ theType.getName() + "> ");
            sb.append(theValue.toString());
         }
      }
      return sb.toString();
    }
    
    /**
     * Return a valid field for generating a Tuple from a String
     * @param className name of the object's class to be used in the Field
     * @return Field the created field
     * @throws TupleSpaceException if the class is not found or not a valid field type
     */
    public static Field makeField(String className) throws TupleSpaceException
    {
        try
        {
            // Builds a formal field of the named class; both failure cases are reported as
            // FieldCNFE with the class name.
            return new Field(Class.forName(className));
        }
        catch (IllegalArgumentException iae)
        {
            throw new TupleSpaceException("FieldCNFE", className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new TupleSpaceException("FieldCNFE", className);
        }
    }

}
