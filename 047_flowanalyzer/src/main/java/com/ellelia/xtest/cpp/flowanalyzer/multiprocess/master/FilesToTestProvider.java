package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands out the source files to analyze, each once, to the slaves that ask for them.
 */
public class FilesToTestProvider {

  /**
   * Files are handed out in this order; _next is the index of the next one and only grows.
   */
  private final List<ISourceFileScope> _files;
  private int _next = 0;

  /**
   * The collection is copied, so later changes to it do not change what is handed out.
   */
  public FilesToTestProvider( Collection<ISourceFileScope> files ) {
    _files = new ArrayList<ISourceFileScope>( files );
  }

  public synchronized boolean hasNext() {
    return _next < _files.size();
  }

  /**
   * Returns the next file to analyze, null when all were handed out.
   */
  public synchronized ISourceFileScope next() {
    // The test and the increment happen under one lock, so no file is handed out twice, even when
    // slaves ask at once.
    return hasNext() ? _files.get( _next++ ) : null;
  }
}
