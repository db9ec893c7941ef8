package com.ibm.tspaces.server;

/**
 * Told by TSLogger.setFormatStyle when the trace and log format style changes.
 */
public interface FormatChangeListener {

    /**
     * @param style TSLogger._FORMATSTYLE_FULL or TSLogger._FORMATSTYLE_MINIMAL
     */
    public void formatChanged(int style);
}
