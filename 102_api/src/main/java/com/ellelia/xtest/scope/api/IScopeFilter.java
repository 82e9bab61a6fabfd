package com.ellelia.xtest.scope.api;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Filters mark inputs through attributes rather than dropping them: a rejected or partially
 * rejected input comes back as an attributed input, and ScopeAttributes reads the marks.
 */
@SuppressWarnings("javadoc")
public interface IScopeFilter extends IParasoftService {

  /**
   * @param inputs inputs to be filtered
   * @param context results service context
   * @param monitor to keep tracks of filtering operation progress
   * @return if at least one input is rejected or partially rejected then an attribute accessor to modify the input is
   * added and an {@link com.ellelia.xtest.common.api.IAttributedTestableInput} is returned
   */
  Iterable<ITestableInput> attachFilter( Iterable<ITestableInput> inputs,
                                         IResultsServiceContext context,
                                         IProgressMonitor monitor );

  /**
   * @return identifier of the scope filter
   */
  String getId();

  /**
   * @return true if scope filter will be enabled based on the test configuration settings
   */
  boolean isEnabled( ITestConfigurationServiceContext configContext );
}
