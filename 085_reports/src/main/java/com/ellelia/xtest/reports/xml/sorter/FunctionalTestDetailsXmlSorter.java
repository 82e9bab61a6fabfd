/*
 * Orders functional test detail elements by test reference, highest string first, with missing
 * references last, for the generic XML sorter base class. In memory, each detail is wrapped so the
 * comparator reads its test ID. On disk, each intermediate file is wrapped in an input that
 * streams it with StAX and pauses on every element three levels deep, exposing its testRef
 * attribute. An input must be opened with moveToFirst before getRef, moveToNext or moveTillEnd is
 * called, and closeStreams releases its readers. Both comparators delegate to one static compare,
 * so they apply the same ordering rule.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.FunctionalTestDetail;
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
 * Sorts functional test details by their test reference.
 */
public class FunctionalTestDetailsXmlSorter extends AbstractXMLSorter<FunctionalTestDetail> {

  /**
   * Depth of the sortable elements in the XML tree.
   */
  static final private int TAG_DEPTH = 3;

  /**
   * Orders wrapped in-memory details by test ID. The casts assume every item was built by
   * createSortableData, so any other ISortableData implementation would throw ClassCastException.
   */
  private final class SortableDataComparator implements Comparator<ISortableData<FunctionalTestDetail>> {

    @Override
    public int compare( ISortableData<FunctionalTestDetail> siData1, ISortableData<FunctionalTestDetail> siData2 ) {
      FunctionalTestDetailsData result1 = (FunctionalTestDetailsData)siData1;
      FunctionalTestDetailsData result2 = (FunctionalTestDetailsData)siData2;
      String sRef1 = result1.getRef();
      String sRef2 = result2.getRef();

      return FunctionalTestDetailsXmlSorter.compare( sRef1, sRef2 );
    }
  }

  /**
   * Orders open file inputs by the testRef attribute of the element each one is paused on, using
   * the same rule as SortableDataComparator.
   */
  private final class FunctionalTestDetailInputsComparator implements Comparator<ISortableItemInput<FunctionalTestDetail>> {

    @Override
    public int compare( ISortableItemInput<FunctionalTestDetail> itemInput1, ISortableItemInput<FunctionalTestDetail> itemInput2 ) {
      FunctionalTestDetailInput input1= (FunctionalTestDetailInput)itemInput1;
      FunctionalTestDetailInput input2= (FunctionalTestDetailInput)itemInput2;
      
      return FunctionalTestDetailsXmlSorter.compare( input1.getRef(), input2.getRef() );
    }
  }
  
  /**
   * Constructor.
   * 
   * @param context The parasoft service context.
   * @param sDestFileName Final destination file.
   * @param sTempFilePrefix Temporary file prefix.
   * @param storage Data storage.
   * @param sMergepointId String defining the merge point where the stored data need to be placed.
   * @param sMainTag Main tag name.
   */
  public FunctionalTestDetailsXmlSorter( IParasoftServiceContext context,
                                   String sDestFileName,
                                   String sTempFilePrefix,
                                   ISortableItemStorage<FunctionalTestDetail> storage,
                                   String sMergepointId,
                                   String sMainTag ) {
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
  }

  @Override
  protected ISortableData<FunctionalTestDetail> createSortableData( FunctionalTestDetail trafficDetail,
                                                              PartialReportGenerationInfo generationInfo ) {
    // generationInfo is not needed here, because the sort key is read later from the detail's own
    // test ID.
    return new FunctionalTestDetailsData( trafficDetail );
  }

  @Override
  protected Comparator<ISortableData<FunctionalTestDetail>> getComparator() {
    return new SortableDataComparator();
  }
  
  @Override
  protected Comparator<ISortableItemInput<FunctionalTestDetail>> getSortableInputsComparator() {
    return new FunctionalTestDetailInputsComparator();
  }

  @Override
  protected ISortableItemInput<FunctionalTestDetail> getSortableItemInput( File file ) {
    // Only records the file; nothing is opened until moveToFirst is called.
    FunctionalTestDetailInput input = new FunctionalTestDetailInput( file );
    return input;
  }

  /**
   * Gets the number of test results buffered for a single pass to the partial report. Must be at
   * least 1.
   * @return The number of test results to buffer before generating a partial report pass
   */
  @Override
  protected int getResultsBufferLimit() {
    return 100;
  }

