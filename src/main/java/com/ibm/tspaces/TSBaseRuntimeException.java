/*
 * Builds an unchecked exception whose text is looked up by key in a resource bundle, optionally
 * formatted with arguments and followed by the message of an earlier exception. Each constructor
 * resolves the text once through getMsg or formatMsg, which subclasses may override to use another
 * bundle. setPrevException records the earlier exception, and getMessage joins the two texts.
 */
package com.ibm.tspaces;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base of the unchecked message-key exceptions: the message is looked
 * up by key in a resource bundle (com.ibm.tspaces.ExceptionMsgs here,
 * subclasses override getMsg for their own bundle) and formatted with the
 * arguments.
 */
public class TSBaseRuntimeException extends RuntimeException
{
   static final long  serialVersionUID = 2904671730455167301L;

   protected static final String      EXCEPTION_MSGS = "com.ibm.tspaces.ExceptionMsgs";
   public final String                DEFAULT_KEY    = "DEFAULT";
   protected static final ResourceBundle rb          = ResourceBundle.getBundle(EXCEPTION_MSGS);
   protected Throwable                _prevExc;
   protected String                   _prevMessage;
   protected String                   _theMessage    = null;
   private String                     _theKey        = null;

   private static final String _baseErrorMsg = "ERROR: **Missing Resource while constructing exception: ";

   //-------------------------------------------------------------------------
   public TSBaseRuntimeException(String key)
   {
      try
      {
	 // A null key falls back to DEFAULT_KEY, so both the lookup and the fallback text below name a
	 // real key.
	 _theKey = (key == null) ? DEFAULT_KEY : key;
	 _theMessage = getMsg(_theKey);
      }
      catch (MissingResourceException mre)
      {
	 _theMessage = _baseErrorMsg + _theKey;
      }
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public TSBaseRuntimeException(String key, Object[] args)
   {
      try
      {
	 _theKey = (key == null) ? DEFAULT_KEY : key;
	 _theMessage = formatMsg(_theKey, args);
      }
      catch (MissingResourceException mre)
      {
	 _theMessage = _baseErrorMsg + _theKey;
      }
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public TSBaseRuntimeException(String key, Throwable prev)
   {
      // The key's text is resolved first, then the earlier exception's message is captured on top
      // of it.
      this(key);
      setPrevException(prev);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public TSBaseRuntimeException(String key, Object[] args, Throwable prev)
   {
      this(key, args);
      setPrevException(prev);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public String getMessage()
   {
      // Example: own text "Bad tuple" and previous message "timeout" give "Bad tuple ; timeout",
      // the form TSCmdSimpleSocketImpl strips again.
      if (_prevMessage == null)
	 return _theMessage;
      return _theMessage + " ; " + _prevMessage;
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   protected String getMsg(String key) throws MissingResourceException
   {
      try
      {
	 return rb.getString(key);
      }
      catch (MissingResourceException mre)
      {
	 // A missing key yields readable text instead of an exception, so a constructor always ends
	 // with a message.
	 return "key: " + key + " not found in: " + EXCEPTION_MSGS;
      }
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   protected String formatMsg(String key, Object[] params) throws MissingResourceException
   {
      String msg = getMsg(key);
      if (params == null)
	 return msg;
      // Null arguments are replaced by "null" inside the caller's own array, so the array passed
      // in is changed.
      for (int i = 0; i < params.length; i++)
	 if (params[i] == null)
	    params[i] = "null";
      // Placeholders {0}, {1} take the arguments by index, e.g. the pattern "space {0}" with
      // argument "X" gives "space X".
      return MessageFormat.format(msg, params);
   }
   //-------------------------------------------------------------------------


   //-------------------------------------------------------------------------
   public void setPrevException(Throwable prev)
   {
      _prevExc = prev;
      // The message is copied at this call; passing null clears both the exception and its
      // message.
      _prevMessage = (prev == null) ? null : prev.getMessage();
   }
   //-------------------------------------------------------------------------
}
