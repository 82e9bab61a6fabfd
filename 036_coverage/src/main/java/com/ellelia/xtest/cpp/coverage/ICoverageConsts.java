/*
 * Shared string constants for the coverage code.
 */
package com.ellelia.xtest.cpp.coverage;

/**
 * 
 * Contains coverage constants
 * 
 */
public interface ICoverageConsts {

  //for debuging only
  public static final String DEBUG_LINE_SEPARATOR = System.getProperty("line.separator");
  
  /**
   * Joins location hash and mangled name in function ids; extraction splits at its first
   * occurrence.
   */
  public static final String CHAR_UNDERSCORE = "_";
  public static final String CHAR_SPACE = " ";
  public static final String CHAR_DOT = ".";
  
  public static final String VALUE_UPPER_CASE = "VALUE";
}