  /**
   * Compares references in descending order; <code>null</code> references go last.
   */
  private static int compare( String sRef1, String sRef2 ) {
    // Nulls are handled first because calling compareTo with a null receiver or a null argument
    // would throw NullPointerException.
    if( sRef1 == null && sRef2 == null ) {
      return 0;
    } else if( sRef1 == null ){
      // A null first reference sorts after any non-null one, and the next branch mirrors this for
      // the second.
      return 1;
    } else if( sRef2 == null ){
      return -1;
    }

    // The arguments are swapped to reverse natural order. For "b" and "a", "a".compareTo("b") is
    // negative, so "b" comes first.
    return sRef2.compareTo( sRef1 );
  }

  /**
   * Results for sorting.
   */
  public static class FunctionalTestDetailsData implements ISortableData<FunctionalTestDetail> {

    private final FunctionalTestDetail _result;

    /**
     * Constructor.
     * 
     * @param result Result which has to be sorted.
     */
    public FunctionalTestDetailsData( FunctionalTestDetail result ) {
      _result = result;
    }

    @Override
    public FunctionalTestDetail getData() {
      return _result;
    }
    
    public String getRef() {
      // The sort key is the test ID; a null ID is placed last by compare.
      return _result.getTestId();
    }

  }
  
  /**
   * Streams one intermediate results file and lets the merge step pull its sortable elements one
   * at a time, copying everything else to the writer it is given.
   */
  static class FunctionalTestDetailInput implements ISortableItemInput<FunctionalTestDetail> {
    
    private final File _resultsFile;
    private InputStreamReader _isReader = null;
    private XMLEventReader _eventReader = null;
    
    /**
     * Counts the start elements passed on the way down. The root is 1, so sortable items are at
     * TAG_DEPTH, 3.
     */
    private int _depth = 0;

    /**
     * Start tag of the item the input is paused on. It has been read but not yet written, so
     * getRef can inspect it while another input's item is copied first.
     */
    private StartElement _currentEvent = null;

    FunctionalTestDetailInput( File resultsFile ) {
      _resultsFile = resultsFile;
    }

    @Override
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      // The file is opened here rather than in the constructor, so it stays open only from
      // moveToFirst until closeStreams.
      _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true);
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );

      // Copies the prolog and the enclosing elements until the first start element at depth 3.
      // That element is held back, not written. With a null writer, the preamble is read and
      // dropped.
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return;
          }
        }
        
        if( writer != null ) {
          writer.add( event );
        }
      }
    }

    /**
     * Reads testRef from the held element. Before moveToFirst there is no held element, and the
     * lookup would throw NullPointerException.
     */
    String getRef() {
      String sRef = getAttributeValue( "testRef" );
      return sRef;
    }
    
    /**
     * @see com.ellelia.xtest.reports.xml.sorter.ISortableItemInput#closeStreams()
     */
    @Override
    public void closeStreams() {
      STAXUtil.close( _eventReader );
      UIO.close ( _isReader );
    }

    private String getAttributeValue( String sAttrName ) {
      Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
      // A missing attribute yields null, which compare sorts last.
      return attr == null ? null : attr.getValue();
    }
    
    @Override
    public boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException {
      // The held start tag is written first, then the item's body is copied until the next
      // sortable element begins.
      writer.add( _currentEvent );

      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        
        // Deeper start elements are counted and copied. A start element that brings the depth back
        // to 3 is the next item: root (1) > container (2) > item (3). Closing an item drops the
        // depth from 3 to 2, so the next item's start raises it to 3 again.
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return true;
          } 
        } else if ( event.getEventType() == XMLEvent.END_ELEMENT ) {
            // A depth below 3 at an end tag means the container has closed, so no items remain.
            // This method does not write that end tag.
            if( _depth < TAG_DEPTH ) {
              return false;
            } else {
              _depth--;
            }
          }
          
          writer.add( event );
        }
      // The stream ended without another sortable element.
      return false;
    }

    /**
     * @see com.ellelia.xtest.reports.xml.sorter.ISortableItemInput#moveTillEnd(XMLEventWriter)
     */
    @Override
    public void  moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      // Writes the held start element, then copies every remaining event through the end of the
      // document, closing tags included.
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        writer.add( event );
      }
    }
  }
}
