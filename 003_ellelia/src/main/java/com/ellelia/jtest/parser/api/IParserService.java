package com.ellelia.jtest.parser.api;

import com.ellelia.jtest.parser.api.common.IParsedUnit;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Iterator;
import java.util.List;

/**
 * Parses the java sources of a run.
 */
public interface IParserService extends IParasoftService {

  /**
   * Parses the inputs lazily, at most <code>limit</code> at a time.
   *
   * @param inputs the inputs to parse
   * @param bResolveBindings <code>true</code> to resolve the bindings of the parsed units
   * @param limit number of the units kept parsed at the same time
   * @return the parse results, one per input
   */
  Iterator<IParsedUnitWrapper<IParsedUnit>> getNodeWrappers( Iterator<ITestableInput> inputs, boolean bResolveBindings, int limit );

  /**
   * Releases the parsed units cached during the run.
   */
  void cleanUp();

  /**
   * @return the setup problems the parser found (e.g. unresolved types), never <code>null</code>
   */
  List<ISetupResult> getInternalSetupProblems();
}
