package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.ILanguageDialect;

/**
 * Tells which value stands for a null reference in a language and gives that value.
 */
public interface INullReferenceHelper {
  boolean isNull( Value value );

  /**
   * The null value depends on the dialect, so callers pass the one in use.
   */
  Value getNull( ILanguageDialect languageDialect );
}
