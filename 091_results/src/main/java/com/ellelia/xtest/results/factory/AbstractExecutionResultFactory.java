/*
 * Adds nothing to AbstractRegisterableStoragesResultFactory; it only names a separate
 * execution-result subtype.
 */
package com.ellelia.xtest.results.factory;

public abstract class AbstractExecutionResultFactory extends AbstractRegisterableStoragesResultFactory {

  protected AbstractExecutionResultFactory() {}

}
