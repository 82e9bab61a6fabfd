package com.ellelia.xtest.common.parallel;

/**
 * Abstract parallel job that works on arrays. All jobs inheriting from this class will work on
 * elements of the given array.
 * 
 */
public abstract class AbstractArrayParallelJob implements IParallelJob {

  private final Object[] _array;
  /**
   * Index of the next element syncInput hands out; it only grows, so each array element is handed
   * out exactly once.
   */
  private int _next;

  // //////////////////////////////////////////////////////////////////////
  // Protected constructor
  // //////////////////////////////////////////////////////////////////////

  /**
   * Constructs a new <code>ArrayParallelJob</code> which will work on elements
   * of the given array.
   */
  protected AbstractArrayParallelJob(Object[] array) {
    _array = array;
    _next = 0;
  }

  // //////////////////////////////////////////////////////////////////////
  // Overriden from IParallelJob interface methods
  // //////////////////////////////////////////////////////////////////////

  @Override
  public void initialize(ICollectionSynchronizer synchronizer) {
    // Do nothing.
  }

  @Override
  public boolean isAvailable() {
    // True while elements remain; a null or empty array is never available, and a null array
    // throws here.
    if (_next < _array.length) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean isFinished() {
    // The array is fixed, so the job is finished as soon as every element has been handed out.
    if (_next >= _array.length) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public Object syncInput() {
    // Post-increment returns the current element and then advances. The caller must check
    // isAvailable first, or this throws ArrayIndexOutOfBoundsException.
    return _array[_next++];
  }

  @Override
  public void syncOutput(Object output) {
    // Do nothing.
  }

}
