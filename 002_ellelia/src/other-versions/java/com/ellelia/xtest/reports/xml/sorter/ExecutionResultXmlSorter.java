/*
 * Sorts execution results by a supplied TestKey comparator and merges sorted temporary XML files.
 * Each file is read as a stream, and any start element at the third nesting level counts as one
 * result item. The key for an item comes from its "id" and "testId" attributes. Sorting cannot be
 * switched off through preferences, and merged output is not registered in the session XML.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.TestKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IExecutionResult;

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

/**
 * Sorter for execution results.
 */
public class ExecutionResultXmlSorter extends AbstractXMLSorter<IExecutionResult> {

  /**
   * Wraps one result so the base sorter can buffer and sort it without knowing its type.
   */
  public static class ExecutionResultData implements ISortableData<IExecutionResult> {

    private final IExecutionResult _result;

    public ExecutionResultData( IExecutionResult result ) {
      _result = result;
    }

    public IExecutionResult getData() {
      return _result;
    }
  }

  /**
   * Shared by both comparators, so in-memory sorting and file merging order items the same way.
   */
  private final Comparator<TestKey> _comparator;

  /**
   * Counting the root element as depth 1, only elements at depth 3 are treated as items; outer
   * levels are copied as header and footer.
   */
  private final static int TAG_DEPTH = 3;

  private final class SortableDataComparator implements Comparator<ISortableData<IExecutionResult>> {

    public int compare( ISortableData<IExecutionResult> siData1,
                        ISortableData<IExecutionResult> siData2 ) {
      IExecutionResult result1 = siData1.getData();
      IExecutionResult result2 = siData2.getData();
      return _comparator.compare( new TestKey( result1 ), new TestKey( result2 ) );
    }
  }

  private final class ExecutionResultInputsComparator
                                                     implements
                                                     Comparator<ISortableItemInput<IExecutionResult>> {

    @SuppressWarnings("unchecked")
    public int compare( ISortableItemInput<IExecutionResult> itemInput1,
                        ISortableItemInput<IExecutionResult> itemInput2 ) {
      // The casts hold because every input the base sorter merges is created by
      // getSortableItemInput below.
      ExecutionResultInput input1 = (ExecutionResultInput)itemInput1;
      ExecutionResultInput input2 = (ExecutionResultInput)itemInput2;
      return _comparator.compare( input1.getTestKey(), input2.getTestKey() );
    }
  }

  public ExecutionResultXmlSorter( IParasoftServiceContext context,
                                   String sDestFileName,
                                   String sTempFilePrefix,
                                   ISortableItemStorage<IExecutionResult> storage,
                                   String sMergepointId,
                                   String sMainTag,
                                   Comparator<TestKey> comparator ) {
    // A null preference key leaves sorting enabled, and false keeps results out of the session
    // XML.
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
    _comparator = comparator;
  }

  @Override
  protected ISortableData<IExecutionResult> createSortableData(  IExecutionResult executionResult, 
                                                                 PartialReportGenerationInfo generationInfo ) {
    return new ExecutionResultData( executionResult );
  }

  @Override
  protected Comparator<ISortableData<IExecutionResult>> getComparator() {
    // A new comparator is returned per call, but it holds no state apart from the shared
    // _comparator.
    return new SortableDataComparator();
  }

  @Override
  protected Comparator<ISortableItemInput<IExecutionResult>> getSortableInputsComparator() {
    return new ExecutionResultInputsComparator();
  }

  @Override
  protected ISortableItemInput<IExecutionResult> getSortableItemInput( File file ) {
    return new ExecutionResultInput( file );
  }

  private static final class ExecutionResultInput
                                                 implements ISortableItemInput<IExecutionResult> {

    private final File _resultsFile;
    private InputStreamReader _isReader = null;
    private XMLEventReader _eventReader = null;
    /**
     * Counts start tags seen minus end tags consumed; _currentEvent is the start tag of the item
     * this input points at, read but not yet written.
     */
    private int _depth = 0;
    private StartElement _currentEvent = null;

    /**
     * Initializes this object.
     * 
     */
    private ExecutionResultInput( File resultsFile ) {
      _resultsFile = resultsFile;
    }

    /**
     * Opens the file and copies events to the writer until the first depth-3 start tag, which is
     * held in _currentEvent. With a null writer the header is only skipped, so performMerge writes
     * a header from the first file only. If no item exists, _currentEvent stays null.
     */
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true );
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return;
          }
        }
        else if( event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
          _depth--;
        }
        if( writer != null ) {
          writer.add( event );
        }
      }
    }

    /**
     * With a testId attribute the key is (testId, id); without it, it is (id, null). A missing id
     * is logged and yields null.
     */
    private TestKey getTestKey() {
      String sTestId = getAttributeValue( "id" );
      String sParentTest = getAttributeValue( "testId" );
      if( sTestId == null ) {
        Logger.getLogger().errorTrace( "Null test id detected - can not create test key." );
        return null;
      }
      if( sParentTest != null ) {
        return new TestKey( sParentTest, sTestId );
      }
      return new TestKey( sTestId, null );
    }

    public void closeStreams() {
      STAXUtil.close( _eventReader );
      UIO.close( _isReader );
    }

    private String getAttributeValue( String sAttrName ) {
      Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
      return attr == null
                          ? null
                          : attr.getValue();
    }

    /**
     * Writes the held start tag, then copies the rest of the item. For example, on
     * <item><x/></item><item>, depth goes 3 to 4 for <x>, back to 3 at its end, and to 2 at
     * </item>. The next <item> returns to 3 and is held, giving true. If an end tag arrives while
     * depth is below 3, the outer element is closing: it returns false without writing that tag.
     */
    public boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException {
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        // check for depth potential match with {@value #TAG_DEPTH}
        if( event instanceof StartElement ) {
          _depth++;
          if( _depth == TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return true;
          }
        }
        else
          if( event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
            // check for depth
            if( _depth < TAG_DEPTH ) {
              return false;
            }
            else {
              _depth--;
            }
          }
        // Text, nested tags and end tags inside the current item are copied unchanged.
        writer.add( event );
      }
      return false;
    }

    /**
     * Used only for the last remaining input: it writes its held start tag, then every event to
     * the end of the stream. This includes the outer closing tags that moveToNext dropped for the
     * other inputs.
     */
    public void moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        writer.add( event );
      }
    }
  }
}
