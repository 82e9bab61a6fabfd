package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

import java.util.Collection;

/**
 * Transition from a source region to target regions.
 */
public final class Transition {
  /**
   * Both fields store whatever is passed in, and the targets collection is kept by reference, not
   * copied.
   */
  private final Region _source;
  private final Collection<Region> _targets;

  /**
   * Constructor.
   *
   * @param source
   *          transition source.
   * @param targets
   *          transition targets.
   */
  public Transition(Region source, Collection<Region> targets) {
    _source = source;
    _targets = targets;
  }

  /**
   * Returns source of the transition.
   */
  public Region source() {
    return _source;
  }

  /**
   * Returns target(s) of the transition.
   */
  public Collection<Region> targets() {
    return _targets;
  }

  @Override
  public String toString() {
    return _source + " -> " + _targets;
  }
}
