package com.ellelia.xtest.common;

import java.io.InputStream;

/**
 * Provider for meta-data to supplement file information.
 * Use of such providers should be considered carefully, and should be lightweight and fast.
 * Generic code should be able to provide all context on its own. Specialized code, for
 * example within an IDE or build environment, may gather context from local resources
 * that should not be needed for code in other contexts.
 */
public interface IFileInfoProvider extends IFileContentsProvider {

  /**
   * Provides the contents of the given file for analysis.
   * @throws Exception If any problem occurs while retrieving the file.
   */
  InputStream getContents() throws Exception;

  /**
   * Provides the character set used to encode the file contents.
   * @throws Exception If any problem occurs while retrieving the file.
   */
  String getCharset() throws Exception;

  /**
   * Returns the time that the file or resource was modified according to its
   * {@link java.io.File#lastModified()} time.
   */
  long getModificationTime();

  /**
   * Get a unique id for the resource. This should remain constant for a
   * single resource, while being unique across all resources in a project.
   * For most resources, canonical path will suffice. For a file within some
   * archive, including the canonical path of the containing archive would
   * be preferred.
   */
  String getUniqueResourceId() throws Exception;
}
