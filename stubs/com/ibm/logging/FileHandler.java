// Stands in for com.ibm.logging.FileHandler of an outside logging toolkit (not in any registry).
package com.ibm.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends records to a file, one flush per record.
 */
public class FileHandler extends Handler {

    private String _fileName;
    private PrintWriter _out = null;

    public FileHandler(String name, String description, String fileName) {
        super(name, description);
        _fileName = fileName;
    }

    /** Deletes the log file, so that the next record starts a new one. */
    public synchronized void deleteLog() {
        close();
        new File(_fileName).delete();
    }

    protected void write(String text) {
        try {
            if (_out == null) {
                _out = new PrintWriter(new FileWriter(_fileName, true));
            }
            _out.println(text);
            _out.flush();
        } catch (IOException ioe) {
            System.err.println(getName() + ": cannot write " + _fileName + ": " + ioe);
        }
    }

    protected synchronized void close() {
        if (_out != null) {
            _out.close();
            _out = null;
        }
    }
}
