package com.ellelia.jtest.parser.api;

import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.parser.api.common.IParsedUnit;

/**
 * Result of parsing one input.
 */
public interface IParsedUnitWrapper<T extends IParsedUnit> {

  /** @return <code>true</code> if the input was parsed */
  boolean isParsedSuccesfully();

  /** @return the parsed unit, <code>null</code> if parsing failed */
  T getParsedUnit();

  /** @return the parsed input */
  IResource getResource();
}
