package com.ibm.tspaces;

import java.io.Serializable;
import java.util.Iterator;

/**
 * The class used to extend the functionality of TupleSpace
 * by allowing option setting.  Options are name/value pairs
 * that are stored as {@link Field}s in a {@link Tuple}.
 */
public class ConfigTuple extends SubclassableTuple implements Serializable
{
    static final long serialVersionUID = 69090577561380513L;

    /**
     * The option name used for setting the type of the underlying
     * database.
     */
    public static final String TSDBTYPE = "TSDBTYPE";  // property

    /**
     * The option name used for setting the field name on which
     * the underlying database should build an index.
     */
    public static final String INDEX_FIELD = "IndexField";  // property

    /**
     * The default value for the field number on which the 
     * database will build on index.
     */
    public static final int _DEFAULT_INDEX_FIELD = -1;  // property

    /**
     * The option name used for setting the persistence of 
     * this tuplespace (meaning, whether it is saved on shutdown).
     */
    public static final String PERSISTENCE = "Persistence";     // property

    /**
     * The option name used for setting the handler class.
     */
    public static final String HANDLER = "Handler";

    /**
     * The option name used for setting the ordering value for this
     * tuplespace.  If ordering = true, then results will come back
     * in the order in which they were stored into the tuplespace.
     */
    public static final String FIFO = "ResultOrderFIFO";        // property

    /**
     * The option name used for setting the classSpace name for 
     * this tuplespace.
     */
    public static final String CLASS_SPACE = "ClassSpace";      // property

    /**
     * The option name used for setting the description of this 
     * tuplespace.
     */
    public static final String DESCRIPTION = "Description";     // property

    /**
     * If it necessary to make the indexed field tuplespace-Unique,
     * this ConfigTuple option should be set to true
     */
    public static final String INDEX_UNIQUE = "Unique";
   
    /**
     * If no index is to be used, this ConfigTuple option should be set to true
     */
    public static final String NO_INDEX = "NoIndex";
   
    /**
     * If the object's structure is to be used as an index (vice a particular field),
     * this ConfigTuple option should be set to true.  
     */
    public static final String STRUCT_INDEX = "Structure Index";

    /**
     * If a timestamp index is desired on a particular database, this option
     * should be set on the associated database.
     */
    public static final String TIMESTAMP_INDEX = "TimeStamp Index";  // property

    /**
     * This options specifies the buffer size to be used when
     * reading and writing data to a network connection.
     */
    public static final String OPT_BUFSIZE = "Bufsize"; // property

