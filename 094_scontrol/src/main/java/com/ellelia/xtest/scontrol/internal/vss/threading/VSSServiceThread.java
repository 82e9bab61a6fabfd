/*
 * Runs reflective method calls one at a time on a single daemon thread while each caller blocks
 * until its own call finishes. getInstance lazily creates and starts the thread, and starts a new
 * one if the previous thread has died. addRequest puts a Request on an unbounded FIFO queue, and
 * run takes and processes the requests in arrival order. Each Request stores either the return
 * value or the thrown cause and then releases a one-shot latch. getResult waits on that latch,
 * then returns the value or rethrows the failure as a SourceControlException.
 */
package com.ellelia.xtest.scontrol.internal.vss.threading;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The single thread responsible for invoking VSS methods
 */
final class VSSServiceThread extends Thread {

  /**
   * Current service thread, read and replaced only inside the synchronized getInstance.
   */
  private static VSSServiceThread  _thread  = null;
  private final BlockingQueue<Request> _requests = new LinkedBlockingQueue<Request>();

  private VSSServiceThread() {
    // VSSThreadProxy.invokeRequired compares the current thread's name against this name to tell
    // whether code is already running here.
    setName( VSS_SERVICE_THREAD_NAME );
    // Daemon, so an idle thread blocked in take does not keep the JVM alive.
    setDaemon( true );
  }

  static synchronized VSSServiceThread getInstance() {
    // A thread whose run loop has ended is replaced by a new thread with its own empty queue.
    if( _thread == null || ! _thread.isAlive() ) {
      _thread = new VSSServiceThread();
      _thread.start();
    }
    return _thread;
  }

  Request addRequest( Object instance, Method method, Object[] args ) {
    Request request = new Request( instance, method, args );
    // Never blocks, because the queue is unbounded; the caller waits later in getResult.
    _requests.add( request );
    return request;
  }

  // inherit DocComment
  @Override
  public void run() {
    try {
      while( true ) {
        // take blocks until a request arrives. process catches everything the invocation throws,
        // so the loop ends only on something like an interrupt during take.
        Request request = _requests.take();
        request.process();
      }
    } catch( Throwable e ) {
      // The thread dies here, and the next getInstance call starts a replacement.
      Logger.getLogger().warn( "Thread terminated: " + e.getMessage() );
    }
  }

  static class Request {

    private final Object         _instance;
    private final Method         _method;
    private final Object[]       _args;
    private Object               _result    = null;
    private Throwable            _throwable = null;
    /**
     * Counted down exactly once, in process. Returning from await guarantees that the writes to
     * _result and _throwable are visible to the waiting caller.
     */
    private final CountDownLatch _doneSignal = new CountDownLatch( 1 );

    public Request( Object instance, Method method, Object[] args ) {
      _instance = instance;
      _method = method;
      _args = args;
    }

    void process() {
      Logger.getLogger().debug( "VSSServiceThread.invoke[" + _method.getName() + "]..." );
      try {
        _result = _method.invoke( _instance, _args );

      } catch( InvocationTargetException e ) {
        // Unwraps the reflection wrapper so the caller sees the exception the target method itself
        // threw.
        _throwable = e.getTargetException();
      } catch( Throwable thr ) {
        _throwable = thr;
      } finally {
        Logger.getLogger().debug( "VSSServiceThread.invoke[" + _method.getName() + "]: " + _result );
        // In finally, so the waiting caller is released even when the invocation fails.
        _doneSignal.countDown();
      }
    }

    Object getResult() throws SourceControlException {
      try {
        _doneSignal.await();
      } catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
        // An interrupted wait is reported as a failure, although the request stays queued and may
        // still run on the service thread.
        _throwable = e;
      }

      if( _throwable != null ) {
        throw getSControlException( _throwable );
      }
      return _result;
    }

    /**
     * A SourceControlException passes through unchanged. A VSSException keeps its message and
     * becomes an explained exception only when isExplainable is true. Anything else is wrapped
     * with its own message.
     */
    private static SourceControlException getSControlException( Throwable throwable ) {
      if( throwable instanceof SourceControlException ) {
        return (SourceControlException)throwable;
      } else if( throwable instanceof VSSException ) {
        VSSException vsse = (VSSException)throwable;
        if( vsse.isExplainable() ) {
          return new ExplainedSourceControlException( vsse.getMessage(), vsse );
        } else {
          return new SourceControlException( vsse.getMessage(), vsse );
        }
      } else {
        return new SourceControlException( throwable.getMessage(), throwable );
      }
    }
  }

  public static final String VSS_SERVICE_THREAD_NAME = "VSS Service Thread";
}
