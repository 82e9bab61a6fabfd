/*
 * Reads and writes suppression XML through StAX event streams. loadSuppressions parses a stream
 * with SuppressionsXmlReader and adds the result to the caller's set, and storeSuppressions writes
 * a collection with SuppressionsXmlWriter through a tab-indenting wrapper. The attribute,
 * node-value and element helpers are the building blocks for reading and writing single elements;
 * most of them log an XMLStreamException and return a default instead of throwing it. Two pieces
 * of static state are shared by all callers: a concurrent cache of attribute QNames, and a
 * path-storage map built lazily under the class lock.
 */
package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.path.IPathContextStorage;
import com.ellelia.xtest.common.path.RemoteContextStorage;
import com.ellelia.xtest.common.path.SimplePathContextStorage;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.suppressions.internal.share.SuppressionsFactory;
import com.ellelia.xtest.suppressions.internal.xml.SuppressionsXmlReader;
import com.ellelia.xtest.suppressions.internal.xml.SuppressionsXmlWriter;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javanet.staxutils.IndentingXMLEventWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * STAX utils methods for reading/writing suppresions xml.
 */
public class SuppressionsXmlUtil {
  
  /**
   * Built on the first getPathStorage call and only touched inside that synchronized method, so it
   * is created exactly once.
   */
  private static Map<String, IPathContextStorage> _contextStorages = null;
  
  /**
   * Concurrent so getQName can run on several threads; if two threads race on one name, both build
   * an equal QName and the later put replaces it with an equal value.
   */
  private static final Map<String, QName> _nameCache = new ConcurrentHashMap<String, QName>(); //use this to avoid creating QName many times
  
  /**
   * Parse errors are logged, not thrown. The suppressions are added only after readSuppressions
   * returns the whole collection, so a failure partway through the document adds none of them and
   * leaves the caller's set as it was.
   */
  public static void loadSuppressions( InputStream input, Set<IStorableSuppression> resultSet, SuppressionsFactory factory, IPathContextManager contextManager ) {
    XMLEventReader eventReader = null;
    try {
      //read suppressions xml document
      eventReader = STAXUtil.getInputFactory().createXMLEventReader( input );
      SuppressionsXmlReader suppressionsReader = new SuppressionsXmlReader( factory, contextManager );
      Collection<IStorableSuppression> suppressions = suppressionsReader.readSuppressions( eventReader );
      resultSet.addAll( suppressions );
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().warn( e );
    }
    finally {
      // Runs on success and on failure, so the reader opened above is released either way.
      STAXUtil.close( eventReader );
    }
  }
  
  /**
   * Output is tab-indented. Write errors are logged and rethrown, and the writer is
   * closed even on failure.
   */
  public static void storeSuppressions( Collection<IStorableSuppression> suppressions, OutputStream output, IPathContextManager pathContextManager ) throws XMLStreamException {
   XMLEventWriter eventWriter = null;
   try {
     eventWriter = STAXUtil.getOutputFactory().createXMLEventWriter( output );
     // Reassigning eventWriter to the wrapper means writeSuppressions and the finally block both
     // use the indenting writer; if wrapping fails, the finally block still closes the plain
     // writer.
     IndentingXMLEventWriter indentingWriter = new IndentingXMLEventWriter( eventWriter );
     indentingWriter.setIndent( "\t" );
     eventWriter = indentingWriter;
     SuppressionsXmlWriter suppressionsWriter = new SuppressionsXmlWriter( suppressions, pathContextManager );
     suppressionsWriter.writeSuppressions( STAXUtil.getEventFactory(), eventWriter );
   }
   catch( XMLStreamException e ){
     Logger.getLogger().warn( e );
     // Rethrown after logging so the caller learns that the output may be incomplete.
     throw e;
   }
   finally {
     STAXUtil.close(eventWriter);
   }
  }
  
  /**
   * A missing attribute gives an empty string, not null, so callers cannot tell an absent
   * attribute from an empty one.
   */
  public static String getAttr( StartElement startElement, String attrName ) {
    QName qName = getQName( attrName );
    Attribute attr = startElement.getAttributeByName( qName );
    if( attr != null ) {
      return attr.getValue();
    }
    else {
      return "";
    }
  }
  
  /**
   * Consumes events forward until the first start element whose name string equals tag, then
   * returns its text. Every event before that element is used up. For example, asking for "count"
   * on <a><count>3</count></a> skips <a> and returns "3". An empty or null tag returns null, and a
   * tag that is never found returns an empty string with the reader at the end.
   */
  public static String getNodeValue( XMLEventReader eventReader, String tag ) {
    if( UString.isEmpty( tag )) {
      return null;
    }
    try {
      while( eventReader.hasNext() ) {
        XMLEvent event = eventReader.nextEvent();
        if( event == null ) {
          return "";
        }
        if( event.getEventType() == XMLEvent.START_ELEMENT ) {
          StartElement startElement = event.asStartElement();
          String startElementName = startElement.getName().toString();
          if( tag.equals(startElementName) ) {
            // getElementText reads through the matching end element, so the reader ends up just
            // past </tag>, ready for the next lookup.
            String value = eventReader.getElementText();
            return UString.isEmpty( value ) ? "" : value;
          }
        }
      }

    }
    catch( XMLStreamException e ) {
      // On a stream error the method falls through and returns an empty string, the same result as
      // a missing tag.
      Logger.getLogger().warn( e );
    }
    return "";
  }
    
