package com.ibm.tspaces.server;

import java.security.AccessController;
import java.util.Hashtable;

/**
 *  TSReference: 
 *    provides a lookup service for references to server side service 
 *    components.   
 *
 */
public class TSReference {

    private TSReference() { }
    /**
     * Hashtable synchronizes each put and get. There is one entry per key, so a later setRef with
     * the same name replaces the earlier reference.
     */
    private static final Hashtable _refTable = new Hashtable(20);
    /**
     * Once setAccessControl sets this, nothing in this class clears it. Until then, setRef and
     * getRef make no permission checks.
     */
    private static boolean _accessControl = false; 


   /**
    * setRef:  replaces the reference(singleton_) for the given 
    *          name_.  The assumption is the given class name for 
    *          that object is the key. eg. "com.ibm.catalogManager.  
    * @param singleton_ - object being set
    * @return void
    */

   public  static void setRef(Object singleton_) {
       // The key is the runtime class name, so an instance of a subclass is stored under the
       // subclass name and getRef must be given that subclass. A null singleton_ throws
       // NullPointerException here.
       setRef(singleton_.getClass().getName(), singleton_);
   }

    /**
     * setRef:  replaces the reference(singleton_) given
     *          the name/key.
     * @param name_ key name for lookup
     * @param singleton_ object reference for this singleton
     * @return void 
     */
   public static void setRef(String name_, Object singleton_) {
       
       // Do we have security manager ? 
       if (_accessControl)
            AccessController.checkPermission(TSAccessPermission._pSet); 
  
       // Hashtable rejects a null name or value with NullPointerException.
       _refTable.put(name_, singleton_);
   }

    /**
     * getRef:  looks up the iref for the given class, eg.
     *          "com.ibm.catalogs.CatalogManager".
     * @param class_ class of service object 
     * @return iref for service object. 
     * @see TSReference
     */
   public static Object getRef(Class class_) {
       return getRef(class_.getName());
   }

    /**
     * getRef:  looks up the iref for the given name_, eg.
     *          "com.ibm.catalogs.CatalogManager".
     * @param name_ key name for lookup
     * @return iref for service object. 
     * @see TSReference
     */
   public static Object getRef(String name_){
       // Do we have security manager ? 
       if (_accessControl)
           AccessController.checkPermission(TSAccessPermission._pGet); 
       // Null when nothing is registered under name_; callers must allow for that.
       return _refTable.get(name_);
   }

    /**
     * setAccessControl:  turns on permission checks for setRef and getRef.
     */
    public static void setAccessControl() {
      _accessControl = true;   
    }


    /**
     * isAccessControl:  tells whether permission checks are turned on.
     * @return true if setRef and getRef check permissions
     */
    public static boolean isAccessControl() {
      return _accessControl;   
    }
}
