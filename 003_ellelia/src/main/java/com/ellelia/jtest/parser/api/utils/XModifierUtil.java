package com.ellelia.jtest.parser.api.utils;

/**
 * Tests of the modifier flags of the parsed declarations and bindings.
 */
public final class XModifierUtil {

  /**
   * These values are the access flags of the class file format, so access values read by ASM test
   * the same way.
   */
  public static final int PUBLIC = 0x0001;
  public static final int PRIVATE = 0x0002;
  public static final int PROTECTED = 0x0004;

  private XModifierUtil() {}

  public static boolean isPublic( int modifiers ) {
    return (modifiers & PUBLIC) != 0;
  }

  public static boolean isPrivate( int modifiers ) {
    return (modifiers & PRIVATE) != 0;
  }

  public static boolean isProtected( int modifiers ) {
    return (modifiers & PROTECTED) != 0;
  }

  /**
   * @return <code>true</code> if none of the access modifiers is set
   */
  public static boolean isPackagePrivate( int modifiers ) {
    // Modifiers 0 give true; any one of the three bits set gives false.
    return (modifiers & (PUBLIC | PRIVATE | PROTECTED)) == 0;
  }
}
