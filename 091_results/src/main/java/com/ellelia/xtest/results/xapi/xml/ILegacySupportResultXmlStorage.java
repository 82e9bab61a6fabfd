package com.ellelia.xtest.results.xapi.xml;

/**
 * Methods responsible for legacy support of an {@link IResultXmlStorage}.
 */
public interface ILegacySupportResultXmlStorage {

  /**
   * Returns the current default wrapper version for this result type.
   * @return the current default wrapper version.
   */
  public int getLegacyVersion();

  /**
   * Scans provided wrapper version with legacy versions supported by this {@link IResultXmlStorage}.
   * @param version version to be compared
   * @return <code>true</code> if provided version can be mapped to this version of {@link IResultXmlStorage}
   * <br><code>false</code> otherwise.
   */
  public boolean isLegacyCompatible( int version );

  /**
   * Returns a result reader compatible with supplied version.
   */
  public IResultSAXReader getLegacyReader( int aVersion );

}
