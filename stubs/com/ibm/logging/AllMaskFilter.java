// Stands in for com.ibm.logging.AllMaskFilter of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Passes a record when every one of its type bits is in the mask.
 */
public class AllMaskFilter extends MaskFilter {

    public AllMaskFilter(String name, String description, long mask) {
        super(name, description, mask);
    }

    protected boolean isLoggable(long type) {
        return (type & ~_mask) == 0;
    }
}
