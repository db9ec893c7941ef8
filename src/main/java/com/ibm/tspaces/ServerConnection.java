/*
 * Bundles one client link to a server: the outgoing stream, the callback thread for replies, the
 * local port, a key name and a command handler, printed as its host-and-port string.
 */
package com.ibm.tspaces;

import java.io.IOException;
import java.io.OutputStream;

public class ServerConnection {

	String _serverHostAndPort;
	OutputStream _toServer;
	CallbackThread _fromServer;
	int _localPort;
	String _keyName=null;
	
	TSCmd _tsCmdImpl;
	
 	public ServerConnection(String serverHostAndPort_, 
								OutputStream toServer_, 
								CallbackThread fromServer_,
								int localPort_,
								String keyName_,
								TSCmd tsCmdImpl_) {
		_serverHostAndPort = serverHostAndPort_;
		_toServer = toServer_;
		_fromServer = fromServer_;
		_localPort = localPort_;
		_keyName = keyName_;
		_tsCmdImpl = tsCmdImpl_;
	}
	
	public String toString() {
		return _serverHostAndPort;
	}
 	
 	/**
 	 * Stops the callback thread before closing the outgoing stream; nulling each field makes a
 	 * repeated call skip both.
 	 */
 	protected void finalize() throws IOException {
		Debug.out("ServerConnection.finalize() " + _serverHostAndPort);
		if(_fromServer != null)
			_fromServer.stopCallback();
		_fromServer = null;
		if(_toServer != null)
			_toServer.close();
		_toServer = null;
 	}
 	
}
