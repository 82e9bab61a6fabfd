package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.internal.computer.XmlMapAuthorshipComputer.PathAuthorPair;
import com.ellelia.xtest.common.regex.PathMatcher;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMapAuthorshipComputerUtil
{

  /**
   * SAX handler that appends one pair per file element that has both path and author attributes,
   * skipping the rest. The element name is matched by qualified name, anywhere in the document.
   */
  private static final class XmlMappingFileHandler
  extends DefaultHandler
  {
    private final List<PathAuthorPair> _result;
    private final boolean _bPrepareEntries;

    private XmlMappingFileHandler( List<PathAuthorPair> result, boolean bPrepareEntries )
    {
      _result = result;
      _bPrepareEntries = bPrepareEntries;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
    {
      if( FILE_TAG.equals( qName ) ) {
        String sPath = attributes.getValue( PATH_ATTR );
        String sAuthor = attributes.getValue( AUTHOR_ATTR );
        if( sPath != null && sAuthor != null ) {
          addPathEntry( sPath, sAuthor, _result, _bPrepareEntries );
        }
      }
    }

    private static void addPathEntry( String sPath, String sAuthor, List<PathAuthorPair> authorshipList,
                                      boolean bPrepareEntries )
    {
      // Normalizing prepares paths for PathMatcher; a caller that writes the list back to XML
      // should pass false so the paths are kept exactly as stored.
      if( bPrepareEntries ) {
        authorshipList.add( new PathAuthorPair( PathMatcher.normalizePath( sPath ), sAuthor ) );
      } else {
        authorshipList.add( new PathAuthorPair( sPath, sAuthor ) );
      }
    }
  }

  private final AuthorshipServiceComputers _computers;
  public static final String AUTHORSHIP_TAG = "authorship"; //$NON-NLS-1$
  public static final String FILE_TAG = "file"; //$NON-NLS-1$
  public static final String PATH_ATTR = "path"; //$NON-NLS-1$
  public static final String AUTHOR_ATTR = "author"; //$NON-NLS-1$

  public XmlMapAuthorshipComputerUtil( AuthorshipServiceComputers computers )
  {
    _computers = computers;
  }

  /**
   * Writes <code>authorship</code> mapping to the XML document and saves it to the given
   * <code>outFile</code>.
   * 
   * @param authorship
   *        List of authorship mappings to be written to the XML file.
   * @param outFile
   *        File where the XML document shall be written to.
   * 
   * @throws ParserConfigurationException
   *         If the document could not be build by the document builder.
   * @throws TransformerException
   *         If the document could not be written to the given <code>outFile</code>.
   */
  public void dumpAuthorshipSettings( List<PathAuthorPair> authorship, File outFile )
  throws ParserConfigurationException, TransformerException
  {
    DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document document = documentBuilder.newDocument();

    Element authorshipEl = document.createElement( AUTHORSHIP_TAG );
    document.appendChild( authorshipEl );

    for( PathAuthorPair pathAuthorPair : authorship ) {
      Element fileElement = document.createElement( FILE_TAG );
      fileElement.setAttribute( PATH_ATTR, pathAuthorPair.sPath );
      fileElement.setAttribute( AUTHOR_ATTR, pathAuthorPair.sAuthor );
      authorshipEl.appendChild( fileElement );
    }

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer serializer = tf.newTransformer();
    serializer.setOutputProperty( OutputKeys.INDENT, "yes" );

    // An existing read-only file is skipped with a warning and the computer cache is not reset; a
    // missing file is created along with its parent directories.
    if( outFile.exists() ) {
      if( !outFile.canWrite() ) {
        Logger.getLogger().warn( MessageFormat.format( "Cannot dump XML document to file:{0}", //$NON-NLS-1$
                                                       outFile.getAbsolutePath() ) );
        return;
      }
    }
    File parentDir = outFile.getParentFile();
    if( parentDir != null ) {
      parentDir.mkdirs();
    }
    FileOutputStream outStream = null;
    try {
      outStream = new FileOutputStream( outFile );
      serializer.transform( new DOMSource( document ), new StreamResult( outStream ) );
    } catch( FileNotFoundException e ) {
      Logger.getLogger().warn( e );
    } finally {
      if( outStream != null ) {
        try {
          outStream.close();
        } catch( IOException e ) {
          Logger.getLogger().warn( e );
        }
      }
    }
    // Makes the registered XML-map computer reload on its next lookup, so it picks up the file
    // just written if that is the file it uses.
    this.resetComputerCache();
  }

  /**
   * Writes <code>authorship</code> mapping to the XML document and saves it to the file
   * under given <code>sOutFilePath</code> path.
   * 
   * @param authorship
   *        List of authorship mappings to be written to the XML file.
   * @param sOutFilePath
   *        Path of the file where the XML document shall be written to.
   * 
   * @throws ParserConfigurationException
   *         If the document could not be build by the document builder.
   * @throws TransformerException
   *         If the document could not be written to the file under given <code>sOutFilePath</code>.
   */
  public void dumpAuthorshipSettings( List<PathAuthorPair> authorship, String sOutFilePath )
  throws ParserConfigurationException, TransformerException
  {
    this.dumpAuthorshipSettings( authorship, new File( sOutFilePath ) );
  }

  protected void resetComputerCache()
  {
    IAuthorshipComputer xmlBasedScopeComputer = _computers.getComputer( XmlMapAuthorshipComputer.COMPUTER_KEY );
    if( xmlBasedScopeComputer != null ) {
      xmlBasedScopeComputer.resetCache();
    }
  }

  /**
   * Reads XML file under given file path and returns list of authorship mapping.
   * 
   * @param sXmlFilePath
   *        Path of the file where the XML is stored.
   * @param bPrepareEntries
   *        true if the entries shall also get prepared for usage with {@link PathMatcher},
   *        false if no evaluation and transformations (for example absolute path) shall be performed
   *        on paths stored in XML.
   * @return
   *         Authorship mapping read from the file.
   * 
   * @throws XmlReadFailedException
   *         If file under given file path is not readable or cannot be parsed.
   */
  public List<PathAuthorPair> readXmlList( String sXmlFilePath, boolean bPrepareEntries )
  throws XmlReadFailedException
  {
    List<PathAuthorPair> result = new ArrayList<PathAuthorPair>();
    File xmlFile = new File( sXmlFilePath );
    // Checked up front so a missing or unreadable file yields a clear message instead of a parser
    // I/O error.
    if( !xmlFile.canRead() ) {
      throw new XmlReadFailedException( "Specified file is not readable: " + xmlFile );
    }
    try {
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // external entities are not needed for the mapping file
      parserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
      parserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
      SAXParser parser = parserFactory.newSAXParser();
      DefaultHandler handler = new XmlMappingFileHandler( result, bPrepareEntries );
      parser.parse( xmlFile, handler );
    } catch( ParserConfigurationException e ) {
      throw new XmlReadFailedException( e );
    } catch( SAXException e ) {
      throw new XmlReadFailedException( e );
    } catch( FactoryConfigurationError e ) {
      throw new XmlReadFailedException( e );
    } catch( IOException e ) {
      throw new XmlReadFailedException( e );
    }
    return result;
  }

  /**
   * An inner, non-static class, so instances can only be created through an enclosing
   * XmlMapAuthorshipComputerUtil.
   */
  public class XmlReadFailedException
  extends Exception
  {

    private static final long serialVersionUID = -7730879363945141935L;

    public XmlReadFailedException( String message )
    {
      super( message );
    }

    public XmlReadFailedException( Throwable cause )
    {
      super( cause );
    }

  }
}
