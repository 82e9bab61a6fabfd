/*
 * Represents a file-change notification as the affected file's URI string.
 */
package com.ellelia.xtest.common.vfs;

public interface IFileChangeEvent {
  String getURI();
}
