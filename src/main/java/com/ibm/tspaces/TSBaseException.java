/*
 * Builds exception messages by looking up a key in a resource bundle loaded once for the class,
 * optionally filling the text's placeholders with arguments through MessageFormat. Each
 * constructor picks the key (null becomes DEFAULT_KEY) and stores the resolved text in
 * _theMessage. The chaining constructors then call setPrevException to record an earlier
 * throwable. getMessage appends that throwable's message, and the printStackTrace overloads print
 * its trace instead of this one's whenever it is set.
 */
package com.ibm.tspaces;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TSBaseException extends Exception
{
   /**
	 * @serial
	 */
   static final long  serialVersionUID = -7887045866304095191L;

   protected static final String      EXCEPTION_MSGS = "com.ibm.tspaces.ExceptionMsgs";
   /**
    * Key used by the no-argument constructor and in place of any null key passed to the other
    * constructors.
    */
   public final String                DEFAULT_KEY    = "DEFAULT";
   /**
    * ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be found, so
    * a missing bundle makes initialization of this class fail rather than any single construction.
    */
   protected static final ResourceBundle rb          = ResourceBundle.getBundle(EXCEPTION_MSGS);
   protected Throwable                _prevExc;
   protected String                   _prevMessage;
   protected String                   _theMessage    = null;
   private String                     _theKey        = null;
   private Object[]                   _theArgs       = null;
   private boolean                    _keyNotFound   = false;

   private static final String _baseErrorMsg = "ERROR: **Missing Resource while constructing exception: ";

   //-------------------------------------------------------------------------
   public TSBaseException()
   {
      try
      {
	 _theKey = DEFAULT_KEY;
	 _theMessage = getMsg(_theKey);
      }
      catch (MissingResourceException mre)
      {
	 _theMessage = _baseErrorMsg + _theKey;
      }
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public TSBaseException(String key)
   {
      try
      {
	 if (key == null)
	    _theKey = DEFAULT_KEY;
	 else
	    _theKey = key;
	 _theMessage = getMsg(_theKey);
      }
      catch (MissingResourceException mre)
      {
	 _theMessage = _baseErrorMsg + _theKey;
      }
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public TSBaseException(String key, Object[] args)
   {
      try
      {
	 if (key == null)
	    _theKey = DEFAULT_KEY;
	 else
	    _theKey = key;
	 // The array is kept by reference and formatMsg rewrites null entries in it, so after
	 // construction getArgs shows {"null", 3} for a caller's {null, 3}.
	 _theArgs = args;
	 _theMessage = formatMsg(_theKey, args);
      }
      catch (MissingResourceException mre)
      {
	 _theMessage = _baseErrorMsg + _theKey;
      }
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public TSBaseException(String key, Throwable prev)
   {
      // The message is resolved first. The previous exception's message is then captured once, so
      // later changes to that throwable are not reflected in getMessage.
      this(key);
      setPrevException(prev);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public TSBaseException(String key, Object[] args, Throwable prev)
   {
      this(key, args);
      setPrevException(prev);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public String getKey()
   {
      return _theKey;
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public Object[] getArgs()
   {
      return _theArgs;
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public String getMessage()
   {
      // Return the message(s) - if previous exception null then just return
      // this exception - otherwise return a chain of messages.
      StringBuffer sb = new StringBuffer();
      sb.append(_theMessage);
      // For a resolved message "Bad index" and a previous message "timeout", the result is "Bad
      // index ; timeout". The previous message is appended whenever it is non-null.
      if (_prevMessage != null)
      {
	 sb.append(" ; ");
	 sb.append(_prevMessage);
      }
      return sb.toString();
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public void printStackTrace()
   {
      // When a previous exception exists, only its trace is printed, so the frames where this
      // exception was created do not appear in the output.
      if (_prevExc != null)
	 _prevExc.printStackTrace();
      else
	 super.printStackTrace();
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public void printStackTrace(PrintStream ps)
   {
      if (_prevExc != null)
	 _prevExc.printStackTrace(ps);
      else
	 super.printStackTrace(ps);
   }
   //-------------------------------------------------------------------------
   
   
   //-------------------------------------------------------------------------
   public void printStackTrace(PrintWriter pw)
   {
      if (_prevExc != null)
	 _prevExc.printStackTrace(pw);
      else
	 super.printStackTrace(pw);
   }
   //-------------------------------------------------------------------------
   

   //-------------------------------------------------------------------------
   protected String getMsg(String key) throws MissingResourceException
   {
      String msg = null;
      try
      {
	 // A key absent from the bundle does not propagate an exception. Instead it yields descriptive
	 // text; key "Foo" gives "key: Foo not found in: com.ibm.tspaces.ExceptionMsgs".
	 msg = rb.getString(key);
      }
      catch(MissingResourceException mre)
      {
	 msg = "key: " + key + " not found in: " + EXCEPTION_MSGS;
      }
      
      return msg;
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   protected String formatMsg(String key, Object[] params) throws MissingResourceException
   {
      //----------------------------------------------------------------------
      // Get the message given the key and parameters.
      //----------------------------------------------------------------------
      String msg = getMsg(key);

      // Without parameters the raw bundle text is returned unformatted, so any placeholders such
      // as {0} stay literal and quote characters are not processed.
      if (params == null)
	 return msg;
      else
	 return MessageFormat.format(msg, removeNulls(params));
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   protected static Object[] removeNulls(Object[] params)
   {
      //----------------------------------------------------------------------
      // Remove nulls from the array of strings by replacing them with "null"
      //----------------------------------------------------------------------
      if (params == null)
	 return null;
      
      // The caller's array is modified in place rather than copied. MessageFormat would otherwise
      // render a null argument with its own text.
      for (int i=0; i < params.length; i++)
	 params[i] =  (params[i] == null ? "null" : params[i]);
      return params;
   }
   //-------------------------------------------------------------------------

   
   //-------------------------------------------------------------------------
   public void setPrevException(Throwable prev)
   {
      _prevExc = prev;
      // prev must be non-null, because its getMessage is called immediately. A null would throw
      // NullPointerException from inside the chaining constructors.
      _prevMessage = prev.getMessage();
   }
   //-------------------------------------------------------------------------
}
