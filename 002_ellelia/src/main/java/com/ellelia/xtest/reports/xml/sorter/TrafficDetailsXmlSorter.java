/*
 * Sorts traffic-details elements of a report XML file into descending order of their numeric
 * traffic reference. For items held in memory, createSortableData pairs each one with the
 * reference id from the traffic manager, and SortableDataComparator orders those pairs. Items
 * already written to files are read back by TrafficDetailsInput, which streams StAX events and
 * holds each item's start element so TrafficDetailsInputsComparator can order inputs by its tfcRef
 * attribute. An input is opened by moveToFirst, advanced by moveToNext, drained by moveTillEnd and
 * released by closeStreams.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.ITrafficReferences;
import com.ellelia.xtest.results.api.ITrafficDetails;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class TrafficDetailsXmlSorter extends AbstractXMLSorter<ITrafficDetails> {

  /**
   * Element depth at which the traffic details tags that get sorted are found.
   */
  private static final int TAG_DEPTH = 3;

  public TrafficDetailsXmlSorter( IParasoftServiceContext context, String sDestFileName, String sTempFilePrefix,
                                  ISortableItemStorage<ITrafficDetails> storage,
                                  String sMergepointId, String sMainTag ) {
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
  }

  @Override
  protected ISortableData<ITrafficDetails> createSortableData( ITrafficDetails trafficDetails,
                                                               PartialReportGenerationInfo genInfo ) {
    // The id is looked up once and stored with the item, so the comparator needs no generation
    // info later.
    ITrafficReferences trafficReferences = genInfo.getTrafficManager().getTrafficReferences();
    String sRefId = trafficReferences.getReferenceId( trafficDetails );
    return new TrafficDetailsData( trafficDetails, sRefId );
  }

  @Override
  protected Comparator<ISortableData<ITrafficDetails>> getComparator() {
    return new SortableDataComparator();
  }

  @Override
  protected Comparator<ISortableItemInput<ITrafficDetails>> getSortableInputsComparator() {
    return new TrafficDetailsInputsComparator();
  }

  @Override
  protected ISortableItemInput<ITrafficDetails> getSortableItemInput( File file ) {
    TrafficDetailsInput input = new TrafficDetailsInput( file );
    return input;
  }

  // PUBLIC INNER CLASSES

  public static class TrafficDetailsData implements ISortableData<ITrafficDetails> {

    private final ITrafficDetails _result;
    private final String _sTrafficRef;

    public TrafficDetailsData( ITrafficDetails result, String sTrafficRef ) {
      _result = result;
      _sTrafficRef = sTrafficRef;
    }

    @Override
    public ITrafficDetails getData() {
      return _result;
    }

    public String getTrafficRef() {
      return _sTrafficRef;
    }
  }

  // PRIVATE INNER CLASSES

  private final class SortableDataComparator implements Comparator<ISortableData<ITrafficDetails>> {
    // NOTE: Sorted in descending order
    @Override
    public int compare( ISortableData<ITrafficDetails> siData1, ISortableData<ITrafficDetails> siData2 ) {
      // The casts hold only for data built by createSortableData; any other ISortableData type
      // throws ClassCastException.
      TrafficDetailsData result1 = (TrafficDetailsData)siData1;
      TrafficDetailsData result2 = (TrafficDetailsData)siData2;
      int trafficRef1 = UInteger.parseInt( result1.getTrafficRef() );
      int trafficRef2 = UInteger.parseInt( result2.getTrafficRef() );
      if ( trafficRef1 != trafficRef2 ) {
        // Larger reference first: refs 7 and 3 give -1, so 7 sorts before 3; equal refs give 0
        // with no further tie-break.
        return trafficRef1 > trafficRef2 ? -1 : 1;
      }
      return 0;
    }
  }

  private final class TrafficDetailsInputsComparator implements Comparator<ISortableItemInput<ITrafficDetails>> {

    // NOTE: Sorted in descending order
    @Override
    public int compare( ISortableItemInput<ITrafficDetails> itemInput1, ISortableItemInput<ITrafficDetails> itemInput2 ) {
      TrafficDetailsInput input1 = (TrafficDetailsInput)itemInput1;
      TrafficDetailsInput input2 = (TrafficDetailsInput)itemInput2;

      // Both inputs must already be positioned by moveToFirst or moveToNext, since the key is read
      // from the start element each one holds.
      int trafficRef1 = input1.getTrafficRef();
      int trafficRef2 = input2.getTrafficRef();
      if ( trafficRef1 != trafficRef2 ) {
        return trafficRef1 > trafficRef2 ? -1 : 1;
      }
      return 0;
    }

  }

  /**
   * Simple wrapper class to fake a groups stream reader.
   */
  private static final class TrafficDetailsInput implements ISortableItemInput<ITrafficDetails> {

    private final File _resultsFile;

    // support for extracting next group
    private InputStreamReader _isReader;
    private XMLEventReader _eventReader;
    /**
     * Rises on every start element and, in moveToNext, falls on end elements at item depth or
     * deeper, so it reads 3 inside an item's own tag and 2 between items.
     */
    private int _depth;
    /**
     * Item start tag read but not yet written; the next move writes it first and the comparator
     * reads its attributes.
     */
    private StartElement _currentEvent;

    private TrafficDetailsInput( File resultsFile ) {
      _resultsFile = resultsFile;
      _isReader = null;
      _eventReader = null;
      _depth = 0;
      _currentEvent = null;
    }

    @Override
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      // The reader stays open across calls until closeStreams.
      _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true ); // closed in closeStreams()
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );

      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        if( event instanceof StartElement ) {
          _depth++;
          // The first item's start tag is held back instead of written, so a merge can compare
          // inputs before choosing which to copy; with a null writer the leading events are
          // skipped.
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            break;
          }
        }
        if( writer != null ) {
          writer.add( event );
        }
      }
    }

    @Override
    public boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException {
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent xmlEvent = _eventReader.nextEvent();
        if( xmlEvent instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)xmlEvent;
            return true;
          }
        } else {
          if( xmlEvent.getEventType() == XMLStreamConstants.END_ELEMENT ) {
            // Example with root, container and two items: after the second item's end tag depth is
            // 2, so the container's end tag lands here, is consumed without being written, and
            // false is returned.
            if( _depth < TAG_DEPTH ) {
              return false;
            }
            // Decrementing first drops depth from 3 to 2 on the item's own end tag, so the next
            // start element counts as depth 3 and is caught as the next item.
            _depth--; // before adding end event
          }
        }
        writer.add( xmlEvent );
      }
      return false;
    }

    @Override
    public void moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      // Copies the held tag and then every remaining event unchanged, through the end of the
      // document.
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent xmlEvent = _eventReader.nextEvent();
        writer.add( xmlEvent );
      }
    }

    @Override
    public void closeStreams() {
      STAXUtil.close( _eventReader );
      UIO.close( _isReader );
    }

    private int getTrafficRef() {
      String sTrafficRef = getAttributeValue( "tfcRef" );
      return UInteger.parseInt( sTrafficRef, -1 );
    }

    private String getAttributeValue( String sAttrName ) {
      Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
      return attr == null ? null : attr.getValue();
    }
  }
}
