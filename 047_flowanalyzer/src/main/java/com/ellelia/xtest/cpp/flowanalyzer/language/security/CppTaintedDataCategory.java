package com.ellelia.xtest.cpp.flowanalyzer.language.security;

import com.ellelia.xtest.language.api.models.security.TaintedDataCategory;

/**
 * Sources of tainted data specific to C/C++.
 */
public final class CppTaintedDataCategory extends TaintedDataCategory {

  private static final long serialVersionUID = 1L;

  /**
   * Low level input: reads from file descriptors and devices (read, recv on raw descriptors, ...).
   */
  public static final CppTaintedDataCategory TAINTED_DATA_SOURCE_LOW_LEVEL = new CppTaintedDataCategory( "TAINTED_DATA_SOURCE_LOW_LEVEL" ); //$NON-NLS-1$

  /**
   * Private, so the categories are only the constants declared here.
   */
  private CppTaintedDataCategory( String sId ) {
    super( sId );
  }
}
