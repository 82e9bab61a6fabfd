package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.List;
import java.util.Properties;

/**
 * This interface provides several methods
 *  generating {@link com.ellelia.xtest.common.api.ITestableInput} instances using various inputs.
 *
 */
public interface ILocationMatcher
{

  /**
   * Returns testable based on project location.
   * @param loc Location representing a project.
   * @param recurse The indicator for the search location being recursive.
   * @return Testable instance representing project location or its subcomponent.
   * @throws LocationsException If searched location not found.
   */
  ITestableInput matchLocation( Properties loc, boolean recurse ) throws LocationsException;

  /**
   * Returns the combined input, which is not necessary any of specified currInputs. All this information
   * about specified currInputs will be available in new combined input returned by this call.
   * @param currInputs Inputs to be combined.
   * @param srcFileLines File lines to be used for input creation.
   * @param srcCodeTxt File source code to be used for input creation.
   * @param encoding Encoding in which the source code was taken.
   * @param notFoundErrMsg Whether an error message is stored as comment in combined input if configured input not found in index.
   * @return New combined input based on specified currInputs or <code>null</code>.
   * @throws LocationsException If needed inputs to be combined are absent.
   */
  ITestableInput matchLocation( ITestableInput currInputs, List<Integer> srcFileLines, String srcCodeTxt,
                                String encoding, boolean notFoundErrMsg ) throws LocationsException;

}
