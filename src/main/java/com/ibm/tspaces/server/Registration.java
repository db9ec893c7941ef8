package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Serializable record of creation date, expiry date, registered flag and info text, stored in the
 * key file beside a MAC computed from a key string.
 */
public class Registration implements Serializable, TSLogTypes {
    /**
     * Fixed so key files written earlier still deserialize; changing it makes every existing key
     * file fail with REGISTRATION03.
     */
    static final long serialVersionUID = -6637682750458017206L;

    /** name of the key file */
    static String _fileName = "tspaces.key";

    /** default key string used for an evaluation version */
    public final static String EVALUATION = "Evaluation";

    /** name of this class used in log entries */
    private static final String _className =
            "com.ibm.tspaces.server.Registration";

    /** get handle on the logger */
    private static final transient TSLogger _log = TSLogger.getLogger();

    /** computes the message digest */
    static transient MessageDigest _md = null;

    /** number of milliseconds in 3 months */
    final static long LIMIT = 7776000000L;

    /**
     * The date this Registration was created.
     */
    Date _date;

    Date _expire;

    boolean _registered = false;

    String _registrationInfo = null;

    /** turns on the debug output of this class */
    private static boolean LOCAL_DEBUG = true;

    static {
        try {
            // If SHA is unavailable, _md stays null and every later MAC step throws, which
            // surfaces as a RegistrationException.
            _md = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            _log.text(270338L, _className, "(init)",
                    "Unable get MessageDigest");
            _log.exception(8704L, _className, "(init)", e);
        }
    }

