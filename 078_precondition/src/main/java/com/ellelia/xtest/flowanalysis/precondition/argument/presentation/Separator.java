/*
 * Separator strings that join parts of argument presentations; some constants share one character.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.presentation;

public class Separator {
  public static final String KIND = ".";
  public static final String TYPE = "|";
  public static final String SIGNATURE = "|";
  public static final String UNWRAPED_PRESENTATION = ".";
}
