package com.ellelia.xtest.flowanalysis.analyser;

/**
 * Listens to path growth and cancels a path once its size exceeds the current maximum. The maximum
 * can be raised or lowered while paths grow.
 */
public class PathLengthValidator extends PathGrowthListener implements IPathLengthValidator {

  protected int _maximumPathLength = 0;
  protected final PathBuildingInstruction _cancelInstruction;

  /**
   * Constructs a path length validator which cancels path growing after the path length exceeds the
   * given parameter. The path length is checked after each growth of the path.
   * @param maximumPathLength specified maximum path length
   */
  public PathLengthValidator( int maximumPathLength ) {
    this( maximumPathLength, PathBuildingInstruction.CANCEL_PATH_LENGTH );
  }

  /**
   * Constructs a path length validator which cancels path growing after the path length exceeds the
   * given parameter. The path length is checked after each growth of the path.
   * @param maximumPathLength specified maximum path length
   * @param cancellingInstruction the instruction that is used if the path exceeds the maximum
   * length
   */
  public PathLengthValidator( int maximumPathLength, PathBuildingInstruction cancellingInstruction ) {
    _maximumPathLength = maximumPathLength;
    _cancelInstruction = cancellingInstruction;
  }

  /** {@inheritDoc} */
  public void decreaseMaximumPathLength( int size ) {
    // No lower bound is enforced, so a negative maximum makes every path invalid.
    _maximumPathLength -= size;
  }

  /** {@inheritDoc} */
  public void increaseMaximumPathLength( int size ) {
    _maximumPathLength += size;
  }

  /** {@inheritDoc} */
  public boolean isPathValid( FlowPath path ) {
    // The bound is inclusive, so a path whose size equals the maximum is still valid. For example,
    // with a maximum of 10, size 10 continues and size 11 cancels.
    return path.getSize() <= _maximumPathLength;
  }

  /**
   * @return {@code CONTINUE_PATH} when path has not been too long, or
   * the cancelling instruction if the path is too long.
   */
  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {

    return isPathValid( event.getPath() )
      ? PathBuildingInstruction.CONTINUE_PATH
      : _cancelInstruction;
  }

}
