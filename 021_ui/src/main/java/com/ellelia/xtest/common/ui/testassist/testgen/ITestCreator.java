package com.ellelia.xtest.common.ui.testassist.testgen;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.ui.testassist.model.IModelElement;
import com.ellelia.xtest.common.ui.testassist.model.IModelMethod;
import com.ellelia.xtest.common.ui.testassist.model.IModelUnit;

import java.util.Collection;

/**
 * Test generator for selected model elements.
 */
public interface ITestCreator {

  /**
   * Check if <code>element</code> is supported.
   * @param element checked model element
   * @param tags tags associated with <code>element</code>
   * @return <code>true</code> if test for <code>element</code> can be generated
   */
  public boolean isSupported( IModelElement element, Collection<String> tags );
  
  /**
   * Check if new test methods are appended at the end of the test source.
   * @return <code>true</code> if new test methods are appended at the end of the test source
   */
  public boolean isAppendMode( );
  
  /**
   * Return test class name for `testedClassName`.
   * @param testedClassName name of tested class
   * @param testedPackage package of tested class
   * @return test class name for `testedClassName`.
   */
  public String newTestClass( String testedClassName, String testedPackage );

  /**
   * Generate test for <code>element</code>.
   *
   * @param element input unit for which test should be generated
   * @param testElement test method
   * @param context test creator context
   * @param pm progress monitor
   * @return generated test source code
   */
  public String newTest( IModelUnit element,
                         IModelMethod testElement,
                       ITestCreatorContext context,
                       IProgressMonitor pm ) throws TestCreatorException;

}
