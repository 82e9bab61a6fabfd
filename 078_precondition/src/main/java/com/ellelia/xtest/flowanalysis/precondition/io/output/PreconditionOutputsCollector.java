package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the precondition outputs of an analysis and the problems met on the way: files that
 * could not be parsed and methods whose graphs could not be built. Subclasses decide how outputs
 * are grouped.
 */
public abstract class PreconditionOutputsCollector {

  /**
   * Insertion-ordered sets keep each location or signature once, in the order it was first
   * reported.
   */
  private final Set<String> _filesWithParseError = new LinkedHashSet<String>();
  private final Set<String> _signatureFailedGraphs = new LinkedHashSet<String>();

  protected PreconditionOutputsCollector() {
  }

  public abstract void appendOutput( ICfgIdentifier identifier, PreconditionOutput preconditionOutput );

  public synchronized void appendParseErrorFile( String sLocation ) {
    _filesWithParseError.add( sLocation );
  }

  public synchronized void appendFailedGraph( String sSignature ) {
    _signatureFailedGraphs.add( sSignature );
  }

  public synchronized Set<String> getFilesWithParseError() {
    // Returns a read-only copy, so the caller can iterate while other threads keep appending.
    return Collections.unmodifiableSet( new LinkedHashSet<String>( _filesWithParseError ) );
  }

  public synchronized Set<String> getSignatureFailedGraphs() {
    return Collections.unmodifiableSet( new LinkedHashSet<String>( _signatureFailedGraphs ) );
  }

  /**
   * Both sets are cleared under one lock, so no reader sees one cleared without the other.
   */
  public synchronized void clearFailedGraphsAndParseErrors() {
    _filesWithParseError.clear();
    _signatureFailedGraphs.clear();
  }
}
