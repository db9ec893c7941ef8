package com.ibm.tspaces;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * SimpleTuple is a version of Tuple whose fields are restricted to a
 * small set of supported types.
 * <UL>
 * <LI>Each field must contain an instance of the class
 * <b>Long, Integer, Float, Double, Short, Byte, Boolean, BigInteger, String
 *    or TupleID</b>, or a nested SuperTuple.<br>
 * <LI>A field of another type is only accepted if its value is null and
 *     its type is a SuperTuple type; otherwise an
 *     UnsupportedOperationException is thrown.<br>
 *</UL>
 *<P>
 * SimpleTuple has toString() which produces a String equivalent of the
 * tuple. It also provides a factory method, toSuperTuple(String stuple)
 * which reconstructs a Tuple from it's String form.
 *<p>
 * Every field is converted to and from a String regardless of its
 * native type, so the String form is larger than the field data itself.
 * @see com.ibm.tspaces.SuperTuple
 * @see com.ibm.tspaces.Tuple
 * @see com.ibm.tspaces.TupleID
 */
public class SimpleTuple extends SuperTuple implements Serializable
{
  static final long serialVersionUID = 2119318101474089340L;

  // Define the classes that we support
  static Class[] _supported =
  {
    String.class,
    Long.class,
    Integer.class,
    Float.class,
    Double.class,
    Short.class,
    Byte.class,
    Boolean.class,
    java.math.BigInteger.class,
    TupleID.class
  };

  /**
   * Class of the tuple this one was built from. toString writes it as the first token, so
   * toSuperTuple can rebuild an instance of that same class rather than a SimpleTuple.
   */
  Class  _originalClass = null;

  // Empty constructor
  protected SimpleTuple()
  {
  }
  /** 
   *  Builds a SimpleTuple from a SuperTuple. The given SuperTuple
   *  must be valid. If a field is not of a supported type or a SuperTuple
   *  and contains a non-null value,
   *  this constructor will fail with an UnsupportedOperationException.
   *  If a field contains a null and the type does not inherit
   *  from SuperTuple, the contructor will fail with an UnsupportedOperationException.
   */
  public SimpleTuple(SuperTuple t_)
  {
    // A null argument is rejected at once, before any field is copied.
    if(t_ == null)
    {
      System.out.println("SimpleTuple: Constructor was passed a null SuperTuple");
      throw new UnsupportedOperationException("null parameter");
    }

    try
    {
      _originalClass = t_.getClass();
      int size  = t_.numberOfFields();
      for(int i=0; i < size; i++)
      {
        // Fields are examined in order, and the copy keeps their positions. A failure at field i
        // leaves fields 0..i-1 already added.
        Field f = t_.getField(i);    

        // Ensure type of field is supported.
        boolean ok = verify(f);
 
        if(ok)
        {
          super.add(f);
          continue;
        }
        else
        {
          Object value = f.getValue();
          // A nested tuple is converted by recursion, so every level ends up in supported types
          // only.
          if(value != null && value instanceof SuperTuple)
          {
            SimpleTuple st = new SimpleTuple((SuperTuple) value);
            super.add(new Field(f.getName(), st));
            continue;
          }

          // A null value is accepted only when its declared type is SuperTuple or a subclass of
          // it. The field is copied whole, so its name, type and formal mark stay.
          if(value == null && 
             SuperTuple.class.isAssignableFrom(f.getType())) 
          {
            super.add(new Field(f));
            continue;
          }
    
          System.out.println("SimpleTuple: Field " +i+ " not valid type.");
          System.out.println(f.toString());
          throw new UnsupportedOperationException();
        }
      }
  
      // Copy expiration date
      long expire = t_.getExpire();
      // An expiration of zero or less is not copied.
      if(expire > 0)
        super.setExpire(expire);

      // Copy TupleID, if any
      TupleID tid = t_.getTupleID();
      if(tid != null)
        super.setTupleID(tid);
    }
    catch(TupleSpaceException tse)
    {
      Debug.out(tse);
    }
  }

