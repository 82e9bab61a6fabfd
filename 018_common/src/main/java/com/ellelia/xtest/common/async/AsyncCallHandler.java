package com.ellelia.xtest.common.async;

import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * This class encapsulates behavior of calls following the Asynchronous Call Pattern
 * (ACP).
 * 
 * <p>
 * Instances of this class constitute a container for following kinds of data:
 * <ul>
 * <li>asynchronous call data - instance of the <code>ICallable</code>
 * object implementing actual logic to perform;</li>
 * <li>asynchronous call invocation data - instance of the <code>AsyncParams</code>
 * object describing whether the call must be executed synchronously and
 * which callbacks to notify; and</li>
 * <li>asynchronous call results - instance of the <code>AsyncResult</code>
 * object.</li> 
 * </ul>     
 */
public class AsyncCallHandler<T> {
  
  /**
   * Constructs new <code>AsyncCallHandler</code> instance.
   * 
   * @param callable
   *        <code>ICallable</code> implementation holding data for
   *        performed asynchronous call.
   * @param params     
   *        Parameters of asynchronous call.      
   */
  public AsyncCallHandler( ICallable<T> callable, AsyncParams<T> params ) {
    // The wait flag and the callbacks are copied once here, so callbacks added to params after
    // construction are not notified.
    _bWaitToFinish = params.isWaitToFinish();
    _callable = callable;
    _aCallbacks = params.getCallbacks();
    _result = new AsyncResult<>();
  }
  
  /**
   * This method is used to initiate the call described by the <code>this</code>
   * instance. Whether the call is performed in a separate thread or not 
   * is defined by the <code>AsyncParams</code> instance given in the constructor.
   * Returned result must be treated as a <i>reactive</i> one, meaning it must
   * be carefully processed as it may be not completed at the time it is returned. 
   * 
   * @return
   *        Result of the asynchronous call described by this instance. It may be not 
   *        complete when returned to caller if the requested call was asynchronous.
   */
   public AsyncResult<T> invoke() {
     // Index 2 skips getCallerName and invoke, naming the method that called invoke; the stack
     // walk costs time, so it runs only when profiling is verbose.
     String sCallerName = Profiler.isVerboseEnabled() ? getCallerName( 2 ) : "?"; 
     if( _bWaitToFinish ) {
       boolean bMainThread = isMainThread();
       // In tests a blocking call on the thread named "main" is expected and is not warned about.
       if( bMainThread && !UTesting.get() ) {
         LOGGER.warn( "Blocking method called from main thread!" );
       }
       // A synchronous call runs on the caller's thread, so the result is already completed when
       // it is returned.
       doCall( bMainThread ? sCallerName + " [main]" : sCallerName );
       return _result;
     }

     // The meter covers only the thread start, not the call itself, which doCall measures
     // separately.
     PerformanceMeter mater = Profiler.getProfiler( PROFILER_IDENTIFIER ).getMeter( AsyncCallHandler.class, "AsyncCallHandler.startThread" );  
     mater.start();

     // no result thrown as it will be completed asynchronously anyway!
     Thread asyncThread = new Thread( "AsyncThread: " + sCallerName ) {
       @Override
       public void run() {  
         try {
           // doCall already stores a Throwable from the callable; this catch logs anything that
           // escapes, such as a profiler failure, so the thread does not die silently.
           doCall( sCallerName );
         } catch( Throwable t ) {
           Logger.getLogger().error( t );
         }
       }
     };
     // Daemon threads do not keep the JVM alive when a pending call is still running at shutdown.
     asyncThread.setDaemon( true );
     asyncThread.start();

     mater.stop();

     return _result;
   }
  
  /**
   * Initiates actual call, stores its response or throwable and notifies the callbacks.
   * 
   * @param sCallerId
   *        Profiler data identifying this call.
   */
  protected void doCall( String sCallerId ) {
    PerformanceMeter mater = Profiler.getProfiler( PROFILER_IDENTIFIER ).getMeter( AsyncCallHandler.class, sCallerId );
    mater.start();

    T response = null;
    Throwable throwable = null;
    // Any Throwable, including Errors, is captured in the result rather than propagated, so
    // callbacks always run.
    try {
      response = _callable.call();
    } catch( Throwable thr ) {
      throwable = thr;
    }

    // The response and the throwable are stored before completion, because setCompleted wakes
    // waiters and notifies callbacks.
    _result.setResponse( response );
    _result.setThrowable( throwable );
    _result.setCompleted( _bWaitToFinish, _aCallbacks );
    
    mater.stop();
  }

  /** True if this instance will be calling callback synchronously */
  public final boolean isWaitToFinish() {
    return _bWaitToFinish;
  }

  /**
   * Returns <code>AsyncResult</code> used by this instance to store response.
   */
  public AsyncResult<T> getInternalResult() {
    return _result;
  }

  protected String getCallerName( int level ) {
    String sThreadName = Thread.currentThread().getName();
    // The stack is taken inside this method, so index 0 is getCallerName itself and level counts
    // frames above it.
    StackTraceElement[] aElements = new Throwable().getStackTrace();
    if( aElements.length < level + 1 ) {
      LOGGER.warn( "Stack trace too short! Expected at least " + (level + 1) + "Elements. Got: " + aElements.length );
      return sThreadName;
    }

    StackTraceElement element = aElements[ level ];

    // format: <class>.<method>:<line>
    String sClass = element.getClassName();
    // The package prefix is stripped, for example "a.b.Foo" becomes "Foo", giving "Foo.bar:42".
    int nameIdx = sClass.lastIndexOf( '.' );
    if( nameIdx > 0 ) {
      sClass = sClass.substring( nameIdx + 1 );
    }
    
    String sMethod = element.getMethodName();

    int line = element.getLineNumber();

    StringBuffer sb = new StringBuffer();
    sb.append( sClass );
    sb.append( '.' );
    sb.append( sMethod );
    sb.append( ':' );
    sb.append( String.valueOf( line ) );

    return sb.toString();
  }

  private static boolean isMainThread() {
    // The thread name is compared, so any thread named "main" counts as the main thread.
    return "main".equals( Thread.currentThread().getName() );
  }

  final private boolean _bWaitToFinish;
  final private ICallable<T> _callable;
  final private IAsyncCallback<T>[] _aCallbacks;
  
  protected final AsyncResult<T> _result;

  /** Logger */
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( AsyncCallHandler.class );
  private static final String PROFILER_IDENTIFIER = "Async Call Profiler";

}
