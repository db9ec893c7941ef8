// Stands in for com.ibm.logging.ErrorHandler of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Writes records to System.err.
 */
public class ErrorHandler extends Handler {

    public ErrorHandler(String name, String description) {
        super(name, description);
    }

    protected void write(String text) {
        System.err.println(text);
    }
}
