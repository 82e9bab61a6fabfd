package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.ResultsStaxUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML Xtest results sorter.
 */
public abstract class AbstractXMLSorter<T> {
  /** flag indicates whether sorting is enabled */
  private boolean _bSort = true;
  /** storage file name **/
  private final String _sDestFileName;
  /** temp name prefix **/
  private final String _sItemsFilePrefix;
  /** storage for new items **/
  private final ISortableItemStorage<T> _storage;
  /** temp files index **/
  private int _fileIdx = 1;
  /** items are retrieved from this list and added to temp storage files. **/
  private List<ISortableData<T>> _currentItems = new ArrayList<ISortableData<T>>();
  /** temp file containing stored items */
  private final List<File> _itemsFiles = new ArrayList<File>();
  /** main storage mergepoint element */
  private final String _sMergepointId;
  /** main storage tag */
  private final String _sMainTag;
  /** indicating whether to add result to session xml file */
  private boolean _bAddResultToSessionXml = true;
  /** maximum items added to temporary result files */
  private final static int _RESULTS_BUFFER_LIMIT = 1000;
  /** maximum opened streams when merge process is performed */
  private static final int _OPEN_STREAMS_LIMIT = 50;

  /**
   * Sets instance components and prepares target storage location.
   */
  protected AbstractXMLSorter( IParasoftServiceContext context,
                               String sDestFileName,
                               String sTempFilePrefix,
                               ISortableItemStorage<T> storage,
                               String sMergepointId,
                               String sMainTag,
                               String sEnvEnabledKey,
                               boolean bAddResultToSessionXml ) {
    _bAddResultToSessionXml = bAddResultToSessionXml;
    if( sEnvEnabledKey != null ) {
      String sValue = context.getPreferences().getProperty( sEnvEnabledKey );
      // Sorting stays enabled unless the preference is exactly "false", case-insensitively; a
      // missing key or any other value keeps it on.
      _bSort = sValue == null || !sValue.equalsIgnoreCase( Boolean.FALSE.toString() );
    }
    _sDestFileName = sDestFileName;
    _sItemsFilePrefix = sTempFilePrefix;
    _storage = storage;
    _sMergepointId = sMergepointId;
    _sMainTag = sMainTag;
  }

  protected abstract ISortableData<T> createSortableData( T result, PartialReportGenerationInfo generationInfo );

  protected abstract Comparator<ISortableData<T>> getComparator();

  protected abstract Comparator<ISortableItemInput<T>> getSortableInputsComparator();

  protected abstract ISortableItemInput<T> getSortableItemInput( File resultsFile ) throws XMLStreamException,
                                                                                   IOException;

  public String getKey() {
    return _sDestFileName;
  }

  /**
   * With sorting, items accumulate and spill to a sorted temporary file once the buffer reaches
   * 1000; without sorting, every call writes straight to the destination file in arrival order.
   */
  public void addItems( PartialReportGenerationInfo generationInfo, Iterable<T> results )
                                                                                              throws ReportException {
    for( T result : results ) {
      _currentItems.add( createSortableData( result, generationInfo ) );
    }

    if( _bSort ) {
      if( needsFlush() ) {
        flushItems( generationInfo );
      }
    }
    else {
      // just store the current items into host file
      storeItems( generationInfo );
    }
  }

  /**
   * Forces the flush of current items to temporary or destination file.
   * 
   * @param generationInfo Contains crucial data used for converting results.
   * @throws ReportException if destination file fetching fails
   */
  public void forceFlush( PartialReportGenerationInfo generationInfo ) throws ReportException {
    if( !_bSort ) {
      return;
    }

    // When nothing was spilled yet, the whole set fits in memory and goes straight to the
    // destination file, skipping the temporary file and merge steps.
    if( _itemsFiles.size() == 0 ) {
      // just store the current items into host file
      storeItems( generationInfo );
    }
    else {
      flushItems( generationInfo );
    }
  }

  /**
   * Merges the temporary result into common result file.
   * 
   * @param generationInfo Contains crucial data used for converting results.
   * @return common results file
   * @throws ReportException if there were problems with accessing temporary or common result storage
   * files.
   */
  public File mergeResultFiles( PartialReportGenerationInfo generationInfo ) throws ReportException {
    IParasoftServiceContext context = generationInfo.getContext();
    File xmlDataDir = ResultsSessionData.getSessionDataDir( context );
    if( !xmlDataDir.isDirectory() && !xmlDataDir.mkdirs() ) {
      throw new ReportException( "Null or illegal xml data directory received." );
    }
    File destFile = new File( xmlDataDir.getAbsolutePath(), _sDestFileName );
    // No temporary files means forceFlush already wrote the destination directly, so there is
    // nothing to merge.
    if( _itemsFiles.size() == 0 ) {
      return destFile;
    }
    if( _bAddResultToSessionXml ) {
      // update session data if sorted file is to be used
      ResultsSessionData sessionData = generationInfo.getSessionData();
      sessionData.addXmlDataFile( destFile.toString() );
    }
    // The merged file is removed when the JVM exits, so it is only valid during this run.
    destFile.deleteOnExit();
    try {
      mergeItemsFiles( context, _itemsFiles, destFile );
    }
    catch( XMLStreamException xmlse ) {
      throw new ReportException( xmlse );
    }
    catch( IOException ioe ) {
      throw new ReportException( ioe );
    }
    return destFile;
  }

