package com.pellanex.presto.jdbc.common;

import com.pellanex.presto.dsi.core.interfaces.IConnection;
import com.pellanex.presto.dsi.dataengine.interfaces.future.IJDBCArray;
import com.pellanex.presto.exceptions.ExceptionConverter;
import com.pellanex.presto.exceptions.JDBCMessageKey;
import com.pellanex.presto.jdbc.interfaces.IConnectionHandle;
import com.pellanex.presto.jdbc.interfaces.IDatabaseMetaData;
import com.pellanex.presto.jdbc.interfaces.IJDBCConnection;
import com.pellanex.presto.jdbc.interfaces.IJDBCPreparedStatement;
import com.pellanex.presto.jdbc.interfaces.IJDBCStatement;
import com.pellanex.presto.jdbc.interfaces.IPooledConnection;
import com.pellanex.presto.support.exceptions.ExceptionType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handler that wraps objects returned by DSI objects.
 */
public class PooledConnObjectHandler<T> implements InvocationHandler {
  /** Array of interfaces to wrap with this handler. */
  private static final Class<?>[] s_interfacesToWrap = new Class<?>[] {
      ResultSet.class, IJDBCArray.class, Blob.class, Clob.class, NClob.class,
      SQLXML.class, Struct.class };

  /** The wrapped object. */
  private final T m_wrapped;

  /** The PooledConnection to notify when this object is closed. */
  private final IPooledConnection m_pooledConn;

  /** The DSI Connection to notify when an error occurs. */
  private final IConnection m_dsiConn;

  /** The parent ConnectionHandler, possibly this object. */
  private final ConnectionHandler m_parentConn;

  /** The parent PreparedStatementHandler, possibly this object. */
  private final PreparedStatementHandler m_parentStmt;

