package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Keeps the checkpoints of the persistent spaces in one directory.
 *
 * For each space there is a checkpoint file, written by TSDB.checkpoint
 * through openOutput and read back by TSDB.restore through openInput, and a
 * log file that holds the records of the transactions committed since that
 * checkpoint (TransactionManager.commitTrans calls log; TSDB.restore replays
 * readLog through redo).
 *
 * A new checkpoint is written to a temporary file; closing the stream puts
 * it in place and empties the log, so a failed checkpoint leaves the old one.
 */
public class Checkpointer implements TSLogTypes {

  private static final String CKPT_TYPE = ".ckpt";
  private static final String LOG_TYPE = ".log";
  private static final String TEMP_TYPE = ".tmp";

  /** the checkpoint directory */
  private File _directory;

  private static final String _className = "com.ibm.tspaces.server.Checkpointer";
  private static final TSLogger _log = TSLogger.getLogger();

  /**
   * @param directory_ directory of the checkpoint files; made if absent
   */
  public Checkpointer(String directory_) {
    _directory = new File(directory_);
    if (!_directory.exists())
      _directory.mkdirs();
    if (TSLogger.traceOn)
      _log.text(TS_TSDB | TS_LOW, _className, "<init>", "Checkpoint directory " + _directory.getAbsolutePath());
  }

  /**
   * A stream for a new checkpoint of the space. Closing it makes the new
   * checkpoint the current one and empties the space's log.
   */
  public synchronized ObjectOutputStream openOutput(final String tsName_) throws IOException {
    final File temp = file(tsName_, CKPT_TYPE + TEMP_TYPE);
    FilterOutputStream out = new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(temp))) {
      private boolean _closed = false;
      // FilterOutputStream would otherwise write an array one byte at a time. This passes the
      // whole block to the buffered stream.
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
      }
      public void close() throws IOException {
        // A second close does nothing, so the rename and the log delete run once.
        if (_closed)
          return;
        _closed = true;
        // Flushes and closes the temp file before it is renamed; an unflushed buffer would leave
        // the checkpoint short.
        super.close();
        synchronized (Checkpointer.this) {
          File ckpt = file(tsName_, CKPT_TYPE);
          // The old checkpoint is removed first, because renameTo does not replace an existing
          // file on every platform.
          ckpt.delete();
          if (!temp.renameTo(ckpt))
            throw new IOException("cannot rename " + temp + " to " + ckpt);
          // The log is emptied only after the rename succeeds. Its records are then in the
          // checkpoint, and replaying them again would repeat them.
          file(tsName_, LOG_TYPE).delete();
        }
      }
    };
    return new ObjectOutputStream(out);
  }

  /**
   * A stream on the current checkpoint of the space, or null when it has
   * none.
   */
  public synchronized ObjectInputStream openInput(String tsName_) throws IOException {
    File ckpt = file(tsName_, CKPT_TYPE);
    if (!ckpt.exists())
      return null;
    // The caller owns the returned stream and must close it.
    return new ObjectInputStream(new BufferedInputStream(new FileInputStream(ckpt)));
  }

  /** Deletes the checkpoint and the log of the space */
  public synchronized void deleteCheckpoint(String tsName_) {
    file(tsName_, CKPT_TYPE).delete();
    // A leftover temp file from an unfinished checkpoint goes as well.
    file(tsName_, CKPT_TYPE + TEMP_TYPE).delete();
    file(tsName_, LOG_TYPE).delete();
  }

  /** Deletes every checkpoint and log in the directory (cold start) */
  public synchronized void deleteAll() {
    File[] files = _directory.listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();
      // ".ckpt.tmp" files are matched by the ".tmp" suffix.
      if (name.endsWith(CKPT_TYPE) || name.endsWith(LOG_TYPE) || name.endsWith(TEMP_TYPE))
        files[i].delete();
    }
  }

  /**
   * Appends a committed record, Tuple(String op, SuperTuple t), to the log
   * of the space.
   */
  public synchronized void log(String tsName_, SuperTuple record_) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Each record gets its own object stream and header, so readLog can read it alone from its
      // bytes.
      ObjectOutputStream oos = new ObjectOutputStream(bytes);
      oos.writeObject(record_);
      oos.close();
      // Opened in append mode. Each record is an int length followed by that many bytes.
      DataOutputStream out = new DataOutputStream(new FileOutputStream(file(tsName_, LOG_TYPE), true));
      try {
        out.writeInt(bytes.size());
        bytes.writeTo(out);
      } finally {
        out.close();
      }
    } catch (IOException ioe) {
      // A failed append is only logged; the commit that called log is not undone.
      _log.exception(TS_TSDB | TS_LOW, _className, "log", ioe);
    }
  }

  /**
   * The records logged for the space since its last checkpoint, oldest
   * first; empty when there are none. A record cut short (a crash while
   * logging) ends the list.
   */
  public synchronized Vector readLog(String tsName_) {
    Vector records = new Vector();
    File logFile = file(tsName_, LOG_TYPE);
    if (!logFile.exists())
      return records;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)));
      try {
        while (true) {
          // readInt or readFully hits end of file at the end of the log or in a record cut short.
          // Records read before that are kept.
          byte[] rec = new byte[in.readInt()];
          in.readFully(rec);
          ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rec));
          records.addElement(ois.readObject());
        }
      } finally {
        in.close();
      }
    } catch (EOFException eof) {
      // end of the log
    } catch (Exception e) {
      _log.exception(TS_TSDB | TS_LOW, _className, "readLog", e);
    }
    return records;
  }

  /** The file of the space with the given type; the name is encoded for the file system */
  private File file(String tsName_, String type_) {
    String name;
    try {
      // The name is encoded so that separators and other special characters stay inside one file
      // name, for example "a/b" becomes "a%2Fb".
      name = URLEncoder.encode(tsName_, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      // UTF-8 is always supported, so this fallback is not reached in practice.
      name = tsName_;
    }
    return new File(_directory, name + type_);
  }

} // Checkpointer
