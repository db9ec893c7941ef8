// Stands in for com.ibm.logging.AnyMaskFilter of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Passes a record when any of its type bits is in the mask.
 */
public class AnyMaskFilter extends MaskFilter {

    public AnyMaskFilter(String name, String description, long mask) {
        super(name, description, mask);
    }

    protected boolean isLoggable(long type) {
        return (type & _mask) != 0;
    }
}
