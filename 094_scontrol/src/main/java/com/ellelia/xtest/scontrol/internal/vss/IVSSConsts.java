/*
 * Constants for VSS repository paths: the "$/" root prefix and the forward-slash separator.
 */
package com.ellelia.xtest.scontrol.internal.vss;

public interface IVSSConsts {

  static final String REPOSITORY_PREFIX = "$/";
  static final String PATH_SEPARATOR = "/";
  static final char PATH_SEPARATOR_CHAR = '/';

}
