package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Reader of rule violations that also reads the elements of storages written in their legacy
 * format.
 */
public class RuleViolationsReader extends ViolationsReader {

  /**
   * Indexed like the storages. It may be null or shorter, and then the normal reader is used.
   */
  private final int[] _aLegacyVersions;

  public RuleViolationsReader( IViolationXmlStorage[] aStorages, int[] aVersions, int[] aLegacyVersions,
    String[] asViolationTags, IImportPreferences importPreferences, IParasoftServiceContext context ) {
    super( aStorages, aVersions, asViolationTags, importPreferences, context );
    _aLegacyVersions = aLegacyVersions;
  }

  /**
   * A storage that cannot read the recorded version but reads its legacy version gets its legacy
   * reader.
   */
  @Override
  protected IViolationSAXReader createReader( IViolationXmlStorage storage, int index ) {
    if( (storage instanceof ILegacySupportResultXmlStorage) && (_aLegacyVersions != null)
      && (index < _aLegacyVersions.length) ) {
      ILegacySupportResultXmlStorage legacyStorage = (ILegacySupportResultXmlStorage)storage;
      int legacyVersion = _aLegacyVersions[index];
      // The legacy reader is used only when the legacy version differs from the current one and
      // the storage accepts it.
      if( (legacyVersion != storage.getVersion()) && legacyStorage.isLegacyCompatible( legacyVersion ) ) {
        IResultSAXReader reader = legacyStorage.getLegacyReader( legacyVersion );
        // A legacy reader that is not a violation reader is ignored, and the normal reader is
        // used.
        if( reader instanceof IViolationSAXReader ) {
          return (IViolationSAXReader)reader;
        }
      }
    }
    return super.createReader( storage, index );
  }

}
