// Stands in for java.security.acl.NotOwnerException (removed from the JDK in Java 14).
package com.ibm.tspaces.ac.acl;

/**
 * Thrown when a principal that is not an owner tries to change an ACL.
 */
public class NotOwnerException extends Exception {

    public NotOwnerException() {
    }
}
