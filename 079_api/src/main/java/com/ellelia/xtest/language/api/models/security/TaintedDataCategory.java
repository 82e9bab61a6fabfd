package com.ellelia.xtest.language.api.models.security;

import java.io.Serializable;

/**
 * A category of sources of tainted data (files, network, ...). Its id is also the name of the rule
 * parameter switching the category on and off. Languages may add categories of their own.
 */
public class TaintedDataCategory implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final TaintedDataCategory TAINTED_DATA_SOURCE_FILES = new TaintedDataCategory( "TAINTED_DATA_SOURCE_FILES" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_PIPES = new TaintedDataCategory( "TAINTED_DATA_SOURCE_PIPES" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_STREAMS = new TaintedDataCategory( "TAINTED_DATA_SOURCE_STREAMS" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_CONSOLE = new TaintedDataCategory( "TAINTED_DATA_SOURCE_CONSOLE" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_SYSTEM = new TaintedDataCategory( "TAINTED_DATA_SOURCE_SYSTEM" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_ENTRY_POINT = new TaintedDataCategory( "TAINTED_DATA_SOURCE_ENTRY_POINT" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_NETWORK = new TaintedDataCategory( "TAINTED_DATA_SOURCE_NETWORK" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_SOCKET = new TaintedDataCategory( "TAINTED_DATA_SOURCE_SOCKET" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_SPRING_HTTP_REQUESTS = new TaintedDataCategory( "TAINTED_DATA_SOURCE_SPRING_HTTP_REQUESTS" ); //$NON-NLS-1$
  public static final TaintedDataCategory TAINTED_DATA_SOURCE_USER_DEFINED = new TaintedDataCategory( "TAINTED_DATA_SOURCE_USER_DEFINED" ); //$NON-NLS-1$

  /**
   * The id is the rule parameter name checked by EnabledCategoriesMatcher. It is also the only
   * state used by equals and hashCode, so it must not be null.
   */
  private final String _sId;

  /**
   * Protected so that languages can subclass. A subclass with the same id equals the built-in
   * constant.
   */
  protected TaintedDataCategory( String sId ) {
    _sId = sId;
  }

  public String getId() {
    return _sId;
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality goes by id only, across subclasses. A category built from a model's "category" text
    // therefore equals the constant with that id.
    return obj instanceof TaintedDataCategory && _sId.equals( ((TaintedDataCategory)obj)._sId );
  }

  @Override
  public int hashCode() {
    return _sId.hashCode();
  }

  @Override
  public String toString() {
    return _sId;
  }
}
