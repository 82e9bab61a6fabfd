/*
 * Sorts environment elements by reference number for AbstractXMLSorter, both when a buffered batch
 * is sorted in memory and when sorted temporary files are merged. createSortableData pairs each
 * environment with its reference id. EnvironmentInput streams one temporary file and holds the
 * start tag of its next item, and EnvironmentInputsComparator ranks inputs by that tag's envRef
 * attribute. Both comparators rank higher references lower, and the base class sorts with their
 * reverse, so output runs in ascending reference order.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.IEnvironmentReferences;
import com.ellelia.xtest.results.api.IEnvironment;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Sorts environments in the results file by their reference identifiers (envRef attribute).
 */
public class EnvironmentXmlSorter extends AbstractXMLSorter<IEnvironment> {

  /**
   * Item depth: main tag is one, merge point two, so each environment start tag is the third open
   * start element.
   */
  private final static int TAG_DEPTH = 3;

  /**
   * Constructor.
   * 
   * @param sDestFileName - xml data file name
   * @param sTempFilePrefix - temporary items file name prefix
   * @param storage - storage responsible for writing results into the XML file
   * @param sMergepointId - results merge point identifier
   * @param sMainTag - results xml main tag
   */
  public EnvironmentXmlSorter( IParasoftServiceContext context, String sDestFileName, String sTempFilePrefix,
      ISortableItemStorage<IEnvironment> storage, String sMergepointId, String sMainTag ) {
    // A null enabled key leaves sorting on without a preference lookup; false keeps the output out
    // of the session index and makes the base class close the writer after a direct store.
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
  }

  @Override
  protected ISortableData<IEnvironment> createSortableData( IEnvironment data, PartialReportGenerationInfo generationInfo ) {
    IEnvironmentReferences environmentReferences =  generationInfo.getEnvironmentManager().getEnvironmentReferences();
    String sRefId = environmentReferences.getReferenceId( data );
    return new EnvironmentData( data, sRefId );
  }

  @Override
  protected Comparator<ISortableData<IEnvironment>> getComparator() {
    return new SortableDataComparator();
  }

  @Override
  protected Comparator<ISortableItemInput<IEnvironment>> getSortableInputsComparator() {
    return new EnvironmentInputsComparator();
  }

  @Override
  protected ISortableItemInput<IEnvironment> getSortableItemInput( File file ) {
    EnvironmentInput input = new EnvironmentInput( file );
    return input;
  }

  /**
   * Cursor over one sorted items file: moveToFirst must run first, _depth counts open start tags,
   * and _currentEvent holds the next item's start tag, read but not yet written.
   */
  static class EnvironmentInput implements ISortableItemInput<IEnvironment> {

    private final File              _resultsFile;
    private InputStreamReader _isReader    = null;
    private XMLEventReader    _eventReader = null;
    private int               _depth       = 0;
    private StartElement      _currentEvent   = null;

    EnvironmentInput( File resultsFile ) {
      _resultsFile = resultsFile;
    }

    @Override
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      // create xml event reader
      _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true );
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            // Held back so the comparator can read envRef before the merge picks which input
            // writes next.
            _currentEvent = (StartElement)event;
            return;
          }
        }
        // The base merge passes a writer only for the first input, so the prolog and enclosing
        // start tags reach the output once.
        if( writer != null ) {
          writer.add( event );
        }
      }
    }

    int getEnvironmentRef() {
      String sEnvironmentRef = getAttributeValue( "envRef" );
      return UInteger.parseInt( sEnvironmentRef, -1 );
    }

    @Override
    public void closeStreams() {
      STAXUtil.close( _eventReader );
      UIO.close( _isReader );
    }

    private String getAttributeValue( String sAttrName ) {
      Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
      return attr == null ? null : attr.getValue();
    }

    @Override
    public boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException {
      // Writes the held start tag, then copies the item's body and end tag until the next item
      // starts or the merge point closes.
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return true;
          }
        }
        else if( event.getEventType() == XMLEvent.END_ELEMENT ) {
          // An end tag below item depth closes the merge point; it is not written, so only the
          // input drained by moveTillEnd supplies closing tags, and false makes the merge drop
          // this input.
          if( _depth < TAG_DEPTH ) {
            return false;
          }
          else {
            // Example: the item's own end tag lowers depth from 3 to 2, so the next start tag
            // raises it back to 3 and is held.
            _depth--;
          }
        }
        writer.add( event );
      }

      return false;
    }

    @Override
    public void moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      // Runs on the last remaining input, copying the closing merge point and main tags and the
      // end of document.
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        writer.add( event );
      }
    }

  }

  private final class EnvironmentInputsComparator implements Comparator<ISortableItemInput<IEnvironment>> {

    @Override
    public int compare( ISortableItemInput<IEnvironment> itemInput1, ISortableItemInput<IEnvironment> itemInput2 ) {
      EnvironmentInput input1 = (EnvironmentInput)itemInput1;
      EnvironmentInput input2 = (EnvironmentInput)itemInput2;
      // we always want to use the first occurrence of environment in output file 
      int environmentRef1 = input1.getEnvironmentRef();
      int environmentRef2 = input2.getEnvironmentRef();
      if( environmentRef1 != environmentRef2 ) {
        // Example: refs 2 and 5 give 1 here; the reversed order in performMerge makes it -1, so
        // the input at 2 is written first.
        return environmentRef1 > environmentRef2 ? -1 : 1;
      }

      // we have the same environment occurrence in two files (source and destination)
      return 0;
    }
  }

  private final class SortableDataComparator implements Comparator<ISortableData<IEnvironment>> {

    @Override
    public int compare( ISortableData<IEnvironment> siData1, ISortableData<IEnvironment> siData2 ) {
      EnvironmentData result1 = (EnvironmentData)siData1;
      EnvironmentData result2 = (EnvironmentData)siData2;

      // we always want to use the first occurrence of environment in output file
      int environmentRef1 = UInteger.parseInt( result1.getEnvironmentRef() );
      int environmentRef2 = UInteger.parseInt( result2.getEnvironmentRef() );
      if( environmentRef1 != environmentRef2 ) {
        // Same ranking as the input comparator, so a reversed in-memory sort lists references 2,
        // 5, 9 in that order.
        return environmentRef1 > environmentRef2 ? -1 : 1;
      }

      // same environment reference
      return 0;
    }

  }

  public static class EnvironmentData implements ISortableData<IEnvironment> {

    private final IEnvironment _result;
    private final String       _sEnvironmentRef;

    public EnvironmentData( IEnvironment result, String environmentRef ) {
      _result = result;
      _sEnvironmentRef = environmentRef;
    }

    @Override
    public IEnvironment getData() {
      return _result;
    }

    public String getEnvironmentRef() {
      return _sEnvironmentRef;
    }

  }
}
