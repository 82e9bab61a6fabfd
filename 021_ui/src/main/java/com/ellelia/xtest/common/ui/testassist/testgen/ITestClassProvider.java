package com.ellelia.xtest.common.ui.testassist.testgen;

import com.ellelia.xtest.common.ui.testassist.model.IModelMethod;
import com.ellelia.xtest.common.ui.testassist.model.IModelUnit;

import java.util.List;

/**
 * Test provider for model elements.
 */
public interface ITestClassProvider {

  /**
   * Create test class for <code>element</code>.
   *
   * @param element model element
   * @param testCreator test creator
   */
  public IModelUnit createTestClass( IModelUnit element, ITestCreator testCreator )
    throws TestClassProviderException;

  /** Check if <code>element</code> is test class */
  public boolean isTestClass( IModelUnit element );

  /** Return list of test classes for model element <code>element</code> */
  public List<? extends IModelUnit> getTestClasses( IModelUnit element )
    throws TestClassProviderException;

  /** Return list of tests for model element <code>element</code> */
  public List<? extends IModelMethod> getTestMethods( IModelMethod element, IModelUnit testClass )
    throws TestClassProviderException;

  /** Return tested class for test class <code>element</code> */
  public IModelUnit getTestedClass( IModelUnit element )
    throws TestClassProviderException;

  /** Return tested method for test method <code>element</code> */
  public IModelMethod getTestedMethod( IModelMethod element, IModelUnit testClass )
   throws TestClassProviderException;
}
