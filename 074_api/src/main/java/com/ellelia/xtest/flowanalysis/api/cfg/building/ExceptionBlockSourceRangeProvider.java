package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;

/**
 * The most generic implementation of {@link IExceptionBlockSourceRangeProvider}.
 */
public final class ExceptionBlockSourceRangeProvider implements IExceptionBlockSourceRangeProvider {

  private static final long serialVersionUID = 1L;

  private final SourceLocation _startLocation;
  private final SourceLocation _endLocation;

  /**
   * Class constructor.
   * @param startLocation The start location of the exception block.
   */
  public ExceptionBlockSourceRangeProvider( SourceLocation startLocation, //
                                            SourceLocation endLocation ) {
    // The end location may be null; see the single-argument constructor.
    _endLocation = endLocation;
    _startLocation = startLocation;
  }

  /**
   * Constructor for instances without end locations.
   */
  public ExceptionBlockSourceRangeProvider( SourceLocation startLocation ) {
    this(startLocation, null);
  }

  @Override
  public SourceLocation getStartLocation() {
    return _startLocation;
  }

  @Override
  public SourceLocation getEndLocation() {
    return _endLocation;
  }

}