  /**
   * @see com.ibm.tspaces.SuperTuple#toSuperTuple(String)
  */
  public static SuperTuple toSuperTuple(String stringForm)
      throws TupleSpaceException
  {
    // Expected form: class name, then one "[ name type value ]" group per field, then the
    // expiration and an optional TupleID. Example: "com.ibm.tspaces.Tuple [ NULL java.lang.String
    // test1 ] 10000 ".
    StringTokenizer st = new StringTokenizer(stringForm);
    String classname = st.nextToken();
    SuperTuple superTuple = null; 
    try
    {
      // The class is loaded without running its static initializers. It must be a SuperTuple and
      // must have a public no-arg constructor, because newInstance needs one.
      Class original = Class.forName(classname, false, SimpleTuple.class.getClassLoader());
      if(!SuperTuple.class.isAssignableFrom(original))
        throw new IllegalArgumentException(classname);
      superTuple = (SuperTuple) original.newInstance();

      String next = null;
      while(st.hasMoreTokens() == true)
      {
        next = st.nextToken(" ");
        if(next.equals("["))
        {
          // Switching the delimiter to ']' returns the whole field body as a single token. The
          // next nextToken(" ") switches back to spaces.
          String fToken = st.nextToken("]");  
          String name = null;
          Class  type = null;
          boolean formal = false;
          Serializable value = null;
          StringTokenizer stf = new StringTokenizer(fToken);
          Field f = null;
          name = stf.nextToken(" ");
          // The word NULL stands for a field with no name.
          if(name.equals("NULL"))
            name = null;
          String typeStr = stf.nextToken(" ");
          // After NULL or FORMAL comes only a type name. Such fields may have any SuperTuple type,
          // because they carry no value that would need rebuilding.
          if(typeStr.equals("NULL"))
          {
            typeStr = stf.nextToken(" ");
            type = fieldType(typeStr, true);
            value = null;
          }
          else
          if(typeStr.equals("FORMAL"))
          {
            typeStr = stf.nextToken(" ");
            type = fieldType(typeStr, true);
            value = null;
            formal = true;
          }
          else
          {
            type = fieldType(typeStr, false);
            // A type with no value token after it is read as an empty String value.
            if(stf.hasMoreTokens() == false)
            {
              value = "";
            }
            else
            {
              String valueStr = stf.nextToken(" ");
              // Reverses the URLEncoder call in toString. Encoding keeps a value containing spaces
              // or ']' inside one token.
              valueStr = URLDecoder.decode(valueStr);

              // A nested tuple was written as a SimpleTuple. It is parsed by recursion, and the
              // field type becomes the class actually rebuilt.
              if(type == SimpleTuple.class)
              {
                // nested SuperTuple
                value = toSuperTuple(valueStr);
                type = value.getClass();
              }
              else
              {
                // Every other supported type is rebuilt through its public constructor that takes
                // a String.
                Constructor c = type.getConstructor(new Class[]{String.class});
                value = (Serializable) c.newInstance(new Object[]{valueStr});
              }
            }
          }
          if(formal)
            f = new Field(name, type);
          else
            f = new Field(name, type, value);
          superTuple.add(f);
        }
        else
        if(next.equals("]"))
          continue;
        else
        {
          // The first token that is neither "[" nor "]" is the expiration. The TupleID, if
          // present, follows it, and parsing ends there.
          long expire = Long.parseLong(next);
          superTuple.setExpire(expire);
          if(st.hasMoreTokens() == true)
          {
             next = st.nextToken(" ");
             TupleID tid = new TupleID(next);
             superTuple.setTupleID(tid);
          }
          break;
        }
      }
    }
    catch(Exception e)
    {
      // The number of fields parsed before the failure is reported along with the input text.
      Integer num = new Integer(superTuple == null ? 0 : superTuple.numberOfFields());
      Object[] parms = { num, stringForm };
      throw new TupleSpaceException("INVALID_TUPLE", parms, e);
    }
    return superTuple;
  }

