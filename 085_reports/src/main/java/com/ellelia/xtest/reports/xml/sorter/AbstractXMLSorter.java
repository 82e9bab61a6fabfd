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
 * Abstract class providing basic functionality for xml results sorters.
 * Results are saved in xml format with following structure:
 * <p>
 * 
 *<code>
 *  <?xml version="1.0" encoding="UTF-8"?>
 *  <main>
 *  <mergepoint id="id_#1">
 *		<result> 
 *	      ...
 *		</result>
 *		<result>
 *		 ...
 *		</result>
 *		...
 *	  </mergepoint>
 *  <mergepoint id="id_#2">
 *		<result>
 *	      ...
 *		</result>
 *		<result>
 *		 ... 
 *		</result>
 *		...
 *	  </mergepoint>
 *   ....
 *	</main>
 * </code>
 *
 */
public abstract class AbstractXMLSorter<T> {

  /**
   * When false, items are written straight to the destination as they arrive, with no buffering,
   * sorting or temporary files.
   */
  private boolean                 _bSort            = true;

  /** XML results data file name. */
  private final String            _sDestFileName;

  /** Temporary items file name prefix. */
  private final String            _sItemsFilePrefix;

  /** Storage of XML results data. */
  private final ISortableItemStorage<T>   _storage;

  /** Current occurrence of the items to save in temporary items file. */
  private int                     _fileIdx          = 1;

  /** Results to be stored on disk. */
  private List<ISortableData<T>>          _currentItems     = new ArrayList<ISortableData<T>>();
  
  /** Items files to be merged. */
  private final List<File>      _itemsFiles       = new ArrayList<File>();

  /** Results merge point identifier. */
  private final String            _sMergepointId;

  /** Results xml main tag. */
  private final String            _sMainTag;

  /** Results data buffering limit. */
  private static final int        _RESULTS_BUFFER_LIMIT = 1000;

  /**
   * Number of streams opened at the same time to merge items files into one XML document.
   */
  private static final int        _OPEN_STREAMS_LIMIT   = 50;

  /**
   * Decides whether the destination file is registered in the session index and whether the shared
   * session writer is left open after storing.
   */
  private boolean _bAddResultToSessionXml = true;

  /**
   * Constructor.
   * 
   * @param sDestFileName - xml data file name
   * @param sTempFilePrefix - temporary items file name prefix
   * @param storage - storage responsible for writing results into the XML file
   * @param sMergepointId - results merge point identifier
   * @param sMainTag - results xml main tag
   * @param sEnvEnabledKey - XML result sorter enabled preference key
   * @param bAddResultToSessionXml - indicates whether sorted result is added to XML session data
   */
  protected AbstractXMLSorter( IParasoftServiceContext context, String sDestFileName, String sTempFilePrefix,
      ISortableItemStorage<T> storage, String sMergepointId, String sMainTag, String sEnvEnabledKey, boolean bAddResultToSessionXml ) {
    _bAddResultToSessionXml = bAddResultToSessionXml;
    if( sEnvEnabledKey != null ) {
      String sValue = context.getPreferences().getProperty( sEnvEnabledKey );
      // Sorting stays on unless the preference is exactly "false", ignoring case; a missing value
      // or any other text keeps it enabled.
      _bSort = sValue == null || !sValue.equalsIgnoreCase( Boolean.FALSE.toString() );
    }
    _sDestFileName = sDestFileName;
    _sItemsFilePrefix = sTempFilePrefix;
    _storage = storage;
    _sMergepointId = sMergepointId;
    _sMainTag = sMainTag;
  }

  protected abstract ISortableData<T> createSortableData( T data, PartialReportGenerationInfo generationInfo );

  protected abstract Comparator<ISortableData<T>> getComparator();

  protected abstract Comparator<ISortableItemInput<T>> getSortableInputsComparator();

  protected abstract ISortableItemInput<T> getSortableItemInput( File itemsFile ) throws XMLStreamException, IOException;

  public String getKey() {
    return _sDestFileName;
  }

  /**
   * Called when new result items are sent to the storage.
   * 
   * @param generationInfo - generator session info
   * @param results - results to be store
   * @throws ReportException - on IO exception
   */
  public void addItems( PartialReportGenerationInfo generationInfo, Iterable<T> results ) throws ReportException {
    // Items accumulate across calls; they are only written once the buffer limit is reached, on
    // forceFlush, or at once when sorting is off.
    for( T result : results ) {
      _currentItems.add( createSortableData( result, generationInfo ) );
    }

    /**
     * Don't sort if we know results are already sorted.
     * */
    if( _bSort ) {
      if( needsFlush() ) {
        flushItems( generationInfo );
      }
    }
    else {
      storeItems( generationInfo );
    }
  }

