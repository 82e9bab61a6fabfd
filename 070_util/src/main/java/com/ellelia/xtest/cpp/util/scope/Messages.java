/*
 * Localised strings for the scope utilities; the static block hands the class to NLS.initMessages
 * on first use, and the public fields, never assigned in this class, take their values from that
 * call. Name prefixes group them as ScopeUtil or IncludesProcessor strings, plus a general ERROR
 * string.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * String constants (NLS) for ScopeUtil class<br>
 */
public class Messages extends NLS
{
  /*-------------------------------------------------------------------------*/
  
  private Messages(){}
  
  /*-------------------------------------------------------------------------*/
  
  // NLS STRING_LITERALS ///////////////////////////////////////////////////////
  static
  {
    NLS.initMessages( Messages.class );
  }
  public static String ScopeUtil_COLLECTING_HEADER_FILES;
  public static String ScopeUtil_SCANNING;
  public static String IncludesProcessor_UNEXPECTED_ERROR_COMPUTING_HEADER_FILES;
  public static String IncludesProcessor_COMPILER_NOT_CONFIGURED;
  public static String IncludesProcessor_COLLECTING_HEADER_FILES_FOR;
  public static String IncludesProcessor_COLLECTING_HEADER_FILES;
  public static String IncludesProcessor_COLLECTING_HEADER_FILES_DATA;
  public static String IncludesProcessor_STDERR_OUTPUT_STORED_WHEN_COLLECTING_HEADERS;
  public static String ERROR;
}