  /**
   * InvocationHandler for IConnectionHandle proxy instances.
   * 
   * Notifies the PooledConnection when the connection is closed on error.
   */
  private static class ConnectionHandler extends
      PooledConnObjectHandler<IJDBCConnection> {
    /**
     * Method object for Connection.getMetaData().
     */
    private static final Method s_getMetaDataMethod;

    /**
     * Method object for IConnectionHandle.open().
     */
    private static final Method s_openMethod;

    /**
     * Method object for IConnectionHandle.forceClose().
     */
    private static final Method s_forceCloseMethod;

    static {
      try {
        // Method.equals compares the declaring class, so these constants match only the Method
        // objects declared on Connection and IConnectionHandle themselves.
        s_getMetaDataMethod = Connection.class
            .getDeclaredMethod("getMetaData");

        s_openMethod = IConnectionHandle.class.getDeclaredMethod("open");
        s_forceCloseMethod = IConnectionHandle.class
            .getDeclaredMethod("forceClose");
      } catch (Exception e) {
        // A failure here surfaces as ExceptionInInitializerError when the class loads.
        throw new RuntimeException(e); // Should never happen.
      }
    }

    /** Whether the connection is closed. */
    private final AtomicBoolean m_isClosed = new AtomicBoolean(true);

    /** Cached DatabaseMetaData. */
    private volatile IDatabaseMetaData m_databaseMetadata = null;

    /**
     * Constructs a ConnectionHandler.
     * 
     * @param connection
     *          The connection to wrap.
     * @param pooledConn
     *          The PooledConnection to notify when the connection is closed.
     */
    public ConnectionHandler(IJDBCConnection connection,
        IPooledConnection pooledConn) {
      // parentConn is null here because the superclass constructor substitutes this handler.
      super(connection, pooledConn, connection.getDSIConnection(), null);
    }

    /**
     * Notifies the PooledConnection object and closes the connection if the DSI
     * Connection object is closed.
     * 
     * @param e
     *          The error that occurred.
     */
    public void handleException(SQLException e) throws SQLException {

      // If the error caused the connection to close, then notify the
      // PooledConnection object and mark this handler closed.
      if (!getDSIConnection().isAlive()) {
        // getAndSet makes sure the pool is told only once, even if an error and a close race on
        // the same handle.
        if (!m_isClosed.getAndSet(true)) {
          getPooledConnection().onHandleError(e);
        }
      }
    }

    /**
     * Marks the connection handle closed, closes the wrapped connection's child
     * objects and notifies the PooledConnection.
     */
    @Override
    protected void invokeCloseMethod(Method method, Object[] args)
        throws Throwable {
      // If the connection is not closed, then close the wrapped connection's
      // child objects and notify the PooledConnection of the closed
      // ConnectionHandler.
      if (!m_isClosed.getAndSet(true)) {
        try {
          // Only the child objects are closed here; the wrapped connection stays open for the
          // pool. The finally notifies the pool even if closing the children throws.
          getWrapped().closeChildObjects();
        } finally {
          // Always notifyPooledConn if connection successfully marked closed.
          getPooledConnection().onHandleClose();
        }
      }
    }

    /**
     * Handles IConnectionHandle.open(), IConnectionHandle.forceClose(),
     * Connection.isClosed(), Connection.getMetaData(), and statements methods.
     * <ul>
     * <li>IConnectionHandle.open() opens the connection handle and returns
     * null.</li>
     * <li>Connection.isClosed() returns true once the handle is closed.</li>
     * <li>Connection.getMetaData() returns a IDatabaseMetaData object
     * wrapping the wrapped connection's IDatabaseMetaData.</li>
     * <li>statement methods return an statement wrapping the wrapped
     * connection's IJDBCStatement(Prepared).</li>
     * </ul>
     * 
     * Once the handle is closed, calls to any other non-Object methods result
     * in a connection closed error.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
      // Handle and return IConnectionHandle.open().
      if (method.equals(s_openMethod)) {
        // The handle starts closed, so the first open() succeeds. A second open() on an open
        // handle finds the flag already false and throws.
        if (!m_isClosed.getAndSet(false)) {
          throw ExceptionConverter.getInstance().toSQLException(
              JDBCMessageKey.CONNECTION_OPEN, getWrapped().getWarningListener(),
              ExceptionType.NON_TRANSIENT_CONNECTION);
        }
        return null;
      }

      // Handle and return IConnectionHandle.forceClose() closing the
      // underlying connection.
      if (method.equals(s_forceCloseMethod)) {
        // Checked before the closed test, so forceClose works on a closed handle too. It closes
        // the wrapped connection directly and skips invokeCloseMethod, so the flag and the pool
        // notification are untouched.
        getWrapped().close();
        return null;
      }

      // If the connection is already closed...
      if (m_isClosed.get()) {
        // open and forceClose are handled above, so they stay usable while the handle is closed.
        if (isCloseMethod(method, args)) {
          // Return null for Connection.close()
          return null;
        } else if (isIsClosedMethod(method, args)) {
          // Return true for Connection.isClosed()
          return Boolean.TRUE;
        } else if (method.getDeclaringClass() != Object.class) {
          // Throw exception for any other method not from Object.
          throw ExceptionConverter.getInstance().toSQLException(
              JDBCMessageKey.CONNECTION_CLOSED,
              getWrapped().getWarningListener(),
              getExceptionTypeForCloseException(method, args));
        } else {
          // For method from Object, just let reflection handle it to avoid
          // exception.
          return method.invoke(getWrapped(), args);
        }
      }

      // If method is Connection.getMetaData()...
      if (method.equals(s_getMetaDataMethod)) {
        // Two first calls at the same time may each build a wrapper; the later write is the one
        // kept.
        if (m_databaseMetadata == null) {
          // Wrap the returned object in an IDatabaseMetaData proxy.
          m_databaseMetadata = wrap(IDatabaseMetaData.class,
              super.invoke(proxy, method, args));
        }
        // The cache is never reset, so the same metadata wrapper is returned across later open and
        // close cycles of this handle.
        return m_databaseMetadata;
      }

      // Otherwise, let the super class invoke the method, then wrap a returned
      // statement: a PreparedStatement in a PreparedStatementHandler, any
      // other Statement in a plain handler.
      Object result = super.invoke(proxy, method, args);

      if (result != null) {
        // When several proxy interfaces declare the same method, the proxy hands invoke the Method
        // of the foremost interface. That is why getInterfaces order matters for this
        // declaring-class test and for the method.equals checks above.
        if (method.getDeclaringClass().equals(Connection.class)) {
          Class returnType = method.getReturnType();
          if (Statement.class.isAssignableFrom(returnType)) {
            assert IJDBCStatement.class.isAssignableFrom(result.getClass());

            if (PreparedStatement.class.isAssignableFrom(returnType)) {
              assert IJDBCPreparedStatement.class.isAssignableFrom(result
                  .getClass());

              // Passing the declared return type as a super interface puts it at the front of the
              // proxy's interfaces, so the proxy can be cast to it. A prepareCall result is a
              // CallableStatement, which is also a PreparedStatement, so it gets a
              // PreparedStatementHandler too.
              result = Proxy.newProxyInstance(result.getClass()
                  .getClassLoader(), getInterfaces(
                  IJDBCPreparedStatement.class, result, returnType),
                  new PreparedStatementHandler((IJDBCPreparedStatement) result,
                      getPooledConnection(), getDSIConnection(), this));
            } else {
              // A plain Statement gets no PreparedStatementHandler, so its errors reach only the
              // connection handler.
              result = wrap(IJDBCStatement.class, result);
            }
          }
        }
      }

      return result;
    }

    /**
     * Determines the ExceptionType for the CONNECTION_CLOSED exception thrown
     * by this APIs methods.
     * 
     * @param method
     *          The method being executed from the Connection interface.
     * @param args
     *          The arguments passed in when executing the above method.
     */
    private ExceptionType getExceptionTypeForCloseException(Method method,
        Object[] args) {
      // The Connection.setClientInfo method throws SQLClientInfoExceptions so
      // calls to it when the connection is closed throws one of these
      // excpetions as well in contrast to most other APIs.
      if ((method.getDeclaringClass() == Connection.class)
          && method.getName().equals("setClientInfo")) {
        // Callers of setClientInfo expect a SQLClientInfoException.
        return ExceptionType.CLIENT_INFO;
      }

      return ExceptionType.NON_TRANSIENT_CONNECTION;
    }
  }

