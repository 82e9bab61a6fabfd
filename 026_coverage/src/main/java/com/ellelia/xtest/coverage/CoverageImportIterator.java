package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoverageReportReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.InputStream;
import java.util.Properties;

/**
 * Iterator over elements for coverage import.
 */
public final class CoverageImportIterator extends AbstractIterator<ImportCoverageData> {

  /**
   * Constructor of coverage input iterator.
   * 
   * @param factoriesManager Reference to coverage component factories manager.
   * @param inputStream Stream with coverage input data.
   * @param iWSInfo Reference to workspace information provider.
   * @param monitor Progress monitor.
   */
  public CoverageImportIterator( CoverageFactoriesManager factoriesManager, InputStream inputStream,
                                 IWorkspaceInfoProvider iWSInfo, IProgressMonitor monitor ) {
    this( new CoverageReportReader( iWSInfo, factoriesManager, inputStream, monitor ) );
  }

  /**
   * Constructor of coverage import iterator.
   * 
   * @param factoriesManager Reference to coverage component factories manager.
   * @param inputStream Stream with coverage input data.
   * @param locationsReferences locations references object.
   * @param context Parasoft service context.
   * @param monitor Progress monitor.
   */
  public CoverageImportIterator( CoverageFactoriesManager factoriesManager, InputStream inputStream,
                                 IModifiableLocationsReferences locationsReferences,
                                 IParasoftServiceContext context,
                                 IProgressMonitor monitor ) {
    this( new CoverageReportReader( locationsReferences, factoriesManager, inputStream, context, monitor ) );
  }

  /**
   * Both public constructors delegate here so the reader is started and initialized in one place.
   */
  private CoverageImportIterator( CoverageReportReader reader ) {
    _reader = reader;

    // Blocks until the reader has initialized, so an error found at start-up is captured before
    // any element is requested.
    _reader.start();
    _reader.waitToInit();
    // A start-up error set here makes fetchNext return null at once, so iteration yields no
    // elements.
    _sErrorMsg = _reader.getErrorMessage();
  }

  @Override
  protected ImportCoverageData fetchNext() {
    // After any error, iteration stops; the message stays available through getErrorMessage.
    if( _sErrorMsg != null ) {
      return null;
    }

    ImportCoverageData next = _reader.processCoverage();
    // Refreshed after each element so a failure while reading ends iteration on the next call,
    // while the element already read is still returned.
    _sErrorMsg = _reader.getErrorMessage();
    return next;
  }

  /**
   * Returns the hash of the file from which coverage data was imported. This is the hash used to match the coverage
   * data with the current source file. The original coverage may have been collected from a version of the file that is
   * different from the current source file.
   */
  public String getImportedFileHash( ITestableInput source ) {
    // Delegates to the reader, which is shared with the iteration; the result may depend on how
    // far iteration has progressed.
    return _reader.getOriginalFileHash( source );
  }

  /**
   * Returns session information saved in import data.
   * <p>
   * After iterating through coverage data, this method can be used to get current session information.
   * 
   * @return Coverage session information.
   */
  public Properties getSessionInfo() {
    return _reader.getSessionInfo();
  }

  /**
   * Returns tag from imported data.
   * 
   * @return Tag from imported data.
   */
  public String getSessionTag() {
    return _reader.getSessionTag();
  }

  /**
   * Returns potential error message.
   * <p>
   * This is intended to be called after coverage import iterator was emptied. In case {@code null} is returned, there was no
   * error and coverage results were processed successfully.
   * 
   * @return Error message.
   */
  public String getErrorMessage() {
    return _sErrorMsg;
  }

  private final CoverageReportReader _reader;
  private String _sErrorMsg = null;
}
