package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;

/**
 * Engine initializer of analysis runs: the language factory and preferences of the run, with the
 * default model provider and pre-analysis.
 */
public class ProductionEngineInitializer extends EngineInitializer {

  /**
   * Passes both arguments to EngineInitializer unchanged.
   */
  public ProductionEngineInitializer( IFlowAnalysisLanguageFactory languageFactory, IFAPreferences faProperties ) {
    super( languageFactory, faProperties );
  }
}
