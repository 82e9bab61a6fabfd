package com.ellelia.xtest.common.ui;

import java.util.Random;

/**
 * Unique id generator. It use two approximations to provide unique id. First use current time,
 * the second use random number generator.
 */
public final class UniqueIdGenerator {
  /** Number ID number. */
  private static int _idNumber = 0;

  /**
   * Separates the time part from the random part in constructUniqueId.
   */
  private static final String SEPARATOR = "_";

  /**
   * Disable instatiation.
   */
  private UniqueIdGenerator() {}

  /**
   * @return return unique in id number.
   */
  public static synchronized int getNextIdNumber() {
    // Synchronized so concurrent callers never receive the same number; the counter wraps to
    // negative after Integer.MAX_VALUE.
    return _idNumber++;
  }

  /**
   * @return unique id construct from time and randon number.
   */
  public static String constructUniqueId() {
    long lTime = System.currentTimeMillis ();
    // Math.abs(Integer.MIN_VALUE) stays negative, so a "-" can appear in the id.
    int random = Math.abs( RND.nextInt() );
    return new StringBuilder( String.valueOf( String.valueOf( lTime ) ) ).append( SEPARATOR ).append( String.valueOf( random ) ).toString();
  }

  public static String constructNotSeparatedUniqueId() {
    int random = Math.abs( RND.nextInt());
    long lTime = System.currentTimeMillis();
    // Random digits come before the time with no separator, so different pairs can produce the
    // same string.
    return new StringBuilder( String.valueOf( String.valueOf( random ) ) ).append( String.valueOf( lTime ) ).toString();
  }

  // Instance of random generator used in creating unique id.
  private static final Random RND = new Random( System.currentTimeMillis() );

}
