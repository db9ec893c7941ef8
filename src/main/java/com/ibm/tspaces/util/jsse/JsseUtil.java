/*
 * Builds a JSSE SSLContext from optional key-store and trust-store descriptions, and reads the
 * peer identity back from sessions. initSslContext first creates a key manager factory and a trust
 * manager factory. Each factory calls loadKeyStore only when its description names a file. Only
 * after both exist does it request the protocol from SSLContext and initialise it with both
 * manager arrays. getPeerDN and dumpSSLSession only read a session's peer certificates and swallow
 * SSLException, so callers get null or an empty string rather than an error.
 */
package com.ibm.tspaces.util.jsse;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class JsseUtil {
	public static final String DEF_PROTOCOL = "TLS"; 
	private JsseUtil() {}

	/**
	 * Either description may be null, and a null protocol becomes DEF_PROTOCOL, so
	 * initSslContext(null, null, null) asks for a "TLS" context built only from the fallbacks in
	 * the two factory helpers.
	 */
	public static SSLContext initSslContext(String protocol,
											KeystoreDesc keyDesc,
											KeystoreDesc trustDesc)
	throws CertificateException,
		   KeyStoreException,
		   NoSuchAlgorithmException,
		   UnrecoverableKeyException,
		   IOException,
		   KeyManagementException {
		// Both factories are built before the context is requested, so a missing file or bad
		// password throws before any SSLContext exists.
		KeyManagerFactory kmf = createKeyManagerFactory(keyDesc);
		TrustManagerFactory tmf = createTrustManagerFactory(trustDesc);
		SSLContext sslCtx =
			SSLContext.getInstance((protocol!=null)?protocol:DEF_PROTOCOL);
		// The null third argument lets JSSE use its default SecureRandom.
		sslCtx.init(kmf.getKeyManagers(),
					tmf.getTrustManagers(),
					null);
		return sslCtx;
	}

	private static KeyManagerFactory createKeyManagerFactory(KeystoreDesc keyDesc)
	throws CertificateException,
		   IOException,
		   KeyStoreException,
		   NoSuchAlgorithmException,
		   UnrecoverableKeyException {
		// With no description or no file the factory holds no key.
		if (keyDesc == null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(null, null);
			return kmf;
		}
		String keystoreAlgo = keyDesc.getAlgo();
		// A whitespace-only setting such as "  " counts as absent, because trim() leaves length 0.
		if (keystoreAlgo == null || keystoreAlgo.trim().length() <1) {
			keystoreAlgo = KeyManagerFactory.getDefaultAlgorithm();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keystoreAlgo);
		if (keyDesc.getFile() != null) {
			// The one password from the description both unlocks the store file in loadKeyStore
			// and recovers the private keys at init, so the store and key passwords must be the
			// same.
			KeyStore ks = loadKeyStore(keyDesc);
			char[] password = null;
			if (keyDesc.getPasswd() != null) {
				password = keyDesc.getPasswd().toCharArray();
			}
			kmf.init(ks, password);
		}
		else {
			kmf.init(null, null);
		}
		return kmf;
	}

	private static TrustManagerFactory createTrustManagerFactory(KeystoreDesc trustDesc)
	throws CertificateException,
		   IOException,
		   KeyStoreException,
		   NoSuchAlgorithmException,
		   UnrecoverableKeyException {
		// Same fallback rules as the key side, but trust managers are initialised without a
		// password, and with no description or no file they trust the JSSE default trust store.
		if (trustDesc == null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf;
		}
		String keystoreAlgo = trustDesc.getAlgo();
		if (keystoreAlgo == null || keystoreAlgo.trim().length() <1) {
			keystoreAlgo = TrustManagerFactory.getDefaultAlgorithm();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(keystoreAlgo);
		if (trustDesc.getFile() != null) {
			KeyStore ks = loadKeyStore(trustDesc);
			tmf.init(ks);
		}
		else {
			tmf.init((KeyStore) null);
		}
		return tmf;
	}

	/**
	 * Resolves the store type, defaulting to KeyStore.getDefaultType() when it is null or blank,
	 * then loads the named file with the description's password, which may be null.
	 */
	private static KeyStore loadKeyStore(KeystoreDesc keystoreDesc)
	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		String keystoreType = keystoreDesc.getType();
		if (keystoreType == null || keystoreType.trim().length() == 0) {
			keystoreType = KeyStore.getDefaultType();
		}
		KeyStore ks = KeyStore.getInstance(keystoreType);
		if (keystoreDesc.getFile() != null) {
			String p = keystoreDesc.getPasswd();
			char[] password = (p!=null)?p.toCharArray():null;
		
			FileInputStream in = new FileInputStream(keystoreDesc.getFile());
			// The finally block closes the stream whether load succeeds or throws; a wrong
			// password or damaged file surfaces from load as an IOException.
			try {
				ks.load(in, password);
			}
			finally {
				if (in != null) in.close();
			}
		}
		return ks;
	}

	// returns the subject DN of the first peer certificate of the session
	public static String getPeerDN(SSLSocket socket) {
		// On an SSLSocket this starts the handshake if none has happened yet.
		SSLSession session = socket.getSession();
		// Returns null when there is no session, the peer is not verified, or the first peer
		// certificate is not X.509.
		if (session != null) {
			try {
				Certificate[] certs = session.getPeerCertificates();
				if (certs != null && certs.length > 0) {
					// Only the first entry is read; JSSE orders the chain with the peer's own
					// certificate first.
					Certificate cert = certs[0];
					if (cert instanceof X509Certificate) {
						return ((X509Certificate)cert).getSubjectDN().getName();
					}
				}
			}
			catch (SSLException e) {}
		}
		return null;
	}

	/**
	 * Concatenates each peer certificate's toString(), one per line in chain order; a null session
	 * or an SSLException gives an empty string.
	 */
	public static String dumpSSLSession(SSLSession sslSession) {
		StringBuffer buf = new StringBuffer();
		if (sslSession != null) {
			try {
				Certificate certs[] = sslSession.getPeerCertificates();
				if (certs != null) {
					for (int i=0; i<certs.length; i++) {
						buf.append(certs[i].toString()).append('\n');
					}
				}
			}
			catch (SSLException e) {}
		}
		return buf.toString();
	}
}