  /**
   * Called when all new results have been sent.
   * 
   * @param generationInfo - generator session info
   * @throws ReportException - on IO exception
   */
  public void forceFlush( PartialReportGenerationInfo generationInfo ) throws ReportException {
    if( !_bSort ) {
      return;
    }
    // With no temporary files yet, everything fit in one buffer, so it is sorted and written
    // straight to the destination with no merge step.
    if( _itemsFiles.size() == 0 ) {
      storeItems( generationInfo );
    }
    else {
      flushItems( generationInfo );
    }
  }

  /**
   * Merges results files into the final file.
   * 
   * @param generationInfo - generator session info.
   * @return File - report file
   */
  public File mergeResultFiles( PartialReportGenerationInfo generationInfo ) throws ReportException {

    IParasoftServiceContext context = generationInfo.getContext();

    File xmlDataDir = ResultsSessionData.getSessionDataDir( context );
    if( !xmlDataDir.isDirectory() && !xmlDataDir.mkdirs() ) {
      throw new ReportException( "Null or illegal xml data directory received." );
    }

    File destFile = new File( xmlDataDir.getAbsolutePath(), _sDestFileName );
    // No temporary files means either nothing was flushed or all items went directly to the
    // destination, so there is nothing to merge.
    if( _itemsFiles.size() == 0 ) {
      return destFile;
    }

    if( _bAddResultToSessionXml ) {
      //Save destination file name in the index file 
      ResultsSessionData sessionData = generationInfo.getSessionData();
      sessionData.addXmlDataFile( destFile.toString() );
    }

    //Mark for delete to remove temporary files 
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
   * Called when results data list is full and needs to be stored in temporary file.
   * 
   * @param generationInfo - generator session info
   * @throws ReportException - on IO exception
   */
  private void flushItems( PartialReportGenerationInfo generationInfo ) throws ReportException {
    // An empty buffer produces no file, so an empty items file never reaches the merge.
    if( _currentItems.size() == 0 ) {
      return;
    }
    File itemsFile = getNextItemsFile( generationInfo.getContext() );

    XMLStreamWriter staxWriter = null;
    try {
      staxWriter = ResultsStaxUtil.createStreamWriter( itemsFile, _sMergepointId, _sMainTag );

      storeItems( generationInfo, staxWriter );
      // The file is recorded only after a successful write; if storing throws, it is left out of
      // the merge list.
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
   * Called when entire results is passed to sorter collection.
   * 
   * @param generationInfo - generator session info
   * @throws ReportException - on IO exception
   */
  private void storeItems( PartialReportGenerationInfo generationInfo ) throws ReportException {
    XMLStreamWriter staxWriter = null;
    try {
      staxWriter = ResultsStaxUtil.getStreamWriter( generationInfo, _sDestFileName, _sMergepointId, _sMainTag, _bAddResultToSessionXml );
      storeItems( generationInfo, staxWriter );
    }
    finally {
      // With session XML enabled the writer is shared and must stay open for later writes, so it
      // is closed only when it belongs to this file alone.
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
    }
  }

  /**
   * Sorts items and stores in provided {@link XMLStreamWriter}.
   */
  private void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter staxWriter )
      throws ReportException {
    if( _bSort ) {
      // Sorted in reverse comparator order; the merge uses the reversed inputs comparator as well,
      // so every file and the merged output share one order.
      Collections.sort( _currentItems, Collections.reverseOrder( getComparator() ) );
    }
    List<ISortableData<T>> items = _currentItems;
    // The buffer is swapped out before storing so new items start in an empty list even if storing
    // fails.
    _currentItems = new ArrayList<ISortableData<T>>();
    _storage.storeItems( generationInfo, staxWriter, items );
  }

  /**
   * @return true if results file needs to be flushed
   */
  private boolean needsFlush() {
    if( _currentItems.size() >= getResultsBufferLimit() ) {
      return true;
    }
    return false;
  }

  /**
   * Subclasses may override this to change how many items are buffered before a temporary file is
   * written.
   */
  protected int getResultsBufferLimit() {
    return _RESULTS_BUFFER_LIMIT;
  }

  /**
   * @param context - parasoft context
   * @return File
   * @throws ReportException - on IO exception
   */
  private File getNextItemsFile( IParasoftServiceContext context ) throws ReportException {

    File xmlDataDir = ResultsSessionData.getSessionDataDir( context ).getAbsoluteFile();
    if( !xmlDataDir.isDirectory() && !xmlDataDir.mkdirs() ) {
      throw new ReportException( "Null or illegal xml data directory received." );
    }

    String sItemsFileName = _sItemsFilePrefix + Integer.toString( _fileIdx ) + ".xml";
    _fileIdx++;

    File itemsFile = new File( xmlDataDir, sItemsFileName );
    // Skips names already on disk, for example left by an earlier run, so an existing file is
    // never overwritten.
    while( itemsFile.exists() ) {
      sItemsFileName = _sItemsFilePrefix + Integer.toString( _fileIdx ) + ".xml";
      _fileIdx++;
      itemsFile = new File( xmlDataDir, sItemsFileName );
    }

    return itemsFile;
  }

  /**
   * Merges results items into single file. If the number of open streams is too large to operate, then produces result
   * items files first. In the end, the method will call itself to merge new result items files.
   * 
   * @param context - Parasoft context
   * @param sourceFiles - list of items files to be merged
   * @param destFile - destination file name
   * @throws ReportException - on IO exception
   * @throws XMLStreamException - on STAX exception
   * @throws IOException - on IO exception
   */
  private void mergeItemsFiles( IParasoftServiceContext context, List<File> sourceFiles,
      File destFile ) throws ReportException, XMLStreamException, IOException {

    // trivial case, open all streams at once and then merge values
    if( sourceFiles.size() <= _OPEN_STREAMS_LIMIT ) {
      // With an empty list endIdx would be -1; this is avoided only because callers merge just
      // when at least one items file exists.
      performMerge( sourceFiles, 0, sourceFiles.size() - 1, destFile );
      return;
    }

    // define number of streams to be open in one step, maximum _OPEN_STREAMS_LIMIT is opened in one time
    int startIdx = 0;

    // create files consisting of already merged items
    List<File> mergedItemsFiles = new ArrayList<File>();
    while( sourceFiles.size() > startIdx ) {

      // Splits the list into chunks of at most 50 files; for 120 files the chunks are 0-49, 50-99
      // and 100-119, giving 3 merged files for the next pass.
      int endIdx = sourceFiles.size() <= startIdx + _OPEN_STREAMS_LIMIT - 1
          ? sourceFiles.size() - 1
          : startIdx + _OPEN_STREAMS_LIMIT - 1;

      File mergedItemFile = getNextItemsFile( context );
      mergedItemFile.deleteOnExit(); // temporary merged file to deleted on JVM exit

      performMerge( sourceFiles, startIdx, endIdx, mergedItemFile );

      startIdx = endIdx + 1;
      mergedItemsFiles.add( mergedItemFile );
    }

    // call itself to merge newly created result items files into the destination file
    mergeItemsFiles( context, mergedItemsFiles, destFile );
  }

  /**
   * Merges results using one-time approach, meaning that number of handled result items files is not greater than
   * {@value #_OPEN_STREAMS_LIMIT}.
   * 
   * @param sourceFiles - result items files to merge
   * @param startIdx - index from which opened streams for items files to be merged from the sourceFiles list
   * @param endIdx - index of the last items file to be merged (inclusive)
   * @param destFile - destination file to merge results into
   */
  private void performMerge( List<File> sourceFiles, int startIdx, int endIdx, File destFile ) throws IOException,
      XMLStreamException {
    XMLOutputFactory outputFactory = STAXUtil.getOutputFactory();
    OutputStreamWriter osWriter = null;
    XMLEventWriter eventWriter = null;
    List<ISortableItemInput<T>> inputs = new ArrayList<ISortableItemInput<T>>();
    try {
      // prepare output stream
      osWriter = UIO.newOutputStreamWriter( destFile, "UTF-8", true );
      eventWriter = outputFactory.createXMLEventWriter( osWriter );

      // prepare input streams
      for( int i = startIdx; i <= endIdx; i++ ) {
        ISortableItemInput<T> input = getSortableItemInput( sourceFiles.get( i ) );
        inputs.add( input );
        // Only the first input copies its header events (document start, main tag, mergepoint)
        // into the output; the others skip theirs so the header appears once.
        if( i == startIdx ) {
          input.moveToFirst( eventWriter );
        }
        else {
          input.moveToFirst( null );
        }

      }

      Comparator<ISortableItemInput<T>> revComparator = Collections.reverseOrder( getSortableInputsComparator() );
      // merge data from streams
      while( inputs.size() > 1 ) {
        // sort current items
        Collections.sort( inputs, revComparator );
        ISortableItemInput<T> input = inputs.get( 0 );
        if( !input.moveToNext( eventWriter ) ) {
          // An exhausted input is dropped; its closing tags are not copied, so the closing tags
          // come only from the last input.
          inputs.remove( 0 );
          input.closeStreams();
        }
      }

      // finally store remaining item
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
      // Every input opened so far is closed, including ones already removed from the merge list.
      for( ISortableItemInput<T> input : inputs ) {
        input.closeStreams();
      }
    }
  }
}
