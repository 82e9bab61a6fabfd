/*
 * Rewrites a flat XML report into a copy whose elements are nested to match a tree of test nodes.
 * store walks the tree in order and keeps a stack of pending end events, whose size is the current
 * output depth. For each node it first closes elements until the depth equals the node's level. It
 * then writes either the next top-level element read from the report under ExecutedTestsDetails,
 * when that element's tag matches the node, or an empty element built for node types 1 and 2. The
 * node's attributes are added to the start tag, and the element's end is pushed so that deeper
 * nodes land inside it.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IExecutionAnalyzerInfo;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.ResultsSessionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javanet.staxutils.IndentingXMLEventWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Class wraps original report from XML adding information about tree structure.
 */
public class TestsStructureWriter {

  /**
   * Nodes are visited in iteration order, and each supplies a level and a type; the order must
   * match the order of elements in _file for blocks to be paired with nodes.
   */
  private final TestsStructureTree _tree;
  private final File      _file;

  /**
   * Wraps another block iterator and drops a block when its id equals the id of the block returned
   * just before it; only adjacent repeats are removed, so ids a, a, b, a come out as a, b, a.
   */
  private static class NoImmediateDuplicatesIterator extends AbstractIterator<XMLBlock> {

    private final Iterator<XMLBlock> _iterator;

    /**
     * Stays null until the first block is returned, so the first block is never treated as a
     * duplicate.
     */
    private XMLBlock _lastReturned = null;

    public NoImmediateDuplicatesIterator( Iterator<XMLBlock> iterator ) {
      _iterator = iterator;
    }

    @Override
    @SuppressWarnings( "synthetic-access" )
    protected final XMLBlock fetchNext() {
      // skip elements with the same id as the previously returned one
      XMLBlock obj = null;
      do {
        if( !_iterator.hasNext() ) {
          return null;
        }
        obj = _iterator.next();
      } while( isDuplicate( obj ) );
      _lastReturned = obj;
      return obj;
    }

    /**
     * A block is a duplicate only when both it and the last returned block have a non-null id and
     * the ids are equal; blocks without an id always pass through.
     */
    protected boolean isDuplicate( XMLBlock block ) {
      if( null != _lastReturned ) {
        String sLastId = _lastReturned.getId();
        if( sLastId != null && block.getId() != null ) {
          return sLastId.equals( block.getId() );
        }
        return false;
      }
      return false;
    }
  }

  /**
   * Turns the event stream into one block per top-level child of the element named _sMainTag. Each
   * block holds a child's start event, all events inside it except character events, and its
   * matching end event.
   */
  private static class XMLBlockIterator extends AbstractIterator<XMLBlock> {

    private final XMLEventReader _eventProvider;
    private final String         _sMainTag;
    /**
     * Set once the main tag has been reached, so the skip runs only on the first fetch.
     */
    private boolean              _bMainTagStarted = false;

    public XMLBlockIterator( XMLEventReader eventProvider, String sMainTag ) {
      _eventProvider = eventProvider;
      _sMainTag = sMainTag;
    }

    @Override
    protected XMLBlock fetchNext() {
      try {
        return fetchNext0();
      }
      catch( XMLStreamException e ) {
        // A stream error is logged and yields null in place of a block instead of propagating to
        // store.
        Logger.getLogger().error( e );
        return null;
      }
    }

    @SuppressWarnings( "synthetic-access" )
    protected XMLBlock fetchNext0() throws XMLStreamException {
      if( !_bMainTagStarted ) {
        skipToMainTagStart();
      }
      while( _eventProvider.hasNext() ) {
        XMLEvent event = _eventProvider.nextEvent();
        // Non-start events between blocks, including end tags, are passed over; because
        // readWholeElement consumes a child up to its own end tag, the next start element found is
        // the following sibling.
        if( event.isStartElement() ) {
          StartElement startElement = event.asStartElement();
          return readWholeElement( startElement );
        }
      }
      return null;
    }

