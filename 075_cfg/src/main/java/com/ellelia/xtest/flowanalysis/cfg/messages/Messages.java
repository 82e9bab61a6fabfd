/*
 * Holds message texts as public static String fields that are null as declared; the static block
 * passes this class to initExternalMessages when the class is first initialized, and
 * UMessageFormatter reads its patterns from here.
 */
package com.ellelia.xtest.flowanalysis.cfg.messages;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

public final class Messages extends ExternalNLS {
  private Messages() {};

  public static String PARAMETER_PATTERN;
  public static String RETURNED_VALUE_PATTERN;
  public static String THROWN_VALUE;
  public static String SOME_ARRAY_INDEX;
  public static String DATA_AT;

  // --- common

  public static String PATH_MAPPER_DIR_DOES_NOT_EXISTS;
  public static String PATH_MAPPER_IS_NOT_A_DIR;
  public static String PATH_MAPPER_KEY_IS_DUPLICATED;
  public static String PATH_MAPPER_IMPROPER_MAPPING;

  public static String LOADING_ADDITIONAL_ANALYSIS_DATA;

  public static String CREATED_GRAPHS;
  public static String CANNOT_CREATE_GRAPH_MESSAGE;

  static {
    // Runs once, on the first access to any field, so every reader sees whatever this call
    // assigned.
    initExternalMessages(Messages.class);
  }
}
