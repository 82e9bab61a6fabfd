/*
 * Holds a fixed start location and an optional end location for an exception block; both are set
 * once in construction and returned unchanged by the getters.
 */
package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

/**
 * Implementation of {@link IExceptionBlockSourceRangeProvider} interface.
 * 
 */
public final class ExceptionBlockSourceRangeProvider implements IExceptionBlockSourceRangeProvider {

  private static final long serialVersionUID = 1L;
  
  private final SourceLocation _startLocation;
  /**
   * Null when the single-argument constructor is used.
   */
  private final SourceLocation _endLocation;

  /**
   * Constructor.
   * @param startLocation starting position
   * @param endLocation ending position
   */
  public ExceptionBlockSourceRangeProvider( SourceLocation startLocation, SourceLocation endLocation ) {

    _endLocation = endLocation;
    _startLocation = startLocation;

  }

  /**
   * Constructor.
   * @param startLocation starting position
   */
  public ExceptionBlockSourceRangeProvider( SourceLocation startLocation ) {

    // Delegates with a null end, so getEndLocation returns null for such instances.
    this( startLocation, null );

  }

  @Override
  public SourceLocation getStartLocation() {

    return _startLocation;

  }

  @Override
  public SourceLocation getEndLocation() {

    // May be null; callers must check before use.
    return _endLocation;

  }

}
