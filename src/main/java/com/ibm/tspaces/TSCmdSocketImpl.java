package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The TSCmd of the object stream protocol: one socket to the server,
 * Java serialized tuples both ways.  The client's ObjectOutputStream is
 * made and flushed first; the first object sent is the login tuple
 * (user, credentials, version), which gets no answer when it is accepted.
 * Every request is one transport tuple; the stream is reset after each, as
 * tuples are reused by the callers.  Requests are pipelined and the replies
 * (status, seq, value) are routed by seq, so they may arrive in any order.
 */
public class TSCmdSocketImpl extends TSCmd
{
  private static final String CLIENT_BASE = "TSClient";
  private static final int    BUFSIZE = 32768;
  /** longest wait in close() for the commands in flight, in ms */
  private static final long   CLOSE_WAIT = 10000;
  /** pause between connect attempts, in ms */
  private static final long   RETRY_PAUSE = 1000;

  private ServerInfo         _server = null;
  private String             _key = null;
  private Socket             _socket = null;
  private ObjectOutputStream _out = null;
  private ObjectInputStream  _in = null;
  private CallbackThread     _cbt = null;
  private ServerConnection   _connection = null;
  private int                _seq = 0;
  /** commands sent and not answered yet, without the waits (WaitToTake, WaitToRead) */
  private int                _inFlight = 0;
  private volatile boolean   _open = false;
  private boolean            _closing = false;
  /** why the connection ended */
  private Exception          _failure = null;
  /** the event sequence numbers registered on this connection */
  private Vector             _eventSeqs = new Vector();

  public TSCmdSocketImpl()
  {
  }

  ServerConnection open(ServerInfo server_, String user_, String password_, String key_, int tries_)
    throws TupleSpaceException
  {
    _server = server_;
    _key = key_;
    IOException failure = null;
    // tries_ of 0 or less still makes one attempt. There is a pause before each retry but not
    // before the first attempt. For example, tries 3 means up to 3 connects and 2 s of pauses.
    for (int i = 0; i < Math.max(tries_, 1); i++)
    {
      if (i > 0)
        pause(RETRY_PAUSE);
      try
      {
        _socket = newSocket(_server.getHostName(), _server.getHostPort());
        failure = null;
        break;
      }
      catch (IOException ioe)
      {
        Debug.out("TSCmdSocketImpl: connect to " + _server.getServerID() + " failed: " + ioe);
        failure = ioe;
      }
    }
    if (failure != null)
      throw new TupleSpaceCommunicationException("TSConnectFailed", failure);

    try
    {
      // Each request is a small, flushed tuple whose reply is awaited, so Nagle delays would only
      // add latency.
      _socket.setTcpNoDelay(true);
      if (_receiveBufferSize > 0)
        _socket.setReceiveBufferSize(_receiveBufferSize);
      if (_sendBufferSize > 0)
        _socket.setSendBufferSize(_sendBufferSize);
      // The output is made and flushed before the input. The ObjectInputStream constructor blocks
      // until it reads the peer's header, so if both sides built their input first, both would
      // wait forever.
      _out = newOutput(new BufferedOutputStream(_socket.getOutputStream(), BUFSIZE));
      _out.flush();
      _in = newInput(new BufferedInputStream(_socket.getInputStream(), BUFSIZE));

      AuthCheckerClient auth = new AuthCheckerClient();
      _out.writeObject(auth.clientLogin(user_, password_));
      _out.reset();
      _out.flush();
    }
    catch (IOException ioe)
    {
      closeSocket();
      throw new TupleSpaceCommunicationException("TSConnectFailed", ioe);
    }

    _cbt = new CallbackThread(this, _key);
    // As a daemon, the reader thread does not keep the JVM alive.
    _cbt.setDaemon(true);
    _connection = new ServerConnection(_server.getServerID(), _out, _cbt, _socket.getLocalPort(),
                                       _key, this);
    // _open is set before the reader starts. That way a reader failing at once still gets through
    // kill, which returns early when _open is false.
    _open = true;
    _connections.put(_key, _connection);
    _cbt.start();
    if (TupleSpace._tsDebug)
      Debug.out("TSCmdSocketImpl: connected " + _key + " local port " + _socket.getLocalPort());
    return _connection;
  }

  /**
   * @return a new socket to the server (TSCmdSSLSocketImpl makes a TLS socket)
   */
  Socket newSocket(String host_, int port_) throws IOException
  {
    return new Socket(host_, port_);
  }

  /**
   * @return the stream the tuples are written to (TSCmdSimpleSocketImpl writes their text form)
   */
  ObjectOutputStream newOutput(OutputStream out_) throws IOException
  {
    return new ObjectOutputStream(out_);
  }

