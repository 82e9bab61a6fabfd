package com.ellelia.xtest.share.api;

/**
 * A specialization of <code>IShare</code> for
 * shares providing properties associated with
 * folders and files.
 * @see IShare
 */
public interface IPropertiesSupportingShare extends IShare {

  /**
   * Obtains a single property associated with an entry within
   * the share.
   * @param sPath path of the entry (to a file or a folder)
   * @param sPropName name of the property to obtain
   * @return returns the value of the property
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  String getProperty( String sPath, String sPropName ) throws ShareAccessException;

  /**
   * Sets a single property associated with an entry within
   * the share.
   * @param sPath path of the entry (to a file or a folder)
   * @param sPropName name of the property to set
   * @param sValue a new value of the property to set
   * @throws ShareAccessException thrown when a share access error occurs.
   */
  void setProperty( String sPath, String sPropName, String sValue ) throws ShareAccessException;
}
