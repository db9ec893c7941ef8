package com.ibm.tspaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class FieldPS contains a Field with values (payload) and
 * a Template Field used specifying tuple search criteria
 */
public class FieldPS extends Field implements Serializable {

	static final long serialVersionUID = 5274321135822344015L;


	/**
	 * Common Field constructor; the value is stored as a serialized byte array.
	 */
	private FieldPS(Class t, Serializable v, boolean isFormal_) throws TupleSpaceException {
		// The superclass constructor runs first; the fields below are then reassigned so that the
		// value is held as serialized bytes and the type only as a class name.
		super(t, v);
		// A formal (template) field must carry no value; passing both a class and a value with the
		// formal flag throws "FormalHasValue".
		if(isFormal_ && v != null)
			throw new TupleSpaceException("FormalHasValue");
		// With no explicit class, the type is taken from the value's runtime class.
		if(t == null)
			t = v.getClass();
		theName = null;
		isFormal = isFormal_;
		if(v != null)
			theValue = convertToObjectStream(v);
		else
			theValue = null;
		// theType stays null here, so getType() resolves the class from theTypeString on every
		// call.
		theType = null;
		theTypeString = t.getName();
	}
	
	/**
	 * Constructor for a Field.
	 * @param v Serializable value of the Field.
	 */
	public FieldPS(Serializable v) throws TupleSpaceException {
		this(null, v, false);
	}

	/**
	 * Constructor for a Template Field with a Serializable value.
	 * @param t Class of the template Field.
	 * @param v Serializable value of the template Field.
	 */
	public FieldPS(Class t, Serializable v) throws TupleSpaceException {
		this(t, v, false);
	}

	/**
	 * Template Field constructor.
	 */
	public FieldPS(Class t) throws TupleSpaceException {
		this(t, null, true);
	}
	
	/**
	 * Set Field value
	 */
	public void setValue(Serializable v) throws TupleSpaceException {
		if(v == null) {
			// Setting null keeps the recorded type name and is refused only when no type name
			// exists.
			if(theTypeString == null)
				throw new TupleSpaceException("TupleFieldNull");
			theValue = null;
		}
		else {
			theValue = convertToObjectStream(v);	
			theType = null;
			theTypeString = v.getClass().getName();
		}
		// Any call, including one that sets null, turns a formal field into an actual one.
		isFormal = false;
	}
	
	/**
	 * Get theType class - only set for Java classes.
	 */
	public Class getType() {
		if(theType != null)
			return theType;
		else if(theTypeString != null) {
			try {
				return Class.forName(theTypeString);
			}
			catch(ClassNotFoundException cnfe) {
				// A type name that cannot be loaded yields null rather than an exception.
				return null;
			}
		}
		else		
			return null;
	}
	
	/**
	 * Get Field value.
	 */
	public Serializable getValue() {
		// Each call deserializes a new object from the stored bytes; null bytes give null.
		return (Serializable) convertToObject((byte [])theValue);
	}
	
	/**
	 * Implementation of Field.matches()
	 */
	public boolean matches(Field f2) {
		boolean match = false; 
		if(Debug.ON)
			Debug.out("Matches: " + this + " == " + f2);
		// A formal FieldPS matches on type name alone and ignores values.
		if(f2 instanceof FieldPS && isFormal()) {
			match = theTypeString.equals(f2.theTypeString);
		}
		else {	/* This one is actual; the other is an actual or formal. */
			// An actual field needs an equal type name and deserialized values equal by equals();
			// a null value matches only a null value.
			if(theTypeString.equals(f2.theTypeString)) {
				if(theValue == null)
					match = (f2.getValue() == null);
				else
					match = getValue().equals(f2.getValue());
			}
		}
		return match;
	}

	/* Convert object to byte array.
	*/
	private byte [] convertToObjectStream(Object obj) {
		try {
			ByteArrayOutputStream baos = 
					new ByteArrayOutputStream(1000);
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The class is written before the value; convertToObject reads it first, so the two
			// must keep this order.
			oos.writeObject(obj.getClass());
			oos.writeObject(obj);
			return baos.toByteArray();
		}
		catch(IOException ioe) {
			Debug.out(ioe);
			// On a serialization failure the stored bytes are null, and getValue() then returns
			// null.
			return null;
		}
	}


	/* Convert byte array to object.
	*/
	private Object convertToObject(byte [] ba) {
		Object obj = null;
		try {
			if(ba != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(ba);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Class myclass = (Class) ois.readObject();
				obj = ois.readObject();
			}
		}
		catch(IOException ioe) {
			Debug.out(ioe);
		}
		catch(ClassNotFoundException cnfe) {
			Debug.out(cnfe);
		}
		return obj;
	}
	
	/**
	 * Print a Field as a String.
	 */
	public String toString() { 
		
		StringBuffer sb = new StringBuffer(128);
		sb.append("FieldPS: ");

		if(!isFormal() && theValue != null) {
			// Only the serialized length is shown, so toString() never deserializes the value.
			int len = ((byte [])theValue).length;
			sb.append("<" + theTypeString + " > byte[" + len + "]");
		}
		else {
			sb.append("<" + theTypeString + " > ");
			if(isFormal)
				sb.append("Formal");
			else 
				sb.append(" null ");
		}
		return sb.toString(); 
	}
	
}