  /**
   * @return the stream the replies are read from (TSCmdSimpleSocketImpl reads their text form)
   */
  ObjectInputStream newInput(InputStream in_) throws IOException
  {
    return new ObjectInputStream(in_);
  }

  /**
   * The reader loop: read the replies and hand them to the callback thread
   * until the stream ends or the thread is stopped.
   */
  void runCallback(CallbackThread cbt, boolean stop)
  {
    try
    {
      while (!cbt.isStopped())
      {
        Tuple reply = (Tuple)_in.readObject();
        String status = (String)reply.getField(0).getValue();
        Integer seq = (Integer)reply.getField(1).getValue();
        SuperTuple value = (SuperTuple)reply.getField(2).getValue();
        cbt.doTheCallback(seq, value, "Exception".equals(status));
      }
    }
    catch (Exception e)
    {
      // Any end of the stream lands here, a normal close too. The end is reported only when no
      // close was under way.
      if (_open && !_closing)
        Debug.out(0, "TSCmdSocketImpl: connection " + _key + " ended: " + e);
      kill(e);
    }
  }

  public SuperTuple command(String tsName_, String cmd_, SuperTuple argTuple_,
                            String clientID_, int flag_) throws TupleSpaceException
  {
    // WaitToTake and WaitToRead are not counted, so close() does not wait for them.
    boolean counted = !(cmd_.equals("WaitToTake") || cmd_.equals("WaitToRead"));
    Integer seq;
    synchronized (this)
    {
      // After kill, a TupleSpaceException cause is rethrown as it is. Any other cause gives
      // TSConnectionClosed.
      if (!_open && _failure instanceof TupleSpaceException)
        throw (TupleSpaceException)_failure;
      if (!_open || _closing)
        throw new TupleSpaceCommunicationException("TSConnectionClosed", _key);
      // The number is taken under the same lock as the checks, so no command starts once close()
      // has set _closing.
      seq = nextSeq();
      if (counted)
        _inFlight++;
    }
    try
    {
      // A command of its own gets the client id "TSClient-<seq>", for example TSClient-17.
      if (clientID_ == null)
        clientID_ = CLIENT_BASE + "-" + seq;
      Waiter w = new Waiter();
      // The waiter is registered before sending, so even a very fast reply finds it.
      _cbt.addWaiter(seq, w, cmd_, argTuple_, tsName_, false, clientID_);
      send(seq, tsName_, cmd_, argTuple_, clientID_, flag_);
      return w.result();
    }
    finally
    {
      // The decrement is in finally, so a failed or interrupted command does not hold close() for
      // its full wait.
      if (counted)
      {
        synchronized (this)
        {
          _inFlight--;
          notifyAll();
        }
      }
    }
  }

  /**
   * Write one transport tuple.
   */
  private void send(Integer seq_, String tsName_, String cmd_, SuperTuple argTuple_,
                    String clientID_, int flag_) throws TupleSpaceException
  {
    Tuple cmdTuple = new Tuple(tsName_, cmd_, new Field(SuperTuple.class, argTuple_));
    Tuple transport = new Tuple(seq_, cmdTuple, clientID_, Integer.valueOf(flag_));
    try
    {
      // Writers are serialised on the stream, so concurrent commands and close() never interleave
      // their bytes.
      synchronized (_out)
      {
        _out.writeObject(transport);
        // Reset makes a tuple reused by a caller go out again in full. Without it, the stream
        // would send only a back-reference to its first state.
        _out.reset();
        _out.flush();
      }
    }
    catch (IOException ioe)
    {
      // The waiter is dropped here. kill then tells all the other waiters.
      _cbt.removeWaiter(seq_);
      kill(ioe);
      throw new TupleSpaceCommunicationException("CB_SHUTDOWN", ioe.toString());
    }
  }

  /**
   * @return the next sequence number; 0 and -1 are never used
   */
  private synchronized Integer nextSeq()
  {
    _seq++;
    // After Integer.MAX_VALUE the counter wraps negative, and this restarts it at 1.
    if (_seq <= 0)
      _seq = 1;
    return Integer.valueOf(_seq);
  }

  synchronized int addEvent(Callback cb_, String eventName_, SuperTuple template_, String tsName_,
                            boolean newThread_)
  {
    Integer seq = nextSeq();
    _cbt.addWaiter(seq, cb_, eventName_, template_, tsName_, newThread_, null);
    _eventSeqs.addElement(seq);
    return seq.intValue();
  }

  synchronized void removeEvent(int seq_)
  {
    // 0 means every event registered on this connection.
    if (seq_ == 0)
    {
      for (int i = 0; i < _eventSeqs.size(); i++)
        _cbt.removeWaiter((Integer)_eventSeqs.elementAt(i));
      _eventSeqs.removeAllElements();
    }
    else
    {
      Integer seq = Integer.valueOf(seq_);
      _cbt.removeWaiter(seq);
      _eventSeqs.removeElement(seq);
    }
  }

