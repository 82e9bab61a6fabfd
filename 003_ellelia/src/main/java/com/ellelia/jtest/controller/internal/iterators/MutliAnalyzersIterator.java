/*
 * Passes results through from an underlying iterator. When hasNext finds that iterator exhausted,
 * it calls endAnalyze on one kind of analyzer: classpath analyzers when the flag is set, complete
 * analyzers otherwise. Analyzers of neither kind are skipped. next and remove delegate directly,
 * so the ending step runs only through hasNext.
 */
package com.ellelia.jtest.controller.internal.iterators;

import com.ellelia.jtest.common.IClasspathAnalyzer;
import com.ellelia.jtest.common.ICompleteAnalyzer;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.results.api.IResult;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator delegating to a result iterator. When the results are exhausted, it ends the analysis
 * of the classpath or complete analyzers.
 */
public class MutliAnalyzersIterator implements Iterator<IResult>
  {
  private Iterator<IResult> _iterator = null;
  private List<IAnalyzerService> _analyzers = null;
  private boolean _bIsClasspath = false;

  public MutliAnalyzersIterator( Iterator<IResult> iterator, List<IAnalyzerService> analyzers,
                                 boolean isClasspath )
    {
    _iterator = iterator;
    _analyzers = analyzers;
    _bIsClasspath = isClasspath;
    }

  @Override
  public boolean hasNext()
    {
    boolean bHasNext = _iterator.hasNext();
    // This runs on every hasNext call that returns false, so repeated checks after the end call
    // endAnalyze again.
    if( !bHasNext )
      {
      for( IAnalyzerService analyzer : _analyzers )
        {
        if( _bIsClasspath )
          {
          if( analyzer instanceof IClasspathAnalyzer )
            {
            ((IClasspathAnalyzer)analyzer).endAnalyze();
            }
          }
        else
          {
          if( analyzer instanceof ICompleteAnalyzer )
            {
            ((ICompleteAnalyzer)analyzer).endAnalyze();
            }
          }
        }
      }
    return bHasNext;
    }

  /**
   * Calling next past the end without calling hasNext never ends the analyzers.
   */
  @Override
  public IResult next()
    {
    return _iterator.next();
    }

  @Override
  public void remove()
    {
    _iterator.remove();
    }
  }
