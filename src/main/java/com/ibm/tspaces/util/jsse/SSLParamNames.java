package com.ibm.tspaces.util.jsse;

/**
 * The <code>SSLParamNames</code> class defines names for
 * all supported SSL parameters.
 */
public final class SSLParamNames {
    /**
     * Holds only constants and is never instantiated. The string values are the parameter names
     * themselves, so changing one changes the name that settings must use.
     */
    private SSLParamNames() {}
    /** protocol: i.e SSLv3 **/
	public static final String PROTOCOL = "sslProtocol";

    /** keystore file **/
	public static final String KEYSTORE = "keyStore";
    /** keystore type **/
	public static final String KEYSTORE_TYPE = "keyStoreType";
    /** keystore file password **/
	public static final String KEYSTORE_PSWD = "keyStorePassword";
     /** keystore manager algorithm **/
	public static final String KEYMGR_ALGO = "KeyManagerFactory.algorithm";
    /** truststore file **/
	public static final String TRUSTSTORE = "trustStore";
    /** truststore file password **/
	public static final String TRUSTSTORE_PSWD = "trustStorePassword";
    /** trustmanager algorithm **/
	public static final String TRUSTMGR_ALGO = "TrustManagerFactory.algorithm";
	/** if true, require clients to be authenticated */
	public static final String REQ_CLIENT_AUTH = "RequireClientAuth";
};
