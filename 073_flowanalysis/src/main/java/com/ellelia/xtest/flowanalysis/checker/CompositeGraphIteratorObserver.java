package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.io.File;

/**
 * This composite {@link IGraphIteratorObserver} aggregates several <code>IGraphIteratorObserver</code>s.<p/> It is
 * useful when an analyzing method wants to use several listeners.
 */
public class CompositeGraphIteratorObserver implements IGraphIteratorObserver {

  /**
   * Observers are notified in array order. The array passed in is stored, not copied.
   */
  private IGraphIteratorObserver[] _graphIteratorObserver;

  /**
   * Creates observer as aggregation of the specified observers.
   *
   * @param graphIteratorObserver observers to register
   */
  public CompositeGraphIteratorObserver( IGraphIteratorObserver... graphIteratorObserver ) {
    // With no arguments, notifications do nothing. A null element throws when it is reached.
    _graphIteratorObserver = graphIteratorObserver;
  }

  /**
   * Notifies all aggregated observers about starting analysis of the specified array of method identifiers.
   *
   * @param input The input under analysis
   * @param aIdentifiers array of method identifiers
   */
  @Override
  public void onStart( ITestableInput input, ICfgIdentifier[] aIdentifiers ) {
    // An exception from one observer stops the observers after it from being notified.
    for( IGraphIteratorObserver graphIteratorObserver : _graphIteratorObserver ) {
      graphIteratorObserver.onStart( input, aIdentifiers );
    }
  }

  /**
   * Notifies all aggregated observers about finished analysis of the specified input.
   *
   * @param input The input under analysis
   * @param file file of the testable input
   */
  @Override
  public void onFinished( ITestableInput input, File file ) {
    for( IGraphIteratorObserver graphIteratorObserver : _graphIteratorObserver ) {
      graphIteratorObserver.onFinished( input, file );
    }

  }

}
