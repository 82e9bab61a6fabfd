/*
 * Wraps a result iterable so that iterating it also finishes the given analyzers once the results
 * run out. The analyzers and the classpath flag are handed unchanged to each iterator it creates.
 */
package com.ellelia.jtest.controller.internal.iterators;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.results.api.IResult;

import java.util.Iterator;
import java.util.List;

/**
 * Iterable over results which provides a {@link MutliAnalyzersIterator} finishing the given
 * analyzers when the results are exhausted.
 */
public class MultiAnalyzersIterable implements Iterable<IResult>
  {
  private Iterable<IResult> _iterable = null;
  private List<IAnalyzerService> _analyzers = null;
  private boolean _bIsClasspath = false;

  public MultiAnalyzersIterable( Iterable<IResult> iterable, List<IAnalyzerService> analyzers,
                                 boolean bIsClasspath )
    {
    _iterable = iterable;
    _analyzers = analyzers;
    _bIsClasspath = bIsClasspath;
    }

  @Override
  public Iterator<IResult> iterator()
    {
    // Each call wraps a fresh iterator from the underlying iterable, so every full iteration ends
    // the analyzers again.
    return new MutliAnalyzersIterator( _iterable.iterator(), _analyzers, _bIsClasspath );
    }

  }
