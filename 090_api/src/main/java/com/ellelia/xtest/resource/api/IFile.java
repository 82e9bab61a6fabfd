package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;

import java.io.InputStream;

/**
 * A file resource.
 */
public interface IFile extends IResource, IProjectFileTestableInput {

  /**
   * Gets the contents.
   * 
   * @return the contents
   * @throws ResourceException
   */
  InputStream getContents() throws ResourceException;

  /**
   * Get character set name for content decoding Ex: "UTF8"
   * 
   * @return Charset name for content decoding or null if none
   * @throws ResourceException
   */
   String getCharset() throws ResourceException;

  /**
   * Returns the local timestamp indicating last time contents of this resource were modified.
   * 
   * @return the modification timestamp, as known to the local host
   */
  long getModificationStamp();

}
