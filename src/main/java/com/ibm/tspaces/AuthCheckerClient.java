package com.ibm.tspaces;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * This class provides methods to help ease the client authentication 
 * requirements.  Instances of this class include methods for generating
 * authentication key value pairs given a plain text password and for
 * constructing login tuples with the generated passwords.
 *
 * <p>
 */
public class AuthCheckerClient
{
    MessageDigest _MD = null;

    /**
     * Create a new AuthCheckerClient for computing authentication passwords.
     *
     */
    public AuthCheckerClient() throws TupleSpaceCommunicationException
    {
        // In an applet environment no digest is created and _MD stays null, so getKeyFromPassword
        // must not be called there; clientLogin sends the plain password instead.
        if (TupleSpace._appletEnvironment) return;

        try
        {
            _MD = MessageDigest.getInstance("SHA-1");
        }
        catch (Exception e)
        {
            // Any failure to obtain the SHA-1 digest is reported as a communication exception with
            // code AUTH_EXC0001.
            throw new TupleSpaceCommunicationException("AUTH_EXC0001",e);
        }

    }

    /**
     * Return a client login tuple given a userid and password.  The
     * password will be encoded into its authentication format 
     * prior to constructing the login tuple.
     *
     * @param user_ the userid (username) to log into the server with
     * @param password_ the password associated with the userid.
     * @return the client login tuple ({@link Tuple}) that can passed 
     * to the server
     */
    public Tuple clientLogin(String user_, String password_) throws IOException,TupleSpaceException
    {
        // Field order is userid, credential, version; the credential is the plain password in an
        // applet and the digest key otherwise.
        Tuple login = new Tuple(user_);

        if (TupleSpace._appletEnvironment)
        {
            login.add(password_);
        }
        else
        {
            BigInteger pwKey = getKeyFromPassword(password_);
            login.add(pwKey);
        }

        login.add(TupleSpace.getVersion());
        return login;
    }

    /**
     * Get the password key for a user password.  This key is a
     * big integer represented as a java BigInteger.  It is
     * derived by obtaining a MessageDigest from the SHA algorithm
     * for the local runtime.
     *
     * @param password_ the user's password in any character format.
     * @return the java BigInteger representing the authentication
     * key (byte array) for the user.
     */
    public BigInteger getKeyFromPassword(String password_)
    {
        // A null password is hashed like the empty string, so both produce the same key.
        if (password_ == null) password_ = "";

        byte mdResult[] = null;  // result from digest

        // each char is written as two bytes, high byte first
        int len = password_.length();
        // Each char becomes two bytes, high byte first, so "ab" is hashed as 00 61 00 62.
        byte b[] = new byte[len*2];
        for (int i=0; i<len; i++)
        {
            char c = password_.charAt(i);
            b[i*2] = (byte) (c >> 8);
            b[i*2 + 1] = (byte) c;
        }
        mdResult = _MD.digest(b);
    
        // The 20-byte SHA-1 digest is read as a signed two's-complement value, so the key is
        // negative whenever the first digest byte is 0x80 or above.
        BigInteger mdInt = new BigInteger(mdResult);
        return mdInt;
    }




    public static void main(String[] argv)
    {
        try
        {
            Debug.setDebugOn(true);

            AuthCheckerClient auth = new AuthCheckerClient();
    
            String pw = "";
            BigInteger bi = auth.getKeyFromPassword(pw);
            Debug.out("Password="+pw+" Result="+bi);

            pw = null;
            bi = auth.getKeyFromPassword(pw);
            Debug.out("Password="+pw+" Result="+bi);

            pw = "abcd";
            bi = auth.getKeyFromPassword(pw);
            Debug.out("Password="+pw+" Result="+bi);
        }
        catch (Exception e)
        {
            Debug.out(e);
            e.printStackTrace();
        }
    }

}