  /**
   * InvocationHandler for PreparedStatementWrapper proxy instances.
   * 
   * Notifies the PooledConnection when the statement is closed on error.
   */
  private static class PreparedStatementHandler extends
      PooledConnObjectHandler<IJDBCPreparedStatement> {
    /**
     * Whether that statement was closed.
     */
    private boolean m_isClosed = false;

    /**
     * Constructs a PreparedStatementHandler.
     * 
     * @param statement
     *          The statement to wrap.
     * @param pooledConn
     *          The PooledConnection to notify when the statement is closed.
     * @param dsiConn
     *          The DSI Connection to notify when an error occurs.
     * @param parentConn
     *          The parent ConnectionHandler.
     */
    public PreparedStatementHandler(IJDBCPreparedStatement statement,
        IPooledConnection pooledConn, IConnection dsiConn,
        ConnectionHandler parentConn) {
      super(statement, pooledConn, dsiConn, parentConn);
    }

    /**
     * Marks the statement closed and notifies the PooledConnection.
     */
    @Override
    protected void invokeCloseMethod(Method method, Object[] args)
        throws Throwable {

      // The close is not forwarded to the wrapped statement. The pool receives it and decides what
      // happens to the statement.
      if (!m_isClosed) {
        try {
          // Notify PooledConnection object of the close with the wrapped
          // statement.
          getPooledConnection().onHandleStatementClose(getWrapped());
        } finally {
          // If exception thrown from above, still treat statement as closed to
          // avoid exceptions in future calls.
          m_isClosed = true;
        }
      }
    }

    /**
     * Notifies the PooledConnection object and closes the statement if the
     * wrapped statement is closed.
     * 
     * @param e
     *          The error that occurred.
     */
    public void handleException(SQLException e) throws SQLException {
      // If the error caused the statement to close and we haven't already
      // handled this close, then notify the PooledConnection object.
      if (!m_isClosed && getWrapped().isClosed()) {
        // Only a statement that the wrapped object itself reports as closed is handed to the pool
        // as failed.
        try {
          getPooledConnection().onHandleStatementError(getWrapped(), e);
        } finally {
          // If exception thrown from above, still treat statement as closed to
          // avoid exceptions in future calls.
          m_isClosed = true;
        }
      }
    }

    /**
     * Handles IJDBCStatment.isClosed().
     * 
     * Once the statement is closed, IJDBCStatment.isClosed() returns true and
     * calls to any other non-Object methods except close() result in a
     * statement closed error.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
      // After the statement is closed, close() stays a no-op, isClosed()
      // returns true and every other method not from Object throws a
      // statement closed exception.
      if (m_isClosed && !isCloseMethod(method, args)) {
        // A close() after close falls through to super.invoke and then to invokeCloseMethod, which
        // does nothing once the flag is set. Object methods also fall through.
        if (isIsClosedMethod(method, args)) {
          return Boolean.TRUE;
        }
        if (method.getDeclaringClass() != Object.class) {
          throw ExceptionConverter.getInstance().toSQLException(
              JDBCMessageKey.STATEMENT_CLOSED, getWrapped().getWarningListener(),
              ExceptionType.NON_TRANSIENT);
        }
      }

      // Results such as a ResultSet are wrapped by wrapCommon with this handler as their parent
      // statement.
      return super.invoke(proxy, method, args);
    }
  }

  /**
   * Returns a dynamic Connection wrapper proxy wrapping the given Connection.
   * 
   * @param connection
   *          The connection to wrap.
   * @param pooledConn
   *          The PooledConnection to notify when the connection is closed.
   * @return An IConnectionHandle proxy wrapping the connection.
   */
  public static IConnectionHandle wrapConnection(IJDBCConnection connection,
      IPooledConnection pooledConn) {
    // IConnectionHandle goes first so the proxy can be cast to it; the connection's other direct
    // interfaces follow.
    return (IConnectionHandle) Proxy.newProxyInstance(connection.getClass()
        .getClassLoader(), getInterfaces(IConnectionHandle.class, connection),
        new ConnectionHandler(connection, pooledConn));
  }

  /**
   * Returns an array of interfaces extracted from the given object instance.
   * The Class instance for the given class type <code>S</code> is moved to
   * the front of the returned array, and the given super interfaces are then
   * moved in front of it.
   * 
   * @param type
   *          The primary Class instance added to the returned array also which
   *          is removed from set of interfaces of the given object.
   * @param obj
   *          The object instance whose interfaces are queried.
   * @param superInterfaces
   *          Optional set of super interfaces and classes to move to the front
   *          of array.
   * @return Array of interfaces with the given super interfaces and S at the
   *         front of the array.
   */
  private static <S> Class<?>[] getInterfaces(Class<S> type, Object obj,
      Class<?>... superInterfaces) {
    // Get all the interfaces for the given object.
    List<Class<?>> interfaces = new ArrayList<Class<?>>(Arrays.asList(obj
        .getClass().getInterfaces()));

    // Place type, super interfaces, super classes, and any others in order in
    // array.
    interfaces.remove(type);
    // Each interface is removed before being inserted at index 0, so no interface appears twice;
    // Proxy rejects duplicate interfaces. Example: object interfaces [A, B, T], type T,
    // superInterfaces [X] gives [T, A, B], then [X, T, A, B]. Several superInterfaces end up in
    // reverse order, the last given first.
    interfaces.add(0, type);

    for (Class<?> superInterface : superInterfaces) {
      interfaces.remove(superInterface);
      interfaces.add(0, superInterface);
    }

    // Convert list to array and return.
    return interfaces.toArray(new Class<?>[interfaces.size()]);
  }

  /**
   * Constructs the wrapper object for the given wrapped object and dynamic
   * proxy calling interface.
   * 
   * @param wrapped
   *          The object being wrapped.
   * @param pooledConn
   *          The PooledConnection to notify when the object is closed.
   * @param dsiConn
   *          The DSI Connection to notify when an error occurs.
   * @param parentConn
   *          The parent ConnectionHandler.
   */
  protected PooledConnObjectHandler(T wrapped, IPooledConnection pooledConn,
      IConnection dsiConn, ConnectionHandler parentConn) {
    this(wrapped, pooledConn, dsiConn, parentConn, null);
  }

  /**
   * Constructs the wrapper object for the given wrapped object and dynamic
   * proxy calling interface.
   * 
   * @param wrapped
   *          The object being wrapped.
   * @param pooledConn
   *          The PooledConnection to notify when the object is closed.
   * @param dsiConn
   *          The DSI Connection to notify when an error occurs.
   * @param parentConn
   *          The parent ConnectionHandler.
   * @param parentStmt
   *          The parent PreparedStatementHandler.
   */
  protected PooledConnObjectHandler(T wrapped, IPooledConnection pooledConn,
      IConnection dsiConn, ConnectionHandler parentConn,
      PreparedStatementHandler parentStmt) {
    if ((wrapped == null) || (pooledConn == null) || (dsiConn == null)) {
      // Throwing null raises a NullPointerException, so all three arguments are required.
      throw null;
    }

    // If this object is the ConnectionHandler or PreparedStatementHandler the
    // use this object as the parent object.
    if (this instanceof ConnectionHandler) {
      // Handlers of these two kinds act as their own parent, so onWrappedException reaches their
      // handleException directly.
      assert parentConn == null;
      parentConn = (ConnectionHandler) this;
    } else if (this instanceof PreparedStatementHandler) {
      assert parentStmt == null;
      parentStmt = (PreparedStatementHandler) this;
    }

    // Initialize data members.
    m_wrapped = wrapped;
    m_pooledConn = pooledConn;
    m_dsiConn = dsiConn;
    m_parentConn = parentConn;
    m_parentStmt = parentStmt;
  }

  /**
   * Returns the wrapped object.
   * 
   * @return the wrapped object.
   */
  protected final T getWrapped() {
    return m_wrapped;
  }

  /**
   * Returns the PooledConnection to notify when this object is closed.
   * 
   * @return The PooledConnection to notify when this object is closed.
   */
  protected final IPooledConnection getPooledConnection() {
    return m_pooledConn;
  }

  /**
   * Returns the DSI Connection to notify when an error on the wrapped object
   * occurs.
   * 
   * @return The DSI Connection to notify when an error on the wrapped object
   *         occurs.
   */
  protected final IConnection getDSIConnection() {
    return m_dsiConn;
  }

  /**
   * Returns the parent ConnectionHandler, possibly this object.
   * 
   * @return The parent ConnectionHandler, possibly this object.
   */
  protected final ConnectionHandler getParentConn() {
    return m_parentConn;
  }

  /**
   * Returns the parent PreparedStatementHandler, possibly this object.
   * 
   * @return The parent PreparedStatementHandler, possibly this object.
   */
  protected final PreparedStatementHandler getParentStmt() {
    return m_parentStmt;
  }

  /**
   * Returns whether the given method is a call to close().
   * 
   * @param method
   *          The method to check.
   * @param args
   *          The arguments passed to the method.
   * 
   * @return Whether the given method is a call to close().
   */
  protected final boolean isCloseMethod(Method method, Object[] args) {
    // Method names are interned, so the name reference can be compared
    // directly.
    return ((method.getName() == "close") && ((args == null) || (args.length == 0)));
  }

  /**
   * Returns whether the given method is a call to isClosed().
   * 
   * @param method
   *          The method to check.
   * @param args
   *          The arguments passed to the method.
   * 
   * @return Whether the given method is a call to isClosed().
   */
  protected final boolean isIsClosedMethod(Method method, Object[] args) {
    // Method names are interned, so the name reference can be compared
    // directly.
    return ((method.getName() == "isClosed") && ((args == null) || (args.length == 0)));
  }

  /**
   * Performs the wrapped close operation for the given method.
   * 
   * Default implementation sends close to the wrapped object. However some of
   * the objects need custom handling for close, such as, connection's which
   * needs to notify pooled connection.
   * 
   * This method always assumes that isCloseMethod returns true for the given
   * method and arguments.
   * 
   * @param method
   *          The method being executed.
   * @param args
   *          The arguments passed to the method.
   */
  protected void invokeCloseMethod(Method method, Object[] args)
      throws Throwable {
    assert isCloseMethod(method, args);
    // Default implementation just passes along the close method to the wrapped
    // object.
    invokeOnWrapped(method, args);
  }

  /**
   * Sends the given method and arguments to the wrapped object.
   * 
   * @param method
   *          The method to send.
   * @param args
   *          The arguments passed to the method.
   */
  protected final Object invokeOnWrapped(Method method, Object[] args)
      throws Throwable {
    try {

      // A no-argument call arrives with args null, which Method.invoke accepts.
      return method.invoke(m_wrapped, args);
    } catch (InvocationTargetException e) {
      // Handle any SQLExceptions thrown from the underlying target object.
      Throwable cause = onWrappedException(e.getCause());
      // Rethrows the wrapped object's own exception rather than the reflective
      // InvocationTargetException, so callers see the original SQLException.
      throw cause;
    } catch (Exception e) {
      // Reflection failures other than the target throwing, such as access or argument errors,
      // surface unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Handles a SQLException from the underlying target object.
   * 
   * @param cause
   *          The exception thrown from the underlying target object.
   */
  private Throwable onWrappedException(Throwable cause) throws SQLException {
    // If the given exception is an SQLException, pass it to the parent
    // statement handler, if any, and to the parent connection handler so they
    // can check whether it closed the statement or connection.
    if (cause instanceof SQLException) {
      SQLException sqlException = (SQLException) cause;
      try {
        if (getParentStmt() != null) {
          getParentStmt().handleException(sqlException);
        }
      } finally {
        // Runs in finally, so the connection check still happens when the statement handler's
        // notification throws. Every handler built in this file carries a ConnectionHandler
        // parent, so this is not null for them.
        getParentConn().handleException(sqlException);
      }

    }

    return cause;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
   * java.lang.reflect.Method, java.lang.Object[])
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable {
    // Handle close method differently.
    if (isCloseMethod(method, args)) {
      // close() always yields null to the caller, whatever the close implementation does.
      invokeCloseMethod(method, args);
      return null;
    } else {
      Object result = invokeOnWrapped(method, args);

      return wrapCommon(result);
    }
  }

  /**
   * Wraps the given object of the given type.
   * 
   * @param type
   *          The component type of the object to wrap.
   * @param obj
   *          The object to wrap.
   */
  protected <S> S wrap(Class<S> type, Object obj) {
    // Throwing null raises a NullPointerException, so a null result cannot be wrapped.
    if (obj == null) {
      throw null;
    }

    // Get all the interfaces of the object and create a wrapper handler.
    return type.cast(Proxy.newProxyInstance(obj.getClass().getClassLoader(),
        getInterfaces(type, obj), new PooledConnObjectHandler<S>(
            type.cast(obj), getPooledConnection(), getDSIConnection(),
            getParentConn(), getParentStmt())));
  }

  /**
   * Wraps the given object if it implements one of the interfaces to wrap,
   * otherwise returns it unchanged.
   */
  private Object wrapCommon(Object obj) {
    if (obj != null) {
      // The first match in array order wins. An NClob also matches Clob, which comes earlier, so
      // Clob becomes the primary interface; getInterfaces still adds the object's other direct
      // interfaces.
      for (Class<?> type : s_interfacesToWrap) {
        if (type.isInstance(obj)) {
          return wrap(type, obj);
        }
      }
    }
    // null and objects of any other type pass through unwrapped.
    return obj;
  }
}
