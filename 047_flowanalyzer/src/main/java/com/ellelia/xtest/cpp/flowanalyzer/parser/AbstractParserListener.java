package com.ellelia.xtest.cpp.flowanalyzer.parser;

import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgIlHeader;

/**
 * Listener of the parsing of the model units of an IL dump; by default it does nothing.
 */
public abstract class AbstractParserListener {

  /**
   * Called before each model unit is parsed, and parseModelUnitFinished after it; override only
   * what is needed.
   */
  public void parseModelUnitStarted( ParseContext context, IEdgIlHeader header ) {
  }

  public void parseModelUnitFinished( ParseContext context, IEdgIlHeader header ) {
  }
}
