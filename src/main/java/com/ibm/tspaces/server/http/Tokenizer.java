package com.ibm.tspaces.server.http;

import com.ibm.tspaces.server.TSLogger;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * This class is used to read the incoming data from socket and parse it. This
 * basically reads the incoming data form the socket stream and tokenizes it.
 * 
 */
class Tokenizer {

	/**
	 * Splits the request stream into one Token per line, then hands over the remaining characters
	 * as the body.
	 */
	private InputStream in = null;
	private boolean eofFound = false;
	private boolean emptyFound = false;
	private BufferedReader reader = null;
	private static TSLogger _log = TSLogger.getLogger();
	private static String _className = "com.ibm.tspaces.server.http.Tokenizer";

	/** constructor
	 * @param in is the InputStream to be used. 
	 */
	Tokenizer(InputStream in) {
		this.in = in;
		// The body must be read through this same reader, since it may already have buffered bytes
		// past the header lines.
		this.reader = new BufferedReader(new InputStreamReader(in));
	}//end constructor

	/**
	 * 
	 * @return Token object that reflects the last line read.
	 */
	Token nextToken() {
		Token retValue = null;
		StringTokenizer st = null;
		String firstString = null;

		try {
			String nextLine = getLine();
			if (nextLine != null) {
				// Space, tab and colon all split words, so "Content-Length: 12" gives
				// "Content-Length" and then "12".
				st = new StringTokenizer(nextLine, " \t:");
				if (st.hasMoreElements()) {
					firstString = st.nextToken();
				} else {
					firstString = "";
				}// else
				retValue = getTokenInstance(firstString, nextLine, st);
			} // if !null nextLine
			else {
				retValue = null;
			}
		}// try
		catch (EOFException eofe) {
			if (TSLogger.traceOn)
				_log.debug("Tokenizer: " + eofe.getMessage());
			retValue = null;
		} catch (IOException ioe) {
			if (TSLogger.traceOn)
				_log.debug("Tokenizer: " + ioe.getMessage());
			retValue = null;
		}
		return retValue;
	}//end nextToken()

	/**
	 * 
	 * read the next line from the input stream.
	 * @return the line as a string.
	 * @throws IOException
	 * @throws EOFException
	 */
	protected String getLine() throws IOException, EOFException {
		String nextline = null;
		if (emptyFound == false) {
			// Once the header block has ended, later reads count as body data; the ready test
			// gives the same readLine either way.
			nextline = reader.readLine();
		} else {
			if (eofFound) {
				nextline = null;
			} else {
				if (reader.ready())
					nextline = reader.readLine();
				else
					// okay, we found an empty line, now we seek and hope to
					// read even the
					// shortest of Entity-Bodies
					nextline = reader.readLine();

			}
		}
		if (eofFound == false) {
			// End of stream before any empty line is turned into one synthetic empty line, so the
			// caller still sees the headers end.
			if (nextline == null) {
				eofFound = true;
				if (emptyFound == false) {
					nextline = "";
					emptyFound = true;
				}
			} else {
				// A line of only whitespace also counts as the end of the headers.
				if (nextline.trim().equals("")) {
					emptyFound = true;
				}
			}
		}
		return nextline;
	}//end getLine()

