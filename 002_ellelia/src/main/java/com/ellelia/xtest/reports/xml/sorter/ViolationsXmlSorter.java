/*
 * Sorts violation elements of a report XML file into descending order of location reference, then
 * start line, then start offset. For violations in memory, createSortableData pairs each one with
 * the reference id that the session's locations manager gives its location attributes, and
 * ViolationsComparator orders those pairs. Violations already written to files are read back by
 * ViolationsInput, which streams StAX events and holds each violation's start element so
 * ViolationInputsComparator can read the same keys from its attributes. Functional test violations
 * are ordered by location reference alone. An input is opened by moveToFirst, advanced by
 * moveToNext, drained by moveTillEnd and released by closeStreams.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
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

public class ViolationsXmlSorter extends AbstractXMLSorter<IViolation> {

  /**
   * Element depth at which the violation tags that get sorted are found.
   */
  private static final int _VIOLATION_TAG_DEPTH = 3;

  private static final String _SORT_VIOLATIONS = "report.sort.violations";

  public ViolationsXmlSorter( IParasoftServiceContext context, String sDestFileName, String sTempFilePrefix,
                              ISortableItemStorage<IViolation> storage,
                              String sMergepointId, String sMainTag ) {
    super( context, sDestFileName, sTempFilePrefix, storage, sMergepointId, sMainTag, _SORT_VIOLATIONS, true );
  }

  @Override
  protected ISortableData<IViolation> createSortableData( IViolation violation,
                                                          PartialReportGenerationInfo genInfo ) {
    ILocationsManager locationsManager = genInfo.getSessionData().getLocationsManager();
    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( violation );
    // A violation without location attributes gets a null reference id.
    String sRefId = locationAttributes == null ? null : locationsManager.getReferenceId( locationAttributes );
    return new ViolationData( violation, sRefId );
  }

  @Override
  protected Comparator<ISortableData<IViolation>> getComparator() {
    return new ViolationsComparator();
  }

  @Override
  protected Comparator<ISortableItemInput<IViolation>> getSortableInputsComparator() {
    return new ViolationInputsComparator();
  }

  @Override
  protected ISortableItemInput<IViolation> getSortableItemInput( File file ) {
    ViolationsInput input = new ViolationsInput( file );
    return input;
  }

  // PUBLIC INNER CLASSES

  public static final class ViolationData implements ISortableData<IViolation> {

    private final IViolation _violation;
    private final String _sLocRef;

    /**
     * Only createSortableData builds instances, which the comparator's casts rely on.
     */
    private ViolationData( IViolation violation, String sLocRef ) {
      _violation = violation;
      _sLocRef = sLocRef;
    }

    @Override
    public IViolation getData() {
      return _violation;
    }

    public String getLocRef() {
      return _sLocRef;
    }
  }

  // PRIVATE INNER CLASSES

  private static final class ViolationsComparator implements Comparator<ISortableData<IViolation>> {

    // NOTE: Violation are sorted in descending order
    @Override
    public int compare( ISortableData<IViolation> siData1, ISortableData<IViolation> siData2 ) {
      ViolationData violData1 = (ViolationData)siData1;
      ViolationData violData2 = (ViolationData)siData2;
      IViolation viol1 = siData1.getData();
      IViolation viol2 = siData2.getData();

      // Location references are compared as numbers, so 10 sorts ahead of 9 even though the string
      // 10 is smaller.
      int locRef1 = UInteger.parseInt( violData1.getLocRef() );
      int locRef2 = UInteger.parseInt( violData2.getLocRef() );
      if ( locRef1 != locRef2 ) {
        // References 12 and 4 give -1, so the violation at 12 precedes the one at 4.
        return locRef1 > locRef2 ? -1 : 1;
      }
      // When either is functional, violations sharing a location reference compare equal, and line
      // and offset are never read.
      if ( viol1 instanceof IFunctionalTestViolation || viol2 instanceof IFunctionalTestViolation ) {
        return 0;
      }
      ISourceRange sourceRange1 = viol1.getResultLocation().getSourceRange();
      ISourceRange sourceRange2 = viol2.getResultLocation().getSourceRange();

      int startLine1 = sourceRange1 == null ? -1 : sourceRange1.getStartLine();
      int startLine2 = sourceRange2 == null ? -1 : sourceRange2.getStartLine();
      if ( startLine1 != startLine2 ) {
        return startLine1 > startLine2 ? -1 : 1;
      }

      int startLineOff1 = sourceRange1 == null ? -1 : sourceRange1.getStartLineOffset();
      int startLineOff2 = sourceRange2 == null ? -1 : sourceRange2.getStartLineOffset();
      // Last key: offsets 8 and 3 give -1, so offset 8 comes first; equal offsets give 0.
      return startLineOff1 > startLineOff2 ? -1 : startLineOff1 == startLineOff2 ? 0 : 1;
    }
  }

  private static final class ViolationInputsComparator implements Comparator<ISortableItemInput<IViolation>> {

    // NOTE: Sorted in descending order
    @Override
    public int compare( ISortableItemInput<IViolation> itemInput1, ISortableItemInput<IViolation> itemInput2 ) {
      ViolationsInput input1 = (ViolationsInput)itemInput1;
      ViolationsInput input2 = (ViolationsInput)itemInput2;

      // Keys come from the locRef, locStartln and locStartPos attributes of each input's held
      // start element, in the same order as ViolationsComparator, so merged files follow the
      // in-memory order.
      int locRef1 = input1.getLocRef();
      int locRef2 = input2.getLocRef();
      if ( locRef1 != locRef2 ) {
        return locRef1 > locRef2 ? -1 : 1;
      }
      // Only the XML element is available here, so functional violations are recognised by the
      // FuncViol local tag name rather than by type.
      if ( isFunctionalViolation( input1 ) || isFunctionalViolation( input2 ) ) {
        return 0;
      }
      int startLine1 = input1.getStartLine();
      int startLine2 = input2.getStartLine();
      if ( startLine1 != startLine2 ) {
        return startLine1 > startLine2 ? -1 : 1;
      }
      int startLineOff1 = input1.getStartLineOffset();
      int startLineOff2 = input2.getStartLineOffset();
      return startLineOff1 > startLineOff2 ? -1 : startLineOff1 == startLineOff2 ? 0 : 1;
    }

    private boolean isFunctionalViolation( ViolationsInput input ) {
      return "FuncViol".equals( input.getTagName() );
    }
  }

  /**
   * Simple wrapper class to fake a groups stream reader.
   */
  private static final class ViolationsInput implements ISortableItemInput<IViolation> {

    private final File _violationsFile;

    // support for extracting next group
    private InputStreamReader _isReader;
    private XMLEventReader _eventReader;
    /**
     * Rises on each start element and, in moveToNext, falls on end elements at violation depth or
     * deeper, so it is 3 on a violation's own tag and 2 between violations.
     */
    private int _depth;
    /**
     * Violation start tag read but not yet written; the comparator reads its attributes and the
     * next move writes it first.
     */
    private StartElement _currentEvent;

    private ViolationsInput( File violationsFile ) {
      _violationsFile = violationsFile;
      _isReader = null;
      _eventReader = null;
      _depth = 0;
      _currentEvent = null;
    }

    @Override
    public void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException {
      _isReader = UIO.newInputStreamReader( _violationsFile, "UTF-8", true ); // closed in closeStreams()
      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      _eventReader = inputFactory.createXMLEventReader( _isReader );

      while( _eventReader.hasNext() ) {
        XMLEvent event = _eventReader.nextEvent();
        if( event instanceof StartElement ) {
          _depth++;
          // Counting the root as depth 1, this stops on the first violation under the container
          // and holds its tag back so inputs can be compared before any is copied; earlier events
          // go to the writer only if one is given.
          if( _depth == _VIOLATION_TAG_DEPTH ) {
            _currentEvent = (StartElement)event;
            return;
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
          if( _depth == _VIOLATION_TAG_DEPTH ) {
            _currentEvent = (StartElement)xmlEvent;
            return true;
          }
        } else {
          if( xmlEvent.getEventType() == XMLStreamConstants.END_ELEMENT ) {
            // The container's end tag arrives with depth 2; it is consumed without being written,
            // and false ends this input's violations.
            if( _depth < _VIOLATION_TAG_DEPTH ) {
              return false;
            }
            // Decrementing first brings the violation's own end tag from 3 to 2, so the next start
            // element is recognised as the next violation.
            _depth--; // before adding end event
          }
        }
        writer.add( xmlEvent );
      }
      return false;
    }

    @Override
    public void moveTillEnd( XMLEventWriter writer ) throws XMLStreamException {
      // Writes the held tag and then all remaining events unchanged to the end of the document.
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

    private int getLocRef() {
      String sLocRef = getAttributeValue( "locRef" );
      return UInteger.parseInt( sLocRef, -1 );
    }

    private int getStartLine() {
      String sLineNum = getAttributeValue( "locStartln" );
      return UInteger.parseInt( sLineNum, -1 );
    }

    private int getStartLineOffset() {
      String sLineOffset = getAttributeValue( "locStartPos" );
      return UInteger.parseInt( sLineOffset, -1 );
    }

    private String getTagName() {
      // Local part only, so a namespace prefix on FuncViol does not affect the check.
      return _currentEvent.getName().getLocalPart();
    }

    private String getAttributeValue( String sAttrName ) {
      Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
      return attr == null ? null : attr.getValue();
    }
  }
}
