package com.ellelia.xtest.common.ui.testassist.model;

/**
 * Named element of the test model whose lookups may fail with ModelException.
 */
public interface IModelElement {
   /**
    * Returns name visible in plain text, simple name
    */
   String getName() throws ModelException;

   /**
    * Returns name visible in plain text, qualified name
    */
   String getQName() throws ModelException;
}
