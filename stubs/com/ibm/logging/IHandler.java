// Stands in for com.ibm.logging.IHandler of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Writes the records a logger hands to it, when its filters let them pass.
 */
public interface IHandler {

    public String getName();

    public void setName(String name);

    public void addFilter(IFilter filter);

    public void removeAllFilters();

    /** Takes a record from the logger. */
    public void handleRecord(ILogRecord record);

    /** Stops the handler for good and frees what it holds. */
    public void stop();
}
