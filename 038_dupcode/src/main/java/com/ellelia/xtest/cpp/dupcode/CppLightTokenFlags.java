package com.ellelia.xtest.cpp.dupcode;

import com.ellelia.xtest.dupcode.api.util.FlagsUtil.Flag;

/**
 * Light token flags of the C/C++ tokens, set from the attributes of the engine's token file (see
 * {@link UEdgTokens}). Bit 0 of the light token flags is the end of file flag, so these take the
 * bits from 1 on.
 */
public final class CppLightTokenFlags {

  /**
   * Bit numbers must stay as they are and must not be reused, since they carry the token file's
   * attributes; bit 0 stays free for end of file.
   */
  public static final Flag START_CLASS_SCOPE_FLAG = new Flag( 1 );
  public static final Flag END_CLASS_SCOPE_FLAG = new Flag( 2 );
  /**
   * Start and end flags come in pairs on neighbouring bits.
   */
  public static final Flag START_FUNCTION_SCOPE_FLAG = new Flag( 3 );
  public static final Flag END_FUNCTION_SCOPE_FLAG = new Flag( 4 );
  public static final Flag START_LOGICAL_SCOPE_FLAG = new Flag( 5 );
  public static final Flag END_LOGICAL_SCOPE_FLAG = new Flag( 6 );
  public static final Flag START_COMPOUND_STATEMENT_FLAG = new Flag( 7 );
  public static final Flag END_COMPOUND_STATEMENT_FLAG = new Flag( 8 );
  public static final Flag START_DECLARATION_FLAG = new Flag( 9 );
  public static final Flag END_DECLARATION_FLAG = new Flag( 10 );
  public static final Flag START_LOCAL_VARIABLE_DECL_NAME_FLAG = new Flag( 11 );
  public static final Flag END_LOCAL_VARIABLE_DECL_NAME_FLAG = new Flag( 12 );
  public static final Flag START_GLOBAL_VARIABLE_DECL_NAME_FLAG = new Flag( 13 );
  public static final Flag END_GLOBAL_VARIABLE_DECL_NAME_FLAG = new Flag( 14 );
  public static final Flag START_LOCAL_VARIABLE_REF_FLAG = new Flag( 15 );
  public static final Flag END_LOCAL_VARIABLE_REF_FLAG = new Flag( 16 );
  public static final Flag START_GLOBAL_VARIABLE_REF_FLAG = new Flag( 17 );
  public static final Flag END_GLOBAL_VARIABLE_REF_FLAG = new Flag( 18 );
  public static final Flag NUM_CONSTANT_FLAG = new Flag( 19 );
  public static final Flag STRING_CONSTANT_FLAG = new Flag( 20 );
  public static final Flag STRING_LITERAL_FLAG = new Flag( 21 );
  public static final Flag BOOL_CONSTANT_FLAG = new Flag( 22 );
  public static final Flag IDENTIFIER_FLAG = new Flag( 23 );
  public static final Flag KEYWORD_FLAG = new Flag( 24 );
  public static final Flag MACRO_CALL_LINE_FLAG = new Flag( 25 );
  /**
   * Bit 26 is the highest one used; a new flag would take 27.
   */
  public static final Flag INCLUDE_HEADER_DUPLICATE = new Flag( 26 );

  private CppLightTokenFlags() {}
}
