package com.ibm.tspaces;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents the base abstract Tuple and implements all Tuple functionality.
 */
public abstract class SuperTuple implements java.io.Serializable, Cloneable
{
   /**
	 * @serial
	 */
   static final long	     serialVersionUID	= -2531267577457202314L;
   /**
    * Fields are kept in insertion order; position i is the index used by getField(int), setField,
    * putField and deleteField(int), and the order drives pairwise matching and equality.
    */
   private java.util.Vector            _theFields       = new java.util.Vector(16);
   private TupleID		    _uniqueId        = null;
   private long			    _timeStamp       = 0;
   private long			    _processTime     = 0;
   /**
    * Zero means the tuple never expires; any other value is a span added to _timeStamp by
    * isExpired().
    */
   private long			    _expire          = 0; 
   /**
    * Bit set of field kinds that are only ever ORed in, never cleared, so removing an XMLField
    * leaves bit 1 set.
    */
   private int			    _fieldTypes      = 0;
   
   /**
    * Runtime class captured at construction; matches() and equals() use it to require that the
    * other tuple is an instance of this tuple's class.
    */
   private java.lang.Class	    _tclass          = null;
   
   //-------------------------------------------------------------------------
   public SuperTuple()
   {
      // Default constructor
      _tclass = getClass();
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   // Builds a tuple from up to seven objects; the first null argument ends
   // the list of fields.
   protected SuperTuple(java.io.Serializable obj1,
			java.io.Serializable obj2,
			java.io.Serializable obj3,
			java.io.Serializable obj4,
			java.io.Serializable obj5,
			java.io.Serializable obj6,
			java.io.Serializable obj7) throws TupleSpaceException
   {
      // Any exception thrown by addObjField is passed on to the caller.
      
      _tclass = getClass();
      // The first argument is always added even when null, so a null first argument yields a
      // one-field tuple built from null rather than an empty tuple.
      addObjField(obj1);
      if (obj2 != null)
      {
	 addObjField(obj2);
	 if (obj3 != null)
	 {
	    addObjField(obj3);
	    if (obj4 != null)
	    {
	       addObjField(obj4);
	       if (obj5 != null)
	       {
		  addObjField(obj5);
		  if (obj6 != null)
		  {
		     addObjField(obj6);
		     if (obj7 != null)
			addObjField(obj7);
		  }
	       }
	    }
	 }
      }
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   private void addObjField(java.io.Serializable obj) throws TupleSpaceException
   {
      // Add the object to the field and change the Tuple if it is an XML
      // Field.
      if (obj instanceof Field)
      {
	 // add(Field) already ORs in the XML bit for an XMLField, so the extra addFieldType call below
	 // sets the same bit again with no further effect.
	 add((Field)obj);
	 if (obj instanceof XMLField)
	    addFieldType(1);
      }
      else
	 add(new Field(obj));
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public final void addFieldType(int orValue)
   {
      // There is an assumption that the ORing of the type will only
      // have the effect of adding the type (so don't use this method
      // unless you really know what you are doing).
      _fieldTypes |= orValue;
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public final int getFieldType()
   {
      // Get the type of fields for this tuple.  Notice that this may not
      // be accurate in all cases and should be used only to quickly approximate.
      return _fieldTypes;
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   public void add(Field f_)
   {
      // Appends the field.
      // If this field is an XMLField then record the XML field type.
      _theFields.addElement(f_);
      // Bit 1 marks that at least one XMLField was added; getFieldType() callers rely on it only
      // as a quick hint.
      if (f_ instanceof XMLField)
	 addFieldType(1);
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   // The add() methods each add a new field at the end of the Tuple.
   //-------------------------------------------------------------------------
   public final void add(java.lang.Class  class_)         throws TupleSpaceException { add(new Field(class_)); }
   public final void add(String name, java.lang.Class  t) throws TupleSpaceException { add(new Field(name, t)); }
   
   //-------------------------------------------------------------------------
   public final void add(java.io.Serializable  obj_)                   throws TupleSpaceException { add(new Field(obj_));        }
   public final void add(String   name, java.io.Serializable obj_)     throws TupleSpaceException { add(new Field(name, obj_));  }

   //-------------------------------------------------------------------------
   public final void add(String value_)                    throws TupleSpaceException { add(new Field(value_));        }
   public final void add(String   name, String value_)     throws TupleSpaceException { add(new Field(name, value_));  }

   //-------------------------------------------------------------------------
   public final void add(int i_)                      throws TupleSpaceException { add(new Field(i_));        }
   public final void add(String   name, int i_)       throws TupleSpaceException { add(new Field(name, i_));  }
  
   //-------------------------------------------------------------------------
   public final void add(long l_)                     throws TupleSpaceException { add(new Field(l_));        }
   public final void add(String   name, long l_)      throws TupleSpaceException { add(new Field(name, l_));  }
  
   //-------------------------------------------------------------------------
   public final void add(double d_)                   throws TupleSpaceException { add(new Field(d_));        }
   public final void add(String   name, double d_)    throws TupleSpaceException { add(new Field(name, d_));  }

   //-------------------------------------------------------------------------
   public final void add(float f_)                    throws TupleSpaceException { add(new Field(f_));        }
   public final void add(String   name, float f_)     throws TupleSpaceException { add(new Field(name, f_));  }
   
   
   //-------------------------------------------------------------------------
   // These two methods set the type for this field.
   public final void setType(String name, java.lang.Class  t) throws TupleSpaceException { getField(name).setType(t); }
   public final void setType(int        i, java.lang.Class  t) throws TupleSpaceException { getField(i).setType(t); }
   
   //-------------------------------------------------------------------------
   public final void setValue(String name, java.io.Serializable v) throws TupleSpaceException { getField(name).setValue(v); }
   public final void setValue(int        i, java.io.Serializable v) throws TupleSpaceException { getField(i).setValue(v); }
   
   
   //-------------------------------------------------------------------------
   public final void setName(int i, String name) throws TupleSpaceException
   {
      getField(i).setName(name);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final void setFormal(int i, boolean setting) throws TupleSpaceException
   {
      getField(i).setFormal(setting);
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public final void setFormal(String name, boolean setting) throws TupleSpaceException
   {
      getField(name).setFormal(setting);
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public final void changeName(String oldName, String newName) throws TupleSpaceException
   {
      // Change the name of the oldName field to the new name
      getField(oldName).setName(newName);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final void setField(int i, Field f) throws TupleSpaceException
   {
      //----------------------------------------------------------------------
      // Replaces the field at position i.
      try
      {
	 // Attempt to replace the field in ith position
	 _theFields.setElementAt(f, i);
      }
      catch(ArrayIndexOutOfBoundsException e)
      {
	 // Invalid field access
	 Object[] args = { new Integer(i), new Integer(_theFields.size()) };
	 Debug.error("setField()","Invalid field access ");
	 throw new TupleSpaceException("TupleFieldIndex", args);
      }
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public final void putField(int i, Field f) throws TupleSpaceException
   {
      //----------------------------------------------------------------------
      try
      {
	 // Index equal to size appends; any index from 0 to size-1 inserts and shifts later fields up
	 // by one; negative or larger indexes raise TupleFieldIndex.
	 if (i == _theFields.size())
	    // Add to the end
	    _theFields.addElement(f);
	 else
	    // We are inserting the field into the middle with possible
	    // field shifting down.
	    _theFields.insertElementAt(f, i);
      }
      catch(ArrayIndexOutOfBoundsException e)
      {
	 // Invalid field access
   	 Object[] args = { new Integer(i), new Integer(_theFields.size()) };
	 Debug.error("putField()","Invalid field access ");
	 throw new TupleSpaceException("TupleFieldIndex", args);
      }
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public final Field getField(int i)  throws TupleSpaceException
   {
      //----------------------------------------------------------------------
      // returns the indexed element (if one exists) by indexing through a
      // Vector
      try
      {
	 return (Field)_theFields.elementAt(i);
      }
      catch(ArrayIndexOutOfBoundsException e)
      {
	 // Invalid field access
	 Object[] args = { new Integer(i), new Integer(_theFields.size() - 1) };
	 // note this exception is allowed to propagate to the user
	 throw new TupleSpaceException("TupleFieldIndex", args);
      }
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public final Field getField(String name) throws TupleSpaceException
   {
      //----------------------------------------------------------------------
      // iterates the collection of fields for one matching Name
      java.util.Enumeration e = fields();
      while (e.hasMoreElements())
      {
	 Field f = (Field)e.nextElement();
	 // Only the first field with this name is returned; duplicates after it are unreachable by
	 // name.
	 if (name.equals(f.getName()))
	    return f;   // found one so return
      }
      // not FOUND EXCEPTION
      Object[] args = { name };
      throw new TupleSpaceException("TupleNoField", args); // note this exception is allowed to propagate to the user
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public final void deleteField(int i) throws TupleSpaceException
   {
      try
      {
	 _theFields.removeElementAt(i);
      }
      catch (ArrayIndexOutOfBoundsException ae)
      {
	 // Invalid field access
	 Object[] args = { new Integer(i), new Integer(_theFields.size() - 1) };
	 // note this exception is allowed to propagate to the user
	 throw new TupleSpaceException("TupleFieldIndex", args);
      }
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public final void deleteField(String name) throws TupleSpaceException
   {
      // Each pass removes the last matching field found and then rescans from the start, so with n
      // matches the loop runs n+1 passes; removing during the enumeration itself would skip
      // elements.
      Field foundField = null;
      boolean found = false;

      while (true)
      {
	 // Delete all the named fields
	 java.util.Enumeration e = fields();
	 while (e.hasMoreElements())
	 {
	    Field f = (Field)e.nextElement();
	    // A null name throws NullPointerException here instead of TupleNoField.
	    if (name.equals(f.getName()))
	    {
	       foundField = f;   // found one
	       found = true;
	    }
	 }

	 // Remove it from the vector
	 if (foundField != null)
	 {
	    // removeElement uses equals(), so this removes the first field equal to the match, which
	    // may be an earlier equal field rather than the same object.
	    _theFields.removeElement(foundField);
	    foundField = null;
	 }
	 else
	    break;
      }
      
      // not FOUND EXCEPTION
      if (!found)
      {
	 Object[] args = { name };
	 throw new TupleSpaceException("TupleNoField", args); // note this exception is allowed to propagate to the user
      }
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public final java.util.Enumeration fields()
   {
      // Returns an Enumeration of the fields.
      return _theFields.elements();
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final java.util.Iterator iterator()
   {
      // Return an iterator of the collection.
      return _theFields.iterator();
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final int numberOfFields()
   {
      // Returns the number of fields in the base abstract class.
      return _theFields.size();
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final TupleID getTupleID()
   {
      return _uniqueId;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final void setTupleID(TupleID id)
   {
      _uniqueId = id;
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   public final long getTimeStamp()
   {
      return _timeStamp;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final void setTimeStamp(long time)
   {
      _timeStamp = time;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final long getProcessTime()
   {
      return _processTime;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final void setProcessTime(long time)
   {
      _processTime = time;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final long getExpire()
   {
      return _expire;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final void setExpire(long time)
   {
      _expire = time;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final boolean isExpired()
   {
      if (_expire == 0L)
	 return false;
      
      // Example: timestamp 1000 and expire 500 means the tuple is expired once the clock passes
      // 1500 ms; a zero timestamp makes the expire value an absolute time.
      return (new java.util.Date().getTime() > (_timeStamp + _expire));
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public boolean matches(SuperTuple target_)
   {
      //----------------------------------------------------------------------
      // iterate pairwise through the Tuple comparing elements
      //----------------------------------------------------------------------
      boolean retValue = true;
      int numFields = _theFields.size();
      // _tclass may be null after deserialization of data lacking it, so it is recomputed before
      // use.
      if (_tclass == null) _tclass = getClass();
      // Check that the number of fields is the same first then check that the
      // derived Tuple classes match.
      if (numFields == target_._theFields.size())
      {
	 // The check is one-way: a base Tuple matches a subclass target but not the reverse, so
	 // a.matches(b) need not equal b.matches(a).
	 if (_tclass.isInstance(target_))
	 {
	    java.util.Enumeration e1 = fields();
	    java.util.Enumeration e2 = target_.fields();
	    
	    while (e1.hasMoreElements())
	    {
	       Field f1 = (Field)e1.nextElement();
	       Field f2 = (Field)e2.nextElement();
	       // Each field of this tuple is matched against the target field at the same position;
	       // Field.matches decides how formals act as wildcards.
	       if (!f1.matches(f2))
	       {
		  retValue = false;
		  break;
	       }
	    }
	 }
	 else
	    retValue = false;
      } 
      else if ((numFields == 0) && (_tclass.isInstance(target_)))
	 retValue = true;
      else
	 retValue = false;
      
      return retValue;
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   public boolean equals(Object target_)
   {
      //----------------------------------------------------------------------
      // iterate pairwise through the Tuple comparing elements
      //----------------------------------------------------------------------
      boolean equal = false;
      if (_tclass == null) _tclass = getClass();
      if (target_ != null && target_ instanceof SuperTuple)
      {
	 SuperTuple t = (SuperTuple) target_;
	 // As with matches(), the class test is one-way, so equals can be asymmetric between a Tuple
	 // and a subclass instance.
	 if (_tclass.isInstance(t))
	 {
	    if (_theFields.size() == t._theFields.size())
	    {
	       java.util.Enumeration e1 = fields();
	       java.util.Enumeration e2 = t.fields();	    
	       equal = true;
	       while (e1.hasMoreElements())
	       {
		  Field f1 = (Field)e1.nextElement();
		  Field f2 = (Field)e2.nextElement();
		  
		  // Equality uses Field.matches rather than Field.equals, so a formal field can make two
		  // tuples equal while their XOR hash codes differ.
		  if (!f1.matches(f2))
		  {
		     equal = false;
		     break;
		  }
	       }
	    }
	 }
      }
      
      return equal;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public int hashCode()
   {
      int hashcode = 0;
      
      java.util.Enumeration e1 = fields();
      while (e1.hasMoreElements())
      {
	 Field f1 = (Field)e1.nextElement();
	 // XOR ignores order, so tuples with the same fields in a different order share a hash; two
	 // identical fields cancel to zero.
	 hashcode ^= f1.hashCode();
      }
      return hashcode;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final boolean template()
   {
      // Check if the tuple is a template (has a formal or not).
      boolean retValue = false;
      java.util.Enumeration e = fields();
      while (e.hasMoreElements())
      {
	 Field f = (Field)e.nextElement();
	 if (f.isFormal())
	 {
	    retValue = true;
	    break;
	 }
      }
      return retValue;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final boolean fieldExists(String name)
   {
      // Use try-catch to verify if a field exists with the given name.  Not
      // finding the field by name raises an exception, so false is returned.
      boolean retValue = true;
      try
      {
	 // getField never returns null, so reaching this test always means the field exists.
	 if (getField(name) != null)
	    retValue = true;
      } 
      catch (TupleSpaceException tse)
      {
	 retValue = false;
      }
      return retValue;
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   public String structureName()
   {
      StringBuffer sb = new StringBuffer("[ ");
      int count = 0;
      int limit  = _theFields.size();
      Field f = null;

      java.util.Enumeration e = fields();
      while (e.hasMoreElements())
      {
	 f = (Field)e.nextElement();

	 // Every field except the last is followed by ", "; example with fields String and Integer
	 // gives "[ class java.lang.String, class java.lang.Integer ]".
	 if (count < (limit - 1))
	    sb.append(f.getType().toString() + ", ");
	 else
	    sb.append(f.getType().toString());
	 
	 count++;
      }
      sb.append(" ]");
      return sb.toString();
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   final void trimToSize()
   {
      _theFields.trimToSize();
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public Object clone() throws CloneNotSupportedException
   {
      // Cloneable implementation.  If every field holds a String, Number or
      // Boolean the Fields are cloned one by one; otherwise the whole
      // SuperTuple is copied by serializing and deserializing it.
      Object clone = null;
      // first check if the objects are cloneable.
      boolean isCloneable = true;
      java.util.Enumeration e = fields();
      while (e.hasMoreElements())
      {
	 Field f = (Field)e.nextElement();
	 // If the field is a baseclass type such as String, Numeric or Boolean
	 // accept it has clone-able.  Otherwise the Tuple is flagged as
	 // uncloneable.
	 if (f.getType() == String.class)
	    continue; // skip rest of loop - we are clear
	 else
	    if (Number.class.isAssignableFrom(f.getType()))
	       continue; // skip rest of loop - we are clear
	    else
	       if (f.getType() == Boolean.class)
		  continue; // skip rest of loop - we are clear

	 // flag Tuple as uncloneable
	 isCloneable = false;
      }
      // Only when every field is String, Number or Boolean is the shallow Object.clone used; it
      // still shares _theFields, so setFields must replace the vector before the clone is handed
      // out.
      if (isCloneable)
      {
	 // this occurs when the Tuple is cloneable
	 clone = super.clone();
	 ((SuperTuple)clone).setFields(this);
      }
      else
      {
	 // this occurs when an object in the Tuple is not cloneable
	 ObjectOutputStream oos = null;
	 // If ObjectOutputStream creation fails, both streams are still null and the close calls in
	 // finally throw NullPointerException, which the empty catch absorbs.
	 ObjectInputStream  ois = null;
	 
	 try
	 {
	    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(4096);
	    oos = new ObjectOutputStream(baos);
	    // Every field value must be Serializable, or writeObject throws an IOException that
	    // surfaces as CloneNotSupportedException.
	    oos.writeObject(this);
	    
	    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(baos.toByteArray());
	    ois = new ObjectInputStream(bais);
	    
	    // Note that this depends upon the class existing and being loaded
	    clone = ois.readObject();
	 }
	 catch (IOException e1)
	 {
	    // there was an IO error while copying
	    throw new CloneNotSupportedException(e1.getMessage());
	 }
	 catch (ClassNotFoundException e1)
	 {
	    // the underlying class doesn't exist on this machine
	    throw new CloneNotSupportedException(e1.getMessage());
	 }
	 finally
	 {
	    try
	    {
	       // If oos.close() throws, ois.close() is skipped; the byte array streams hold no
	       // external resources, so nothing is left open.
	       oos.close();
	       ois.close();
	    }
	    catch (java.lang.Exception e1)
	    {
	    }
	 }
      }

      return clone;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   private void setFields(SuperTuple original) throws CloneNotSupportedException
   {
      // Builds a fresh vector of cloned Fields so the shallow clone no longer shares the
      // original's field list.
      java.util.Vector cloneVector =  new java.util.Vector(original.numberOfFields());
      for (int i=0; i < original.numberOfFields(); i++)
      {
	 try
	 {
	    cloneVector.addElement((original.getField(i)).clone());
	 }
	 catch (TupleSpaceException e)
	 {
	    throw new CloneNotSupportedException(e.getMessage());
	 }
	 
      }
      _theFields = cloneVector;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public final int serializedSize() throws TupleSpaceException
   {
      // Counts the full Java serialization of this tuple, including the stream header and class
      // descriptors, not just the field data.
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(4096);
      try
      {
	 ObjectOutputStream oos = new ObjectOutputStream(baos);
	 oos.writeObject(this);
	 oos.close();
      }
      catch (IOException e)
      {
	 throw new TupleSpaceException("ObjectStream", e.getMessage());
      }
      return baos.size();
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public String toString()
   {
      //----------------------------------------------------------------------
      // Output is cut off once it grows beyond MAXLEN characters.
      //----------------------------------------------------------------------
      final int MAXLEN = 512;
      StringBuffer sb = new StringBuffer(MAXLEN); // preallocate buffer
      int count = 0;
      int limit  = _theFields.size();
      
      try
      {
	 // The plain Tuple class is printed without its name; subclasses are prefixed with their class
	 // name.
	 if ( getClass() != Tuple.class)
	    sb.append(this.getClass().getName());
      
	 sb.append("[ ");
      
	 Field f = null;
      
	 java.util.Enumeration e = fields();
	 while (e.hasMoreElements())
	 {
	    f = (Field)e.nextElement();
	 
	    if (count < (limit - 1))
	       sb.append(f.toString() + " , ");
	    else
	       sb.append(f.toString());
      
	    // The limit is checked after appending, so output can exceed MAXLEN by up to one field's
	    // text before " ... " is added.
	    if (sb.length() > MAXLEN)
	    {
	       sb.append(" ... ");
	       break;
	    }
	    count++;
	 }
	 sb.append(" ]");
	    
	 // The ID is appended right after the closing bracket with no separator.
	 if (_uniqueId != null)
	   sb.append(_uniqueId.getID());
      }
      catch (java.lang.Throwable t) // we don't know what is happening here, use default
      {
         sb.append("\nException in SuperTuple.toString() " + t.getMessage());
      }
      return sb.toString();
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public String dump()
   {
      //----------------------------------------------------------------------
      // Routine used to dump the tuple with its field types, serialized
      // size, timestamp and expiration.
      //----------------------------------------------------------------------
      StringBuffer sb = new StringBuffer(512); // default buffer
      int count = 0;
      
      try
      {
	 if ( getClass() != Tuple.class)
	    sb.append(this.getClass().getName());
      
	 sb.append("[ SuperDump():\n");
      
	 Field f = null;
      
	 java.util.Enumeration e = fields();
	 while (e.hasMoreElements())
	 {
	    f = (Field)e.nextElement();
	 
	    // Dump the object
	    sb.append("(" + count + ") ");
	    // Remove the package prefix to save room when dumping
	    String name = f.getType().getName();
	    // Example: java.lang.String prints as String, while non-java types keep their full package
	    // name.
	    if (name.startsWith("java."))
	       name = name.substring(name.lastIndexOf('.') + 1);
	    sb.append(name);
	    sb.append(" ");
	    sb.append(f.toString());
	    sb.append("\n");
	    count++;
	 }
	 sb.append("]");
	    
	 // Print the ID
	 if (_uniqueId != null)
	   sb.append(_uniqueId.getID());
	 sb.append(" Size(");
	 // Serializes the whole tuple on every dump call, which can be costly for large tuples.
	 sb.append(serializedSize());
	 sb.append(") ");
	 // Print the timestamps if they exist
	 long time = getTimeStamp();
	 if (time > 0L) // Valid times are > 0
	 {
	    sb.append(" TimeStamp(");
	    long current = (new java.util.Date()).getTime();
	    // Timestamps older than one day (86400000 ms) print date and time; newer ones print the
	    // time only.
	    if ((current - time) > 86400000L) // 1 Day 24 * 3600 * 1000
	       sb.append(java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(time)));
	    else
	       sb.append(java.text.DateFormat.getTimeInstance().format(new java.util.Date(time)));
	    sb.append(") ");
	 }
	 if (getExpire() > 0L)
	 {
	    sb.append(" Expire(");
	    sb.append(getExpire());
	    sb.append(") ");
	 }
      }
      catch (java.lang.Throwable t) // we don't know what is happening here, use default
      {
         sb.append("\nException in SuperTuple.dump() " + t.getMessage());
      }
      return sb.toString();
   }
   //-------------------------------------------------------------------------

}
