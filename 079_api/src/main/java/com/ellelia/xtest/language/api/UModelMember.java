package com.ellelia.xtest.language.api;

/**
 * Utility methods for <code>IModelMember</code> object.
 */
public final class UModelMember {

  private UModelMember() {}

  /**
   * IModelMember.getFlags() does not throw any exception.
   * 
   * @see IModelMember#getFlags()
   */
  public static long getFlagsUnchecked( IModelMember member ) {
    return member.getFlags();
  }

}
