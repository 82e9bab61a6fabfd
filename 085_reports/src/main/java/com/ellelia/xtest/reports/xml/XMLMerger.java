/*
 * Merges XML fragment files into a main XML file by streaming StAX events into one output file.
 * The main file is copied event by event until a mergePnt start element is reached. The content of
 * the first piece whose current mergePnt has the same id is then written at that position. Each
 * piece is read forward only, so its mergePnt elements are matched in the order they appear in it.
 * Main and piece readers share one event writer, so output order follows the call order. Failures
 * are logged, not thrown.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.STAXUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class XMLMerger {

  /**
   * Do not allow to create this class.
   */
  private XMLMerger(){
    ; // empty
  }

  //---------------------------------------------------------------------------
  /**
   * Merge pieces in aInFiles to main file sMainFile.
   * @param sMainFile Main file.
   * @param asInFiles Array of merge pieces.
   * @param sOutFile Output file.
   */
  public static void merge( String sMainFile, String[] asInFiles, String sOutFile ){

    // One input factory serves the main file and every piece.
    XMLInputFactory factory = STAXUtil.getInputFactory();

    XMLOutputFactory outFactory = STAXUtil.getOutputFactory();
    
    XMLEventWriter writer = null;
    MainMergingReader mainReader = null;
    InputStreamReader mainInputStream = null;
    // Slot i of both arrays belongs to asInFiles[i]; a piece file that does not exist leaves both
    // slots null.
    MergingReader[] aInReaders = new MergingReader[ asInFiles.length ];
    InputStreamReader[] aInputStream = new InputStreamReader[ asInFiles.length ];

    OutputStreamWriter outWriter = null;
    
    try{
      //saving result to target file
      outWriter = UIO.newOutputStreamWriter( new File( sOutFile ), "UTF-8", true ); //$NON-NLS-1$
      // This single writer is handed to the main reader and to every piece reader, so all of their
      // events are interleaved into one output stream.
      writer = outFactory.createXMLEventWriter( outWriter );
      
      //read main file
      mainInputStream = UIO.newInputStreamReader( new File( sMainFile ), "UTF-8", true ); //$NON-NLS-1$
      // Unlike the piece readers, the main reader reads nothing at construction; its first read
      // happens in the loop below.
      mainReader = new MainMergingReader( factory.createXMLEventReader( mainInputStream ), writer );
      
      //prepare merge pieces
      File inFile;
      for( int i = 0; i < aInReaders.length; i++ ){
        inFile = new File( asInFiles[ i ] );
        // A piece file that does not exist is skipped without a message; the null checks in the
        // loops below pass over its slot.
        if( inFile.exists() ){
          aInputStream[ i ] = UIO.newInputStreamReader( inFile, "UTF-8", true ); //$NON-NLS-1$
          aInReaders[ i ] =
            new MergingReader( factory.createXMLEventReader( aInputStream[ i ] ),
                               writer );
        }
      }
      //read main file until merge point, merge
      String sSourceId;
      // Each call copies main events up to the next mergePnt start and returns that element's id;
      // it returns null when the main file is exhausted.
      while( (sSourceId = mainReader.advanceUntilMergePoint()) != null ){
        // Only each piece's current merge point is compared, and the first match in array order
        // wins. For example, if the main file asks for A then B while piece 0 holds B then A,
        // nothing is inserted at A. At B, piece 0 is inserted and moves on to A, which is never
        // asked for again, so checkReaders reports it.
        for( MergingReader aInReader : aInReaders ){
          if( aInReader != null ){
            if( sSourceId.equals( aInReader.getCurrentMergepointId() ) ){
              aInReader.insertMerge();
              break;
            }
          }
        }
      }

      // This runs only if the merge loop finished without an exception.
      checkReaders( aInReaders );
      
    }
    catch( XMLStreamException e ){
      Logger.getLogger().warn( e );
    }
    catch( IOException e ){
      Logger.getLogger().warn( e );
    }
    finally{
      // The event writers and readers are closed before the file streams under them. The output
      // file is closed even when merging failed part way.
      try{
        if( writer != null){
          writer.close();
        }
        
        IOUtils.close( outWriter );
        
        if( mainReader != null && mainReader._xmlReader != null){
          mainReader._xmlReader.close();
        }
        
        IOUtils.close( mainInputStream );
        
        for( int i = 0; i < aInReaders.length; i++ ){
          if( aInReaders[ i ] != null && aInReaders[ i ]._xmlReader != null ){
            aInReaders[ i ]._xmlReader.close();
          }
          IOUtils.close( aInputStream[ i ] );
        }
        // The dump is written only when the property or environment value DUMP_SESSION_XML is
        // exactly "ON", after every stream has been closed.
        if( "ON".equals( USystem.getPropOrEnv( "DUMP_SESSION_XML" ) ) ) {
          dump( sMainFile, asInFiles, sOutFile );
        }
      }
      catch( XMLStreamException e ){
        Logger.getLogger().warn( e );
      }
    }
  }

  //---------------------------------------------------------------------------
  private static void checkReaders( MergingReader[] aInReaders ){

    for( MergingReader aInReader : aInReaders ){
      if( aInReader != null ){
        // A piece that still holds a merge point id had content the main file never asked for. It
        // is only logged as an error, and the merged output is kept.
        if( aInReader.getCurrentMergepointId() != null ){
          Logger.getLogger().error( "Unused merge point SOURCE :" + //$NON-NLS-1$
                                    aInReader.getCurrentMergepointId() );
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  private static void dump( String sMainFile, String[] asInFiles, String sOutFile ){

    BufferedReader mainInputStream = null;
    BufferedReader[] aInputStream = new BufferedReader[ asInFiles.length ];

    BufferedWriter outWriter = null;
    try{
      // The current time in milliseconds is appended to the dump file name, so successive dumps
      // normally go to different files.
      long seed = System.currentTimeMillis();
      File dumpTarget = new File( sOutFile + ".dump" + seed ); //$NON-NLS-1$
      outWriter = new BufferedWriter( UIO.newOutputStreamWriter( dumpTarget, "UTF-8", false ) ); //$NON-NLS-1$
      mainInputStream = new BufferedReader( UIO.newInputStreamReader( new File( sMainFile ), "UTF-8", false ) ); //$NON-NLS-1$

      // The main file is copied line by line, with each line ending in
      // IStringConstants.LINE_SEPARATOR.
      String line = mainInputStream.readLine();
      while (line!=null){
        outWriter.write( line + IStringConstants.LINE_SEPARATOR );
        line = mainInputStream.readLine();
      }
      outWriter.flush();
      
      for( int i = 0; i < aInputStream.length; i++ ){
        aInputStream[ i ] = new BufferedReader( UIO.newInputStreamReader(  new File( asInFiles[i] ), "UTF-8", false ) ); //$NON-NLS-1$
        // Each piece is preceded by a header naming its path, set off by blank lines.
        outWriter.write( IStringConstants.LINE_SEPARATOR + IStringConstants.LINE_SEPARATOR + "file: " + asInFiles[ i ] + IStringConstants.LINE_SEPARATOR + IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
        outWriter.flush();
        line = aInputStream[ i ].readLine();
        while( line != null ){
          outWriter.write( line + IStringConstants.LINE_SEPARATOR );
          line = aInputStream[ i ].readLine();
        }
        outWriter.flush();
      }
    }
    catch( IOException e ){
      Logger.getLogger().warn( e );
    }
    finally{
      IOUtils.close( outWriter );
      IOUtils.close( mainInputStream );
      for( BufferedReader aInStreamReader : aInputStream ){
        IOUtils.close( aInStreamReader );
      }
    }
  }

  //---------------------------------------------------------------------------
  // INNER CLASSES
  //---------------------------------------------------------------------------
  
  private static final class MergingReader{
    /**
     * The merge method's finally block reads this field directly to close the reader.
     */
    private XMLEventReader _xmlReader = null;
    private XMLEventWriter _xmlWriter = null;

    /**
     * Holds the id of the mergePnt start element last reached, or null once the piece has no more
     * mergePnt elements.
     */
    private String _sCurrentMergepointId = null;

    /**
     * Anything in the piece before its first mergePnt is discarded here. Throughout the piece,
     * events outside mergePnt elements never reach the output.
     */
    private MergingReader( XMLEventReader xmlReader, XMLEventWriter xmlWriter )
      throws XMLStreamException
    {
      _xmlReader = xmlReader;
      _xmlWriter = xmlWriter;
      
      // load to mergepoint
      advanceUntilMergePoint();
    }

    public String getCurrentMergepointId(){
      return _sCurrentMergepointId;
    }
    
    /**
     * Writes the events inside the current mergePnt, leaving out its start and end tags, then
     * moves on to the piece's next merge point.
     */
    public void insertMerge()
      throws XMLStreamException
    {
      // stream all data until merge point BUT NOT merge point element
      XMLEvent event;
      while( _xmlReader.hasNext() ){
        event = _xmlReader.nextEvent();

        if( event == null ){
          Logger.getLogger().error( "Unexpected XML end" ); //$NON-NLS-1$
          break;
        }

        // stop on end of merge pnt
        if( event.getEventType() == XMLStreamConstants.END_ELEMENT ){
          EndElement endElement = event.asEndElement();
          QName endElementName = endElement.getName();
          // The first mergePnt end tag met ends the insertion.
          if( "mergePnt".equals( endElementName.toString() ) ){ //$NON-NLS-1$
            advanceUntilMergePoint();
            break;
          }
        }
        _xmlWriter.add( event );
      }
    }

    /**
     * Reads and discards events until the next mergePnt start. If none is left, it sets the
     * current id to null.
     */
    public void advanceUntilMergePoint()
      throws XMLStreamException
    {
      // skip all data until the next merge point start element
      XMLEvent event;
      while( _xmlReader.hasNext() ){
        event = _xmlReader.nextEvent();

        if( event==null ){
          return;
        }

        // stop at merge point
        if( event.getEventType() == XMLStreamConstants.START_ELEMENT ){
          StartElement startElement = event.asStartElement();
          QName startElementName = startElement.getName();
          if( "mergePnt".equals( startElementName.toString() ) ){ //$NON-NLS-1$
            // Reads the id from the attribute named "id" with no namespace.
            Attribute mergepointAttr = startElement.getAttributeByName( new QName( "id" ) ); //$NON-NLS-1$
            _sCurrentMergepointId = mergepointAttr.getValue();
            return;
          }
        }
      }
      _sCurrentMergepointId = null;
    }

  }

  //---------------------------------------------------------------------------
  private static final class MainMergingReader{
    private XMLEventReader _xmlReader = null;
    private XMLEventWriter _xmlWriter = null;

    private MainMergingReader( XMLEventReader xmlReader, XMLEventWriter xmlWriter ){     
      _xmlReader = xmlReader;
      _xmlWriter = xmlWriter;
    }

    /**
     * Copies all main events except the mergePnt start and end tags. The text inside a main
     * mergePnt is therefore kept, and it follows the piece content inserted at that point.
     */
    public String advanceUntilMergePoint()
      throws XMLStreamException
    {
      String sRetId = null;
      // stream all data until merge point OR TO END ( no more events ) NOT including merge point element
      XMLEvent event;
      while( _xmlReader.hasNext() ){
        event = _xmlReader.nextEvent();

        if( event == null ){
          break;
        }

        if( event.getEventType() == XMLStreamConstants.START_ELEMENT ){
          StartElement startElement = event.asStartElement();
          QName startElementName = startElement.getName();
          // QName.toString() includes a namespace URI in braces when there is one, so only
          // mergePnt elements without a namespace match.
          if( "mergePnt".equals( startElementName.toString() ) ){ //$NON-NLS-1$
            Attribute mergepointAttr = startElement.getAttributeByName( new QName( "id" ) ); //$NON-NLS-1$
            sRetId = mergepointAttr.getValue();
            break;
          }
        }
        if( event.getEventType() == XMLStreamConstants.END_ELEMENT ){
          EndElement endElement = event.asEndElement();
          QName endElementName = endElement.getName();
          if( "mergePnt".equals( endElementName.toString() ) ){ //$NON-NLS-1$
            continue;
          }
        }
        _xmlWriter.add( event );
      }
      return sRetId;
    }
  }

}
