package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Bundle of externalized strings.
 */
public final class Messages extends ExternalNLS {

  // Mesages from property file
  public static String CANNOT_CREATE_GRAPH_MESSAGE;
  /**
   * These fields are filled by the static initializer below from the property file, so each name
   * must match a key there.
   */
  public static String CREATED_GRAPHS;

  // Names of synthetic values and path mapping problems (shared with the newer cfg layout)
  public static String PARAMETER_PATTERN;
  public static String RETURNED_VALUE_PATTERN;
  public static String PATH_MAPPER_DIR_DOES_NOT_EXISTS;
  public static String PATH_MAPPER_IS_NOT_A_DIR;
  public static String PATH_MAPPER_KEY_IS_DUPLICATED;
  public static String PATH_MAPPER_IMPROPER_MAPPING;

  // static initializer
  static {
    // Must run before any field is read, otherwise the fields stay null.
    initExternalMessages(Messages.class);
  }

  // static class
  private Messages() {};
}
