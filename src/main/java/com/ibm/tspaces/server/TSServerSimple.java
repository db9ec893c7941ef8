package com.ibm.tspaces.server;

import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the SimpleTuple port and starts one TSSimpleIOHandler thread per accepted socket, in
 * the shared handler group. Returns without listening when the port is 0 or cannot be opened.
 */
public final class TSServerSimple implements Runnable, TSLogTypes {
  private static TSLogger _logger = TSLogger.getLogger();
    private static String _className = "com.ibm.tspaces.server.TSServerSimple";

    // Port number to connect.
    protected int _port = -1;

    // Count of connections made to this server so far.
    protected int _connectCounter = 0;

    // The ServerSocket to manage listen/accept.
    private ServerSocket _serverSocket;

    // The default Galaxy TS.
    private TS _galaxyTS = null;

    // The handler thread group.
    private ThreadGroup _handlerGroup = null;

    // The TSServer config file.
    private Configuration _config = null;

    // The TSServer object
    private static TSServer _tsServer = null;

    /**
     * TSServerSimple constructor.
     * 
     * @param tsServer_ The TSServer object
     * @param config_ The Configuration object for the server.
     * @param galaxyTS_ The galaxy TS.
     * @param hg_ The handler ThreadGroup
     */
    public TSServerSimple(TSServer tsServer_, Configuration config_,
        TS galaxyTS_, ThreadGroup hg_) {
        this._galaxyTS = galaxyTS_;
        this._tsServer = tsServer_;
        this._handlerGroup = hg_;
        this._config = config_;
    }

    /**
     * Accepts SimpleTuple connections and starts a handler thread for each.
     */
    public void run() {
        Socket incoming;
        // Default port, used when the "Server"/"SimpleSocketPort" entry is absent.
        int simplePort = 8204;

        try {
            simplePort = _config.getIntValue("Server", "SimpleSocketPort",
                simplePort);
        } catch (ConfigException ce) {
            // An unreadable config entry is only traced, and the default port stays in effect.
            if (TSLogger.traceOn)
                _logger.exception(287232L,_className, 
                    "run",ce);
        }

        // if Simple port is 0, don't accept requests
        if (simplePort == 0) {
            return;
        }

        // Create a ServerSocket, which will accept connection requests

        try {
            this._serverSocket = new ServerSocket(simplePort);
            // The one-second accept timeout wakes the loop at least once a second to check
            // TSServer._exit. Without it, accept would block until the next client arrived and the
            // listener could never end.
            this._serverSocket.setSoTimeout(1000);
        } catch (Exception e) {
            _logger.exception( 20992L,_className, "run", e);
            this._serverSocket = null;
        }

        if (this._serverSocket == null) {
            _logger.text( 20480L,_className,"run", 
                "Unable to access SimpleTuple port " + simplePort);
            return;
        }

        _logger.message( 53248L,_className, "run",
            "TS_MISC0034I", new Integer(simplePort));

        try {
            while (true) {
                incoming = null;

                // The ServerSocket listen/accept will throw an
                // InterruptedIOException when 'SO_TIMEOUT' elapses

                try {
                    incoming = this._serverSocket.accept();

                    if (TSLogger.traceOn) {
                        _logger.text( 20480L,_className,
                            "run", "SimpleTuple connection on socket " + incoming);
                    }
                } catch (InterruptedIOException intioex) {
                    // No client arrived within the timeout. The listening socket is closed only
                    // when the server is exiting; otherwise the loop listens again.
                    if (TSServer._exit) {
                        if (TSLogger.traceOn) {
                            _logger.text( 286720L,_className,
                                "run", "Server ending.");
                        }
                        this._serverSocket.close();
                        return;
                    }
                    continue;
                }

                // We got a connection request, process the connection

                // Setup the Simple I/O handler
                if (this._tsServer._shutdown) {
                    _logger.message( 53248L,_className, "run",
                        "TS_MISC0014I");
                    // Server was shutdown, refuse the connection
                    incoming.close();
                    continue;
                }

                // The limit applies only when _maxActiveConnections is positive. With a limit of
                // 10 and 10 handlers counted, the 11th client is closed at once.
                if ((this._tsServer._maxActiveConnections > 0)
                    && (this._tsServer.getHandlerCount() >= this._tsServer._maxActiveConnections)) {
                    _logger.message( 53248L,_className, "run",
                        "TS_MISC0031I");
                    incoming.close();
                    continue;
                }

                try {
                    if (this._tsServer._maxIdleTime > 0) {
                        // _maxIdleTime is in minutes, so 5 gives a read timeout of 5*60*1000 =
                        // 300000 ms. A read that waits longer throws InterruptedIOException in the
                        // handler, which then closes the connection.
                        incoming.setSoTimeout((this._tsServer._maxIdleTime) * 60 * 1000);
                    }

                    // Disables Nagle's algorithm, so small replies are sent without waiting to be
                    // coalesced.
                    incoming.setTcpNoDelay(true);
                } catch (IOException ioe) {
                    // only this connection is dropped; the listener goes on
                    _logger.exception(20992L, _className, "run", ioe);
                    incoming.close();
                    continue;
                }


                // The counter is held by TSServer and also names the thread, e.g.
                // "SimpleIOHandler7".
                int connectCounter = this._tsServer.incrementConnectCounter();

                if (TSLogger.messageOn)
                    _logger.message(294912L, _className, "run",
                        "TS_MISC0015I", new Integer(connectCounter), 
                        incoming.getInetAddress() + " SimpleTuple");

                TSSocketIOHandler tsd = new TSSimpleIOHandler(incoming,
                    connectCounter, this._galaxyTS, this._handlerGroup);


                // Create a Thread for the I/O handler and start it

                Thread t = new Thread(this._handlerGroup, tsd,
                    "SimpleIOHandler" + connectCounter);

                // The listener does not wait for the handler and goes straight back to accept.
                t.start();
            }
        } catch (IOException ioe) {
            // Any other IOException ends the listener for good. It is logged as fatal unless the
            // server is shutting down.
            if (TSLogger.traceOn)
                _logger.exception(20992L, _className, "run", ioe);
            if (!this._tsServer._shutdown) {
                _logger.message(53256L, _className, "run",
                    "TS_MISC0016F", ioe.getMessage());
            } else {
                _logger.debug("TSServerSimple: No longer processing connections.");
            }
            return;
        }
    }
}
