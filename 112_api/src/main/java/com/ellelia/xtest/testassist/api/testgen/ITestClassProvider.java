package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;
import com.ellelia.xtest.testassist.api.model.IModelUnit;

import java.util.List;

/**
 * Provides tested and test methods and units.
 * Takes into account testing frameworks.
 */
public interface ITestClassProvider 
{
  /**
   * Creates and returns test class for provided unit.
   * @return the newly created test class
   * @throws TestClassProviderException
   */
  public IModelSourceUnit createTestClass( IModelUnit unit, ITestCreator creator, ITestsLocation testLocation ) 
    throws TestClassProviderException;
  
  /**
   * Retrieves test classes for given unit.
   * @return the list of test classes
   * @throws TestClassProviderException
   */
  public List<IModelSourceUnit> getTestClasses( IModelUnit unit, ITestsLocation testLocation ) 
    throws TestClassProviderException;
  
  /**
   * Retrieves test classes for given unit.
   * @return the list of test classes
   * @throws TestClassProviderException
   */
  public List<IModelSourceUnit> getTestClasses( IModelUnit unit, ITestCreator creator, ITestsLocation testLocation ) 
    throws TestClassProviderException;

  /**
   * Retrieves test methods for given method.
   * @return the list of test methods
   * @throws TestClassProviderException
   */
  public List<IModelMethod> getTestMethods( IModelMethod testedMethod, IModelUnit testUnit ) 
    throws TestClassProviderException;

  /**
   * Retrieves test methods who tests "this method".
   * @return the list of test methods
   * @throws TestClassProviderException
   */
  public List<IModelMethod> getHelpedTestMethods( IModelMethod method ) 
  throws TestClassProviderException;

  /**
   * Retrieves the tested class for a given test class, the inverse of getTestClasses for the same
   * tests location.
   */
  public IModelUnit getTestedClass( IModelUnit unit, ITestsLocation testLocation ) 
    throws TestClassProviderException;
  
  /**
   * Retrieves tested method for given test method.
   * @return the tested method
   * @throws TestClassProviderException
   */
  public IModelMethod getTestedMethod( IModelMethod testMethod, IModelUnit unit ) 
    throws TestClassProviderException;

  /**
   * Whether the unit is a test class under the given tests location.
   */
  public boolean isTestClass( IModelUnit testClass, ITestsLocation testLocation );

  /**
   * Whether the method is recognized as a test method by this provider.
   */
  public boolean isTestMethod( IModelMethod testMethod );
}
