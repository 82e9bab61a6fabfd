package com.ellelia.xtest.flowanalysis.common.nls;

public interface IResourcesPathsResolver {
  /**
   * @param clazz NLS.class as params to initialize messages for.
   * @param bundleName bundle name where the messages properties are located.
   * @return String representing path of the root directory where to get messages from.
   */
  String getRootDirectory(Class<?> clazz, String bundleName);
}
