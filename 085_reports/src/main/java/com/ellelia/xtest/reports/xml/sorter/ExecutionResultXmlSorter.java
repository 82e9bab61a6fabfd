/*
 * Orders execution results by a TestKey comparator given at construction, both for in-memory
 * batches and when the base class merges sorted temporary files. In memory, SortableDataComparator
 * builds a TestKey from each result; during the merge, ExecutionResultInput holds the start tag of
 * its next result and ExecutionResultInputsComparator builds the key from its id and testId
 * attributes. On equal keys both comparators also look at change data: the IChangeImpactResult
 * type in memory, the changeStatus attribute in files. The base class sorts with the reverse of
 * each.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.TestKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IChangeImpactResult;
import com.ellelia.xtest.testcases.api.IExecutionResult;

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
 * Sorts test execution results in the xml file using the provided test key comparator.
 */
public class ExecutionResultXmlSorter extends AbstractXMLSorter<IExecutionResult> {

  /**
   * Shared by both comparators, so batches and merged files follow the same key order.
   */
  private final Comparator<TestKey> _comparator;

  /**
   * Depth of result elements under the main tag and merge point; start tags at this depth mark
   * item boundaries.
   */
  private static final int TAG_DEPTH = 3;

  public ExecutionResultXmlSorter( IParasoftServiceContext context, String sDestFileName, String sTempFilePrefix,
      ISortableItemStorage<IExecutionResult> storage, String sMergepointId, String sMainTag, Comparator<TestKey> comparator ) {
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, null, false );
    _comparator = comparator;
  }

  @Override
  protected ISortableData<IExecutionResult> createSortableData( IExecutionResult data, PartialReportGenerationInfo generationInfo ) {
    return new ExecutionResultData( data );
  }

  @Override
  protected Comparator<ISortableData<IExecutionResult>> getComparator() {
    return new SortableDataComparator();
  }

  @Override
  protected Comparator<ISortableItemInput<IExecutionResult>> getSortableInputsComparator() {
    return new ExecutionResultInputsComparator();
  }

  @Override
  protected ISortableItemInput<IExecutionResult> getSortableItemInput( File file ) {
    ExecutionResultInput input = new ExecutionResultInput( file );
    return input;
  }

  /**
   * Cursor over one sorted items file: moveToFirst opens the streams and must run first, _depth
   * counts open start tags, _currentEvent holds the next result's start tag unwritten.
   */
  private static final class ExecutionResultInput implements ISortableItemInput<IExecutionResult> {

    private final File              _resultsFile;
    private InputStreamReader _isReader    = null;
    private XMLEventReader    _eventReader = null;
    private int               _depth       = 0;
    private StartElement      _currentEvent   = null;

    private ExecutionResultInput( File resultsFile ) {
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
            // Held back so the comparator can read its attributes before the merge decides which
            // input writes next.
            _currentEvent = (StartElement)event;
            return;
          }
        }
        // Only the first input of a merge gets a writer, so header and enclosing start tags come
        // from that file alone.
        if( writer != null ) {
          writer.add( event );
        }
      }
    }

    /**
     * Example: id="t7" with testId="s2" gives TestKey("s2", "t7"); without testId the key is
     * TestKey("t7", null).
     */
    private TestKey getTestKey() {
      String sTestId = getAttributeValue( "id" );
      String sParentTest = getAttributeValue( "testId" );
      if( sTestId == null ) {
        Logger.getLogger().errorTrace( "Null test id detected - can not create test key." );
        // This null is passed as is to the supplied comparator.
        return null;
      }
      if( sParentTest != null ) {
        return new TestKey( sParentTest, sTestId );
      }
      return new TestKey( sTestId, null );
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
      // Emits the held start tag, then copies the result body until the next depth-three start
      // tag, which is held and reported with true.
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
          // An end tag at depth two or less closes the merge point; it is skipped so only the last
          // input, drained by moveTillEnd, writes closing tags, and false makes the merge remove
          // and close this input.
          if( _depth < TAG_DEPTH ) {
            return false;
          }
          else {
            // Example: the result's own end tag lowers depth from 3 to 2 and is written; the merge
            // point end tag then finds depth 2 and stops.
            _depth--;
          }
        }
        writer.add( event );
      }

      return false;
    }

    @Override
    public void moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      writer.add( _currentEvent );
      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        writer.add( event );
      }
    }
  }

  private final class ExecutionResultInputsComparator implements Comparator<ISortableItemInput<IExecutionResult>> {

    @Override
    public int compare( ISortableItemInput<IExecutionResult> itemInput1, ISortableItemInput<IExecutionResult> itemInput2 ) {
      ExecutionResultInput input1 = (ExecutionResultInput)itemInput1;
      ExecutionResultInput input2 = (ExecutionResultInput)itemInput2;
      // for equal keys, results with a change status go first
      int keyCompareResult = _comparator.compare( input1.getTestKey(), input2.getTestKey() );
      // Both directions are checked: when input2 has the change status and input1 lacks it, the
      // result is 1.
      if( keyCompareResult == 0 && input1.getAttributeValue( "changeStatus" ) != null
          && input2.getAttributeValue( "changeStatus" ) == null ) {
        return -1;
      }
      else if( keyCompareResult == 0 && input1.getAttributeValue( "changeStatus" ) == null
          && input2.getAttributeValue( "changeStatus" ) != null ) {
        return 1;
      }
      else {
        // Without a change-status tie-break the key order decides; performMerge sorts with the
        // reverse, so the input ranked higher here is written first.
        return keyCompareResult;
      }
    }
  }

  private final class SortableDataComparator implements Comparator<ISortableData<IExecutionResult>> {

    @Override
    public int compare( ISortableData<IExecutionResult> siData1, ISortableData<IExecutionResult> siData2 ) {
      IExecutionResult result1 = siData1.getData();
      IExecutionResult result2 = siData2.getData();
      // for equal keys, change impact results go first
      int keyCompareResult = _comparator.compare( new TestKey( result1 ), new TestKey( result2 ) );
      // Mirrors the changeStatus check of the input comparator, using the result type since in
      // memory there are no attributes.
      if( keyCompareResult == 0 && result1 instanceof IChangeImpactResult && !(result2 instanceof IChangeImpactResult) ) {
        return -1;
      }
      else if( keyCompareResult == 0 && !(result1 instanceof IChangeImpactResult) && result2 instanceof IChangeImpactResult ) {
        return 1;
      }
      else {
        // Example: if the supplied comparator ranks key A below key B, the reversed sort in
        // storeItems puts B's result ahead of A's.
        return keyCompareResult;
      }
    }

  }

  public static class ExecutionResultData implements ISortableData<IExecutionResult> {

    private final IExecutionResult _result;

    public ExecutionResultData( IExecutionResult result ) {
      _result = result;
    }

    @Override
    public IExecutionResult getData() {
      return  _result;
    }
  }

}
