package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A factory maps command names to the handlers that run them. The factories of a space
 * form a chain through nextFactory: TS.command asks the first factory, which passes on
 * to the next one what it does not handle itself.
 *
 * @see TS#setFactory(String)
 */
public abstract class TSFactory {

  /**
   * The factory asked when this one has no handler for a command.
   */
  public TSFactory nextFactory = null;

  /** command -> TSHandler */
  private Hashtable _handlers = new Hashtable();

  /** command names in the order they were added */
  private Vector _commands = new Vector();

  /**
   * Map a command to a handler.
   */
  protected void handle(String commandString, TSHandler handler) {
    // Mapping a command again replaces its handler but keeps its first place in _commands, so
    // getCommands lists each command once, in the order it was first added.
    if (!_handlers.containsKey(commandString)) {
      _commands.addElement(commandString);
    }
    _handlers.put(commandString, handler);
  }

  /**
   * @return the commands of this factory (not of the next ones), as Strings
   */
  public Enumeration getCommands() {
    return _commands.elements();
  }

  /**
   * @return the name of this factory
   */
  public abstract String getName();

  /**
   * Does this factory take the command itself?  Default: when one of its handlers does.
   */
  public boolean handles(String commandString, SuperTuple argTuple) {
    // A command with no handler here is declined, so TS.command goes on to nextFactory.
    TSHandler h = (TSHandler) _handlers.get(commandString);
    return h != null && h.handles(commandString, argTuple);
  }

  /**
   * May factory f be put in front of this one?  Default: yes.
   */
  public boolean canAttach(TSFactory f) {
    return true;
  }

  /**
   * Find the handler of the command along the chain that starts at this factory.
   *
   * @return the handler, or null when no factory of the chain takes the command
   */
  public TSHandler getHandler(String commandString, SuperTuple argTuple) {
    // The first factory of the chain that takes the command wins, so a factory in front overrides
    // the ones behind it.
    for (TSFactory f = this; f != null; f = f.nextFactory) {
      if (f.handles(commandString, argTuple)) {
        // An overridden handles() may accept a command this factory has no handler for; the lookup
        // then goes on down the chain.
        TSHandler h = (TSHandler) f._handlers.get(commandString);
        if (h != null && h.handles(commandString, argTuple)) {
          return h;
        }
      }
    }
    return null;
  }

  /**
   * Add a handler by class name: the class is loaded from handlerByteCode when given
   * (with its support classes), otherwise from the class path; it must be a TSHandler.
   *
   * @param handlerName the command it handles
   * @param handlerClassName its class
   * @param handlerByteCode its byte code or null
   * @param supportNames names of classes it needs, or null
   * @param supportByteCodes their byte code
   * @param theTS the space
   * @return Tuple(handlerName, handlerClassName)
   * @exception TSFactoryException when the class cannot be loaded or is no TSHandler
   */
  public Tuple addHandler(String handlerName, String handlerClassName,
      byte[] handlerByteCode, String[] supportNames,
      byte[][] supportByteCodes, TS theTS) throws TSFactoryException {
    Object handler;
    try {
      Class c;
      if (handlerByteCode != null) {
        ByteLoader loader = new ByteLoader(getClass().getClassLoader());
        // Support classes go into the same loader as the handler so the handler can resolve them.
        // supportByteCodes needs an entry for each name, by index.
        if (supportNames != null) {
          for (int i = 0; i < supportNames.length; i++) {
            loader.define(supportNames[i], supportByteCodes[i]);
          }
        }
        c = loader.define(handlerClassName, handlerByteCode);
      } else {
        c = Class.forName(handlerClassName);
      }
      // The class needs an accessible no-arg constructor. Any Throwable, errors of loading or
      // linking included, becomes TSFAC0006.
      handler = c.getDeclaredConstructor().newInstance();
    } catch (Throwable t) {
      throw new TSFactoryException("TSFAC0006", handlerClassName, t.toString());
    }
    // This check comes after construction, so the constructor of a class that is no TSHandler has
    // already run.
    if (!(handler instanceof TSHandler)) {
      throw new TSFactoryException("TSFAC0006", handlerClassName, "not a TSHandler");
    }
    handle(handlerName, (TSHandler) handler);
    try {
      return new Tuple(handlerName, handlerClassName);
    } catch (TupleSpaceException tse) {
      throw new TSFactoryException("TSFAC0006", handlerClassName, tse.toString());
    }
  }

  /**
   * Defines classes from byte code sent by a client.
   */
  static class ByteLoader extends ClassLoader {
    ByteLoader(ClassLoader parent) {
      super(parent);
    }

    /**
     * Each addHandler call makes a new loader. Defining the same name twice in one loader fails,
     * and addHandler reports that as TSFAC0006.
     */
    Class define(String name, byte[] code) {
      return defineClass(name, code, 0, code.length);
    }
  }
}
