package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.testassist.api.model.IModelUnit;

/**
 * Computes where tests live: project, source folder, package and class name, derived from a
 * location pattern and the test kind rules.
 */
public interface ITestsLocation
{
  /**
   * Supplies the pattern used when the user has set none for the project.
   */
  interface IDefaultLocationPatternProvider {
    
    /**
     * @return default tests location pattern if user didn't set any.
     */
    public String getDefaultLocationPattern( IProject project );
  }

  /**
   * @return <code>true</code> if this tests location is not customized by user but default.
   */
  boolean isDefault();
  
  /**
   * @param item_i
   * @return the tests location pattern calculated for <code>item_i</code>.
   * The pattern may be modified based on the test type passed by <code>rules_i</code>
   */
  String getTestLocation( IModelUnit item_i, ITestCreationRules rules_i );
  
  /**
   * @param item_i
   * @return the tested unit location pattern calculated for <code>item_i</code>
   * The pattern may be modified based on the test type passed by <code>rules_i</code>
   */
  String getTestedUnitLocation( IModelUnit item_i, ITestCreationRules rules_i );

  /**
   * @param item_i
   * @return tests source folder full path
   * The pattern may be modified based on the test type passed by <code>rules_i</code>
   */
  String getTestSourceFolder( IModelUnit item_i, ITestCreationRules rules_i );

  /**
   * @param item_i
   * @return a tests package name
   * The pattern may be modified based on the test type passed by <code>rules_i</code>
   */
  String getTestPackage( IModelUnit item_i, ITestCreationRules rules_i );

  /**
   * @param item_i
   * @return a tests project name
   * The pattern may be modified based on the test type passed by <code>rules_i</code>
   */
  String getTestProjectName( IModelUnit item_i, ITestCreationRules rules_i );

  /**
   * @param item_i
   * @return the test class name
   * The pattern may be modified based on the test type passed by <code>rules_i</code>
   */
  String getTestClassName( IModelUnit item_i, ITestCreationRules rules_i );

  /**
   * Inverse mapping from a test class name back to the tested project name.
   */
  public String getTestedProjectName(String testClassName_i);
  
  /**
   * Inverse mapping from a test class name back to the tested class name.
   */
  public String getTestedClassName(String testClassName_i);

  /**
   * @return current tests location pattern
   */
  String getTestsLocationPattern();
  
  /**
   * Get test project name.
   * @param project_i the desired project to get test project name.
   * @param defaultPatternProvider_i the default pattern provider, which is used to get default pattern if it is unavailable.
   * @return test project name.
   */
  String getTestProjectName( IProject project_i, IDefaultLocationPatternProvider defaultPatternProvider_i );
  
  /**
   * Get source folder of test.
   * @param project_i the desired project.
   * @param unitPackage_i the desired package;
   * @param defaultPatternProvider_i the default pattern provider, which is used to get default pattern if it is unavailable.
   * @return source folder path.
   */
  String getTestSourceFolder( IProject project_i, String unitPackage_i, IDefaultLocationPatternProvider defaultPatternProvider_i );
}
