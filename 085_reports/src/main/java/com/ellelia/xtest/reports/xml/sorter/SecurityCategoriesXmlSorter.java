/*
 * Orders security category elements by numeric reference ID, highest first, for the generic XML
 * sorter base class. Each category is wrapped together with a reference ID looked up once in the
 * category reference table of the current report generation, and the in-memory comparator parses
 * that ID as an integer. Intermediate files are read by a StAX input that pauses on every element
 * at depth three and exposes its numeric id attribute for the file-level comparator. An input
 * needs moveToFirst before getRef, moveToNext or moveTillEnd, and closeStreams closes both of its
 * readers.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.SecurityCategoryReferences;
import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;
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
 * Sorts security categories by their numeric reference ID, highest first.
 */
public class SecurityCategoriesXmlSorter extends AbstractXMLSorter<IFunctionalSecurityCategory> {

  /**
   * Depth of the sortable elements in the XML tree.
   */
  static final private int TAG_DEPTH = 3;

  /**
   * Orders wrapped categories by their stored reference IDs. The casts require items created by
   * createSortableData; other implementations would throw ClassCastException.
   */
  private final class SortableDataComparator implements Comparator<ISortableData<IFunctionalSecurityCategory>> {

    @Override
    public int compare(ISortableData<IFunctionalSecurityCategory> siData1,
                    ISortableData<IFunctionalSecurityCategory> siData2) {
      SecurityCategoriesData result1 = (SecurityCategoriesData)siData1;
      SecurityCategoriesData result2 = (SecurityCategoriesData)siData2;
      
      // Integer comparison puts "10" ahead of "9" (10 > 9), which a string comparison would not
      // do.
      int trafficRef1 = UInteger.parseInt( result1.getRef() );
      int trafficRef2 = UInteger.parseInt( result2.getRef() );

      // Higher IDs first: comparing 7 with 3 returns -1, so 7 sorts before 3.
      if( trafficRef1 != trafficRef2 ) {
        return trafficRef1 > trafficRef2 ? -1 : 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Orders open inputs by the id attribute of the element each is paused on, with the same
   * descending rule as the in-memory comparator.
   */
  private final class SecurityCategoriesInputsComparator implements Comparator<ISortableItemInput<IFunctionalSecurityCategory>> {

    @Override
    public int compare(ISortableItemInput<IFunctionalSecurityCategory> itemInput1, 
                       ISortableItemInput<IFunctionalSecurityCategory> itemInput2) {
      SecurityCategoriesInput input1= (SecurityCategoriesInput)itemInput1;
      SecurityCategoriesInput input2= (SecurityCategoriesInput)itemInput2;
      
      // An absent or unparsable id becomes -1, so that input sorts behind any input with a larger
      // ID.
      int trafficRef1 = input1.getRef();
      int trafficRef2 = input2.getRef();
      // Equal IDs return 0, leaving their order to the sorting algorithm that calls this
      // comparator.
      if( trafficRef1 != trafficRef2 ) {
        return trafficRef1 > trafficRef2 ? -1 : 1;
      } else {
        return 0;
      }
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
  public SecurityCategoriesXmlSorter( IParasoftServiceContext context,
                                   String sDestFileName,
                                   String sTempFilePrefix,
                                   ISortableItemStorage<IFunctionalSecurityCategory> storage,
                                   String sMergepointId,
                                   String sMainTag ) {
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
  }

  @Override
  protected ISortableData<IFunctionalSecurityCategory> createSortableData( IFunctionalSecurityCategory securityCategory,
                                                      PartialReportGenerationInfo generationInfo ) {
    // The ID is looked up while the category is wrapped, so later comparisons do not need
    // generationInfo.
    SecurityCategoryReferences securityCategoryReferences = generationInfo.getAPISecurityManager().getSecurityCategoryReferences();
    String sRefId = securityCategoryReferences.getReferenceId( securityCategory );
    return new SecurityCategoriesData( securityCategory, sRefId );
  }

  @Override
  protected Comparator<ISortableData<IFunctionalSecurityCategory>> getComparator() {
    return new SortableDataComparator();
  }
  
  @Override
  protected Comparator<ISortableItemInput<IFunctionalSecurityCategory>> getSortableInputsComparator() {
    return new SecurityCategoriesInputsComparator();
  }

  @Override
  protected ISortableItemInput<IFunctionalSecurityCategory> getSortableItemInput( File file ) {
    SecurityCategoriesInput input = new SecurityCategoriesInput( file );
    return input;
  }

  /**
   * Results for sorting.
   */
  public static class SecurityCategoriesData implements ISortableData<IFunctionalSecurityCategory> {

    /**
     * The category object that is later passed to storage.
     */
    private final IFunctionalSecurityCategory _result;
    /**
     * Reference ID string, used only for ordering.
     */
    private final String _sRef;

    /**
     * Constructor.
     * 
     * @param result Result which has to be sorted.
     * @param sRef Reference id.
     */
    public SecurityCategoriesData( IFunctionalSecurityCategory result, String sRef ) {
      _result = result;
      _sRef = sRef;
    }

    @Override
    public IFunctionalSecurityCategory getData() {
      return _result;
    }

    /**
     * Gets the reference ID of the security results
     *
     * @return Gets the reference ID of the security results
     */
    public String getRef() {
      return _sRef;
    }
  }

  /**
   * Streams one intermediate results file, pausing on each sortable element at depth 3 and copying
   * all other events to the given writer.
   */
  static class SecurityCategoriesInput implements ISortableItemInput<IFunctionalSecurityCategory> {
    
    private final File _resultsFile;
    private InputStreamReader _isReader = null;
    private XMLEventReader _eventReader = null;
    
    /**
     * Tracks how many start elements deep the reader is: the root is 1, a container is 2, and
     * sortable items are 3.
     */
    private int _depth = 0;

    /**
     * Start tag of the pending item. It is read but not yet written, so its id is available for
     * comparison before the merge copies it.
     */
    private StartElement _currentEvent = null;

    SecurityCategoriesInput( File resultsFile ) {
      _resultsFile = resultsFile;
    }

    @Override
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      // Opening is deferred to this point, so an input holds no file until moveToFirst and
      // releases it in closeStreams.
      _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true);
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );

      // Copies the prolog and the outer start tags until the first item's start element, which is
      // held instead of written. A null writer discards this preamble.
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        
        if( event instanceof StartElement ) {
          _depth++;
          // Stops at the first start element reaching depth 3. The reader then sits just past that
          // start tag.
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
     * @return The numeric "id" attribute of the current element, or -1 if missing or invalid.
     */
    int getRef() {
      String sRef = getAttributeValue( "id" );
      // Example: id="42" gives 42.
      return UInteger.parseInt( sRef, -1 );
    }
    
    /**
     * @see com.ellelia.xtest.reports.xml.sorter.ISortableItemInput#closeStreams()
     */
    @Override
    public void closeStreams() {
      // The event reader is closed before the character reader it reads from.
      STAXUtil.close( _eventReader );
      UIO.close ( _isReader );
    }

    private String getAttributeValue( String sAttrName ) {
      Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
      // A missing attribute returns null, which getRef maps to -1.
      return attr == null ? null : attr.getValue();
    }
    
    @Override
    public boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException {
      // Writes the pending item's start tag, then copies its contents until another item starts.
      writer.add( _currentEvent );

      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        
        // Nested start elements inside an item push the depth past 3 and are copied. One landing
        // on exactly 3 is the next item and is held back.
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return true;
          } 
        } else if ( event.getEventType() == XMLEvent.END_ELEMENT ) {
            // An end tag met below depth 3 belongs to the container, which signals that no items
            // are left. It is not written by this method.
            if( _depth < TAG_DEPTH ) {
              return false;
            } else {
              // Leaving an element at depth 3 or deeper steps back one level, so the next sibling
              // item can again reach depth 3.
              _depth--;
            }
          }
          
          // Copies the current item's body events and end tags.
          writer.add( event );
        }
      // The document ended before another item or the container's end tag.
      return false;
    }

    /**
     * @see com.ellelia.xtest.reports.xml.sorter.ISortableItemInput#moveTillEnd(XMLEventWriter)
     */
    @Override
    public void  moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      // Rewrites the pending start element, then copies every event left in the file, closing tags
      // included.
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        writer.add( event );
      }
    }
  }
}
