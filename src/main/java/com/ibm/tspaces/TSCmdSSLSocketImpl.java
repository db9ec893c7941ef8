package com.ibm.tspaces;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TSCmd of the object stream protocol over TLS, for the server's SSLPort
 * (TSServerSSL).  It is TSCmdSocketImpl on a socket of the default
 * SSLSocketFactory, so the certificates the client trusts (and its own key,
 * when the server requires client authentication) are set with the standard
 * system properties javax.net.ssl.trustStore, javax.net.ssl.trustStorePassword,
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword.
 * <p>
 * Selected with TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSSLSocketImpl");
 * the TupleSpace is given the SSL port.
 */
public class TSCmdSSLSocketImpl extends TSCmdSocketImpl
{
  public TSCmdSSLSocketImpl()
  {
  }

  /**
   * @return a TLS socket to the server, the handshake done
   */
  Socket newSocket(String host_, int port_) throws IOException
  {
    SSLSocket s = (SSLSocket)SSLSocketFactory.getDefault().createSocket(host_, port_);
    try
    {
      s.startHandshake();
    }
    catch (IOException ioe)
    {
      s.close();
      throw ioe;
    }
    return s;
  }
}
