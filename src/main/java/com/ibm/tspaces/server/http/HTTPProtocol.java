/*
 * Serves one client connection on its own thread. run reads requests through a Tokenizer wrapped
 * around the socket input and hands each to processHTTPMessage, stopping when no request can be
 * read or processing returns false. getNextRequest turns header lines into an HTTPMessage and
 * reads any body by its content length. processHTTPMessage picks a URI processor from the server's
 * factory and dispatches by method type, while the server's active count is raised on entry and
 * lowered in finally.
 */
package com.ibm.tspaces.server.http;

import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

class HTTPProtocol extends Thread implements TSLogTypes {
	private static TSLogger _log = TSLogger.getLogger();
	private static String _className = "com.ibm.tspaces.server.http.HTTPProtocol";

	protected boolean logProtocol = false;
	protected PrintStream out = null;
	protected BufferedInputStream in = null;
	protected HTTPServer httpServer = null;
	protected int instance = 0;
	protected Tokenizer tkizer = null;
	protected InetAddress clientAddr = null;

	HTTPProtocol(PrintStream out, BufferedInputStream in, HTTPServer httpServer,
			int instance, boolean logProtocol, int priority,
			InetAddress clientAddr) {
		super("HTTPProtocol-" + instance);
		this.out = out;
		this.in = in;
		this.httpServer = httpServer;
		this.instance = instance;
		this.logProtocol = logProtocol;
		this.clientAddr = clientAddr;
		tkizer = new Tokenizer(in);
	}

	public void run() {
		HTTPMessage httpMessage = null; // want this accessible in exception
										// handling

		httpServer.incActive();
		try {
			boolean notDone = true;
			// Every branch of processHTTPMessage returns false, so this loop handles at most one
			// request per connection.
			while (notDone) {
				httpMessage = getNextRequest();
				if (httpMessage == null) {
					notDone = false;
				} else {
					notDone = processHTTPMessage(httpMessage);
				}
			} // while notdone
		} // try
		finally {
			// These catch clauses guard only decActive and closing the input; an exception from
			// request processing still runs this cleanup and then leaves run.
			try {
				httpServer.decActive();
				in.close();
			} catch (IOException e) {
				_log.debug(getName() + " caught IOException");
				_log.debug(e.getMessage());
				_log.debug(e, _className);
			} catch (Exception ex) {
				_log.debug(getName() + " caught Exception.");
				_log.debug(ex.getMessage());
				_log.debug(ex, _className);
			} catch (Error err) {
				_log.debug(getName() + " caught error.");
				_log.debug(err, "Processing request: " + httpMessage);
				_log.debug(err, _className);
			}
		}// finally
	}// run

	protected boolean processHTTPMessage(HTTPMessage httpMessage) {
		boolean retValue = true;

		if (TSLogger.traceOn)
			_log.debug("Received HTTP Message\n" + httpMessage.toString());

		MethodToken mt = httpMessage.getMethodToken();
		if (mt != null) {
			if (TSLogger.traceOn)
				_log
						.debug("HTTPProtocol: processHTTPMessage, message = "
								+ mt.toString());
			String uri = mt.getURI();

			// The processor is chosen from the URI alone, so one processor serves GET, POST and
			// HEAD for the same path.
			URIReqProcessor reqP = httpServer.uriReqProcessorFactory
					.getURIReqProcessor(uri);
			boolean ok = true;
			switch (mt.type()) {
			// Type 18, and any type without a case, gets a 501 reply; the Tokenizer makes method
			// tokens 19 for Get, 20 for Head and 21 for Post.
			case 18: {
				FullResponse fr = new FullResponse("501");
				if (TSLogger.traceOn)
					_log.debug("HttpProtocol: SIMPLEGET->" + fr.toString());
				out.print(fr.toString());
				retValue = false;
				break;
			}
			case 19: {
				ok = reqP.processGET(out, uri, httpMessage, clientAddr);
				retValue = false;
				break;
			}
			case 21: {
				ok = reqP.processPOST(out, uri, httpMessage, clientAddr);
				retValue = false;
				break;
			}
			case 20: {
				ok = reqP.processHEAD(out, uri, httpMessage, clientAddr);
				retValue = false;
				break;
			}
			default: {
				FullResponse fr = new FullResponse("501");
				out.println(fr.toString());
				retValue = false;
				break;
			}
			}
		} else {
			// With no method token, no reply is written and the connection ends.
			retValue = false;
		}

		return retValue;
	}

	protected HTTPMessage getNextRequest() {
		boolean notDone = true;
		// A fresh message for each call, filled line by line until a type 33 token ends the
		// headers.
		HTTPMessage httpMessage = new HTTPMessage();
		Token t = null;

		if (TSLogger.traceOn)
			_log.debug("HTTPProtocol.getNextRequest");
		while (notDone) {
			t = tkizer.nextToken();
			if (t != null) {
				if (TSLogger.traceOn)
					_log.debug("Received token: " + t.toString());
				// we check for EmptyLine Token cuz we intentionally want to
				// skip it.
				// we expect 1 EmptyLine to separate headerFields from
				// Entity-Body (if any).
				// To parse the Entity-Body under control of the TokenReader
				// would result
				// in reading a user defined Token, or raw bytes from the client
				// -- very
				// messy -- so once we see the EmptyLine we shall test for if
				// there is an
				// Entity-Body by digging up the content-length. From this point
				// on, we
				// shall not deal w/Tokens.
				if (t.type() == 34) {
					// Type 34 tokens are only logged and never added as headers.
					if (TSLogger.traceOn)
						_log.debug(t.toString());
				} else if (t.type() == 33) {
					notDone = false;
					long len = httpMessage.getContentLength();
					if (TSLogger.traceOn)
						_log.debug("ContentLength: " + len);
					// The length comes from a Content-Length header seen earlier; for example, 12
					// makes readBody take 12 bytes. Without that header it stays 0 and no body is
					// attached.
					if (len > 0) {
						String body;
						try {
							body = tkizer.readBody(len);
							if (TSLogger.traceOn)
								_log.debug("body: " + body);
						} catch (IOException ioe) {
							if (TSLogger.traceOn)
								_log.debug(ioe.getMessage());
							// A failed body read still attaches an empty body, so the message is
							// processed without its content.
							body = "";
						}
						EntityBodyToken ebt = new EntityBodyToken(body);
						if (TSLogger.traceOn)
							_log.debug("EntityBody: " + ebt);
						httpMessage.addBody(ebt);
					}
				} else {
					if (TSLogger.traceOn)
						_log.debug("addHeader: " + t);
					httpMessage.addHeader(t);
				}
			} else {
				if (TSLogger.traceOn)
					_log.debug("null token");
				// A null token means end of input or a read error; headers gathered so far are
				// dropped and run ends the connection.
				notDone = false;
				httpMessage = null;
			}
		}// while
		if (TSLogger.traceOn)
			_log.debug("HTTPProtocol httpMessage: " + httpMessage);
		return httpMessage;
	}
}
