// Stands in for com.ibm.logging.MaskFilter of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * A filter that tests the record type bits against a mask.
 */
public abstract class MaskFilter implements IFilter {

    protected String _name;
    protected String _description;
    protected long _mask;

    public MaskFilter(String name, String description, long mask) {
        _name = name;
        _description = description;
        _mask = mask;
    }

    public boolean isLoggable(ILogRecord record) {
        return isLoggable(record.getType());
    }

    /** The rule of the filter, on the record type bits. */
    protected abstract boolean isLoggable(long type);

    public String toString() {
        return _name + "(0x" + Long.toHexString(_mask) + ")";
    }
}
