package com.ellelia.xtest.results.factory;

/**
 * Abstract base class for result factories producing coding standards results.
 */
public abstract class AbstractCodingStandardsResultFactory extends AbstractRegisterableStoragesResultFactory {

  /**
   * Only subclasses can construct this; it adds no members of its own to the registerable storages
   * base.
   */
  protected AbstractCodingStandardsResultFactory() {}

}