  /**
   * Saves the current items in temporary file.
   * 
   * @throws ReportException if there were problems with accessing destination file storage.
   */
  private void flushItems( PartialReportGenerationInfo generationInfo ) throws ReportException {
    // Avoids creating an empty temporary file, which would still add a header-only input to the
    // merge.
    if( _currentItems.size() == 0 ) {
      return;
    }
    File itemsFile = getNextItemsFile( generationInfo.getContext() );
    XMLStreamWriter staxWriter = null;
    try {
      staxWriter = ResultsStaxUtil.createStreamWriter( itemsFile, _sMergepointId, _sMainTag );
      storeItems( generationInfo, staxWriter );
      // Recorded only after a successful write, so a failed write never joins the merge.
      _itemsFiles.add( itemsFile );
    }
    finally {
      try {
        if( staxWriter != null ) {
          staxWriter.close();
        }
      }
      catch( XMLStreamException xmlse ) {
        Logger.getLogger().warn( xmlse );
      }
    }
  }

  /**
   * Saves the current items in host file
   * 
   * @param generationInfo Contains crucial data used for converting results.
   * @throws ReportException if there were problems with destination file storage
   */
  private void storeItems( PartialReportGenerationInfo generationInfo ) throws ReportException {
    XMLStreamWriter staxWriter = null;
    try {
      staxWriter = ResultsStaxUtil.getStreamWriter( generationInfo,
                                                    _sDestFileName,
                                                    _sMergepointId,
                                                    _sMainTag,
                                                    _bAddResultToSessionXml );
      storeItems( generationInfo, staxWriter );
    }
    catch( Throwable e ) {
      // When the writer belongs to the session XML, its lifetime is managed elsewhere and it is
      // left open; only privately owned writers are closed here.
      if( !_bAddResultToSessionXml ) {
        try {
          if( staxWriter != null ) {
            staxWriter.close();
          }
        }
        catch( XMLStreamException xmlse ) {
          Logger.getLogger().warn( xmlse );
        }
      }
      throw e;
    }
    if( !_bAddResultToSessionXml && staxWriter != null ) {
      try {
        staxWriter.close();
      }
      catch( XMLStreamException xmlse ) {
        Logger.getLogger().warn( xmlse );
      }
    }
  }

