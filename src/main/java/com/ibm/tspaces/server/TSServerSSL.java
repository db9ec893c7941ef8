package com.ibm.tspaces.server;

import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.util.jsse.JsseUtil;
import com.ibm.tspaces.util.jsse.KeystoreDesc;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 *<b><br><br>TSServerSSL class:</b>
 *<br>
 * Listen for connections on a special SSL socket.<br><br>
 *
 * The variables in the tspaces.cfg file that define the server-side SSL environment
 * are: <br><br>
 *<ul><li>SSLPort<li>sslProtocol<li>RequireClientAuth<li>keyStore<li>keyStorePassword<li>keyStoreType<li>trustStore<li>trustStorePassword</ul>
 *<br>
 */

public final class TSServerSSL implements Runnable, TSLogTypes {
   // trace 
   private static TSLogger _logger     = TSLogger.getLogger();
   private static String   _className  = "com.ibm.tspaces.server.TSServerSSL";

	// SSL server socket for external connections (other than that on Galaxy port)
   private SSLServerSocket     _serverSocket;
   private TS                  _galaxyTS = null;     
   /**
    * The constructor replaces this group with hg_, so handler threads run in the caller's group.
    */
   private ThreadGroup         _handlerGroup = new ThreadGroup("TSServerSSL");
   private Configuration       _config = null;
   /**
    * Static and overwritten by every constructor call, so all instances use the last TSServer
    * passed in.
    */
   private static TSServer     _tsServer = null;

	SSLContext                  _sslCtx;
   int                         _port = 0;
   SSLServerSocketFactory      _sslSrvFactory;
   boolean                     _reqClientAuth;

	public TSServerSSL(TSServer tsServer_, Configuration config_, TS galaxyTS_, ThreadGroup hg_) throws com.ibm.tspaces.server.util.ConfigException{
      _galaxyTS = galaxyTS_;
      _tsServer = tsServer_;
      _handlerGroup = hg_;
      _config = config_;
      
      _port = _config.getIntValue("Server", "SSLPort", 0);
      
      // 0 is the default for an absent SSLPort, so construction fails unless a port is configured.
      if (_port == 0) { // Should not be passed 0
         throw new ConfigException("CONF0010");
      }

      String protocol = _config.getStringValue("Server", "sslProtocol", "SSL");
      
      _reqClientAuth = _config.getBooleanValue("Server", "RequireClientAuth", false);
      
      KeystoreDesc keyDesc = getKeyStoreDesc();
      KeystoreDesc trustDesc = getTrustStoreDesc();

      try {
         // We need an SSL context
			_sslCtx = JsseUtil.initSslContext (protocol, keyDesc, trustDesc);
			
			// Without a keyStore file, the JSSE default factory is used, which reads the standard
			// javax.net.ssl system properties. The context built above then goes unused.
			if (keyDesc.getFile() != null) {
            _sslSrvFactory = _sslCtx.getServerSocketFactory();
         } 
         else {
            _sslSrvFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();            
         }
      } 
      catch (Exception e) {
         // The original exception is kept as the cause.
         throw new ConfigException("CONF0011", e);
      }
	}

   /**
    * KeystoreDesc that encapsulates information on the server side keystore
    */
   private KeystoreDesc getKeyStoreDesc() {
      String keystoreType = _config.getStringValue("Server", "keyStoreType", null);
		String keystoreFilename =  _config.getStringValue("Server", "keyStore", null);
		String keystorePasswd =  _config.getStringValue("Server", "keyStorePassword", null);
	   String keystoreAlgo = _config.getStringValue("Server", "KeyManagerFactory.algorithm", null);
      File keystoreFile = null;
      if (keystoreFilename != null) {
         keystoreFile = new File(keystoreFilename);
      }
      return new KeystoreDesc(keystoreFile, keystorePasswd, keystoreType, keystoreAlgo);
   }