  /**
   * A missing or empty node gives "", and a null tag gives null; Integer.parseInt throws
   * NumberFormatException for both, so the result is -1, the same as a stored -1.
   */
  public static int getNodeIntValue( XMLEventReader eventReader, String tag ) {
    String sValue = getNodeValue( eventReader, tag );
    try {
      return Integer.parseInt( sValue );
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().warn( "Expected int value, but was: " + sValue );
      return -1;
    }
  }

  /**
   * Works like getNodeIntValue: missing, empty or non-numeric text yields -1.
   */
  public static long getNodeLongValue( XMLEventReader eventReader, String tag ) {
    String sValue = getNodeValue( eventReader, tag );
    try {
      return Long.parseLong( sValue );
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().warn( "Expected long value, but was: " + sValue );
      return -1;
    }
  }

  /**
   * Write node in xml.
   * 
   * @param eventFactory 
   * @param eventWriter
   * @param tag
   * @param value
   * @throws XMLStreamException
   */
  public static void writeNode( XMLEventFactory eventFactory, XMLEventWriter eventWriter, String tag, String value ) throws XMLStreamException {
    // A null or empty value writes an element with no text. Unlike the start and end helpers
    // below, a write error here reaches the caller.
    eventWriter.add(eventFactory.createStartElement("", "", tag));
    if( UString.isNonEmpty( value )) {
      eventWriter.add(eventFactory.createCharacters(value));
    }
    eventWriter.add(eventFactory.createEndElement("", "", tag));
  }
  
  /**
   * Write start element.
   * 
   * @param eventFactory 
   * @param eventWriter
   * @param xmlTagName
   */
  public static void writeStartElement( XMLEventFactory eventFactory, XMLEventWriter eventWriter, String xmlTagName ) {
    // Errors are logged instead of thrown, so the caller is not told when this write fails.
    try {
      eventWriter.add(eventFactory.createStartElement("", "", xmlTagName));
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().warn(e);
    }
  }
  
  /**
   * Write start element with attributes. Attributes are represented by pair of key and value.
   * 
   * @param eventFactory 
   * @param eventWriter
   * @param xmlTagName
   * @param attrs
   */
  public static void writeStartElement( XMLEventFactory eventFactory, XMLEventWriter eventWriter, String xmlTagName, Set<Pair<String, String>> attrs ) {
    // The attributes are added straight after the start element, because StAX only attaches
    // attributes that come before any other event. They are written in the set's iteration order.
    try {
      eventWriter.add(eventFactory.createStartElement("", "", xmlTagName));
      for( Pair<String, String> attr : attrs ) {
        String name = attr.getFirst();
        // A pair without a name is skipped, because an attribute needs a name; a null or empty
        // value is written as "".
        if( UString.isEmpty( name )){
          continue;
        }
        String value = UString.isEmpty( attr.getSecond() ) ? "" : attr.getSecond();
        eventWriter.add(eventFactory.createAttribute( name, value ));
      }
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().warn(e);
    }
  }
    
  /**
   * Write end element.
   * 
   * @param eventFactory 
   * @param eventWriter
   * @param xmlTagName
   */
  public static void writeEndElement( XMLEventFactory eventFactory, XMLEventWriter eventWriter, String xmlTagName ) {
    try {
      // Errors are logged here too, so the caller has to keep start and end calls balanced itself.
      eventWriter.add(eventFactory.createEndElement("", "", xmlTagName));
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().warn(e);
    }
  }
  
  /**
   * On the first call the map gets two entries, "ResCtx" and "RemCtx"; any other identifier
   * returns null. Each call returns the same storage instance, so all callers share it.
   */
  public static synchronized IPathContextStorage getPathStorage( String sPathStorageIdentifier ) {
    if( _contextStorages == null ) {
      _contextStorages = new HashMap<String, IPathContextStorage>() ;
      _contextStorages.put( "ResCtx", new SimplePathContextStorage( "ResCtx" ));
      _contextStorages.put( "RemCtx", new RemoteContextStorage() );
    }
    return _contextStorages.get( sPathStorageIdentifier );
  }
  
  /**
   * The QName has no namespace, so getAttr only matches attributes that carry no namespace.
   */
  private static QName getQName( String name ) {
    QName qName = _nameCache.get( name );
    if( null == qName ) {
      qName = new QName( name );
      _nameCache.put( name, qName );
    }
    return qName;
  }

  /**
   * Private constructor: the class only offers static methods.
   */
  private SuppressionsXmlUtil() {
  }
}
