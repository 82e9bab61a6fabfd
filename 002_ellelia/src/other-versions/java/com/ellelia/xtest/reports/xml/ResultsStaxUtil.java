/*
 * Creates StAX writers for xml data files that each hold one merge point. Every stream starts a
 * document, then a mergePnt element with an id attribute, then an inner element with the given
 * tag. StaxFileStreamData opens its writer lazily on the first request and keeps it, and
 * closeStream ends both elements and the document. Files are either given directly or placed in
 * the session data directory. getStreamWriter registers one stream per key with a
 * PartialReportGenerationInfo and reuses it on later calls.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class ResultsStaxUtil {

  private ResultsStaxUtil(){}

  /** 
   * StAX wrapper for partial report generation support
   */
  static public class StaxFileStreamData implements IFileStreamData {
    
    /**
     * Null until the first getStream call; after that, the same writer is returned every time.
     */
    private XMLStreamWriter _writer = null;
    private final String _sMergepointId;
    private final String _sTag;
    private final File   _dataFile;
    /**
     * When false, closeStream leaves the stream open; getStreamWriter sets this from
     * bAddFileToSession.
     */
    private boolean _bAutoclose = true;
    
    public StaxFileStreamData( File xmlDataFile, String sMergepointId, String sTag ) {      
      _sMergepointId = sMergepointId;
      _sTag = sTag;
      _dataFile = xmlDataFile;
    }
    
    /**
     * Places the file in the session data directory, creating that directory if needed. Throws
     * ReportException when the path is neither a directory nor creatable.
     */
    public StaxFileStreamData(
      IParasoftServiceContext context, 
      String sFileName, String sMergepointId, String sTag ) 
    throws ReportException{
      _sMergepointId = sMergepointId;
      _sTag = sTag;
      
      File xmlDataDir = ResultsSessionData.getSessionDataDir(context);
      if ( !xmlDataDir.isDirectory() && !xmlDataDir.mkdirs() ) {
        throw new ReportException("Null or illegal xml data directory received.");
      }
      _dataFile = new File( xmlDataDir.getAbsolutePath(), sFileName );
    }
    
    public void setAutoclose( boolean bAutoclose ) {
      _bAutoclose = bAutoclose;
    }

    /**
     * For files made by the context constructor this is the file name passed in, which
     * getStreamWriter also uses as the registry key.
     */
    public String getKey() {
      return _dataFile.getName();
    }
    
    /**
     * The file path is recorded in the session data before opening, so it is listed even if
     * opening then fails.
     */
    private XMLStreamWriter openStream( 
      ResultsSessionData sessionData, boolean bAddToSession )
    throws IOException, XMLStreamException {
      
      if( bAddToSession ) {
        sessionData.addXmlDataFile( _dataFile.toString() );
      }      
      return openStream();
    }
    
    private XMLStreamWriter openStream() 
    throws IOException, XMLStreamException {      

      // The data file is marked for deletion when the JVM exits, so it lasts only for this run.
      _dataFile.deleteOnExit();
      final OutputStream stream = new FileOutputStream( _dataFile );
      
      XMLOutputFactory staxFactory = STAXUtil.getOutputFactory();
      IndentingXMLStreamWriter writer;
      try {
        writer = new IndentingXMLStreamWriter(
          staxFactory.createXMLStreamWriter( stream, "UTF-8" ) ) {
          // Closing an XMLStreamWriter does not close the stream it writes to, so this override
          // also closes the file stream. An IOException from that is rethrown as an
          // XMLStreamException.
          public void close() throws XMLStreamException {
            try {
              super.close();
            } finally {
              try {
                stream.close();
              } catch( IOException e ) {
                throw new XMLStreamException( e );
              }
            }
          }
        };
      
        writer.writeStartDocument();
        writer.writeStartElement( "mergePnt" );
        XMLUtil.setAttribute( writer, "id", _sMergepointId );
        writer.writeStartElement( _sTag );
      } catch( XMLStreamException e ) {
        stream.close();
        throw e;
      } catch( RuntimeException e ) {
        stream.close();
        throw e;
      }
      return writer;
    }
    
    public XMLStreamWriter getStream() 
    throws IOException, XMLStreamException {
      if( null == _writer ) {
        _writer = openStream();
      }
      return _writer;
    } 
    
    /**
     * Only the first call opens the stream, so bAddToSession matters only then; later calls return
     * the existing writer whatever their arguments.
     */
    public XMLStreamWriter getStream( 
      ResultsSessionData sessionData, boolean bAddToSession )
    throws ReportException, IOException, XMLStreamException {
      if( null == _writer ) {
        _writer = openStream( sessionData, bAddToSession );
      }
      return _writer;
    }
    
    public void closeStream() throws XMLStreamException {
      // Returns without writing when autoclose is off or no writer was ever opened.
      if ( !_bAutoclose || _writer == null ) {
        return;
      }

      // closes the tag element and the mergePnt element opened in openStream()
      _writer.writeEndElement();
      _writer.writeEndElement();
      _writer.writeEndDocument();
      _writer.flush();
      STAXUtil.close( _writer );
    }
  }
  
  /**
   * Opens a writer for the given file at once. The wrapper is not kept, so the caller must end the
   * two open elements and close the writer itself. An IOException or XMLStreamException is logged
   * and wrapped in a ReportException.
   */
  public static XMLStreamWriter createStreamWriter(
    File file, String sMergepointId, String sTag )
  throws ReportException {
    try {
      StaxFileStreamData streamData = 
        new StaxFileStreamData(file, sMergepointId, sTag);
      return streamData.getStream();
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      throw new ReportException(e);
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
      throw new ReportException(e);
    }
  }
  
  /**
   * Registers a new stream under sKey only when none exists yet, with autoclose following
   * bAddFileToSession. The writer is then fetched through getFileStream, for both new and existing
   * keys.
   */
  public static XMLStreamWriter getStreamWriter(
    PartialReportGenerationInfo generationInfo,
    String sKey, String sMergepointId, String sTag, boolean bAddFileToSession ) 
  throws ReportException {
    try {
      if( !generationInfo.containsFileStream( sKey ) ) {
        StaxFileStreamData streamData = new StaxFileStreamData(
          generationInfo.getContext(), sKey, sMergepointId, sTag );
        streamData.setAutoclose( bAddFileToSession );
        generationInfo.registerFileStream(streamData);
      }
      return generationInfo.getFileStream( sKey, bAddFileToSession );
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      throw new ReportException(e);
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
      throw new ReportException(e);
    }
  }
}
