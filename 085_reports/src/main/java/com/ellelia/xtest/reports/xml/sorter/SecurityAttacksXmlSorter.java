/*
 * Orders security attack elements by numeric reference ID, highest first, for the generic XML
 * sorter base class. Attacks are plain strings. When one is wrapped, its ID is looked up once in
 * the security attack reference table of the current report generation, and the in-memory
 * comparator parses that ID. Intermediate files are streamed with StAX by an input that pauses on
 * each element three levels deep and reads its numeric id attribute. An input must be opened with
 * moveToFirst before getRef, moveToNext or moveTillEnd, and closeStreams releases its readers.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.SecurityAttackReferences;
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
 * Sorts security attacks by their numeric reference ID, highest first.
 */
public class SecurityAttacksXmlSorter extends AbstractXMLSorter<String> {

  /**
   * Depth of the sortable elements in the XML tree.
   */
  static final private int TAG_DEPTH = 3;

  /**
   * Compares the stored reference IDs as integers rather than as strings, so "10" sorts before "9"
   * (10 > 9) instead of after it, as it would lexically.
   */
  private final class SortableDataComparator implements Comparator<ISortableData<String>> {

    @Override
    public int compare( ISortableData<String> siData1, ISortableData<String> siData2 ) {
      SecurityAttacksData result1 = (SecurityAttacksData)siData1;
      SecurityAttacksData result2 = (SecurityAttacksData)siData2;
      
      // The IDs are parsed on every comparison; only the string is kept in SecurityAttacksData.
      int trafficRef1 = UInteger.parseInt( result1.getRef() );
      int trafficRef2 = UInteger.parseInt( result2.getRef() );

      if( trafficRef1 != trafficRef2 ) {
        // Descending order: for IDs 7 and 3, the result is -1, so 7 comes first.
        return trafficRef1 > trafficRef2 ? -1 : 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Orders open file inputs by the id attribute of their held elements, with the same descending
   * integer rule as the in-memory comparator.
   */
  private final class SecuityAttacksInputsComparator implements Comparator<ISortableItemInput<String>> {

    @Override
    public int compare( ISortableItemInput<String> itemInput1, ISortableItemInput<String> itemInput2 ) {
      SecuityAttacksInput input1= (SecuityAttacksInput)itemInput1;
      SecuityAttacksInput input2= (SecuityAttacksInput)itemInput2;
      
      // A missing or invalid id reads as -1, so such an input sorts after any input with a larger
      // ID.
      int trafficRef1 = input1.getRef();
      int trafficRef2 = input2.getRef();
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
  public SecurityAttacksXmlSorter( IParasoftServiceContext context,
                                   String sDestFileName,
                                   String sTempFilePrefix,
                                   ISortableItemStorage<String> storage,
                                   String sMergepointId,
                                   String sMainTag ) {
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
  }

  @Override
  protected ISortableData<String> createSortableData( String attack,
                                                      PartialReportGenerationInfo generationInfo ) {
    // The reference ID is resolved while the item is wrapped, so the comparator works without
    // access to generationInfo.
    SecurityAttackReferences references = generationInfo.getAPISecurityManager().getSecurityAttackReferences();
    String sRefId = references.getReferenceId( attack );
    return new SecurityAttacksData( attack, sRefId );
  }

  @Override
  protected Comparator<ISortableData<String>> getComparator() {
    return new SortableDataComparator();
  }
  
  @Override
  protected Comparator<ISortableItemInput<String>> getSortableInputsComparator() {
    return new SecuityAttacksInputsComparator();
  }

  @Override
  protected ISortableItemInput<String> getSortableItemInput( File file ) {
    // Only records the file; it is opened in moveToFirst.
    SecuityAttacksInput input = new SecuityAttacksInput( file );
    return input;
  }

  /**
   * Results for sorting.
   */
  public static class SecurityAttacksData implements ISortableData<String> {

    /**
     * The attack string that is later written out.
     */
    private final String _result;
    /**
     * Reference ID used only for ordering.
     */
    private final String _sRef;

    /**
     * Constructor.
     * 
     * @param result Result which has to be sorted.
     * @param sRef Reference id.
     */
    public SecurityAttacksData( String result, String sRef ) {
      _result = result;
      _sRef = sRef;
    }

    @Override
    public String getData() {
      return _result;
    }

    /**
     * Gets the reference ID of the used attack.
     *
     * @return Reference ID of the used attack.
     */
    public String getRef() {
      return _sRef;
    }
  }

  /**
   * Streams one intermediate file and pauses on each sortable element, copying everything else to
   * the writer it is given.
   */
  static class SecuityAttacksInput implements ISortableItemInput<String> {
    
    private final File _resultsFile;
    private InputStreamReader _isReader = null;
    private XMLEventReader _eventReader = null;
    
    /**
     * Number of start elements passed; sortable items are at depth 3, under the root and one
     * container.
     */
    private int _depth = 0;

    /**
     * Start tag of the item the input is paused on. It is read but not yet written, so getRef can
     * read its id while the merge picks an input.
     */
    private StartElement _currentEvent = null;

    SecuityAttacksInput( File resultsFile ) {
      _resultsFile = resultsFile;
    }

    @Override
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      // The reader is opened only here, so the file is held from moveToFirst until closeStreams.
      _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true);
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );

      // Copies everything before the first depth-3 start element, or drops it when the writer is
      // null. That element itself is kept, not written.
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
     * @return The numeric "id" attribute of the current element, or -1 if missing or invalid.
     */
    int getRef() {
      String sRef = getAttributeValue( "id" );
      // For id="12" the result is 12.
      return UInteger.parseInt( sRef, -1 );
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
      // A missing attribute returns null, which getRef turns into -1.
      return attr == null ? null : attr.getValue();
    }
    
    @Override
    public boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException {
      // Emits the held start tag before copying the rest of its item.
      writer.add( _currentEvent );

      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        
        if( event instanceof StartElement ) {
          _depth++;
          // A start element reaching depth 3 is the next item. Deeper ones are counted and copied
          // with the current item's body.
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return true;
          } 
        } else if ( event.getEventType() == XMLEvent.END_ELEMENT ) {
            // An end tag below depth 3 closes the container, meaning no further items. That end
            // tag is not written here.
            if( _depth < TAG_DEPTH ) {
              return false;
            } else {
              _depth--;
            }
          }
          
          // Everything inside the current item, including its own end tag, is copied.
          writer.add( event );
        }
      return false;
    }

    /**
     * @see com.ellelia.xtest.reports.xml.sorter.ISortableItemInput#moveTillEnd(XMLEventWriter)
     */
    @Override
    public void  moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      // Writes the held start element, then copies all remaining events to the end of the
      // document.
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        writer.add( event );
      }
    }
  }
}
