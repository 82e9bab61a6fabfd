package com.ellelia.xtest.suppressions.local;

/**
 * Suppression bytes are keyed by a context path plus a filename, and a path can be deleted
 * together with all of its entries.
 */
public interface ISuppressionCache {

  /**
   * Store the suppressions data for a given path and filename.
   * @param sPath the context path of the resource the suppressions belong to
   * @param sFilename the suppressions filename
   * @param aData byte array to be cached
   */
  public void cacheSuppressionsData( String sPath, String sFilename, byte[] aData );

  /**
   * Retrieve the suppressions data for a given path and filename
   * @param sPath the context path of the resource the suppressions belong to
   * @param sFilename the suppressions filename
   * @return A byte array containing the suppressions data (which may be empty) or null if the
   * data was not found.
   */
  public byte[] getSuppressionsData( String sPath, String sFilename );

  /**
   * Delete a path.
   * @param sPath the context path of the resource the suppressions belong to
   */
  public void deletePath( String sPath );

  /**
   * Delete a single entry
   * @param sPath the context path of the resource the suppressions belong to
   * @param sFilename the suppressions filename
   */
  public void deleteEntry( String sPath, String sFilename );
}
