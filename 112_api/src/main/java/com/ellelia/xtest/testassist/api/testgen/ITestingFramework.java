package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.testassist.api.flow.reader.IInputDataReader;
import com.ellelia.xtest.testassist.api.launching.ITrackedInvocationLocator;
import com.ellelia.xtest.testassist.api.model.IModelImport;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;

/**
 * Service describing one testing framework: its identity, its test creators, and how to recognize
 * its tests and imports.
 */
public interface ITestingFramework extends IParasoftService {
  
  /**
   * @return technical testing framework identifier
   */
  public String getId();
  
  /**
   * @return user friendly testing framework name  
   */
  public String getName();
  
  /**
   * @return test generator for tests of normal, non factory type.
   */
  public ITestCreator getTestCreator();
  
  /**
   * @return test generator for parameterized tests.
   */
  public ITestCreator getParameterizedTestCreator();
  
  /**
   * @return test creator configuration for factories 
   */
  public ITestCreatorConfig getFactoryConfig();
  
  /**
   * @return the input data reader that provides test data instantiation expressions code lines for the application.
   */
  public IInputDataReader getInputDataReader();
  
  /**
   * @return locator of methods that this testing framework is going to track for input data flow.
   */
  public ITrackedInvocationLocator getTrackedInvocationLocator();
  
  /**
   * @return <code>true</code> if related testing framework is for normal development of desktop appplications.
   * Return <code>false</code> when related testing framework is targeted for applications server, embedded systems
   * and so on.
   */
  public boolean isApplicationFramework();

  /**
   * @return <code>true</code> iff <code>xtimport_i</code> is testing framework import declaration
   */
  public boolean isFrameworkImport( IModelImport xtimport_i ) throws ModelException;
  
  /**
   * @return <code>true</code> iff <code>unit_i</code> is declaration of a test class.
   */
  public boolean isTestClass( IModelUnit unit_i ) throws ModelException;

  /**
   * @return <code>true</code> iff <code>method_i</code> is declaration of a test method.
   */
  public boolean isTestMethod( IModelMethod method_i ) throws ModelException;
 
  /**
   * @return the key of license feature which is required for this testing framework or null
   */
  public String getLicenseFeature();
}
