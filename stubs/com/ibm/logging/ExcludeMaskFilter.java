// Stands in for com.ibm.logging.ExcludeMaskFilter of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Passes a record when none of its type bits is in the mask.
 */
public class ExcludeMaskFilter extends MaskFilter {

    public ExcludeMaskFilter(String name, String description, long mask) {
        super(name, description, mask);
    }

    protected boolean isLoggable(long type) {
        return (type & _mask) == 0;
    }
}
