package com.ellelia.xtest.common;

/**
 * This is a thread safe queue mechanism intended to be used for
 * asynchronous event or command processing from the current thread.
 * This queue uses a single thread to service the queue, ensuring that
 * event ordering is preserved.  Once a subclass of this has been
 * instantiated, any object can be submitted to the
 * <tt>post(Object)</tt> method and the object will be passed into the
 * subclass's implementation of <tt>dispatch(Object)</tt>.
 * <p>
 * Exceptions from the <tt>dispatch</tt> method
 * will not stop event queue processing; exceptions are sent to the 
 * <tt>handleException</tt> method.
 * </p>
 */
public abstract class ProcessQueue {
  //
  // Linked list of the items waiting to be put in the queue.
  //
  private QueueItem _head;
  /**
   * post adds at the head and getNextEvent takes from the tail, giving first-in first-out order.
   */
  private QueueItem _tail;

  // The thread that pulls items out of the queue, and calls the dispatch(Object)
  // method. 
  private DispatchThread _dispatchThread;

  /**
   * Default constructor.
   */
  protected ProcessQueue() {
    this( "Queue.DispatchThread" ); //$NON-NLS-1$
  }

  /**
   * Constructor that allows setting the name of the thread used for
   * processing tasks in the queue.
   * @param name the name of the process thread used to process objects
   *             posted to this queue.
   */
  protected ProcessQueue( String name ) {
    // the queue thread
    _dispatchThread = new DispatchThread( name );
    // The thread starts inside the constructor, before any subclass constructor has run, so
    // dispatch may see fields a subclass has not set yet.
    _dispatchThread.start();
  }

  /**
   * Dispatches an event taken from the queue. Called on the queue's
   * dispatch thread.
   
   * @param event the event to be dispatched to the callback.
   */
  public abstract void dispatch( Object event ) throws Exception;

  /**
   * Subclasses have to implement this method to handle exceptions thrown
   * while dispatching events. Processing of further events continues.
   * 
   * @param th the exception that was thrown when dispatching the previous event.
   */
  public abstract void handleException( Throwable th );

  /**
   * Post an event on the queue, returning immediately to the caller.
   * The caller should be concerned about any events/information passed
   * to this method becoming stale before processing.
   * 
   * @param event the event to put into the queue.  Typically an object 
   *              describing the state of the object creating the event.
   */
  public synchronized void post( Object event ) {
    QueueItem item = new QueueItem( event );
    // Only the empty-to-non-empty transition notifies, because the single consumer waits only
    // while the queue is empty.
    if( _head == null ) {
      // added to head for first time
      _head = item;
      _tail = item;

      notifyAll(); // wake up those that are waiting
    }
    else { // added to head later
      // queue on head
      item._next = _head;
      _head._prev = item;
      _head = item;
    }
  }

  /**
   * Obtain the next event from the events queue.  This method is intended
   * to be used only by the queue processor (when the queue is empty, this
   * method will block). 
   * @return the next event in the queue.
   */
  synchronized private Object getNextEvent() {
    // Looping guards against spurious wakeups; interrupts are ignored, so this thread cannot be
    // stopped by interrupting it.
    while( _tail == null ) {
      try {
        wait();
      }
      catch( InterruptedException e ) {
        // swallow exception
      }
    }

    QueueItem item = _tail;
    if( _tail._prev != null ) {
      _tail._prev._next = null;
      _tail = _tail._prev;
    }
    else {
      _tail = null;
      _head = null;
    }
    // A posted null ends the dispatch loop, because run stops on a null event.
    return item._event;
  }

  //
  // Thread that processes the items in the queue.
  //
  private class DispatchThread extends Thread {
    /**
     * Creates the dispatch thread as a daemon thread, so it does not
     * keep the JVM alive.
     * @param name the name of the thread.
     */
    DispatchThread( String name ) {
      super( name );
      setDaemon( true );
    }

    @Override
    public void run() {
      // get the next event
      Object event;
      // The loop ends only if a null event was posted; otherwise the daemon thread runs until the
      // JVM exits.
      while( (event = getNextEvent()) != null ) {
        try {
          // dispatch the event to the callback
          dispatch( event );
        }
        catch( Throwable thr ) {
          // Even Errors are handed on here and the loop goes on, so one failing event never stops
          // later ones.
          handleException( thr );
        }
      }
    }
  }

  /**
   * Item stored in the queue.
   */
  private final static class QueueItem {
    private final Object _event;
    private QueueItem _next = null;
    private QueueItem _prev = null;

    private QueueItem( Object event ) {
      _event = event;
    }
  }

  /**
   * Code to test the queue mechanism.
   */
  public static void main( String[] args ) throws InterruptedException {
    ProcessQueue queue = new TestQueue();
    queue.post( new Integer( 1 ) );
    queue.post( new Integer( 2 ) );
    queue.post( new Integer( 3 ) );
    queue.post( new Integer( 4 ) );
    // Waits long enough for the four two-second dispatches to finish before posting more; the
    // daemon thread dies once main returns.
    Thread.sleep( 12000 );
    queue.post( new Integer( 6 ) );
    queue.post( new Integer( 7 ) );
    queue.post( new Integer( 8 ) );
    Thread.sleep( 12000 );
  }

  /**
   * An implementation of process queue for testing purposes. This queue just
   * sleeps for 2 seconds on every event.
   */
  private final static class TestQueue extends ProcessQueue {
    @Override
    public void dispatch( Object object ) throws InterruptedException {
      System.out.println( "dispatch: " + object );
      Thread.sleep( 2000 );
    }

    @Override
    public void handleException( Throwable t ) {
      t.printStackTrace();
    }
  }
}