  /**
   * Stores current items in the provided stax writer.
   * 
   * @param generationInfo Contains crucial data used for converting results.
   * @param staxWriter xml stax writer to be used for results generation.
   * @throws ReportException if there were problems with accessing destination XML storage file(s.)
   */
  private void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter staxWriter )
                                                                                           throws ReportException {
    if( _bSort ) {
      // Items are sorted in reverse comparator order; performMerge also uses the reversed input
      // comparator, so temporary files and the merge agree on ordering.
      Collections.sort( _currentItems, Collections.reverseOrder( getComparator() ) );
    }
    List<ISortableData<T>> items = _currentItems;
    // The buffer is replaced before storing, so the stored list is never appended to again.
    _currentItems = new ArrayList<ISortableData<T>>();
    _storage.storeItems( generationInfo, staxWriter, items );
  }

  /**
   * Determines if current items need to be stored in temporary files.
   * 
   * @return <b>true</b> if current items need to be stored in temporary file, <b>false</b> otherwise.
   */
  private boolean needsFlush() {
    if( _currentItems.size() >= _RESULTS_BUFFER_LIMIT ) {
      return true;
    }
    return false;
  }

  /**
   * Returns a new temporary file name.
   * 
   * @return File representing a next temporary file name
   * @throws ReportException if results storage directory is not accessible
   */
  private File getNextItemsFile( IParasoftServiceContext context ) throws ReportException {
    File xmlDataDir = ResultsSessionData.getSessionDataDir( context ).getAbsoluteFile();
    if( !xmlDataDir.isDirectory() && !xmlDataDir.mkdirs() ) {
      throw new ReportException( "Null or illegal xml data directory received." );
    }
    // The index keeps increasing for this sorter and existing files are skipped, so names never
    // collide, e.g. prefix "r" gives r1.xml, then r3.xml if r2.xml already exists.
    String sItemsFileName = _sItemsFilePrefix + Integer.toString( _fileIdx ) + ".xml";
    _fileIdx = _fileIdx + 1;
    File itemsFile = new File( xmlDataDir, sItemsFileName );
    while( itemsFile.exists() ) {
      sItemsFileName = _sItemsFilePrefix + Integer.toString( _fileIdx ) + ".xml";
      _fileIdx = _fileIdx + 1;
      itemsFile = new File( xmlDataDir, sItemsFileName );
    }
    return itemsFile;
  }

  /**
   * Merges all the specified source results to specified destination file. Might use temporary files
   * if amount of source files is greater than {@value #_OPEN_STREAMS_LIMIT}.
   * 
   * @param sourceFiles files that are to be merged
   * @param destFile common results file containing sorted data
   */
  private void mergeItemsFiles( IParasoftServiceContext context, List<File> sourceFiles, File destFile )
                                                                                                 throws ReportException,
                                                                                                 XMLStreamException,
                                                                                                 IOException {
    // At most 50 files are opened at once. For example, 120 files merge as batches 0–49, 50–99 and
    // 100–119 into three intermediate files, then these three merge into the destination.
    if( sourceFiles.size() <= _OPEN_STREAMS_LIMIT ) {
      performMerge( sourceFiles, 0, sourceFiles.size() - 1, destFile );
      return;
    }
    int startIdx = 0;
    List<File> mergedItemsFiles = new ArrayList<File>();
    // Merge results in batches according to _OPEN_STREAMS_LIMIT
    while( sourceFiles.size() > startIdx ) {
      // Create merge files
      int endIdx = sourceFiles.size() <= ( startIdx + _OPEN_STREAMS_LIMIT - 1 )
                                                                               ? sourceFiles.size() - 1
                                                                               : ( startIdx + _OPEN_STREAMS_LIMIT - 1 );
      File mergedItemFile = getNextItemsFile( context );
      // Intermediate merge files are removed at JVM exit; the original temporary files are not.
      mergedItemFile.deleteOnExit();
      // Merge batch of files and saving to merged file
      performMerge( sourceFiles, startIdx, endIdx, mergedItemFile );
      startIdx = endIdx + 1;
      mergedItemsFiles.add( mergedItemFile );
    }
    // After merging individual files into merged file(s) next merge recursive call done
    mergeItemsFiles( context, mergedItemsFiles, destFile );
  }

  /**
   * Merges a batch of source results (fileList)to specified destination file.
   * 
   * @param sourceFiles files that are to be merged
   * @param startIdx start index in source files
   * @param endIdx end index in source files
   * @param destFile common results file containing sorted data
   */
  private void performMerge( List<File> sourceFiles, int startIdx, int endIdx, File destFile )
                                                                                              throws IOException,
                                                                                              XMLStreamException {
    XMLOutputFactory outputFactory = STAXUtil.getOutputFactory();
    OutputStreamWriter osWriter = null;
    XMLEventWriter eventWriter = null;
    List<ISortableItemInput<T>> inputs = new ArrayList<ISortableItemInput<T>>();
    try {
      osWriter = UIO.newOutputStreamWriter( destFile, "UTF-8", true );
      eventWriter = outputFactory.createXMLEventWriter( osWriter );
      for( int i = startIdx; i <= endIdx; i++ ) {
        ISortableItemInput<T> input = getSortableItemInput( sourceFiles.get( i ) );
        inputs.add( input );
        // Only the first input copies its prologue and root start tags; the others skip theirs so
        // the output has a single root.
        if( i == startIdx ) {
          // add header from first file
          input.moveToFirst( eventWriter );
        }
        else {
          // skip tag if not first processed
          input.moveToFirst( null );
        }
      }
      Comparator<ISortableItemInput<T>> revComparator = Collections.reverseOrder( getSortableInputsComparator() );
      // merge all elements by comparing first elements of each file
      while( inputs.size() > 1 ) {
        Collections.sort( inputs, revComparator );
        ISortableItemInput<T> input = inputs.get( 0 );
        if( !input.moveToNext( eventWriter ) ) {
          inputs.remove( 0 );
          input.closeStreams();
        }

      }
      // add main tag closing
      inputs.get( 0 ).moveTillEnd( eventWriter );
    }
    finally {
      if( eventWriter != null ) {
        try {
          eventWriter.close();
        }
        catch( XMLStreamException xmlse ) {
          Logger.getLogger().warn( xmlse );
        }
      }
      if( osWriter != null ) {
        UIO.close( osWriter );
      }
      // Every input opened so far is closed, even when the merge fails partway.
      for( ISortableItemInput<T> input : inputs ) {
        input.closeStreams();
      }
    }
  }
}
