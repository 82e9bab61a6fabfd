package com.ellelia.xtest.cpp.util.build;

/**
 * Resolves the built-in macros ($(name), %(name)) of MSBuild project files.
 */
public interface IBuiltInMacroResolver {

  /**
   * @param s text to check
   * @return <code>true</code> if the text may hold macros to resolve
   */
  boolean needResolving( String s );

  /**
   * Resolves the macros of the text.
   * @param s text to resolve
   * @param bForceUndefinedVariables replace undefined macros (with the empty string) even where the
   *          resolver would keep them
   * @return the resolved text
   */
  String resolveVariables( String s, boolean bForceUndefinedVariables );

  /**
   * Resolves the macros of the text.
   * @param s text to resolve
   * @return the resolved text
   */
  String resolveVariables( String s );
}
