// Stands in for com.ibm.logging.IRecordType of an outside logging toolkit (not in any registry).
package com.ibm.logging;

/**
 * Marker for interfaces that define log record type bits.
 */
public interface IRecordType {
}
