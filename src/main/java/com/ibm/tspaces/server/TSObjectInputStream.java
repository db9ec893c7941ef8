/*
 * Reads serialized objects while resolving each class through a server class loader and a named
 * class space rather than the default lookup. The constructor stores both, resolveClass uses them
 * for every class descriptor the stream meets, and setClassSpace lets same-package code or
 * subclasses switch the space between reads.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.tsrunner.TSClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * This inputStream allows us to override the
 * system class loader in favor of the tspaces class
 * loader.
 */
public class TSObjectInputStream extends ObjectInputStream implements TSLogTypes {


    /**
     * Must be a TSClassLoader; resolveClass casts it, and a failed cast ends as
     * ClassNotFoundException.
     */
    ClassLoader _serverCL = null;
    String      _classSpace = null;

    private static final TSLogger _log = TSLogger.getLogger();
    private static final String _className =
        "com.ibm.tspaces.server.TSObjectInputStream";


    public TSObjectInputStream( InputStream in,
                                ClassLoader serverCL_,
                                String classSpace_)
        throws IOException, StreamCorruptedException {

        // super(in) reads the stream header, so tracing and field setup happen only after a valid
        // header.
        super(in);
        if (TSLogger.traceOn) {
            _log.text(270368L,
                      _className,
                      "<init>",
                      "TSObjectInputStream: "+serverCL_+";"+classSpace_);
        }
        _serverCL = serverCL_;
        _classSpace = classSpace_;
    }


    /**
     * resolveClass(...) Overrides parent so we can specify a class loader.
     */
    protected Class resolveClass(ObjectStreamClass v)
        throws IOException, ClassNotFoundException {

        Class classObj = null;
        String className = null;
        try {
            className = v.getName();

            if (TSLogger.traceOn) {
                _log.text(270368L,
                          _className,
                          "resolveClass",
                          "TSObjectInputStream.resolveClass: "+className);
            }

            classObj = ((TSClassLoader)_serverCL).loadClass(className,
                                                            true,
                                                            _classSpace);

        } catch (java.lang.NoClassDefFoundError err) {
            // NoClassDefFoundError is logged even with tracing off, while ordinary exceptions,
            // including a failed cast, are logged only under tracing; both leave classObj null.
            _log.exception(12800L,
                           _className,
                           "resolveClass",
                           err);

        } catch(Exception cnfe) {
            if (TSLogger.traceOn) {
                _log.text(270368L,
                          _className,
                          "resolveClass",
                          cnfe.getMessage());
            }

        }

        if (classObj == null) {
            if (TSLogger.traceOn) {
                _log.text(270368L,
                          _className,
                          "resolveClass",
                          "returning null");
            }
            // Every loading failure ends here as one exception type; the message is the
            // descriptor's class name, null only if getName itself failed.
            throw new ClassNotFoundException(className);
        }

        return classObj;
    }

    protected void setClassSpace(String space_) {
        _classSpace = space_;
    }

}
