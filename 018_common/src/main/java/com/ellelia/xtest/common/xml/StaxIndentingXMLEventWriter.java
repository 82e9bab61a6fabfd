/*
 * Wraps another XMLEventWriter in the staxutils IndentingXMLEventWriter so that written events
 * come out indented. Every method forwards to that wrapper, which in turn writes to the writer
 * given to the constructor.
 */
package com.ellelia.xtest.common.xml;

import javanet.staxutils.IndentingXMLEventWriter;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class StaxIndentingXMLEventWriter implements XMLEventWriter {

  private IndentingXMLEventWriter _out;

  public StaxIndentingXMLEventWriter( XMLEventWriter out ) {
    _out = new IndentingXMLEventWriter( out );
  }

  /**
   * Sets the string used for indenting.
   */
  public void setIndent( String charTab ) {
    // Call this before adding events so the whole document uses the same indent string.
    _out.setIndent( charTab );
  }

  @Override
  public void flush() throws XMLStreamException {
    _out.flush();
  }

  @Override
  public void close() throws XMLStreamException {
    // Closes the wrapper chain; under StAX rules this does not close the underlying output stream.
    _out.close();
  }

  @Override
  public void add( XMLEvent event ) throws XMLStreamException {
    _out.add( event );
  }

  @Override
  public void add( XMLEventReader reader ) throws XMLStreamException {
    // Copies every remaining event from reader through the indenting wrapper, so they are indented
    // as well.
    _out.add( reader );
  }

  @Override
  public String getPrefix( String uri )
    throws XMLStreamException {
    return _out.getPrefix( uri );
  }

  @Override
  public void setPrefix( String prefix, String uri )
    throws XMLStreamException {
    _out.setPrefix( prefix, uri );
  }

  @Override
  public void setDefaultNamespace( String uri )
    throws XMLStreamException {
    _out.setDefaultNamespace( uri );
  }

  @Override
  public void setNamespaceContext( NamespaceContext context )
    throws XMLStreamException {
    _out.setNamespaceContext( context );
  }

  @Override
  public NamespaceContext getNamespaceContext() {
    return _out.getNamespaceContext();
  }
}
