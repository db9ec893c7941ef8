package com.ibm.tspaces;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The TSCmd of the SimpleTuple protocol, the one the server speaks on its
 * SimpleSocketPort (default 8204) for clients that have no Java serialization.
 * It is TSCmdSocketImpl with other streams: every tuple (the login tuple, the
 * transport tuples and the replies) goes as an int length followed by the bytes
 * of its SimpleTuple string form, so the fields are limited to the types
 * SimpleTuple supports.
 * <p>
 * An exception has no SimpleTuple form: the server sends the value of an
 * Exception reply as Tuple(String key, String message), which is turned back
 * into a TupleSpaceServerException here.
 * <p>
 * Selected with TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSimpleSocketImpl");
 * the TupleSpace is given the SimpleTuple port.
 *
 * @see com.ibm.tspaces.SimpleTuple
 */
public class TSCmdSimpleSocketImpl extends TSCmdSocketImpl
{
  public TSCmdSimpleSocketImpl()
  {
  }

  ObjectOutputStream newOutput(OutputStream out_) throws IOException
  {
    return new SimpleOutput(out_);
  }

  ObjectInputStream newInput(InputStream in_) throws IOException
  {
    return new SimpleInput(in_);
  }

  /**
   * Writes each tuple as its SimpleTuple string: int length, then the bytes.
   */
  static class SimpleOutput extends ObjectOutputStream
  {
    private DataOutputStream _dout;

    SimpleOutput(OutputStream out_) throws IOException
    {
      // The no-argument constructor makes writeObject go to writeObjectOverride. No serialization
      // header is written, so nothing reaches the wire until the first tuple.
      super();
      _dout = new DataOutputStream(out_);
    }

    protected void writeObjectOverride(Object obj_) throws IOException
    {
      // Every object written must be a SuperTuple, or the cast fails. The text is encoded with the
      // platform default charset.
      byte[] bytes = new SimpleTuple((SuperTuple)obj_).toString().getBytes();
      // A 20-byte text goes out as 4 length bytes followed by the 20 bytes.
      _dout.writeInt(bytes.length);
      _dout.write(bytes, 0, bytes.length);
    }

    /**
     * Nothing to do: the text form keeps no table of the objects sent.
     */
    public void reset()
    {
    }

    public void flush() throws IOException
    {
      _dout.flush();
    }

    public void close() throws IOException
    {
      _dout.close();
    }
  }

  /**
   * Reads each reply from its SimpleTuple string: int length, then the bytes.
   */
  static class SimpleInput extends ObjectInputStream
  {
    private DataInputStream _din;

    SimpleInput(InputStream in_) throws IOException
    {
      // As in SimpleOutput, readObject goes to readObjectOverride, and no header is read.
      super();
      _din = new DataInputStream(in_);
    }

    protected Object readObjectOverride() throws IOException
    {
      // At end of stream readInt throws EOFException, which ends runCallback's loop.
      byte[] bytes = new byte[_din.readInt()];
      _din.readFully(bytes);
      try
      {
        SuperTuple reply = SimpleTuple.toSuperTuple(new String(bytes));
        // A reply is (status, seq, value). Only the value of an Exception reply is rewritten. The
        // exception is put in field 0 of a one-field Tuple because Waiter.result reads it from
        // there.
        if ("Exception".equals(reply.getField(0).getValue()))
          reply.getField(2).setValue(new Tuple(toException((SuperTuple)reply.getField(2).getValue())));
        return reply;
      }
      catch (TupleSpaceException tse)
      {
        // A reply that does not parse becomes an IOException, which ends the connection in
        // runCallback.
        throw new IOException("bad reply: " + tse.getMessage(), tse);
      }
    }

    /**
     * @param value_ Tuple(String key, String message) of an Exception reply
     * @return the exception of that key; the server's message is kept as the
     *   previous exception when it says more than the message of the key
     */
    private static TupleSpaceServerException toException(SuperTuple value_) throws TupleSpaceException
    {
      TupleSpaceServerException e = new TupleSpaceServerException((String)value_.getField(0).getValue());
      String text = (String)value_.getField(1).getValue();
      String own = e.getMessage();
      // The server text may be the key's message plus " ; " plus more. For example, own "A" and
      // text "A ; B" keep "B" as previous, while text "A" adds no previous exception.
      if (text.startsWith(own + " ; "))
        text = text.substring(own.length() + 3);
      if (!text.equals(own))
        e.setPrevException(new Exception(text));
      return e;
    }

    public void close() throws IOException
    {
      _din.close();
    }
  }
}
