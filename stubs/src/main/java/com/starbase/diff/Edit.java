/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.diff;

/**
 * One run of a comparison: 0 unchanged, 1 added, 2 deleted, 3 changed lines. Positions are 1-based and
 * inclusive (an empty run ends one line before it starts).
 */
public class Edit {

  private final int _action;
  private final int _startSource;
  private final int _endSource;
  private final int _startTarget;
  private final int _endTarget;

  Edit( int action, int startSource, int endSource, int startTarget, int endTarget ) {
    _action = action;
    _startSource = startSource;
    _endSource = endSource;
    _startTarget = startTarget;
    _endTarget = endTarget;
  }

  public int getAction() {
    return _action;
  }

  public int startSource() {
    return _startSource;
  }

  public int endSource() {
    return _endSource;
  }

  public int startTarget() {
    return _startTarget;
  }

  public int endTarget() {
    return _endTarget;
  }
}
