package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.FileStore;
import com.ibm.tspaces.server.util.FileStoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.NotOwnerException;
import com.ibm.tspaces.ac.acl.Permission;
import java.util.Date;
import java.util.Enumeration;

/** The TSFileStore component handles "http" requests for
    files kept in the file store cache.

    For every stored file an entry (name, creation time, retention)
    is written into the FileStore tuple space. A URL pointing to
    the file can be obtained with getURL().

    <P>The retention field in the tuple indicates how many seconds
    to keep the file after it was created.
*/

public class TSFileStore extends FileStore
  implements URIReqProcessor, Runnable, AclFactory.DefaultPermissions, TSLogTypes {

    /** Prefix for generated files. */
    protected static final String DEFAULT_FILE_PREFIX = "file";

    /** Default suffix for generated files */
    protected static final String DEFAULT_FILE_TYPE = "bin";

    /** Default size of the file system cache in Bytes */
    protected static final int DEFAULT_FILESTORE_SIZE = 10240000;

    /** Name of the Tuple Space where the file block metadata lives */
    protected static final String FILESTORE_TSNAME = "TS_FileStore";

    /**
     * Set by the constructor, so getInstance returns null until one TSFileStore is built, and a
     * later construction replaces the earlier one.
     */
    private static TSFileStore _TSFileStore = null;

    private int fileStoreCounter = 33;

    /** return singleton */
    public static final TSFileStore getInstance() {
        // With access control on, a caller lacking TSAccessPermission._pGet gets an exception from
        // checkPermission and never sees the instance.
        if (TSReference.isAccessControl()) {
            AccessController.checkPermission(TSAccessPermission._pGet);
        }
        return _TSFileStore;
    }

    /** Creates a new FileStore component. */
    public TSFileStore(TSServer tsserver, String cachePath, Configuration config) throws FileStoreException {
        // The cache limit passed here is 10240000 bytes, which is about 9.8 MB.
        super(cachePath, DEFAULT_FILE_PREFIX, DEFAULT_FILE_TYPE, DEFAULT_FILESTORE_SIZE);

        _transactionManager = TSServer.getTransMgr();
        // Construction fails without a transaction manager, because every tuple-space step below
        // runs inside a transaction.
        if (_transactionManager == null) {
            throw new FileStoreException("TSFS0001");
        }
        // Each call takes the next number from _fileStoreCounter, giving "FileStore Mgr42", then
        // "FileStore Mgr43" and so on, so the constructor, each scan and each finish begin
        // transactions under distinct client ids.
        String clientID = createUniqueFileStoreClientID();

        // be sure the cachePath ends with a slash
        if (!cachePath.endsWith(File.separator))
            cachePath = cachePath + File.separator;

        String adminusr = null;
        try {
            // If this read throws, adminusr stays null and _CkInterval keeps its default of 60.
            // Configuration errors are only traced and never stop construction.
            adminusr = config.getStringValue("AccessControl", "AdminUser", "sysadmin");
            // The value is in minutes, since run sleeps _CkInterval * 60 * 1000 ms; the default 60
            // gives 3600000 ms. A negative value turns off the periodic check.
            _CkInterval = config.getIntValue("FileStore", "CacheExpireCheck", (int)_CkInterval);
        } catch (ConfigException ce) {
            if (TSLogger.traceOn) {
                _log.exception(25088L, _className, "<init>", ce);
            }
        }

        _TSServer = tsserver;
        // This is published before _FileStoreTS is made, so getInstance may return an instance
        // whose tuple space is still null. run checks for that case and returns.
        _TSFileStore = this;
        _CachePath = cachePath;
        TransactionRecord transRec = null;
        if (TSLogger.traceOn) {
            _log.text(286720L, _className, "<init>", "TSFileStore=" + cachePath);
        }

        try {
            // begin trans
            transRec = _transactionManager.beginTrans(clientID);

            // set up the FileStore TS that contains the metadata on cached blocks
            _FileStoreTS = TS.makeTS(tsserver, FILESTORE_TSNAME, null, null, false, null, clientID);

            // if our TS doesn't have an ACL permission, add one
            Tuple template = new Tuple("ACL", FILESTORE_TSNAME, new Field(Acl.class));
            SuperTuple result = _TSServer.admin().command("Read", template, clientID, null, "SuperUser");
            // A null result means the space has no ACL tuple yet. An existing ACL is left
            // unchanged.
            if (result == null) {
                try {
                    // The admin user receives read, write and admin rights and is also made the
                    // owner of the ACL.
                    Permission pArray[] = { P_READ, P_WRITE, P_ADMIN };

                    Principal adminP = AclFactory.createPrincipal(adminusr);
                    AclEntry e1 = AclFactory.createAclEntry(adminP, pArray);
                    Acl aclFileStore = AclFactory.createAcl(FILESTORE_TSNAME, adminP);
                    aclFileStore.addEntry(adminP, e1);

                    Tuple aclFileStoreTuple = new Tuple("ACL", FILESTORE_TSNAME, (Serializable) aclFileStore);
                    _TSServer.admin().command("Write", aclFileStoreTuple, clientID, null, "SuperUser");
                } catch (NotOwnerException e) {
                    // A NotOwnerException is only traced, and the space then remains without an
                    // ACL tuple.
                    if (TSLogger.traceOn) {
                        _log.exception(25088L, _className, "<init>", e);
                    }
                }
            }

            // ask for the count of tuples
            Tuple templatec = new Tuple();
            Tuple count = (Tuple) _FileStoreTS.command("Count", templatec, clientID, null, "SuperUser");

            // commit trans
            _transactionManager.commitTrans(transRec);
        } catch (TupleSpaceException tse) {
            _log.exception(12800L, _className, "<init>", tse);
            // Any tuple-space failure rolls back the transaction and makes construction fail.
            _transactionManager.abortTrans(transRec);
            throw new FileStoreException("TSFS0001", tse);
        }
    }

    private String createUniqueFileStoreClientID() {
        return "FileStore Mgr" + _fileStoreCounter++;
    }

    protected String _hostName = null;
    protected int _httpPort = 0;
    protected TS _FileStoreTS = null;
    protected TSServer _TSServer = null;
    protected String _CachePath = null;
    /**
     * The unit is minutes, and a negative value disables the periodic scan in run.
     */
    protected long _CkInterval = 60; // 1 hour is the default

    private static final String _className = "com.ibm.tspaces.server.TSFileStore";
    private static final TSLogger _log = TSLogger.getLogger();

    /**
     * This is read only when run's sleep is interrupted. An interrupt while it is false just
     * starts the next scan early.
     */
    private boolean _shutdown = false;

    TransactionManager _transactionManager = null;

    private int _fileStoreCounter = 42;

    /**
     * The run method first removes cache files that have no tuple, then periodically
     * scans the tuple space for tuples holding a creation time and a retention.
     * Expired files are deleted, and tuples whose file is gone are deleted.
     */
    public void run() {
        File filedir = new File(_CachePath);
        TransactionRecord transRec;
        String noClientID = "ignore client id";
        String clientID = createUniqueFileStoreClientID();
        // Check the Cache Dir, it might be a new cache or it might
        // be left over from a previous invocation
        // files without a tuple will be removed

        // make sure that we have been started
        if (_FileStoreTS == null) {
            if (TSLogger.traceOn) {
                _log.text(286720L, _className, "run", "ERROR: FileStore Component not started");
            }
            return;
        }

        try {
            Field f1 = new Field(Long.class);
            // If the cache path is not a readable directory, list returns null and files.length
            // throws. The catch below then turns that into TSFS0002.
            String[] files = filedir.list();
            transRec = _transactionManager.beginTrans(clientID);
            if (TSLogger.traceOn) {
                _log.text(286720L, _className, "run", "TSFileStore(run) is about to examine " + files.length + " files\n");
            }
            for (int i = 0; i < files.length; i++) {
                String fn = files[i];

                // Only names with the generated prefix "file" and suffix "bin" are considered, so
                // other files in the directory are never deleted here.
                if (!fn.startsWith(DEFAULT_FILE_PREFIX) || !fn.endsWith(DEFAULT_FILE_TYPE)) {
                    continue;
                }

                // The template matches an entry with exactly this name and any two Long fields,
                // which is the shape finish writes.
                Tuple template = new Tuple(fn, f1, f1);
                Tuple found = (Tuple) _FileStoreTS.command("Read", template, clientID, null, "SuperUser");
                if (found == null) {
                    File del = new File(filedir, fn);
                    if (TSLogger.traceOn) {
                        _log.text(28672L, _className, "run", "TSFileStore deleting file " + del);
                    }
                    del.delete();
                }
            }
            _transactionManager.commitTrans(transRec);

        } catch (Exception e) {
            if (TSLogger.traceOn) {
                _log.exception(25088L, _className, "run", e);
            }
            // If the startup cleanup fails, run ends and the periodic check never starts.
            throw new TSServerRuntimeException("TSFS0002", e);
        }

        // a negative interval disables the periodic check
        if (_CkInterval < 0) {
            // Zero is not excluded, and it makes sleep(0) repeat the scan without a pause.
            return;
        }

        while (true) {
            try {
                if (TSLogger.traceOn) {
                    _log.text(286720L, _className, "run", "run() starting.");
                }

                // scan the filestore tuple space for files that need to be evicted...
                // setup a template that will capture all tuples to check 
                Field f1 = new Field(Long.class);
                // The time is taken once per pass, so every tuple in one scan is judged against
                // the same instant.
                long currentTime = (new Date()).getTime();
                Field f0 = new Field(String.class);
                Tuple template = new Tuple(f0, f1, f1); // String, LastUpdate, Expire
                clientID = createUniqueFileStoreClientID();

                // start transaction
                transRec = _transactionManager.beginTrans(clientID);

                if (TSLogger.traceOn) {
                    _log.text(286720L, _className, "run", "TSFileStore(run) is about to scan for tuples with template: " + template);
                }

                // perform the scan
                Tuple tupleResult = (Tuple) _FileStoreTS.command("Scan", template, clientID, null, "SuperUser");
                if (TSLogger.traceOn) {
                    _log.text(286720L, _className, "run", "tupleResult=" + tupleResult);
                }

                // check each tuple found
                Enumeration e = tupleResult.fields();
                while (e.hasMoreElements()) {
                    Field f = (Field) e.nextElement();
                    Tuple tfile = (Tuple) f.getValue();
                    // retreive file name
                    String fn = (String) tfile.getField(0).getValue();
                    if (TSLogger.traceOn) {
                        _log.text(286720L, _className, "run", "" + fn);
                    }

                    // check whether the file still exists
                    File check = new File(filedir, fn);
                    if (check.exists()) {
                        // check the expire, then delete
                        Long create = (Long) tfile.getField(1).getValue();
                        Long retain = (Long) tfile.getField(2).getValue();

                        // convert timeout to ms from sec
                        long expire = create.longValue() + (retain.longValue() * 1000);
                        // The comparison is strict. For example, a file created at 1000000 ms with
                        // a retention of 30 expires at 1030000 ms and is deleted on the first scan
                        // after that instant.
                        if (expire < currentTime) {
                            _log.message(36864L, _className, "run", "TS_MISC0029I", check);
                            check.delete();
                            // A failed delete is only logged. The entry survives because the file
                            // still exists, so the next scan tries again.
                            if (check.exists()) {
                                _log.message(36864L, _className, "run", "TS_MISC0030E", check);
                            }
                        }
                    }

                    // if file pushed out of cache then tuple should be removed
                    if (!check.exists()) {
                        // The entry is removed by its exact name whether the file expired above,
                        // was deleted elsewhere, or never existed.
                        template = new Tuple(fn, f1, f1);
                        if (TSLogger.traceOn) {
                            _log.text(286720L, _className, "run", "Deleting Tuple for " + check);
                        }
                        _FileStoreTS.command("Delete", template, clientID, null, "SuperUser");
                    }
                }
                _transactionManager.commitTrans(transRec);
                // The sleep comes after the commit, so no transaction is held during the wait.
                Thread.sleep(_CkInterval * 60 * 1000); // sleep in ms
            } catch (TupleSpaceException tse) {
                _log.exception(12800L, _className, "run", tse);
                // A tuple-space error rolls back this pass and ends the thread.
                _transactionManager.abortTrans(transRec);
                throw new TSServerRuntimeException("TSFS0003", tse);
            } catch (InterruptedException ie) {
                // An interrupt without _shutdown set falls through and starts another pass at
                // once.
                if (_shutdown)
                    return;
            }
        }
    }

    /** Lets the run loop stop when it is interrupted. */
    void shutdown() {
        _shutdown = true;
    }

    /** close file */
    public synchronized void finish(File file, Long retention) throws FileStoreException {
        if (TSLogger.traceOn) {
            _log.text(286720L, _className, "finish", "closeFile: " + file);
        }

        // we have saved blk, now call super to complete
        super.closeFile(file);

        // record the file in the FileStore tuple space, keyed by its name
        String name = file.getName();
        String clientID = createUniqueFileStoreClientID();

        // The creation time is the moment finish runs, not when the file was opened.
        Long currentTime = new Long(new Date().getTime());
        try {
            Tuple fileTuple = new Tuple(name, currentTime, retention);

            // write the file tuple, private trans
            TSServer.getTransMgr().beginTrans(clientID);
            _FileStoreTS.command("Write", fileTuple, clientID, null, "SuperUser");
            // The transaction is committed by client id, so clientID must be the same value used
            // in beginTrans.
            TSServer.getTransMgr().commitTrans(clientID);
        } catch (TupleSpaceException tse) {
            _log.exception(12800L, _className, "run", tse);
            throw new TSServerRuntimeException("TSFS0004", tse);
        }
    }

    void setHost(String hostName) {
        _hostName = hostName;
    }

    void setPort(int httpPort) {
        _httpPort = httpPort;
    }

    public URL getURL(String filename) {
        URL url = null;
        try {
            String urlstr = "http://" + _hostName + ":" + _httpPort;
            urlstr += "/filestore/" + filename;
            url = new URL(urlstr);
        } catch (MalformedURLException mfe) {
            _log.exception(12800L, _className, "run", mfe);
        }
        return url;
    }

    public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddress) {
        boolean retValue = false;

        if (TSLogger.traceOn) {
            _log.text(286720L, _className, "processGET", "processing uri=" + uri);
        }

        try {
            String urlreq = "/filestore/";
            if (!uri.startsWith(urlreq)) {
                String errmsg = "Invalid URL: " + uri;
                _log.text(28672L, _className, "processGET", "URL must start with /filestore/: " + uri);
                returnError(out, errmsg);
                return false;
            }

            // The check applies to the whole uri, before the "/delete" suffix is split off.
            if (uri.indexOf("..") >= 0) {
                // we make sure that only our cache is accessed
                String errmsg = "Invalid URL: " + uri;
                _log.text(28672L, _className, "processGET", "TSFileStore: Suspicious request for file: " + uri);
                returnError(out, errmsg);
                return false;
            }

            // For example, "/filestore/file1.bin" becomes "file1.bin".
            String fileName = uri.substring(urlreq.length());
            if (fileName.endsWith("/delete")) {
                // 7 is the length of "/delete", so "file1.bin/delete" becomes "file1.bin".
                fileName = fileName.substring(0, fileName.length() - 7);
                if (TSLogger.traceOn) {
                    _log.text(286720L, _className, "processGET", "delete: " + fileName);
                }
                File deleteit = newFile(fileName);
                remove(deleteit);
                if (deleteit.exists()) {
                    if (TSLogger.traceOn) {
                        _log.text(286720L, _className, "processGET", "Unable to delete " + deleteit);
                    }
                } else {
                    if (TSLogger.traceOn) {
                        _log.text(286720L, _className, "processGET", "Deleted file: " + deleteit);
                    }
                }
                // The same plain response is sent whether or not the delete worked, and only the
                // trace shows which happened.
                FullResponse fr = new FullResponse();
                out.println(fr.toString());
                return false;
            }

            // return file content
            if (TSLogger.traceOn) {
                _log.text(286720L, _className, "processGET", "process: " + fileName);
            }

            // just open the file and send it back
            File file = newFile(fileName);
            // A directory and a missing name both get a 404 response.
            if (!file.isFile()) {
                returnError(out, "File not found: " + uri);
                return false;
            }

            FullResponse fr = new FullResponse();
            fr.addHeader(new ContentTypeToken(new MIMEType("application", "octet-stream")));
            fr.addHeader(new ContentLengthToken(file.length()));

            out.println(fr.toString());
            if (TSLogger.traceOn) {
                _log.text(286720L, _className, "processGET", fr.toString());
            }
            sendFile(out, file);
            // Every path returns false, including a successful send.
            retValue = false;
        } catch (IOException e) {
            _log.exception(12800L, _className, "processGET", e);
        } catch (FileStoreException e) {
            _log.exception(12800L, _className, "processGET", e);
        }

        return retValue;
    }

    public boolean processPOST(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
        // POST, HEAD and all other methods answer 501.
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
        return false;
    }

    public boolean processHEAD(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
        return false;
    }

    public boolean processOther(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddr) {
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
        return false;
    }

    private void returnError(PrintStream out, String errmsg) {
        FullResponse fr = new FullResponse("404");
        fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));
        if (TSLogger.traceOn) {
            _log.text(286720L, _className, "returnError", errmsg);
        }
        fr.addHeader(new ContentLengthToken(errmsg.length()));
        fr.addBody(new EntityBodyToken(errmsg));
        out.println(fr.toString());
    }

    /**
     * The output is flushed but not closed, so the caller's stream stays open after the file is
     * sent.
     */
    private void sendFile(OutputStream out, File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        byte[] buffer = new byte[8192];
        int len = 0;
        int total = 0;

        while ((len = bis.read(buffer)) != -1) {
            total += len;
            bos.write(buffer, 0, len);
        }
        if (TSLogger.traceOn) {
            _log.text(286720L, _className, "sendFile", "Total len=" + total);
        }
        bos.flush();
        bis.close();
    }

}
