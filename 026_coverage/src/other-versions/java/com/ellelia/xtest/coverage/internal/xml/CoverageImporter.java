/*
 * Turns a coverage report stream into an iterator of ImportCoverageData. Each importCoverage call
 * builds a CoverageImportIterator. Its constructor creates a CoverageReportReader from the
 * importer's shared location references, workspace info and factories manager, then starts it and
 * waits for its initialisation. Each fetch asks the reader for the next processed coverage and
 * then records the reader's error message. Once an error is recorded, fetching stops reading. The
 * session tag and outdated location refs come straight from the reader.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.IWorkspaceInfoProvider;

import java.io.InputStream;
import java.util.Set;

public class CoverageImporter {

  private final IModifiableLocationsReferences _locationsReferences;

  private final CoverageFactoriesManager _factoriesManager;

  private final IWorkspaceInfoProvider _workspaceInfo;

  public final class CoverageImportIterator extends AbstractIterator<ImportCoverageData> {

    private final CoverageReportReader _reader;

    /**
     * Null while the reader has reported no error; once set, fetchNext no longer consults the
     * reader.
     */
    private String _sErrorMsg;

    private CoverageImportIterator( InputStream reportStream, IProgressMonitor monitor )
    {
      super();
      _sErrorMsg = null;
      _reader = new CoverageReportReader( //
        _locationsReferences, //
        _workspaceInfo, //
        _factoriesManager, //
        reportStream, //
        monitor );
      // The reader is started and then awaited, so any initialisation error is known before the
      // first fetch.
      _reader.start();
      _reader.waitToInit();
      _sErrorMsg = _reader.getErrorMessage();
    }

    @Override
    protected ImportCoverageData fetchNext()
    {
      // After any error, fetching returns null without calling the reader again.
      if( _sErrorMsg != null ) {
        return null;
      }
      final ImportCoverageData result = _reader.processCoverage();
      // The error is re-read after every call. A failure during this processing blocks the
      // following fetch even if this call returned a result.
      _sErrorMsg = _reader.getErrorMessage();
      return result;
    }

    public Set<String> getOutdatedLocRefs()
    {
      return _reader.getOutdatedLocRefs();
    }

    public String getSessionTag()
    {
      return _reader.getSessionTag();
    }

    public String getErrorMessage()
    {
      return _sErrorMsg;
    }
  }

  public CoverageImporter( IModifiableLocationsReferences locationsReferences, //
    CoverageFactoriesManager factoriesManager, //
    IWorkspaceInfoProvider workspaceInfo )
  {
    _locationsReferences = locationsReferences;
    _factoriesManager = factoriesManager;
    _workspaceInfo = workspaceInfo;
  }

  /**
   * Each call creates a fresh reader over the given stream; this call blocks until that reader has
   * initialised.
   */
  public CoverageImportIterator importCoverage( InputStream reportStream, IProgressMonitor monitor )
  {
    return new CoverageImportIterator( reportStream, monitor );
  }
}
