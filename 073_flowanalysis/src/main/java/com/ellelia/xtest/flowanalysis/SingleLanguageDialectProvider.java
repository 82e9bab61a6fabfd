package com.ellelia.xtest.flowanalysis;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.ILanguageDialect;

/**
 * Answers every dialect request with the one dialect passed to the constructor, whatever the
 * pointer or element.
 */
public class SingleLanguageDialectProvider implements ILanguageDialectProvider {

  /**
   * Set once in the constructor; it may hold null, in which case both lookups return null.
   */
  private ILanguageDialect _dialect;

  public SingleLanguageDialectProvider( ILanguageDialect dialect ) {
    _dialect = dialect;
  }

  @Override
  public ILanguageDialect getLanguageDialect( IFlowPathElementPointer pathElementPointer ) {
    return _dialect;
  }

  @Override
  public ILanguageDialect getLanguageDialect( IPathElement pathElement ) {
    return _dialect;
  }
}
