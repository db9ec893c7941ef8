/*
 * Stores a Java class as a three-field tuple: class name, class-space name and the class bytes,
 * kept at positions 0, 1 and 2. Each constructor puts the given values in place and a formal Field
 * of the matching type in every slot not given, so a partly built ClassTuple can serve as a match
 * template. The accessors read and write by those fixed positions and log any TupleSpaceException
 * through Debug.out rather than throw it.
 */
package com.ibm.tspaces;

import java.io.Serializable;

/**
 * This class supports storage of java classes in tuplespaces.
 * <p>
 * The three required fields are:
 * <ul>
 * <li>a class name (java.lang.String)
 * <li>a class space name (java.lang.String)
 * <li>a byte array holding the class data
 * </ul>
 * <p>
 */
public class ClassTuple extends SubclassableTuple implements Serializable
{
    static final long serialVersionUID = 69090577561380513L;

    static final String CLASS_SPACE = "TS_ClassSpace";

    public ClassTuple() throws TupleSpaceException
    {
    	// All three slots are formal, so this template matches any tuple whose three values have
    	// these types.
    	super(
    			new Field(String.class),
    			new Field(String.class),
    			new Field(byte[].class)
    			);
    }

    public ClassTuple(String className_) throws TupleSpaceException
    {
        super(
        		className_,
        		new Field(String.class),
        		new Field(byte[].class)
        		);
    }

    public ClassTuple(String className_, String classSpace_) throws TupleSpaceException
    {
        super(
                className_,
                classSpace_,
                new Field(byte[].class)
                );
    }

    public ClassTuple(String className_, String classSpace_, byte [] bytes_) throws TupleSpaceException
    {
        super(
                className_,
                classSpace_,
                bytes_
                );

    }

    /**
     * Fixes the name and bytes but leaves the class space formal, so it matches a class stored in
     * any space.
     */
    public ClassTuple(String className_, byte [] bytes_) throws TupleSpaceException
    {
        super(
        		className_,
        		new Field(String.class),
        		bytes_
        		);
    }

    public void setClassName(String className_)
    {
        Field f = null;
        try
        {
            f = getField(0);
            // Field.setValue clears the formal flag, so setting a value turns a template slot into
            // a real value.
            f.setValue(className_);
        }
        catch (TupleSpaceException tse)
        {
            Debug.out(tse);
        }
    }

    public String getClassName()
    {
        String name = null;
        try
        {
            name = (String)getField(0).getValue();
        }
        catch (TupleSpaceException tse)
        {
            Debug.out(tse);
        }
        // Stays null if the field lookup failed, and is also null while the slot is still formal,
        // since a formal Field holds no value.
        return name;
    }

    public void setClassSpace(String classSpace_)
    {
        Field f = null;
        try
        {
            f = getField(1);
            f.setValue(classSpace_);
        }
        catch (TupleSpaceException tse)
        {
            Debug.out(tse);
        }
    }

    public String getClassSpace()
    {
        String space = null;
        try
        {
            space = (String)getField(1).getValue();
        }
        catch (TupleSpaceException tse)
        {
            Debug.out(tse);
        }
        return space;
    }

    public void setBytes(byte [] bytes_)
    {
        Field f = null;
        try
        {
            f = getField(2);
            f.setValue(bytes_);
        }
        catch (TupleSpaceException tse)
        {
            Debug.out(tse);
        }
    }

    public byte [] getBytes()
    {
        // The empty array is returned only when getField throws; a formal slot yields null
        // instead.
        byte [] bytes = new byte[0];
        try
        {
            bytes = (byte [])getField(2).getValue();
        }
        catch (TupleSpaceException tse)
        {
            Debug.out(tse);
        }
        return bytes;
    }

    public static void main(String[] args)
    {
        Debug.setDebugOn(true);
        try
        {
            ClassTuple ct1 = new ClassTuple();
            
            ct1.setClassName("ClassTest");
            ct1.setClassSpace("spacetest");
            // Fills every formal slot of the empty template, giving a tuple with all three values
            // set.
            ct1.setBytes(new byte[0]);
            
            Debug.out("ct1="+ct1);
        }
        catch (Exception e)
        {
            Debug.out(e);
        }
    }

}
