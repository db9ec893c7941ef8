package com.ibm.tspaces.server.http;

import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 
 * A light weight HTTP server. This class starts a new thread for each
 * connection, which uses the processor factory to get the appropriate URI
 * handler and processes the message.
 */
public class HTTPServer extends Thread implements TSLogTypes {
	private static TSLogger _log = TSLogger.getLogger();
	private static String _className = "com.ibm.tspaces.server.http.HTTPServer";

	protected int port = 0;
	protected ServerSocket listenSocket = null;
	protected int protocolCount = 0;
	protected boolean logProtocol = true;
	protected long numConnections = 0;
	/**
	 * Changed by protocol threads under the monitor, but read here without it, so a reader may see
	 * a stale value.
	 */
	protected long numActive = 0;
	private boolean stopNow = false;
	private boolean serverRunning = false;

	URIReqProcessorFactory uriReqProcessorFactory = null;

	/**
	 * check if server is running
	 * 
	 * @return true if the HTTPServer is running
	 */
	public synchronized boolean isRunning() {
		return serverRunning;
	}//end isRunning()

	/**
	 * get the port number
	 * 
	 * @return The port on which this server is listening for connections
	 */
	public synchronized int getPort() {
		return port;
	}//end getPort()

	/**
	 * get the host name of this HTTPServer
	 * 
	 * @return the host name
	 */
	public synchronized String getHostName() {
		try {
			InetAddress ourAddress = InetAddress.getLocalHost();
			return ourAddress.getHostName();
		} catch (UnknownHostException uhe) {
			return "localhost";
		}
	}// end getHostName

	/**
	 * get the address of this HTTPServer
	 * 
	 * @return the InetAddress of this server
	 */
	public synchronized InetAddress getInetAddress() {
		if (isRunning())
			return listenSocket.getInetAddress();
		else {
			System.err
					.println("getInetAddress: thread not running!!!");
			// Throws unless run has opened the listening socket.
			throw new RuntimeException("Server Thread Not Running!!!");
		}
	}//end getInetAddress()


	/**
	 * constructor
	 * 
	 * @port is the port that this server is listening on
	 * @uriReqProcessorFactory is the factory that is used to process the
	 *                         messages.
	 */
	public HTTPServer(int port, URIReqProcessorFactory uriReqProcessorFactory) {
		super("HTTPServer");
		this.port = port;
		this.uriReqProcessorFactory = uriReqProcessorFactory;

	}// end cosntructor

	public void run() {
		HTTPProtocol http = null;
		PrintStream out = null;
		BufferedInputStream in = null;
		log("HTTPServer thread started.");

		try {
			// The backlog of 5 caps connections that can queue while accept is not running.
			listenSocket = new ServerSocket(port, 5);
			log("httpServer started listening on " + getHostName() + ":"
					+ Integer.toString(port));
			// Set only after the socket opens; if opening fails, run returns and the server never
			// counts as running.
			serverRunning = true;
		} catch (IOException ex) {
			log(ex, "HttpServer: ServerSocket failure!");
			return;
		}
		while (serverRunning && !stopNow) {
			try {
				Socket clientSocket = listenSocket.accept();
				// Counts every accepted connection, including ones whose stream setup then fails.
				numConnections++;
				// the active count is maintained by the protocol thread
				InetAddress clientAddr = clientSocket.getInetAddress();
				out = new PrintStream(new BufferedOutputStream(clientSocket
						.getOutputStream()), true);
				in = new BufferedInputStream(
						clientSocket.getInputStream());

				http = new HTTPProtocol(out, in, this, protocolCount++,
						logProtocol, 10, clientAddr);

				http.start();// run in new thread
				// yield is static, so this only hints that the new protocol thread may run first.
				Thread.currentThread().yield();
			} catch (ThreadDeath tde) {
				log("HTTPServer.java::run, thread death exception");
				log(tde);
			} catch (IOException e) {
				log(getName() + " caught IOException");
				log(e.getMessage());
				log(e);
			} catch (Exception ex) {
				log(getName() + " caught Exception.");
				log(ex.getMessage());
				log(ex);
			} catch (OutOfMemoryError ex) {
				log("HTTPServer: Outofmemory, "
						+ Thread.currentThread().getName()
						+ ", garbage collecting, total memory = "
						+ Runtime.getRuntime().freeMemory());
				System.gc();
				log("HTTPServer: Outofmemory, garbage collected, total memory = "
						+ Thread.currentThread().getName()
						+ ", "
						+ Runtime.getRuntime().freeMemory());
			} catch (Error err) {
				log(getName() + " caught error.");
				log(err.getMessage());
				log(err);
			}
		}// while running
		// Reached after shutDown closes the socket and makes accept throw; stopNow then ends the
		// loop.
		serverRunning = false;
		log("Stopping.");
	}//end run()

	public void log(String s) {
		if (TSLogger.traceOn)
			_log.debug(s);
	}//end log(String s)

	public void log(Throwable t) {
		if (TSLogger.traceOn)
			_log.debug(t, _className);
	}//end log(Throwable t)

	public void log(Throwable t, String msg) {
		if (TSLogger.traceOn)
			_log.debug(t, msg);
	}//end log(Throwable t, String msg)

	public long getNumConnections() {
		return numConnections;
	}

	public long getNumActive() {
		return numActive;
	}

	public synchronized void incActive() {
		numActive++;
	}

	public synchronized void decActive() {
		numActive--;
	}

	/**
	 * Closing the socket is what unblocks accept; setting the flag alone would not stop a thread
	 * waiting in accept.
	 */
	public void shutDown() {
		stopNow = true;
		try {
			if (listenSocket != null)
				listenSocket.close();
		} catch (IOException ioe) {
		}
	}//end shutDown()
	
	/**
	 * 
	 * called when we are stopping
	 */
	public synchronized void stopAndJoin() {
		try {
			// interrupt does not break a blocking accept, so shutDown closes the socket first.
			shutDown();
			interrupt();
			join();
		} catch (InterruptedException e) {
			log("Interrupted while trying to join with HTTPServer thread.");
			log(e);
		}
	}//end stopAndJoin()
}//end class HTTPServer
