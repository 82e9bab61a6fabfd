package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.model.IModelElement;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

import java.util.List;

/**
 * Generates test class headers, setup code and test methods for one testing framework. Output is
 * returned as lines of Java source, not written to a file.
 */
public interface ITestCreator
{
  /**
   * @param element_i - element to check for test
   * @param kind - test kind for which possibility of test is checked
   */
  public boolean isSupported( IModelElement element_i, String kind );
  
  /**
   * @param testUnit - existing test we identified by name (based on naming pattern)  
   * @return <code>true</code> if testUnit is recognized as own test class, else returns <code>false</code>
   */
  public boolean owns( IModelUnit testUnit ); 

  /**
   * Generates a new test class head text lines with test class name, modifiers, superclass etc. 
   * If <code>suggestedTestClassName_i</code> is <code>null</code> or empty 
   * than the test creator creates class name itself.     
   * @param unitToTest 
   * @param suggestedTestClassName_i - test class name provided by user. 
   * @param progressMonitor
   * @return new test class lines
   * @throws TestCreatorException
   */
  public List<String> newTestClass( IModelUnit unitToTest, String suggestedTestClassName_i, IProgressMonitor progressMonitor)
      throws TestCreatorException;

  /**
   * Sets up the test class before new test code for methods 
   * in list <code>methods_i</code> is inserted.
   * @param unit_i
   * @param methods_i
   * @param config
   * @param preconditions
   * @param generationContext_i
   * @throws TestCreatorException
   */
  public List<String> setupTestClass( IModelUnit unit_i, List<? extends IModelMethod> methods_i, 
      ITestCreatorConfig config, ITestPreconditions preconditions, ITestGenerationContext generationContext_i )
      throws TestCreatorException;

  /**
   * Generates test code.
   * @param testedUnit_i - unit containing the tested method
   * @param methodToTest - method to create test for
   * @param preconditions_i - information how to make all needed preconditions to test the methodToTest 
   * @param config_i - test creation configuration
   * @param generationContext_i - context of test generation process
   * @param monitor_i - cancellation and progress monitor
   * @return new test text content (may have many lines) 
   * @throws TestCreatorException 
   */
  public List<String> newTest(IModelUnit testedUnit_i, IModelMethod methodToTest, ITestPreconditions preconditions_i, 
                              ITestCreatorConfig config_i, ITestGenerationContext generationContext_i, IProgressMonitor monitor_i) throws TestCreatorException;
  
  /**
   * Provides rules of test creation, tipically fixed for given testing framework.
   */
  public ITestCreationRules getRules();

}