  ServerInfo getServerInfo()
  {
    return _server;
  }

  boolean isOpen()
  {
    return _open && !_closing;
  }

  void close()
  {
    synchronized (this)
    {
      if (!_open || _closing)
        return;
      _closing = true;
      // The connection leaves the table first, so getTSCmd opens a new one while this one drains.
      removeConnection(_key, this);
      // close() waits at most 10 s, in 100 ms steps. wait releases the lock, so commands can
      // finish and decrement. An interrupt stops the wait early.
      long end = System.currentTimeMillis() + CLOSE_WAIT;
      while (_inFlight > 0 && System.currentTimeMillis() < end)
      {
        try
        {
          wait(100);
        }
        catch (InterruptedException ie)
        {
          break;
        }
      }
    }
    try
    {
      // Close is sent directly, because command() refuses to send once _closing is set.
      Integer seq = nextSeq();
      Waiter w = new Waiter();
      _cbt.addWaiter(seq, w, "Close", null, "Galaxy", false, null);
      send(seq, "Galaxy", "Close", new Tuple(), CLIENT_BASE + "-" + seq, 1);
      w.result();
    }
    catch (TupleSpaceException tse)
    {
      // the answer to Close is the exception NormalClose
      if (!"NormalClose".equals(tse.getKey()))
        Debug.out("TSCmdSocketImpl.close(): " + tse.getMessage());
    }
    // kill always follows, whether Close was answered, failed or never sent.
    kill(new TupleSpaceCommunicationException("TSConnectionClosed", _key));
  }

  /**
   * Close the socket and tell every waiter of the connection.
   */
  private void kill(Exception e_)
  {
    synchronized (this)
    {
      // Only the first kill acts, and its cause is the one later commands see.
      if (!_open)
        return;
      _open = false;
      _failure = e_;
    }
    // The table lock is taken only after this lock is released.
    removeConnection(_key, this);
    closeSocket();
    // _cbt is null when open failed before the reader thread was made.
    if (_cbt != null)
      _cbt.shutdown(e_);
  }

  private void closeSocket()
  {
    try
    {
      if (_socket != null)
        _socket.close();
    }
    catch (IOException ioe)
    {
      Debug.out("TSCmdSocketImpl: close " + ioe);
    }
  }

  /**
   * Close the connection of hostAndPort (the connection key) after an
   * error reported by the server; called by the SystemCallback.
   */
  public static void killConnection(String hostAndPort, Exception e)
  {
    // The lookup takes no lock beyond Hashtable's own.
    ServerConnection sc = (ServerConnection)_connections.get(hostAndPort);
    if (sc != null && sc._tsCmdImpl instanceof TSCmdSocketImpl)
      ((TSCmdSocketImpl)sc._tsCmdImpl).kill(e);
  }

  public String toString()
  {
    return "TSCmdSocketImpl(" + _key + ")";
  }

  private static void pause(long ms_)
  {
    try
    {
      Thread.sleep(ms_);
    }
    catch (InterruptedException ie)
    {
    }
  }

  /**
   * The callback of one synchronous command: keeps the reply until the
   * caller takes it.
   */
  static class Waiter implements Callback
  {
    private SuperTuple _reply = null;
    private boolean    _exception = false;
    private boolean    _done = false;

    public synchronized boolean call(String eventName, String tsName, int seqNum,
                                     SuperTuple tuple, boolean isException)
    {
      _reply = tuple;
      _exception = isException;
      _done = true;
      notifyAll();
      // Returning true removes the waiter once the reply has arrived.
      return true;
    }

    /**
     * Wait for the reply.
     *
     * @return the reply value
     * @exception TupleSpaceException the exception of an exception reply
     */
    synchronized SuperTuple result() throws TupleSpaceException
    {
      // The loop covers spurious wakeups.
      while (!_done)
      {
        try
        {
          wait();
        }
        catch (InterruptedException ie)
        {
          throw new TupleSpaceCommunicationException("TSInterrupted", ie);
        }
      }
      if (!_exception)
        return _reply;
      // An exception reply carries the exception in field 0 of the value. A TupleSpaceException is
      // thrown as it is, another Throwable is wrapped, and anything else becomes text under
      // ServerException.
      Object e = (_reply == null) ? null : _reply.getField(0).getValue();
      if (e instanceof TupleSpaceException)
        throw (TupleSpaceException)e;
      if (e instanceof Throwable)
        throw new TupleSpaceException("ServerException", (Throwable)e);
      throw new TupleSpaceException("ServerException", String.valueOf(e));
    }
  }
}
