/*
 * Merges and orders axe rule entries for an XML report by their numeric reference id, largest id
 * first. For in-memory data, createSortableData looks up each rule's reference id, and
 * SortableDataComparator compares those ids. For file-based data, AxeRulesInput streams a
 * temporary XML file one item at a time, where an item is each start element at depth TAG_DEPTH;
 * AxeRulesInputsComparator orders inputs by that element's "id" attribute. An input must be opened
 * with moveToFirst before getRef, moveToNext or moveTillEnd are called, and released with
 * closeStreams.
 */
package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.execution.AxeRuleReferences;
import com.ellelia.xtest.results.api.IAxeRule;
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

public class AxeRulesXmlSorter extends AbstractXMLSorter<IAxeRule>
{

    @Override
    protected ISortableData<IAxeRule> createSortableData( IAxeRule axeRule,
                                                          PartialReportGenerationInfo generationInfo )
    {
        // The reference id is kept as a string here and parsed only when two entries are compared.
        AxeRuleReferences axeRuleReferences = generationInfo.getAxeRuleManager().getAxeRuleReferences();
        String sRefId = axeRuleReferences.getReferenceId( axeRule );
        return new AxeRulesData( axeRule, sRefId );
    }

    public static class AxeRulesData implements ISortableData<IAxeRule>
    {
        private final IAxeRule _result;
        private final String _sRef;

        public AxeRulesData( IAxeRule result, String sRef )
        {
            _result = result;
            _sRef = sRef;
        }

        @Override
        public IAxeRule getData()
        {
            return _result;
        }

        public String getRef()
        {
            return _sRef;
        }

    }

    private final class SortableDataComparator implements Comparator<ISortableData<IAxeRule>>
    {

        @Override
        public int compare( ISortableData<IAxeRule> siData1, ISortableData<IAxeRule> siData2 )
        {
            AxeRulesData result1 = (AxeRulesData)siData1;
            AxeRulesData result2 = (AxeRulesData)siData2;

            // Larger ids sort first: ids 7 and 3 give -1, so the entry with id 7 precedes the one
            // with id 3.
            int ref1 = UInteger.parseInt( result1.getRef() );
            int ref2 = UInteger.parseInt( result2.getRef() );

            if( ref1 != ref2 ) {
                return ref1 > ref2 ? -1 : 1;
            } else {
                // Equal ids compare as 0, leaving the relative order of those entries to the
                // sorting code.
                return 0;
            }
        }
    }

    @Override
    protected Comparator<ISortableData<IAxeRule>> getComparator()
    {
        return new SortableDataComparator();
    }

    private final class AxeRulesInputsComparator
        implements
        Comparator<ISortableItemInput<IAxeRule>>
    {

        @Override
        public int compare(
                            ISortableItemInput<IAxeRule> itemInput1,
                            ISortableItemInput<IAxeRule> itemInput2 )
        {
            AxeRulesInput input1 = (AxeRulesInput)itemInput1;
            AxeRulesInput input2 = (AxeRulesInput)itemInput2;
            // Applies the same descending order as SortableDataComparator, but to the id held by
            // each input's current item element.
            int ref1 = input1.getRef();
            int ref2 = input2.getRef();
            if( ref1 != ref2 ) {
                return ref1 > ref2 ? -1 : 1;
            }

            return 0;
        }
    }

    @Override
    protected Comparator<ISortableItemInput<IAxeRule>> getSortableInputsComparator()
    {
        return new AxeRulesInputsComparator();
    }

    @Override
    protected ISortableItemInput<IAxeRule> getSortableItemInput( File file )
    {
        AxeRulesInput input = new AxeRulesInput( file );
        return input;
    }

    /**
     * The root element is depth 1 and its children are depth 2, so sorted items are grandchildren
     * of the root.
     */
    private static final int TAG_DEPTH = 3;

    public AxeRulesXmlSorter( IParasoftServiceContext context,
                              String sDestFileName,
                              String sTempFilePrefix,
                              ISortableItemStorage<IAxeRule> storage,
                              String sMergepointId,
                              String sMainTag )
    {
        super( context,
               sDestFileName,
               sTempFilePrefix,
               storage,
               sMergepointId,
               sMainTag,
               null,
               false );
    }

    static class AxeRulesInput
    implements
    ISortableItemInput<IAxeRule>
    {
        private final File _resultsFile;
        private InputStreamReader _isReader = null;
        private XMLEventReader _eventReader = null;
        /**
         * Number of start elements entered; moveToNext decrements it only on end tags at or below
         * item depth.
         */
        private int _depth = 0;
        private StartElement _currentEvent = null;

        AxeRulesInput( File resultsFile )
        {
            _resultsFile = resultsFile;
        }

        @Override
        public void moveToFirst( XMLEventWriter writer )
        throws XMLStreamException,
        IOException
        {
            // The reader stays open across later calls until closeStreams releases it.
            _isReader = UIO.newInputStreamReader( _resultsFile, "UTF-8", true );
            XMLInputFactory inputFactory = STAXUtil.getInputFactory();
            _eventReader = inputFactory.createXMLEventReader( _isReader );
            // Copies everything before the first item, such as the prolog and the root and wrapper
            // start tags, but withholds the item's own start tag in _currentEvent. If no element
            // reaches item depth, _currentEvent stays null.
            while( _eventReader.hasNext() ) {
                XMLEvent event = _eventReader.nextEvent();
                if( event instanceof StartElement ) {
                    _depth++;
                    if( _depth == TAG_DEPTH ) {
                        _currentEvent = (StartElement)event;
                        break;
                    }
                }
                // A null writer lets a caller position on the first item without copying the
                // header.
                if( writer != null ) {
                    writer.add( event );
                }
            }
        }

        int getRef()
        {
            // Reads the id of the item positioned by the last move, so a move must have found an
            // item.
            String sRef = getAttributeValue( "id" );
            return UInteger.parseInt( sRef, -1 );
        }

        @Override
        public void closeStreams()
        {
            // The event reader is closed before the stream reader it reads from.
            STAXUtil.close( _eventReader );
            UIO.close( _isReader );
        }

        private String getAttributeValue( String sAttrName )
        {
            Attribute attr = _currentEvent.getAttributeByName( new QName( sAttrName ) );
            return attr == null ? null : attr.getValue();
        }

        @Override
        public boolean moveToNext( XMLEventWriter writer )
        throws XMLStreamException
        {
            // The held start tag is written first because the previous move withheld it.
            writer.add( _currentEvent );
            while( _eventReader.hasNext() ) {
                XMLEvent event = _eventReader.nextEvent();

                if( event instanceof StartElement ) {
                    _depth++;
                    if( _depth == TAG_DEPTH ) {
                        _currentEvent = (StartElement)event;
                        return true;
                    }
                } else if( event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
                    // An end tag seen above item depth closes the wrapper, so the items have run
                    // out and that tag is not written. Trace: item start at depth 3, child start
                    // at 4, child end drops to 3, item end drops to 2, and a wrapper end then seen
                    // at depth 2 returns false.
                    if( _depth < TAG_DEPTH ) {
                        return false;
                    }
                    _depth--;
                }
                writer.add( event );
            }
            return false;
        }

        @Override
        public void moveTillEnd( XMLEventWriter writer )
        throws XMLStreamException
        {
            // Unlike moveToNext, this copies every remaining event, including the closing tags of
            // the wrapper and the root.
            writer.add( _currentEvent );
            while( _eventReader.hasNext() ) {
                XMLEvent event = _eventReader.nextEvent();

                writer.add( event );
            }

        }

    }
}