    public Registration() {
        _date = new Date();
        // The default expiry is creation plus LIMIT: 7,776,000,000 ms = 90 days × 86,400,000 ms.
        long expiretime = _date.getTime() + LIMIT;
        _expire = new Date(expiretime);
        // LOCAL_DEBUG is true, so every construction turns on debug levels 0 to 5 globally.
        if (LOCAL_DEBUG) {
            // turn on debug for all levels
            Debug.setDebugOn(0, true);
            Debug.setDebugOn(1, true);
            Debug.setDebugOn(2, true);
            Debug.setDebugOn(3, true);
            Debug.setDebugOn(4, true);
            Debug.setDebugOn(5, true);
            Debug.out(0, "Turning DEBUG ON for ALL Levels");
            Debug.out("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            Debug.out("Debug turned ON for class(" + _className + ")");
            Debug.out("In the Registration() constructor: " + "expire("
                    + _expire + ")");
            Debug.out("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        }
    }

    /**
     * This checks only that the file exists, is a regular file, is readable and is non-empty; the
     * contents are not validated here.
     */
    static boolean checkForKeyFile() throws RegistrationException {
        boolean ok = false;

        // see if the file exists and has some data
        File file = new File(_fileName);
        // A zero-length file counts as missing, so getRegistrationCheck reports REGISTRATION01
        // rather than REGISTRATION03.
        if (file.exists() && file.isFile() && file.canRead()
                && file.length() > 0L) {
            ok = true;
        } else
            ok = false;
        return (ok);
    }

    /**
     * create a key file
     * 
     * @param key_
     *            a Key indicating this installation; can be a serial number
     * @param check_
     *            is the information to include
     * @return true if it was successful
     * @throws RegistrationException
     **/
    public static boolean createKeyFile(String key_, Registration check_)
            throws RegistrationException {
        boolean ok = false;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        if (LOCAL_DEBUG) {
            Debug.out("fn=" + _fileName);
            Debug.out("key=" + key_);
        }

        // The file holds two objects in order: a byte[] with the serialized Registration, then the
        // byte[] MAC. readRegistrationCheck reads them in that same order.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(500);
            // The file is created or truncated here, before anything is written to it.
            FileOutputStream fos = new FileOutputStream(_fileName);
            oos = new ObjectOutputStream(baos);
            // The result is discarded; this runs the key through _md and then resets it with
            // digest(). A null key leaves _md untouched, then fails below.
            getIndexFromKey(key_);
            oos.writeObject(check_);
            oos.close();
            // We now have the index and the data,write out the mac
            byte[] array = baos.toByteArray();

            // create the file now
            oos = new ObjectOutputStream(fos);
            oos.writeObject(array);
            // write out the mac
            // add the data
            _md.update(array);
            // add the key to the end
            _md.update(key_.getBytes());
            // mac is finished so calculate it
            byte[] digest = _md.digest();

            // add the key and mac again
            _md.update(key_.getBytes());
            // MAC = SHA(key + SHA(data + key)). This must match getMac step for step, or every
            // file fails verification.
            _md.update(digest);
            byte[] mac = _md.digest();
            if (LOCAL_DEBUG)
                Debug.out("mac(" + mac + ") mac length(" + mac.length + ")");
            oos.writeObject(mac);
            oos.close();
            // This is reached only on success. Any failure throws instead, so the method never
            // returns false.
            ok = true;
            if (LOCAL_DEBUG) {
                File file = new File(_fileName);
                Debug.out("file size = " + file.length());
            }
        } catch (Exception e) {
            if (LOCAL_DEBUG)
                Debug.error("createKeyFile", "Exception", e);
            _log.text(270338L, _className, "createKeyFile",
                    "Unable write a new key file");
            _log.exception(8704L, _className, "createKeyFile", e);
            throw new RegistrationException("REGISTRATION02", e);
        }
        if (LOCAL_DEBUG)
            Debug.out(0, "createKeyFile: " + ok);
        return (ok);
    }

    /**
     * get the Registration stored in the key file
     * 
     * @param key_
     *            used to check the key file
     * @return the Registration read from the key file
     */
    static Registration getRegistrationCheck(String key_)
            throws RegistrationException {
        // A missing or empty file is REGISTRATION01; any content or key problem is REGISTRATION03.
        if (!checkForKeyFile()) {
            throw new RegistrationException("REGISTRATION01");
        }
        // read the key file and return the object
        Registration rc = readRegistrationCheck(key_);
        return (rc);
    }

    /**
     * read a Registration stored in the key file
     * 
     * @param key_
     *            used to check the key file
     * @return the Registration read from the key file
     */
    private static Registration readRegistrationCheck(String key_)
            throws RegistrationException {
        Registration rc = null;
        MessageDigest md = null;
        ObjectInputStream ois = null;

        try {
            md = MessageDigest.getInstance("SHA");
            FileInputStream fis = new FileInputStream(_fileName);
            ois = new ObjectInputStream(fis);

            // The first object must be the byte[] holding the serialized Registration.
            Object obj = ois.readObject();
            if (!(obj instanceof byte[])) {
                _log.text(270338L, _className, "createKeyFile",
                        "Invalid byte[] class " + obj.getClass());
                throw new RegistrationException("REGISTRATION03");
            }
            byte[] array = (byte[]) obj;

            // create another stream so you can deserialize the array
            ByteArrayInputStream bais = new ByteArrayInputStream(array);
            // The inner bytes are their own serialization stream, so they need a second
            // ObjectInputStream.
            ObjectInputStream ois2 = new ObjectInputStream(bais);

            obj = ois2.readObject();
            obj.getClass();
            if (!(obj instanceof Registration)) {
                _log.text(270338L, _className, "createKeyFile",
                        "Invalid Registration class " + obj.getClass());
                throw new RegistrationException("REGISTRATION03");
            }
            rc = (Registration) obj;

            // get the mac
            byte[] macRead = (byte[]) ois.readObject();
            byte[] macCalculated = getMac(array, key_);
            // A wrong key or any changed byte in the array makes the digests differ.
            if (!MessageDigest.isEqual(macCalculated, macRead)) {
                _log.text(270338L, _className, "createKeyFile",
                        "Invalid key or file contents");
                throw new RegistrationException("REGISTRATION03");
            }

            ois.close();
        } catch (Exception e) {
            // any error makes the key file unusable
            _log.text(270338L, _className, "readRegistrationCheck",
                    "Unable to read the RegistrationCheck");
            // Every failure, including the REGISTRATION03 thrown above, ends here as
            // REGISTRATION03. The method never returns null.
            throw new RegistrationException("REGISTRATION03", e);
        }
        return (rc);
    }

    /*************************************************************************
     * Get the MAC for this array.
     * 
     * @param array_
     *            of bytes
     * @param key_
     *            used to calculate the MAC
     * @return bytes of the MAC
     **/
    private static byte[] getMac(byte[] array_, String key_) {
        // add the data
        _md.update(array_);
        // add the key to the end
        _md.update(key_.getBytes());
        // mac is finished so calculate it
        byte[] digest = _md.digest();

        // add the key and mac again
        _md.update(key_.getBytes());
        // The second pass hashes the key, then the inner digest, in the same order as
        // createKeyFile.
        _md.update(digest);
        // _md is shared static state and each digest() resets it, so MAC computations must not
        // overlap.
        byte[] mac = _md.digest();
        return (mac);
    } // end private static byte[] getMac(byte[] array_, String key_)

    /*************************************************************************
     * Get the index from the _key.
     * 
     * @param key_
     *            is the String from which a _index is generated.
     * @return byte[] of the _index or null if key_ is null.
     **/
    private static byte[] getIndexFromKey(String key_) {
        MessageDigest md = null;
        byte[] keyIndex = null;
        // A null key returns null without touching _md.
        if (key_ != null) {
            _md.update(key_.getBytes());
            keyIndex = _md.digest();
        }
        return (keyIndex);
    }

    public boolean isRegistered() {
        return (_registered);
    }

    public void setRegistered(boolean setting_) {
        _registered = setting_;
    }

    /*************************************************************************
     * Verify the Registration object. If registered true, always return true.
     * 
     * @return true if this object is registered or has an unexpired date.
     **/
    public boolean verify() {
        boolean valid = false;
        if (LOCAL_DEBUG)
            System.out.println("Date registered was " + _date);
        // Registered wins, so the expiry date is ignored.
        if (isRegistered()) {
            valid = true;
        } else {
            if (LOCAL_DEBUG)
                System.out.println("It will expire on " + _expire);
            Date today = new Date();
            // Validity ends strictly before _expire; at the exact instant it is false.
            valid = today.before(_expire);
        } // end else
        if (LOCAL_DEBUG)
            System.out.println("Registration verification is " + valid);
        return (valid);
    }

    /**
     * Return expiration information in days
     * 
     * @return the number of days left; -1 indicates registered; 0 indicates
     *         evaluation expired.
     **/
    public long getExpire() {
        // Registered returns -1 whatever _expire holds.
        if (_registered)
            return (-1L);
        final long day = 24L * 60L * 60L * 1000L;
        Date today = new Date();
        long left = _expire.getTime() - today.getTime();
        if (left <= 0L) {
            return (0L);
        }
        // Integer division rounds down and one day is added. For example, 1 ms left gives 1 day,
        // and exactly 90 days left gives 91.
        long days = left / day;
        // add one more day
        days += 1L;
        return (days);
    }

    /**
     * set the number of days this evaluation version will be valid.
     * A negative value marks it as registered.
     **/
    public void setExpire(long days_) {
        // A negative value only sets the flag and leaves _expire unchanged. Zero sets expiry to
        // now, so verify fails at once unless registered.
        if (days_ < 0L) {
            _registered = true;
        } else {
            final long day = 24L * 60L * 60L * 1000L;
            // set the number of days allotted
            long timeLeft = day * days_;
            Date today = new Date();
            long expireTime = timeLeft + today.getTime();
            _expire = new Date(expireTime);
        } // if (days_ < 0)
    }

    /**
     * get the registration info
     **/
    public String getRegistrationInfo() {
        return (_registrationInfo);
    }

    /**
     * set the registration info
     **/
    public void setRegistrationInfo(String info_) {
        _registrationInfo = info_;
    }

    // ------------------------------------------------------------------------
    // support methods
    // ------------------------------------------------------------------------
    private static String prompt(String prompt) {
        InputStreamReader inr = new InputStreamReader(System.in);
        BufferedReader in = new BufferedReader(inr);

        System.out.println(prompt);
        String input = "";
        try {
            // On IOException this returns "". At end of input readLine gives null.
            input = in.readLine();
        } catch (IOException ioe) {
            Debug.out(ioe);
        }
        return (input);
    }

    /**
     * show arguments string
     */
    public static void usage() {
        System.out
                .println("** Command line parameters:");
        System.out
                .println("**                         ");
        System.out
                .println("** java com.ibm.tspaces.server.Registration [options]");
        System.out
                .println("**   -D     Display debug info");
        System.out
                .println("**   -test  Run a test of the code");
        System.out
                .println("**          If -test not specified, it will generate");
        System.out
                .println("**          a registration file.");
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("Registration Info: ");
        sb.append(getRegistrationInfo());
        sb.append(" Registration date: ");
        sb.append(_date);
        sb.append(" Expire date: ");
        sb.append(_expire);
        return (sb.toString());
    }

    public static void main(String[] args) {
        // turn off debug
        Debug.setDebugOn(false);
        // The default equals EVALUATION, so without -key the customer name becomes the key.
        String newKey = "Evaluation";
        boolean test = false;
        String id = "";
        int len = -1;
        try {
            // args are
            // [-key key] [-D] [-test] [-id name] [-len days] [fileName]
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-key")) {
                    // A flag given as the last argument throws ArrayIndexOutOfBounds, which ends
                    // parsing at the catch below. A bad -len number does the same.
                    i++;
                    newKey = args[i];
                } else if (args[i].equals("-D")) {
                    Debug.setDebugOn(true);
                } else if (args[i].equals("-test")) {
                    test = true;
                } else if (args[i].equals("-id")) {
                    i++;
                    id = args[i];
                } else if (args[i].equals("-len")) {
                    i++;
                    len = Integer.parseInt(args[i]);
                } else if (args[i].startsWith("-")) {
                    usage();
                } else {
                    // Any argument without a dash replaces the key file name; the last one wins.
                    _fileName = args[i];
                }
            }
        } catch (Exception e) {
            Debug.out(e);
        }
        boolean ok = false;
        if (!test) {
            // create a registration key
            try {
                while (id == null || id.length() == 0) {
                    id = prompt("Enter customer name:");
                }
                if (newKey.equals(Registration.EVALUATION)) {
                    newKey = id;
                }
                Debug.out("Registration setup: id=" + id + " expire=" + len
                        + " " + " key=" + newKey + " File=" + _fileName);
                Registration check = new Registration();
                check.setRegistrationInfo(id);
                // len defaults to -1, so without -len the key file is marked registered rather
                // than time-limited.
                check.setExpire(len);
                ok = Registration.createKeyFile(newKey, check);
                Debug.out("Registration: " + check);
                Debug.out(0, "RegistrationKey = " + newKey);
                return;
            } catch (RegistrationException re) {
                Debug.out(re);
            }
        } else {
            try {
                File key = new File(_fileName);
                // The previous key file is removed so each test starts fresh. delete() returns
                // false if no file was there.
                ok = key.delete();
                Debug.out("key file deleted is " + ok);

                // create an Registration instance
                // ----> evaluation date based test
                /*********************************************************************
                 * create a key file
                 **/
                Registration check = new Registration();
                check.setRegistrationInfo("Evaluation version");

                ok = Registration.createKeyFile(newKey, check);
                Debug.out(check);

                // read it from the file and test it
                // ----> evaluation date based test
                check = Registration.getRegistrationCheck(newKey);
                if (check == null) {
                    Debug.out(0,
                            "unable to access Registration instance");
                } else {
                    ok = check.verify();
                    Debug.out(check); // print out the string vers
                    Debug.out(0, "Registration check is " + ok);
                } // end-else read w/same key

                // read it from the file again
                // ----> evaluation date based test
                Debug.out("********* try again ********************");
                check = Registration.getRegistrationCheck(newKey);
                if (check == null) {
                    Debug.out(0,
                            "unable to access Registration instance");
                } else {
                    ok = check.verify();
                    Debug.out(0, "Registration check is " + ok);
                } // end-else read w/same key

                // ---- > registered test
                // re-write the file with new a registered instance
                Debug.out("********* rewrite the key file ********************");
                File key1 = new File(_fileName);
                ok = key1.delete();
                Debug.out("key file deleted is " + ok);
                check = new Registration();
                // Registered, so verify is true regardless of the 120-day expiry set below.
                check.setRegistered(true);
                check.setRegistrationInfo("TSpaces registered to Jane Doe");
                final long ONUNE = 120L;
                check.setExpire(ONUNE);

                ok = Registration.createKeyFile("MyKey", check);

                // read it from the file again
                // ----> registered test
                check = Registration.getRegistrationCheck("MyKey");
                if (check == null) {
                    Debug.out(0,
                            "unable to access Registration instance");
                } else {
                    ok = check.verify();
                    Debug.out(check); // print out the string vers
                    Debug.out(0, "Registration check is " + ok);
                } // end-else read w/same key

                // invalid key test
                Debug.out("********* try again with invalid key ********************");
                try {
                    // The file's MAC was made with "MyKey", so this is expected to throw
                    // REGISTRATION03.
                    check = Registration.getRegistrationCheck("Bad Key");
                } catch (RegistrationException rc) {
                    Debug.out("Expected RegistrationException. "
                            + rc.getMessage());
                    check = null;
                }
                if (check == null) {
                    Debug.out(0,
                            "unable to access Registration instance");
                } else {
                    ok = check.verify();
                    Debug.out("Registration check is " + ok);
                } // end-else read w/invalid key

            } // end try
            catch (Exception e) {
                Debug.out(e);
            }
        } // end-if-else (!test)
    }
}
// end public class Registration implements Serializable