   /**
    * KeystoreDesc that encapsulates information on the server side truststore
    */
   private KeystoreDesc getTrustStoreDesc() {
      // The truststore uses the keyStoreType setting too; there is no separate truststore type
      // key.
      String keystoreType = _config.getStringValue("Server", "keyStoreType", null);
		String truststoreFilename =  _config.getStringValue("Server", "trustStore", null);
		String truststorePasswd =  _config.getStringValue("Server", "trustStorePassword", null);
		String truststoreAlgo =  _config.getStringValue("Server", "TrustManagerFactory.algorithm", null);
		File truststoreFile = null;
      if (truststoreFilename != null) {
         truststoreFile = new File(truststoreFilename);
      }
      return new KeystoreDesc(truststoreFile, truststorePasswd, keystoreType, truststoreAlgo);
   }

   /**
    * Determine the port on which the TS server listens for secure TS/SSL connections
    * @return int the port the server is accepting SSL connections on
    */
   private int getSslPort() {
      return _port;
   }

   /**
	 * This method is called when the thread is started
	 */
	public void run() 
	{
		try {
			// If the bind fails, the error is logged and only this listener thread ends.
			_serverSocket = (SSLServerSocket) _sslSrvFactory.createServerSocket(getSslPort());	
			_serverSocket.setSoTimeout(1000);
		} 
      catch (Exception e) 
		{
         _logger.exception(287232, _className, "getServerSocket", e);  
         _logger.message(28672, _className, "getServerSocket", "TS_MISC0035E", new Integer(getSslPort()), e.getMessage());
			return;
      }   
      _logger.message(53248, _className, "run", "TS_MISC0034I", new Integer(_port));

      // accept connections and then pass the socket to a new SocketIOHandler to process
		try 
		{
			// repeat while not exit
         while (true) 
			{
				SSLSocket incoming = null;
				try {
					incoming = (SSLSocket) _serverSocket.accept();
               if (_reqClientAuth) {
						// This is set before any I/O, so it applies to the handshake the handler
						// triggers on first read or write.
						incoming.setNeedClientAuth(true);
					}					
				}
				catch (java.io.InterruptedIOException intioex) 
				{
					if (TSServer._exit) {	
						// thread is terminating as server is done						
						if (TSLogger.traceOn)
							_logger.text(286720, _className, "run", "Server ending.");
						_serverSocket.close();
						return;
					}
					continue;
				}				

				if (_tsServer._shutdown) {
					// server is shutting down -- reject the connection
					_logger.message(53248, _className, "run", "TS_MISC0014I");
					incoming.close();
					continue;
				}	
            
            // A limit of 0 or less means unlimited. E.g. with a limit of 50 and 50 active
            // handlers, the new connection is refused.
            if (_tsServer._maxActiveConnections > 0 &&
               _tsServer.getHandlerCount() >= _tsServer._maxActiveConnections) 
				{
					_logger.message(53248, _className, "run", "TS_MISC0031I"); 
					incoming.close();
               continue;
            }				

				// The returned counter also numbers the handler thread name, e.g.
				// SocketSSLIOHandler7.
				int connectCounter;
				try {
					connectCounter = _tsServer.initSocket(incoming);
				}
				catch (java.io.IOException ioe) {
					// only this connection is dropped; the listener goes on
					_logger.exception(287232, _className, "run", ioe);
					incoming.close();
					continue;
				}

				TSSocketIOHandler tsd = new TSSocketIOHandler(incoming, connectCounter, _galaxyTS, _handlerGroup);					
				Thread t = new Thread(_handlerGroup, tsd, "SocketSSLIOHandler"+connectCounter);
				t.start(); 
         }
      }
		catch (java.io.IOException ioe) 
		{
			// Any other IOException from accept ends the listener. It is reported as fatal only
			// when the server is not shutting down.
			if (TSLogger.traceOn)
         	_logger.exception(287232, _className, "run", ioe); 
			if (!_tsServer._shutdown) {
					_logger.message(53256, _className, "run", "TS_MISC0016F", ioe.getMessage());
			}			
         return;
      }
   }
}