  /**
   * @see com.ibm.tspaces.SuperTuple#toString
  */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(512);
    int i = 0;
    try
    {
      sb.append(_originalClass.getName());
      sb.append(" ");
      int size  = super.numberOfFields();
      for(i=0; i< size; i++)
      {
        sb.append("[ ");
        Field f =  super.getField(i);
        String name = f.getName();
        if(name != null)
          sb.append(name);
        else
          sb.append("NULL");
        sb.append(" ");
        Serializable obj = f.getValue();
        if(obj != null)
        {
          sb.append(f.getType().getName());
          sb.append(" ");
          // The value is encoded so it stays one space-free token for toSuperTuple.
          sb.append(URLEncoder.encode(obj.toString()));
        }
        else
        if(f.isFormal())
        {
          // The extra spaces only produce empty runs that StringTokenizer skips.
          sb.append(" FORMAL ");
          sb.append(f.getType().getName());
        }
        else
        {
          // Null object
          sb.append(" NULL ");
          sb.append(f.getType().getName());
        }
        sb.append(" ] ");
      }
      sb.append(getExpire());
      sb.append(" ");
      TupleID tid = getTupleID();
      if(tid!=null)
        sb.append(tid.getID()); 
     }
     catch(Exception e)
     {
       System.out.println("SimpleTuple: Problem with Field " +i); 
       System.out.println(e.getMessage());
       e.printStackTrace();
     }
     return sb.toString();
  }

  /**
   * Resolves a type name read from the string form. allowSuperTuple is true for NULL and FORMAL
   * fields, where any SuperTuple type is allowed. A field carrying a value may otherwise only name
   * SimpleTuple. Anything else is rejected with IllegalArgumentException.
   */
  private static Class fieldType(String typeStr, boolean allowSuperTuple)
      throws ClassNotFoundException
  {
    Class type = Class.forName(typeStr, false, SimpleTuple.class.getClassLoader());
    for(int i=0; i<_supported.length; i++)
    {
      if(_supported[i].equals(type))
        return type;
    }
    if(allowSuperTuple)
    {
      if(SuperTuple.class.isAssignableFrom(type))
        return type;
    }
    else
    if(type == SimpleTuple.class)
      return type;
    throw new IllegalArgumentException(typeStr);
  }

  /**
   * True only for an exact match with a supported class. Nested tuples and nulls are handled by
   * the caller.
   */
  public boolean verify(Field f_)
  {
    Class type = f_.getType();
    int size = _supported.length;
    for(int i=0; i<size; i++)
    {
      if(_supported[i].equals(type))
        return true;
    }  
    return false;
  }

  // ---------------------------------- 
  /**
   * Test methods; argv[0] is the server's SimpleTuple port as "host:port"
   * (default localhost:8204)
   */ 
  public static void main(String argv[])
  {
    Tuple t1 = null;
    Tuple template = null;
    SimpleTuple simple = null;
    Debug.setDebugOn(true);
    SuperTuple recon = null;
    try
    { 
      TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSimpleSocketImpl");
      TupleSpace ts = new TupleSpace("space", (argv.length > 0) ? argv[0] : "localhost:8204");

      t1 = new Tuple("test1", new Integer(5));
      t1.add(new Float(5.2));
      t1.add(new Byte((byte) 127));
      t1.add(Boolean.FALSE);
      t1.add(new Field("index", "key"));
      t1.setExpire(10000);

      simple = new SimpleTuple(t1);
      Debug.out("t1 = " +t1);
      Debug.out("simple = " +simple); 
      recon = SimpleTuple.toSuperTuple(simple.toString());
      Debug.out("reconstructed Tuple=" +recon);     
       
    
      ts.write(t1);
      template = new Tuple("test1", new Integer(5));
      template.add(Float.class);
      template.add(Byte.class);
      template.add(Boolean.class);
      template.add(new Field("index", String.class));
      simple = new SimpleTuple(template);
      recon = SimpleTuple.toSuperTuple(simple.toString());
      Debug.out("reconstructed template=" +recon);

      Tuple readback = ts.read(template);
      Debug.out("readback = " +readback);
      simple = new SimpleTuple(readback);
      Debug.out("simple = " +simple);
      recon = SimpleTuple.toSuperTuple(simple.toString());
      Debug.out("reconstructed Tuple=" +recon);     
 
      Tuple outer = new Tuple();
      Tuple inner1 = new Tuple("inner1", "data");
      outer.add(inner1);
      Tuple inner2 = new Tuple("inner2", "data");
      outer.add(inner2);
      simple = new SimpleTuple(outer);
      Debug.out("simple = " +simple);
      recon = SimpleTuple.toSuperTuple(simple.toString());
      Debug.out("outer=" +outer); 
      Debug.out("reconstructed outer=" +recon);  
      ts.write(t1);
      readback = ts.multiTake(template);
      Debug.out("multiTake readback = " +readback);
   }
   catch(Exception e)
   {
     Debug.out(e);
   }
   catch(Error err)
   {
     Debug.out(err);
   }
  }
  // ------------------------------------- 

}
