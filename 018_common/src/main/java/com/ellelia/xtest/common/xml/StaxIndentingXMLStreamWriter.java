/*
 * Wraps another XMLStreamWriter in the staxutils IndentingXMLStreamWriter so that elements are
 * written on indented lines. Each method forwards unchanged to that wrapper, which writes to the
 * writer given to the constructor. Callers use it like a plain XMLStreamWriter, in the usual StAX
 * order: start the document, write elements with their attributes and content, end the document,
 * then flush and close.
 */
package com.ellelia.xtest.common.xml;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StaxIndentingXMLStreamWriter implements XMLStreamWriter {

  private IndentingXMLStreamWriter _out;

  public StaxIndentingXMLStreamWriter( XMLStreamWriter out ) {
    // Writing straight to the inner writer would bypass the wrapper and its indentation, so all
    // writes for one document must go through this instance.
    _out = new IndentingXMLStreamWriter( out );
  }

  public void writeStartElement( String localName )
    throws XMLStreamException {
    _out.writeStartElement( localName );
  }

  public void writeStartElement( String namespaceURI, String localName )
    throws XMLStreamException {
    _out.writeStartElement( namespaceURI, localName );
  }

  public void writeStartElement( String prefix, String localName,
                                 String namespaceURI )
    throws XMLStreamException {
    // The argument order is prefix, localName, namespaceURI, which differs from the writeAttribute
    // order of prefix, namespaceURI, localName.
    _out.writeStartElement( prefix, localName, namespaceURI );
  }

  public void writeEmptyElement( String localName )
    throws XMLStreamException {
    _out.writeEmptyElement( localName );
  }

  public void writeEmptyElement( String namespaceURI, String localName )
    throws XMLStreamException {
    _out.writeEmptyElement( namespaceURI, localName );
  }

  public void writeEmptyElement( String prefix, String localName,
                                 String namespaceURI )
    throws XMLStreamException {
    // Uses the same argument order as writeStartElement; an empty element needs no
    // writeEndElement.
    _out.writeEmptyElement( prefix, localName, namespaceURI );
  }

  public void writeEndElement() throws XMLStreamException {
    _out.writeEndElement();
  }

  public void writeEndDocument() throws XMLStreamException {
    // Under StAX rules this closes any start elements that are still open.
    _out.writeEndDocument();
  }

  public void close() throws XMLStreamException {
    // Does not close the underlying output stream; whoever created that stream must close it.
    _out.close();
  }

  public void flush() throws XMLStreamException {
    _out.flush();
  }

  public void writeAttribute( String localName, String value )
    throws XMLStreamException {
    // Attributes must follow a start or empty element before any content is written to it.
    _out.writeAttribute( localName, value );
  }

  public void writeAttribute( String namespaceURI, String localName,
                              String value )
    throws XMLStreamException {
    _out.writeAttribute( namespaceURI, localName, value );
  }

  public void writeAttribute( String prefix, String namespaceURI,
                              String localName, String value )
    throws XMLStreamException {
    // The argument order here is prefix, namespaceURI, localName, value.
    _out.writeAttribute( prefix, namespaceURI, localName, value );
  }

  public void writeNamespace( String prefix, String namespaceURI )
    throws XMLStreamException {
    // Binds prefix to namespaceURI on the current start element, so the call must come right after
    // writeStartElement.
    _out.writeNamespace( prefix, namespaceURI );
  }

  public void writeDefaultNamespace( String namespaceURI )
    throws XMLStreamException {
    _out.writeDefaultNamespace( namespaceURI );
  }

  public void writeComment( String data )
    throws XMLStreamException {
    _out.writeComment( data );
  }

  public void writeProcessingInstruction( String target )
    throws XMLStreamException {
    _out.writeProcessingInstruction( target );
  }

  public void writeProcessingInstruction( String target, String data )
    throws XMLStreamException {
    _out.writeProcessingInstruction( target, data );
  }

  public void writeCData( String data )
    throws XMLStreamException {
    _out.writeCData( data );
  }

  public void writeDTD( String dtd )
    throws XMLStreamException {
    _out.writeDTD( dtd );
  }

  public void writeEntityRef( String name )
    throws XMLStreamException {
    _out.writeEntityRef( name );
  }

  public void writeStartDocument()
    throws XMLStreamException {
    _out.writeStartDocument();
  }

  public void writeStartDocument( String version )
    throws XMLStreamException {
    _out.writeStartDocument( version );
  }

  public void writeStartDocument( String encoding, String version )
    throws XMLStreamException {
    // The encoding argument only goes into the XML declaration; the actual byte encoding is fixed
    // when the inner writer is created.
    _out.writeStartDocument( encoding, version );
  }

  public void writeCharacters( String text )
    throws XMLStreamException {
    _out.writeCharacters( text );
  }

  public void writeCharacters( char[] text, int start, int len )
    throws XMLStreamException {
    // Writes len characters of text, starting at index start.
    _out.writeCharacters( text, start, len );
  }

  public String getPrefix( String uri )
    throws XMLStreamException {
    return _out.getPrefix( uri );
  }

  public void setPrefix( String prefix, String uri )
    throws XMLStreamException {
    _out.setPrefix( prefix, uri );
  }

  public void setDefaultNamespace( String uri )
    throws XMLStreamException {
    _out.setDefaultNamespace( uri );
  }

  public void setNamespaceContext( NamespaceContext context )
    throws XMLStreamException {
    _out.setNamespaceContext( context );
  }

  public NamespaceContext getNamespaceContext() {
    return _out.getNamespaceContext();
  }

  public Object getProperty( String name )
    throws IllegalArgumentException {
    // Unsupported property names throw IllegalArgumentException.
    return _out.getProperty( name );
  }
}
