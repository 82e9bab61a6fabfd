package com.ellelia.xtest.common.math;

/**
 * Convenience methods for working with {@code boolean} values and types.
 */
public final class UBoolean {

  //
  // Methods
  //

  private UBoolean() {}

  /**
   * Returns the shared constants, so callers can compare results with == against Boolean.TRUE or
   * Boolean.FALSE.
   */
  public static Boolean get( boolean value ) {
    return value ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Converts <code>str</code> to a <code>Boolean</code>.
   * 
   * @param str the <code>String</code> representation of a <code>Boolean</code>
   * @return null if input string is not equal (ignoring case) to <code>true</code> or <code>false</code>.
   */
  public static Boolean get( String str ) {
    // The comparison ignores case, so "FALSE" and "False" both map to Boolean.FALSE. A null
    // argument matches neither literal and falls through to null.
    if( "false".equalsIgnoreCase( str ) ) {
      return Boolean.FALSE;
    }
    if( "true".equalsIgnoreCase( str ) ) {
      return Boolean.TRUE;
    }
    // Anything else, including null, blank text or "yes", gives null rather than false. Callers
    // must treat the result as tri-state.
    return null;
  }

  /**
   * Determines if <code>b1 =&gt; b2</code>.
   * 
   * @param b1 first <code>boolean</code> value
   * @param b2 second <code>boolean</code> value
   * @return <code>true</code> iff the conditional <code>b1 =&gt; b2</code>
   *         holds
   */
  public static boolean isImplies( boolean b1, boolean b2 ) {
    // This is a simple truth table conditional operator.  We could use
    // something like: !b1 || b2 to avoid the if/else logic, but it isn't
    // apparent what is being done then.  So here we are.
    if( b1 && !b2 ) {
      // This is the only false row of the implication: a true premise with a false conclusion.
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Determines if <code>b1 =&gt;| b2</code>.
   * 
   * @param b1 first <code>boolean</code> value
   * @param b2 second <code>boolean</code> value
   * @return <code>true</code> iff the bi-conditional <code>b1 =&gt;| b2</code>
   *         holds
   */
  public static boolean isBiImplies( boolean b1, boolean b2 ) {
    // As above, we could use something like b1 ? b2 : !b2, but then the
    // ternary operator would be obfuscating any bi-conditional operator
    // involved.
    if( b1 == b2 ) {
      // Equal inputs, both true or both false, satisfy the bi-conditional.
      return true;
    }
    else {
      return false;
    }
  }

}
