// Stands in for com.ibm.logging.ConsoleHandler of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Writes records to System.out.
 */
public class ConsoleHandler extends Handler {

    public ConsoleHandler(String name, String description) {
        super(name, description);
    }

    protected void write(String text) {
        System.out.println(text);
    }
}
