package com.ellelia.xtest.flowanalysis.precondition.consts;

/**
 * Contains string separators.
 */
public class Separator {

  /**
   * The separator used for preconditions json output in services to separate kind of the precondition.
   */
  public static final String KIND = ".";
  
  /**
   * The separator used for preconditions json output in services to separate type of the precondition.
   */
  public static final String TYPE = "|";

  /**
   * The separator used for preconditions json output in services to separate signature to compare.
   */
  public static final String SIGNATURE = "|";

  /**
   * The separator used for not wrapped conditions to present exceptions and signatures.
   */
  public static final String UNWRAPED_PRESENTATION = ".";
  
}
