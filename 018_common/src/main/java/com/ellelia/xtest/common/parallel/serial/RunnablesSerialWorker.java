package com.ellelia.xtest.common.parallel.serial;

class RunnablesSerialWorker
  extends SerialWorker
{
  private final Runnable[] _runnables;
  private int              _nextRunnableIndex;

  //
  //
  //

  RunnablesSerialWorker( Runnable[] aRunnables,
                         SerialWorkplace aWorkplace )
  {
    // Runs without a progress monitor, so it can never be cancelled through one.
    super( null, aWorkplace );
    // Defensive copy of the caller's array.
    _runnables = aRunnables.clone();
    _nextRunnableIndex = 0;
  }

  //
  //
  //

  @Override
  void start()
  {
    if( isAllWorkFinished() ) {
      // Produces state to cancel work ASAP
      _state = STARTED | FINISHED;
    }
    else {
      // Next iteration will allow to start job
      _state = STARTED | READY;
    }
  }

  //
  //
  //

  @Override
  void work()
  {
    Runnable job = null;

    if( _error != null ) return;

    // Get next job
    job = getNextRunnable();
    if( job == null ) {
      return;
    }
    // Update flags
    _state |= WORKING;
    _state &= ~READY; // Additional protection

    if( _error == null ) {
      try {
        job.run();
      }
      catch( Throwable t ) {
        SerialWorkplace.LOGGER.error( t );
        _error = t;
      }
    }

    // Each call runs at most one runnable; any failure stops all of the remaining ones.
    if( _error != null || isAllWorkFinished() ) {
      // Produces state to cancel work ASAP
      _state = STARTED | FINISHED;
    }
    else {
      // Update flags
      _state &= ~WORKING;

      // Allows to start job if possible
      _state |= READY;
    }
  }

  //
  //
  //

  @Override
  void refreshState()
  {
    // from state allow to extend work in case there is additional input collection in third party
    if( (_state & READY) == 0 ) {
      // Becomes finished only after every runnable has been handed out; READY blocks this check
      // until work() clears it.
      if( isAllWorkFinished() ) {
        _state |= FINISHED;
      }
    }
  }

  //
  //
  //

  private Runnable getNextRunnable()
  {
    if( _nextRunnableIndex < _runnables.length ) {
      return _runnables[_nextRunnableIndex++];
    }

    return null;
  }

  private boolean isAllWorkFinished()
  {
    if( _nextRunnableIndex >= _runnables.length ) {
      return true;
    }

    return false;
  }

}