    /**
     * This option controls TCP keep-alive on connections.
     */
    public static final String OPT_KEEPALIVE = "tcpKeepAlive"; // property

    
    public ConfigTuple()
    {
    	try {
			// The first field is named "Name" and holds the configuration name; setOption("Name",
			// ...) overwrites it.
			add(new Field("Name","Configuration"));
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
    }
    
    public ConfigTuple(String name)
    {
    	try {
			add(new Field("Name",name));
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
    }
    /**
     * Sets a name/value option into the configuration tuple.  Any
     * pre-existing value is overwritten.
     * <p>Several common options are static fields in this class, but
     * new options can also be set.
     */
    public void setOption(String name, Serializable value)
    {
        Field f = null;
        try
        {
           // A lookup that throws is treated the same as an absent option.
           f = getField(name);
        }
        catch (TupleSpaceException tse)
        {
           f = null;
        }
        try
        {
            if (f == null)
            {
               // A new option is appended at the end; a null value fails Field construction here,
               // is only logged, and the option is not added.
               f = new Field(name, value);
               add(f);
            }
            else
            {
               // An existing option keeps its name and position; only the value is replaced.
               f.setValue(value);
            } 
        }
        catch (TupleSpaceException tse)
        {
           Debug.out(tse);
        }
    }


    /**
     * Deletes the named option from the tuple space server configuration
     */
    public void deleteOption(String name)
    {
       try 
       {
          // Deleting an absent option is ignored; the exception is logged only when Debug.ON is
          // set.
          super.deleteField(name);
       } 
       catch (TupleSpaceException e)
       {
          if(Debug.ON)
          {
             Debug.out(e);
          }
       }
    }
    /**
     * Gets the named option from the tuple space server configuration
     */
    public Serializable getOption(String name)
    {
        Serializable result = null;
        Field f = null;
        try
        {
           f = getField(name);
        }
        catch (TupleSpaceException tse)
        {
           f = null;
        }
        // Returns null both for an absent option and for an option whose field has no value.
        if (f != null) result = f.getValue();
        return result;
    }


    /**
     * Gets the named option from the tuple space server configuration
     */
    public boolean getOptionBoolean(String name, boolean optDefault)
    {
        boolean result = optDefault;
        Serializable resultObj = getOption(name);
        if (resultObj!=null)
        {
           // Only absence yields the default; a value of the wrong type throws instead of falling
           // back.
           if (!(resultObj instanceof Boolean))
           {
               throw new TupleSpaceRuntimeException("CONFIG_EXC0001", name); 
           }
           result = ((Boolean)resultObj).booleanValue();
        }
        return result;
    }

    /**
     * Gets the named option from the tuple space server configuration
     */
    public String getOptionString(String name, String optDefault)
    {
        String result = optDefault;
        Serializable resultObj = getOption(name);
        if (resultObj!=null)
        {
           if (!(resultObj instanceof String))
           {
               // Same rule as getOptionBoolean: a non-String value throws CONFIG_EXC0002.
               throw new TupleSpaceRuntimeException("CONFIG_EXC0002", name); 
           }
           result = (String)resultObj;
        }
        return result;
    }


    /**
     * Gets the named option from the tuple space server configuration
     */
    public int getOptionInt(String name, int optDefault)
    {
        int result = optDefault;
        Serializable resultObj = getOption(name);
        if (resultObj!=null)
        {
           if (!(resultObj instanceof Integer))
           {
               // A non-Integer value throws CONFIG_EXC0003; Long or String values are not
               // converted.
               throw new TupleSpaceRuntimeException("CONFIG_EXC0003", name); 
           }
           result = ((Integer)resultObj).intValue();
        }
        return result;
    }
    
    public String toString()
	{

   	 	
		StringBuffer sb = null;
       try {
       sb = new StringBuffer(200);
         sb.append("ConfigTuple: "); 
         // One field per line, starting with the "Name" field.
         Iterator it = iterator();
         while(it.hasNext())
         {
         	Field f = (Field)it.next();
         	sb.append(f.toString()+"\n");
         }
        }
        catch(Throwable t)
        {
        	Debug.out("Error formatting ConfigTuple",t);
        	// Any error while formatting falls back to the superclass form rather than
        	// propagating.
        	return super.toString();
        }
        return sb.toString();
        

        
    }

    public static void main(String[] args)
    {
        Debug.setDebugOn(true);
        try
        {
        	
            ConfigTuple ct1 = new ConfigTuple("test");
            
            ct1.setOption("option1",Boolean.TRUE);
            ct1.setOption("option2","Option2");
            ct1.setOption("option3",new Integer(5));
            Debug.out("ct1="+ct1);
            
            Boolean c1 = (Boolean)ct1.getOption("option1");
            Debug.out("c1="+c1);
            String  c2 = (String)ct1.getOption("option2");
            Debug.out("c2="+c2);
            int c3 = -1;
            Object o3 = ct1.getOption("option3");
            if (o3 instanceof Integer) { c3 = ((Integer)o3).intValue(); }
            Debug.out("c3="+c3);

             // The boolean result is autoboxed back into the Boolean c1.
             c1 = ct1.getOptionBoolean("option1",false);
             Debug.out("c1a="+c1);
             c2 = ct1.getOptionString("option2",null);
             Debug.out("c2a="+c2);
             c3 = ct1.getOptionInt("option3",1);
             Debug.out("c3a="+c3);

             ct1.deleteOption("option3");
             
             Debug.out("ct1="+ct1);

             // option2 holds a String, so this call throws CONFIG_EXC0003, and the catch below
             // ends the demo.
             c3 = ct1.getOptionInt("option2",2);
             Debug.out("c3b="+c3);

        }
        catch (Exception e)
        {
            Debug.out(e);
        }
    }

}