	/**
	 * Get the tooken instance for the buffer 
	 * @param tokenString is the token string
	 * @param line a whole line from the buffer, which includes the tokenString
	 * @param st a pointer to the buffer from which the token string came
	 * @return a token
	 */
	Token getTokenInstance(String tokenString, String line, StringTokenizer st) {
		Token retValue = null;
		String testString = tokenString.toLowerCase();
		// !!! optimize me by putting into Hashtable
		if (testString.equalsIgnoreCase("Allow")) {
			retValue = new AllowToken(line, st);
		} else if (testString.equalsIgnoreCase("Authorization")) {
			retValue = new AuthorizationToken(line, st);
		} else if (testString.equalsIgnoreCase("Content-Encoding")) {
			retValue = new ContentEncodingToken(line, st);
		} else if (testString.equalsIgnoreCase("Content-Length")) {
			retValue = new ContentLengthToken(line, st);
		} else if (testString.equalsIgnoreCase("Content-Type")) {
			retValue = new ContentTypeToken(line, st);
		} else if (testString.equalsIgnoreCase("Date")) {
			retValue = new DateToken(line, st);
		} else if (testString.equalsIgnoreCase("Expires")) {
			retValue = new ExpiresToken(line, st);
		} else if (testString.equalsIgnoreCase("From")) {
			retValue = new FromToken(line, st);
		} else if (testString.equalsIgnoreCase("Get")) {
			retValue = new MethodToken(19, "Get", line, st);
		} else if (testString.equalsIgnoreCase("Head")) {
			retValue = new MethodToken(20, "Head", line, st);
		} else if (testString.equalsIgnoreCase("If-Modified-Since")) {
			retValue = new IfModifiedSinceToken(line, st);
		} else if (testString.equalsIgnoreCase("Last-Modified")) {
			retValue = new LastModifiedToken(line, st);
		} else if (testString.equalsIgnoreCase("Location")) {
			retValue = new LocationToken(line, st);
		} else if (testString.equalsIgnoreCase("MIME-Version")) {
			retValue = new MIMEVersionToken(line, st);
		} else if (testString.equalsIgnoreCase("Post")) {
			retValue = new MethodToken(21, "Post", line, st);
		} else if (testString.equalsIgnoreCase("Pragma")) {
			retValue = new PragmaToken(line, st);
		} else if (testString.equalsIgnoreCase("Referer")) {
			retValue = new RefererToken(line, st);
		} else if (testString.equalsIgnoreCase("Server")) {
			retValue = new ServerToken(line, st);
		} else if (testString.equalsIgnoreCase("HTTP")) {
			retValue = new StatusToken(line, st);
		} else if (testString.equalsIgnoreCase("User-Agent")) {
			retValue = new UserAgentToken(line, st);
		} else if (testString.equalsIgnoreCase("WWW-Authenticate")) {
			retValue = new WWWAuthenticateToken(line, st);
		} else if (testString.equalsIgnoreCase("Connection")) {
			retValue = new ConnectionToken(line, st);
		} else if (testString.equalsIgnoreCase("Host")) {
			retValue = new HostToken(line, st);
		} else if (testString.equalsIgnoreCase("Accept")) {
			retValue = new AcceptToken(line, st);
		} else if (testString.equalsIgnoreCase("Accept-Charset")) {
			retValue = new AcceptCharSetToken(line, st);
		} else if (testString.equalsIgnoreCase("Accept-Language")) {
			retValue = new AcceptLanguageToken(line, st);
		} else if (testString.equalsIgnoreCase("UA-pixels")) {
			retValue = new UAPixelsToken(line, st);
		} else if (testString.equalsIgnoreCase("UA-color")) {
			retValue = new UAColorToken(line, st);
		} else if (testString.equalsIgnoreCase("UA-OS")) {
			retValue = new UAOSToken(line, st);
		} else if (testString.equalsIgnoreCase("UA-CPU")) {
			retValue = new UACPUToken(line, st);
		} else if (testString.equalsIgnoreCase("")) {
			retValue = new EmptyLineToken(line, st);
		}

		// Unknown header names and headers that fail to parse both become an ErrorToken rather
		// than null, so null means only end of input.
		if (retValue == null) {
			retValue = new ErrorToken(line, st);
		} else if (retValue.errorFound()) {
			retValue = new ErrorToken(line, st);
		}
		return retValue;
	}//end getTokenInstance()

	/**
	 * this converts the entity body as understood by HTTP standards.
	 * @param len_ length in bytes of the body to be read.
	 * @return a string literal of the content of the body.
	 */
	protected String readBody(long len_) throws IOException, EOFException {
		String returnstr = "";
		if (len_ <= 0)
			return returnstr;
		StringBuffer sb = new StringBuffer();
		// The buffer holds at most 8192 chars, so a large Content-Length does not allocate it all
		// up front.
		char[] chars = new char[(int) Math.min(len_, 8192L)];
		// a single read may return fewer characters than requested; the length counts bytes, so
		// each read is counted by the bytes its characters take
		long remaining = len_;
		while (remaining > 0) {
			int n = reader.read(chars, 0, (int) Math.min(remaining,
					(long) chars.length));
			// Stops early at end of stream, so the body can be shorter than Content-Length.
			if (n < 0)
				break;
			sb.append(chars, 0, n);
			remaining -= new String(chars, 0, n).getBytes().length;
		}
		returnstr = sb.toString();
		return returnstr;
	}//end readBody(long len_)
}//end class Tokenizer
