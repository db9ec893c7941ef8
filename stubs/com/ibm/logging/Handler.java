// Stands in for com.ibm.logging.Handler of an outside logging toolkit (not in any registry).
package com.ibm.logging;

import java.util.Vector;

/**
 * Base of the handlers: filters and formats each record and writes it,
 * or, when circular, keeps the last records in memory until dumpQueue.
 */
public abstract class Handler implements IHandler {

    protected String _name;
    protected String _description;
    private Vector _filters = new Vector();
    private Formatter _formatter = null;
    private boolean _stopped = false;

    // circular in-memory queue
    private boolean _circular = false;
    private int _capacity = 1000;
    private ILogRecord[] _queue = null;
    private int _next = 0;     // slot of the next record
    private int _count = 0;    // records held

    public Handler(String name, String description) {
        _name = name;
        _description = description;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public synchronized void addFilter(IFilter filter) {
        _filters.addElement(filter);
    }

    public synchronized void removeAllFilters() {
        _filters.removeAllElements();
    }

    /** Sets the formatter of this handler (one only; a later call replaces it). */
    public synchronized void addFormatter(Formatter formatter) {
        _formatter = formatter;
    }

    /** Keep records in memory (true) or write them at once (false). */
    public synchronized void setCircular(boolean circular) {
        _circular = circular;
        _queue = circular ? new ILogRecord[_capacity] : null;
        _next = 0;
        _count = 0;
    }

    /** Number of records the circular queue keeps; the oldest go first. */
    public synchronized void setQueueCapacity(int capacity) {
        _capacity = Math.max(1, capacity);
        if (_circular) {
            setCircular(true);
        }
    }

    public synchronized void handleRecord(ILogRecord record) {
        if (_stopped) {
            return;
        }
        for (int i = 0; i < _filters.size(); i++) {
            if (!((IFilter) _filters.elementAt(i)).isLoggable(record)) {
                return;
            }
        }
        if (_circular) {
            _queue[_next] = record;
            _next = (_next + 1) % _queue.length;
            if (_count < _queue.length) {
                _count++;
            }
        } else {
            publish(record);
        }
    }

    /** Writes the records held by the circular queue, oldest first, and empties it. */
    public synchronized void dumpQueue() {
        if (_queue == null) {
            return;
        }
        int first = (_next - _count + _queue.length) % _queue.length;
        for (int i = 0; i < _count; i++) {
            int slot = (first + i) % _queue.length;
            publish(_queue[slot]);
            _queue[slot] = null;
        }
        _count = 0;
        _next = 0;
    }

    public synchronized void stop() {
        _stopped = true;
        close();
    }

    private void publish(ILogRecord record) {
        if (_formatter != null) {
            write(_formatter.format(record));
        }
    }

    /** Writes one formatted record. */
    protected abstract void write(String text);

    /** Frees what the handler holds; called once by stop. */
    protected void close() {
    }

    public String toString() {
        return _name;
    }
}
