package com.ellelia.jtest.database.api.entities;

/**
 * A class of a classpath entry (jar).
 */
public interface IGClasspath extends IGItem {

  /** @return path of the jar */
  String getPath();

  /** @return path of the class in the jar */
  String getLocalPath();

  /**
   * The name used by findClasspathsByQName to find this class.
   */
  String getQualifiedName();
}