    /**
     * Gathers events up to the first end element whose local name equals the start element's.
     * Returns null if the stream runs out before that end tag is found.
     */
    private XMLBlock readWholeElement( StartElement startElement ) throws XMLStreamException {
      List<XMLEvent> events = new ArrayList<XMLEvent>();
      String sName = startElement.getName().getLocalPart();
      if( sName == null ) {
        Logger.getLogger().warn( "Cannot read tag name, reading aborted" ); //$NON-NLS-1$
        return null;
      }
      while( _eventProvider.hasNext() ) {
        XMLEvent event = _eventProvider.nextEvent();
        if( event.isCharacters() ) {
          // character events are not kept in the XMLEvent list
          continue;
        }
        if( event.isEndElement() ) {
          EndElement endElement = event.asEndElement();
          if( sName.equals( endElement.getName().getLocalPart() ) ) {
            return new XMLBlock( startElement, events, endElement );
          }
        }
        // End elements with other names are kept, so nested child elements are copied whole, apart
        // from their text.
        events.add( event );
      }
      return null;
    }

    /**
     * Skip events up to and including the start of the main tag.
     */
    @SuppressWarnings( "synthetic-access" )
    private void skipToMainTagStart() throws XMLStreamException {
      while( _eventProvider.hasNext() ) {
        XMLEvent event = _eventProvider.nextEvent();
        if( !event.isStartElement() ) {
          continue;
        }
        StartElement se = event.asStartElement();
        if( _sMainTag.equals( se.getName().getLocalPart() ) ) {
          _bMainTagStarted = true;
          break;
        }
      }
    }
  }

  private static final XMLEventFactory EVENT_FACTORY = STAXUtil.getEventFactory();
  
  private final ResultsSessionData _sessionData;
  /**
   * Read once here and passed with every node when its attributes are built.
   */
  private final String[] _asAuthors;

  public TestsStructureWriter( TestsStructureTree tree, File file, ResultsSessionData sessionData ) {
    _tree = tree;
    _file = file;
    _sessionData = sessionData;
    _asAuthors = sessionData.getAuthors();
  }

