package com.ellelia.jtest.parser.api;

import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;

/**
 * Parses the java sources of a run.
 */
public interface IParserService extends IParasoftService {

  /**
   * Releases the parsed units cached during the run.
   */
  void cleanUp();

  /**
   * @return the setup problems the parser found (e.g. unresolved types), never <code>null</code>
   */
  List<ISetupResult> getInternalSetupProblems();
}
