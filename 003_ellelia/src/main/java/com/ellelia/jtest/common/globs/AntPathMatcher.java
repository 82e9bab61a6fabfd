package com.ellelia.jtest.common.globs;

/**
 * Ant-style path pattern matcher (<code>*</code>, <code>**</code>, <code>?</code>).
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher {

  /**
   * Uses the Spring default path separator, a slash.
   */
  public AntPathMatcher() {
    super();
  }

  /**
   * @param sPathSeparator separator of the path elements
   */
  public AntPathMatcher( String sPathSeparator ) {
    // For paths that use a different separator, such as a dot.
    super( sPathSeparator );
  }
}
