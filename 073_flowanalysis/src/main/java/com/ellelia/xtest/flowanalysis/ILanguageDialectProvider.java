/*
 * Maps both kinds of path reference to a language dialect, and supplies DUMMY as a default
 * provider.
 */
package com.ellelia.xtest.flowanalysis;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.models.DummyLanguageDialect;

/**
 * Provides language dialects for path elements.
 */
public interface ILanguageDialectProvider {

  /**
   * Default provider; it ignores its argument and always returns the dummy dialect, including for
   * null input.
   */
  ILanguageDialectProvider DUMMY = new ILanguageDialectProvider() {

    @Override
    public ILanguageDialect getLanguageDialect( IFlowPathElementPointer pathElementPointer ) {
      return DummyLanguageDialect.INSTANCE;
    }

    @Override
    public ILanguageDialect getLanguageDialect( IPathElement pathElement ) {
      return DummyLanguageDialect.INSTANCE;
    }
  };

  ILanguageDialect getLanguageDialect( IFlowPathElementPointer pathElementPointer );

  ILanguageDialect getLanguageDialect( IPathElement pathElement );
}
