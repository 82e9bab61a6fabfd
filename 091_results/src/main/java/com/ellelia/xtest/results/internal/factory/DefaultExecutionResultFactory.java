package com.ellelia.xtest.results.internal.factory;

import com.ellelia.xtest.results.factory.AbstractExecutionResultFactory;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.results.xml.ExecutionViolationStorage;
import com.ellelia.xtest.results.xml.FunctionalViolationStorage;

/**
 * Factory of the execution results (execution and functional test violations); storages of other
 * execution violations (e.g. unit test violations) are registered as services.
 */
public class DefaultExecutionResultFactory extends AbstractExecutionResultFactory {

  public static final String ID = "com.ellelia.xtest.checkers.api.execution.factory"; //$NON-NLS-1$

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getOwnerId() {
    // The owner id comes from the scope factory, so both default factories report the same owner.
    return DefaultScopeResultFactory.OWNER_ID;
  }

  @Override
  protected IViolationXmlStorage[] createViolationStorages() {
    // A new array with new storage instances is built on every call.
    return new IViolationXmlStorage[] { new ExecutionViolationStorage(), new FunctionalViolationStorage() };
  }

}