  /**
   * Reads the report from the file specified at constructor and writes it, nested according to
   * the tests tree structure, as nested_execution_details.xml in the directory of that file.
   * @return the file to which report is stored
   * @exception ReportException
   */
  public File store() throws ReportException {

    XMLEventReader eventReader = null;
    XMLEventWriter eventWriter = null;
    FileInputStream inStream = null;
    FileOutputStream outStream = null;
    try {
      // Holds the end event of each element that has been written but not yet closed, innermost on
      // top.
      Stack<XMLEvent> openTags = new Stack<XMLEvent>();

      XMLOutputFactory outputFactory = STAXUtil.getOutputFactory();
      File outFile = new File( _file.getParent(), "nested_execution_details.xml" ); //$NON-NLS-1$
      // Marks the returned file for deletion when the JVM exits normally, so callers must use it
      // before then.
      outFile.deleteOnExit();
      outStream = new FileOutputStream( outFile );
      eventWriter = outputFactory.createXMLEventWriter( outStream );
      // Adds line breaks and three-space indentation. These are needed because character events
      // from the source are dropped and carry no whitespace.
      eventWriter = new IndentingXMLEventWriter( eventWriter );
      ((IndentingXMLEventWriter)eventWriter).setIndent( "   " ); //$NON-NLS-1$

      XMLInputFactory inputFactory = STAXUtil.getInputFactory();
      inStream = new FileInputStream( _file );
      eventReader = inputFactory.createXMLEventReader( inStream );
      Iterator<XMLBlock> blockIterator;

      eventWriter.add( EVENT_FACTORY.createStartDocument() );
      // The output is framed as mergePnt (id executedTestsDetails) containing
      // ExecutedTestsDetails. Nested blocks start at stack depth 0 inside these two elements, and
      // the two are closed explicitly after the stack is empty.
      eventWriter.add( EVENT_FACTORY.createStartElement( "", "", "mergePnt" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      eventWriter.add( //
         EVENT_FACTORY.createAttribute( "id", "executedTestsDetails" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      eventWriter.add( EVENT_FACTORY.createStartElement( "", "", "ExecutedTestsDetails" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      eventWriter.add( //
         EVENT_FACTORY.createAttribute( "type", getExecutionType() ) ); //$NON-NLS-1$

      blockIterator = new NoImmediateDuplicatesIterator(
         new XMLBlockIterator( eventReader, "ExecutedTestsDetails" ) ); //$NON-NLS-1$
      // A block read from the file stays here until a node with the same tag consumes it. Nodes
      // that do not match it leave it waiting for later nodes.
      XMLBlock blockFromFile = null;
      for( TestsStructureTree.TestTreeNode node : _tree ) {
        if( blockFromFile == null && blockIterator.hasNext() ) {
          blockFromFile = blockIterator.next();
        }

        int currentLevel = openTags.size();
        int desiredLevel = node.getLevel();
        // A node may sit at most one level below the deepest open element; with two elements open,
        // a node of level 3 is logged and skipped with nothing closed or written.
        if( desiredLevel > currentLevel ) {
          logIncompatibleTreeStructure( openTags, blockFromFile, node );
        }
        else {
          // For example, with three elements open and a node at level 1, two end events are
          // written, leaving only the outermost open so that the node becomes its child.
          int blocksToClose = currentLevel - desiredLevel;
          for( int i = 0; i < blocksToClose; ++i ) {
            eventWriter.add( openTags.pop() );
          }

          XMLBlock blockToStore;
          String xmlTag = TestTreeNodeXmlUtil.getXmlTag( node );
          if( blockFromFile != null && blockFromFile.getName().equals( xmlTag ) ) {
            blockToStore = blockFromFile;
            blockFromFile = null;
          }
          else if( node.getType() == 1 || //
                   node.getType() == 2 ) {
            XMLBlock blockFromNode = XMLBlock.create( xmlTag );
            blockToStore = blockFromNode;
          }
          else {
            logIncompatibleTreeStructure( openTags, blockFromFile, node );
            // The elements closed above stay closed even though this node writes nothing.
            continue;
          }
          Properties properties = TestTreeNodeXmlUtil.getXmlAttributes( node, _asAuthors );
          blockToStore.setProperties( properties );
          blockToStore.writeStart( eventWriter );
          // The end event is held back, not written, so that following nodes with a greater level
          // are written inside this element.
          openTags.push( blockToStore.getEndEvent() );
        }
      }

      while( !openTags.isEmpty() ) {
        eventWriter.add( openTags.pop() );
      }
      eventWriter.add( EVENT_FACTORY.createEndElement( "", "", "ExecutedTestsDetails" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      eventWriter.add( EVENT_FACTORY.createEndElement( "", "", "mergePnt" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      eventWriter.add( EVENT_FACTORY.createEndDocument() );

      // The finally block still runs before the file is returned, so the writer is closed and its
      // output completed first.
      return outFile;
    }
    catch( Exception e ) {
      throw new ReportException( e );
    }
    finally {
      try {
        // The raw streams are closed in an inner finally, so they are released even if closing the
        // StAX reader or writer throws.
        closeStreams( eventReader, eventWriter );
      }
      finally {
        UIO.close( inStream );
        UIO.close( outStream );
      }
    }
  }
  
  /**
   * Takes the type from the first analyzer that implements IExecutionAnalyzerInfo, in array order,
   * and falls back to UT when none does.
   */
  private String getExecutionType() {
    IAnalyzerInfo[] aAnalyzers = _sessionData.getAnalyzers();
    for( IAnalyzerInfo analyzer : aAnalyzers ) {
      if( analyzer instanceof IExecutionAnalyzerInfo ) {
        return ( (IExecutionAnalyzerInfo) analyzer ).getExecutionType();
      }
    }
    return "UT"; //$NON-NLS-1$
  }

  /**
   * Logs the depth mismatch, the node's tag, the innermost open tag and the waiting file block,
   * skipping the last two when they are absent.
   */
  private static void logIncompatibleTreeStructure( Stack<XMLEvent> openTags, XMLBlock blockFromFile,  TestsStructureTree.TestTreeNode node ) {
    Logger.getLogger().error( "Tree structure incompatible with writer. Check uniqueness of the reported test ids." ); //$NON-NLS-1$
    Logger.getLogger().error( "Output file level is " + openTags.size() + " tree level is " +  node.getLevel() ); //$NON-NLS-1$ //$NON-NLS-2$
    Logger.getLogger().error( "Node is " + TestTreeNodeXmlUtil.getXmlTag( node ) ); //$NON-NLS-1$
    if( !openTags.isEmpty() ) {
      EndElement endElement = openTags.peek().asEndElement();
      Logger.getLogger().error( "Opened tag is " + endElement.getName().getLocalPart() ); //$NON-NLS-1$
    }
    if( blockFromFile != null ) {
      Logger.getLogger().error( "Tag from file is " + blockFromFile.getName() ); //$NON-NLS-1$
    }
  }
  private static void closeStreams( XMLEventReader eventReader, XMLEventWriter eventWriter )
                                                                                       throws ReportException {
    try {
      if( eventReader != null ) {
        eventReader.close();
      }
      if( eventWriter != null ) {
        eventWriter.close();
      }
    }
    catch( XMLStreamException e ) {
      throw new ReportException( e );
    }
  }

  /**
   * Holds one element as a start event, its inner events and an end event, plus optional extra
   * attributes that are added when the element is written.
   */
  private static class XMLBlock {

    private final StartElement _startElement;
    private final List<XMLEvent> _events;
    private final EndElement _endElement;
    private Properties _properties = null;

    public XMLBlock( StartElement startElement, List<XMLEvent> events, EndElement endElement ) {
      _startElement = startElement;
      _events = events;
      _endElement = endElement;
    }

    /**
     * Builds an element with no attributes or content, for tree nodes that have no matching
     * element in the source file.
     */
    public static XMLBlock create( String xmlTag ) {
      StartElement startElement = EVENT_FACTORY.createStartElement( "", "", xmlTag ); //$NON-NLS-1$ //$NON-NLS-2$
      EndElement endElement = EVENT_FACTORY.createEndElement( "", "", xmlTag ); //$NON-NLS-1$ //$NON-NLS-2$
      XMLBlock block = new XMLBlock( startElement, Collections.<XMLEvent>emptyList(), endElement  );
      return block;
    }

    
    /**
     * Finds the attribute whose local name is id on the start element and ignores its namespace;
     * returns null when there is none.
     */
    public String getId() {
      if( _startElement == null ) {
        return null;
      }
      for( Iterator<?> it = _startElement.getAttributes(); it.hasNext(); ) {
        Attribute attr = (Attribute)it.next();
        QName name = attr.getName();
        if( "id".equals( name.getLocalPart() ) ) { //$NON-NLS-1$
          return attr.getValue();
        }
      }
      return null;
    }
    
    public void setProperties( Properties properties ) {
      _properties = properties;
    }

    public String getName() {
      return _startElement.getName().getLocalPart();
    }

    /**
     * Attributes from the properties are added right after the start event and before any inner
     * event, because an attribute event applies to the start element written just before it. The
     * inner events follow, and the end event is left to the caller.
     */
    public void writeStart( XMLEventWriter eventWriter ) throws XMLStreamException {
      eventWriter.add( _startElement );
      if( _properties != null ) {
        for( Iterator<Map.Entry<Object, Object> > it = _properties.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry<Object, Object> entry = it.next();
          Attribute attribute = EVENT_FACTORY.createAttribute( (String)entry.getKey(), (String)entry.getValue() );
          eventWriter.add( attribute );
        }
      }
      for( XMLEvent event : _events ) {
        eventWriter.add( event );
      }
    }

    public EndElement getEndEvent() {
      return _endElement;
    }
  }
}
