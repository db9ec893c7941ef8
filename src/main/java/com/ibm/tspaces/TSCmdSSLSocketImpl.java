package com.ibm.tspaces;

import com.ibm.tspaces.util.jsse.JsseUtil;
import com.ibm.tspaces.util.jsse.KeystoreDesc;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TSCmd of the object stream protocol over TLS, for the server's SSLPort
 * (TSServerSSL).  It is TSCmdSocketImpl on a TLS socket.  The certificates the
 * client trusts, and its own key when the server requires client authentication,
 * are read at each connection from the standard system properties
 * javax.net.ssl.trustStore, javax.net.ssl.trustStorePassword,
 * javax.net.ssl.trustStoreType and javax.net.ssl.keyStore, ...Password, ...Type;
 * without a trustStore the JSSE default trust store is used.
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
    SSLSocketFactory factory;
    try
    {
      // The properties are read on every connect, so a change applies to the next connection.
      factory = JsseUtil.initSslContext(null, storeDesc("javax.net.ssl.keyStore"),
                                        storeDesc("javax.net.ssl.trustStore")).getSocketFactory();
    }
    catch (GeneralSecurityException gse)
    {
      throw new IOException("TLS set up failed: " + gse, gse);
    }
    SSLSocket s = (SSLSocket)factory.createSocket(host_, port_);
    try
    {
      // Forcing the handshake here makes TLS failures show up as an IOException inside open's
      // retry loop, not at the first write.
      s.startHandshake();
    }
    catch (IOException ioe)
    {
      // Each failed handshake closes its own socket, and the next attempt makes a new one.
      s.close();
      throw ioe;
    }
    return s;
  }

  /**
   * @param property_ javax.net.ssl.keyStore or javax.net.ssl.trustStore
   * @return the store named by that system property and its Password and Type
   */
  private static KeystoreDesc storeDesc(String property_)
  {
    String file = System.getProperty(property_);
    // A missing property gives a null file, password or type.
    return new KeystoreDesc((file == null) ? null : new File(file),
                            System.getProperty(property_ + "Password"),
                            System.getProperty(property_ + "Type"), null);
  }
}
