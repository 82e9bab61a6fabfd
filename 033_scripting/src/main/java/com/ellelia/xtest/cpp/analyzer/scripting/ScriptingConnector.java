package com.ellelia.xtest.cpp.analyzer.scripting;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IResultsServiceContext;

/**
 * The connector object which passed to scripts for search.
 * It contains fields and methods that may be useful during search.
 */
public class ScriptingConnector {

  /**
   * Constructor
   *
   * @param context
   * @param testables
   */
  public ScriptingConnector( IResultsServiceContext context, Iterable<ITestableInput> testables ) {
    // Both values are stored as given; the testables iterable is handed to scripts as is.
    _context = context;
    _testables = testables;
  }

  /**
   * Returns the contextual information relative to analyzer invocation in Results Service.
   *
   * @return current invocation {@link IResultsServiceContext context}
   */
  public IResultsServiceContext getContext() {
    return _context;
  }
  
  /**
   * Returns the same inputs the analyzer was invoked with, letting a script inspect what is being
   * analyzed.
   */
  public Iterable<ITestableInput> getTestables() {
    return _testables;
  }

  //
  // Data Members
  //
  
  private final IResultsServiceContext _context;
  private final Iterable<ITestableInput> _testables;

}
