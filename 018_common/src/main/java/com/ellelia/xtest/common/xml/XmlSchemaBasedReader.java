package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.common.collections.WeakIdentityHashMap;
import com.ellelia.xtest.common.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Subclasses supply the schema path and parse the validated Document in read(Document).
 */
public abstract class XmlSchemaBasedReader
{

//------------------------------------------------------------------------------
// private attributes
//------------------------------------------------------------------------------

  /**
   * Instance of the SAX error handler used by the XML reader.
   */
  private final StatusSaxErrorHandler _errorHandler;

  /**
   * Location of the validation schema.
   */
  private final String _sSchemaLocation;

  // ATTR: _CACHE
  /**
   * Map of input streams (compared by identity) to
   * DOM Document objects (earlier parsing results).
   * <p>
   * For memory friendliness we use weak key map.
   */
  private static final WeakIdentityHashMap<InputStream,Document> _CACHE =
    new WeakIdentityHashMap<InputStream,Document>();

//------------------------------------------------------------------------------
// constructor
//------------------------------------------------------------------------------

  /**
   * Default constructor.
   * @param errorHandler SAX error handler used by the XML reader.
   * @param sSchemaLocation validation schema location.
   */
  protected XmlSchemaBasedReader ( StatusSaxErrorHandler errorHandler,
                                   String sSchemaLocation )
  {
    _sSchemaLocation = sSchemaLocation;
    _errorHandler = errorHandler;
  }

//------------------------------------------------------------------------------
// private methods
//------------------------------------------------------------------------------

  /**
   * Creates and configures a validating DOM document builder.
   * @param schemaStream  stream containing the schema used for validation
   * @return a DOM document builder
   */
  private DocumentBuilder getBuilder (InputStream schemaStream)
    throws XMLException
  {
    DocumentBuilder xmlBuilder = null;

    try {
      xmlBuilder =
        XMLUtil.createBuilderWithSchema (schemaStream, getClass().getClassLoader());
      // The handler records errors instead of throwing, so read must check it after parsing.
      xmlBuilder.setErrorHandler ( _errorHandler );
    }
    catch (Throwable e) {
      // The schema stream is closed here on failure; read's finally closes it again.
      IOUtils.close(schemaStream);
      throw new XMLException ("Cannot create XML parser", e);
    }

    return xmlBuilder;
  }

//------------------------------------------------------------------------------
// public methods
//------------------------------------------------------------------------------

  public static void close()
  {
  }
  /**
   * Read data from the specified stream.
   * @param ruleStream stream containing the XML data
   * @throws XMLException if the data could not be read
   */
  protected void read ( final InputStream ruleStream )
    throws XMLException
  {
    InputStream schemaStream = null;
    try {
      // Reset the status handler.
      _errorHandler.reset();

      Document document = null;
      synchronized (_CACHE) {
       // The cache is keyed by stream identity, so only passing the same stream object again
       // reuses an earlier parse; equal contents in another stream are parsed anew.
       document = _CACHE.get(ruleStream);
      }
      if (document == null) {
        // The schema is loaded relative to the runtime subclass, so the location must resolve from
        // its package.
        schemaStream =
          this.getClass().getResourceAsStream(_sSchemaLocation);
        if (schemaStream == null) {
          throw new XMLException ("XML rule schema is not available at the " +
                                   "expected location: " + _sSchemaLocation);
        }

        DocumentBuilder xmlBuilder = getBuilder(schemaStream);
        document = xmlBuilder.parse (ruleStream);
        // Only a schema-valid document is cached; invalid input throws before the put, so a retry
        // with the same stream parses again.
        if ( _errorHandler.wasErrorSpotted() ) {
          throw new XMLException ("XML rule file is schema-invalid",
                                   _errorHandler.getLastParseException() );
        }
        // Two threads reading the same uncached stream can both parse; the later put simply
        // replaces the earlier one.
        synchronized (_CACHE) {
          _CACHE.put(ruleStream, document);
        }
      }
      // Cached documents are shared, so read(Document) implementations must not modify them.
      read( document );
    }
    catch (IOException e) {
      throw new XMLException ( "Error reading rule file", e );
    }
    catch (SAXException e) {
      throw new XMLException ( "Invalid rule file", e );
    }
    finally {
      // Only the schema stream is closed; the caller keeps ownership of ruleStream.
      IOUtils.close(schemaStream);
    }
  }

  /**
   * Read rule data from the specified XML document
   * @param document XML document
   * @throws XMLException if the data could not be read
   */
  protected abstract void read (Document document)
    throws XMLException;
}
