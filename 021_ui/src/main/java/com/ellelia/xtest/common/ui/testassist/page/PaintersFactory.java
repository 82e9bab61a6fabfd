/*
 * Chooses a painter for a result: a result implementing IResultUIPainterProvider supplies its own,
 * and any other result is wrapped in a new DefaultUIPainter.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.testassist.analysis.IPostRunVisitorResult;

/**
 * Helper class to create {@link IResultUIPainter} implementations for results.
 */
final class PaintersFactory {

  private PaintersFactory() { /* static access */ }


  static IResultUIPainter createPainter( IPostRunVisitorResult result ) {
    if( result instanceof IResultUIPainterProvider ) {
      IResultUIPainterProvider provider = (IResultUIPainterProvider)result;
      return provider.getPainter();
    } else {
      return new DefaultUIPainter<IPostRunVisitorResult>( result );
    }
  }

}
