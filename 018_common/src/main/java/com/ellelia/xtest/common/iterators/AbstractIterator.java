package com.ellelia.xtest.common.iterators;

import com.ellelia.xtest.common.ParasoftRuntimeExitException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract iterator framework.
 * 
 *
 * 
 */
public abstract class AbstractIterator<T> implements Iterator<T>
{
  // variables ------------------------------------------------------------------------------------
  
  /** Content to be returned on next iteration */
  protected T _nextToReturn = null;
  /** Safe iteration mode flag */
  private boolean _bSafeMode = false;
  /** Did call {@link #iterationEnded()}. */
  private boolean _bIterationEndedCalled = false; 
  /** Did call {@link #iterationStarted()} */
  private boolean _bIterationStartedCalled = false; 
  
  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates abstract iterator.
   */
  protected AbstractIterator()
  {
  }
  
  // methods --------------------------------------------------------------------------------------

  /**
   * Returns next element in the iteration. 
   * This method is used and called by the framework. After calling
   * <code>hasNext</code>, this method returns following element in the chain
   * of iterators. After calling <code>next</code>, this method is called in
   * case there is no previous element are stored and to find next element.
   * If an <code>Exception</code> occurs (<code>RuntimeException</code> or 
   * <code>Error</code>) and safe mode is set (<code>setSafeMode</code>)
   * null is returned.
   * 
   * @return The next element in the chain or <code>null</code> if no next
   *         element exists.
   * 
   * @see #setSafeMode(boolean)
   */
  protected abstract T fetchNext();

  /**
   * Notifies that the iteration has been started.
   * Will be called before first invocation of {@link #fetchNext()}.
   */
  protected void iterationStarted() { /* do nothing */ }
  
  /**
   * Notifies that the iteration has ended.
   * Will be called after last invocation of {@link #fetchNext()}, when it returns <code>null</code>.
   */
  protected void iterationEnded() { /* do nothing */ }
  
  /**
   * A null from fetchNext marks the end, so elements can never be null. A fetched element is
   * cached until next() takes it, so repeated hasNext calls fetch only once.
   */
  @Override
  public final boolean hasNext() 
  {
    if( _nextToReturn != null ) { return true; }

    // iterationStarted runs once, before the first fetch, even when the iteration turns out to be
    // empty.
    if( !_bIterationStartedCalled ) {
      _bIterationStartedCalled = true;
      iterationStarted();
    }

    // After the end, every hasNext call runs fetchNext again, so fetchNext must keep returning
    // null once exhausted.
    _nextToReturn = fetchNextImpl();
    // iterationEnded runs at most once, at the first null.
    if( _nextToReturn == null && !_bIterationEndedCalled ) {
      _bIterationEndedCalled = true;
      iterationEnded();
    }

    return _nextToReturn != null;
  }
  
  @Override
  public final T next()
  {
    // A successful hasNext leaves the element cached in _nextToReturn.
    if( !hasNext() ) { throw new NoSuchElementException(); }
    
    if( _nextToReturn != null ) {
      // remember temporary content
      T toReturn = _nextToReturn;
      // set temp to null
      _nextToReturn = null;
      // return temp content
      return toReturn;
    }
    
    return fetchNextImpl();
  }
  

  
  @Override
  public final void remove()
  {
    // In safe mode remove does nothing instead of throwing.
    if( !_bSafeMode ) {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Sets safe iteration mode. When set to true all the unchecked and errors
   * occurring when fetching next value are caught and <code>null</code> value
   * is returned instead.
   * 
   * @param bSafeMode {@code true} if iteration should be protected against
   *          exceptions, {@code false} to rethrow exceptions thrown during 
   *          iteration 
   */
  public void setSafeMode( boolean bSafeMode ) {
    _bSafeMode = bSafeMode;
  }
  
  private T fetchNextImpl()
  {
    // In safe mode a failure in fetchNext is logged and taken as the end of iteration, so hasNext
    // returns false and iterationEnded still runs.
    if( _bSafeMode ) {
      try {
        // ParasoftRuntimeExitException is caught before RuntimeException and rethrown, so safe
        // mode never swallows it; other runtime exceptions and Errors are logged.
        return fetchNext();
      
      } catch( ParasoftRuntimeExitException pree ) {
        // allow to exit
        throw pree;
      
      } catch( RuntimeException re ) {
        Logger.getLogger().fatal( re );
        
      } catch( Error err ) {
        Logger.getLogger().fatal( err );
      }
      
      return null;
    
    } else {
      return fetchNext();
    }
  }
}
