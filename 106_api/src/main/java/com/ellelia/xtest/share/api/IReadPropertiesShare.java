package com.ellelia.xtest.share.api;

import java.util.Properties;

/**
 * A specialization of <code>IShare</code> for
 * shares providing to read properties associated with
 * folders and files.
 * @see IShare
 */
public interface IReadPropertiesShare extends IShare {

  /**
   * Obtains properties associated with a
   * folder within the share.
   * @param sPath path of the entry (to a file or a folder)
   * @return returns list of properties
   */
  Properties getProperties( String sPath ) throws ShareAccessException;
}
