// Stands in for com.ibm.logging.SocketHandler of an outside logging toolkit (not in any registry).
package com.ibm.logging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Sends records as lines over a TCP connection, opened at the first record.
 * If the connection cannot be made or breaks, the handler disables itself.
 */
public class SocketHandler extends Handler {

    private String _host;
    private int _port;
    private Socket _socket = null;
    private PrintWriter _out = null;
    private boolean _disabled = false;

    public SocketHandler(String name, String description, String host, int port) {
        super(name, description);
        _host = host;
        _port = port;
    }

    protected void write(String text) {
        if (_disabled) {
            return;
        }
        try {
            if (_out == null) {
                _socket = new Socket(_host, _port);
                _out = new PrintWriter(new OutputStreamWriter(_socket.getOutputStream(), "UTF-8"));
            }
            _out.println(text);
            _out.flush();
            if (_out.checkError()) {
                throw new IOException("write failed");
            }
        } catch (IOException ioe) {
            System.err.println(getName() + ": disabled, no connection to " + _host + ":" + _port + ": " + ioe);
            _disabled = true;
            close();
        }
    }

    protected void close() {
        try {
            if (_socket != null) {
                _socket.close();
            }
        } catch (IOException ioe) {
        }
        _socket = null;
        _out = null;
    }
}
