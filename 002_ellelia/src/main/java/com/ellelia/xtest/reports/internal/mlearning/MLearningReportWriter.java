/*
 * Builds the mlearning XML report in two phases: openReport starts a temporary file in the
 * report's directory with an open Values root, report streams each result into it through the
 * value appender, and close ends that temporary document and then writes the final report. The
 * final file has an MLearning root that carries the writer version, session properties and any
 * configured extra attributes, followed by configuration, analyzers and locations, and then the
 * temporary file's events copied in. The _bReady flag gates report, close and getReportFile, so
 * those calls only take effect after a successful openReport.
 */
package com.ellelia.xtest.reports.internal.mlearning;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.LocationXmlUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.TestConfigurationXmlUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.xml.AnalyzersXmlUtil;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.IMLearningResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javanet.staxutils.IndentingXMLEventWriter;
import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * Produces the mlearning XML report, collecting values in a temporary file first.
 */
public class MLearningReportWriter {
  private final File _reportFile;
  private final ResultsSessionData _sessionData;
  private final MLearningValueAppender _valuesAppender;

  private final XMLEventFactory _eventFactory;
  private final IParasoftServiceContext _context;

  /**
   * Set only once the temporary file, stream and writer all exist and the Values element is
   * started; while it is false, report and close return at once and getReportFile returns null.
   */
  private boolean _bReady;

  private File _mlearningTempFile;
  private FileOutputStream _mlearningTempStream;
  private IndentingXMLStreamWriter _mlearningTempWriter;

  private static final String WRITER_VERSION = "1.0"; //$NON-NLS-1$

  /**
   * Creates a writer that will write a report to the file specified.
   *
   * @param reportFile the file to write
   */
  public MLearningReportWriter( File reportFile, ResultsSessionData sessionData, IParasoftServiceContext context ) {
    _eventFactory = STAXUtil.getEventFactory();
    _bReady = false;
    _mlearningTempFile = null;
    _mlearningTempStream = null;
    _mlearningTempWriter = null;
    _reportFile = reportFile;
    _sessionData = sessionData;
    _context = context;
    _valuesAppender = new MLearningValueAppender( sessionData, _context );
  }

  public File getReportFile() {
    // A null return tells the caller that openReport did not succeed and no report will be
    // produced.
    if (!_bReady) {
      return null;
    }
    return _reportFile;
  }

  public boolean isOpened() {
    // Tests the stream rather than _bReady, so if the stream was created but writer setup then
    // failed, this is true and openReport will not retry.
    if (_mlearningTempStream != null) {
      return true;
    }
    return false;
  }

  public void openReport() {
    if (isOpened()) {
      // already opened
      return;
    }

    try {
      // The temporary file sits next to the report; deleteOnExit removes it if
      // writeFinalReportFile never reaches its own delete.
      _mlearningTempFile = File.createTempFile( "mlearning", ".xml", _reportFile.getParentFile() ); //$NON-NLS-1$ //$NON-NLS-2$
      _mlearningTempFile.deleteOnExit();
      _mlearningTempStream = new FileOutputStream( _mlearningTempFile );

      XMLStreamWriter xmlStreamWriter = STAXUtil.getOutputFactory().createXMLStreamWriter(_mlearningTempStream, "UTF-8"); //$NON-NLS-1$
      _mlearningTempWriter = new IndentingXMLStreamWriter(xmlStreamWriter);
      _mlearningTempWriter.writeStartDocument();
      // Values stays open until finalizeMLearningTempFile, so every MLData element written by
      // report is nested inside it.
      _mlearningTempWriter.writeStartElement("Values"); //$NON-NLS-1$

      _bReady = true;
    } catch( XMLStreamException e ) {
      Logger.getLogger().error( "Unable to open mlearning report.", e );
    } catch( IOException e ) {
      Logger.getLogger().error( "Unable to open mlearning report.", e );
    }

    // Failures are only logged and never thrown, so callers learn of them through getReportFile
    // returning null.
    if (!_bReady) {
      Logger.getLogger().warn( "MLearning writer could not be initialized, mlearning report will not be created." );
    }
  }

  private void writeRootInfo( IndentingXMLEventWriter writer )
    throws XMLStreamException
  {
    // Must be called right after the root start element is added, because StAX attribute events
    // are only valid directly after a start element.
    Properties sessionInfo = new Properties();
    SessionData.writeReportProperties( _sessionData, sessionInfo, _context );
    for( Iterator<Map.Entry<Object, Object>> iter = sessionInfo.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry<Object, Object> entry = iter.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      // Properties can hold non-String entries added through put; only String key/value pairs
      // become attributes, and the others are dropped.
      if (key instanceof String && value instanceof String) {
        Attribute attr = _eventFactory.createAttribute( key.toString(), value.toString() );
        writer.add( attr );
      }
    }

    Properties preferences = _context.getPreferences();
    String sAdditionalAttributes = preferences.getProperty( "report.metrics.attributes" ); //$NON-NLS-1$
    // The raw preference value is written as one attribute; it is not split into separate names as
    // the appender does with its own preference.
    if (!UString.isEmpty( sAdditionalAttributes )) {
      Attribute attr = _eventFactory.createAttribute( "additionalAttributes", sAdditionalAttributes );
      writer.add( attr );
    }
  }

  /**
   * Writes the mlearning data to the temporary report file.
   *
   * @param mlearning the mlearning result to write
   */
  public synchronized void report( IMLearningResult mlearning ) {
    // The method is synchronized so that results from concurrent callers do not interleave their
    // elements in the shared temporary writer.
    if (!_bReady) {
      return;
    }

    try {
      _valuesAppender.append( mlearning, _mlearningTempWriter );
    } catch( XMLStreamException e ) {
      // A failing result is only logged; later results are still appended.
      Logger.getLogger().error( e );
    }
  }

  /**
   * Closes the mlearning report.
   */
  public void close()
    throws IOException, XMLStreamException
  {
    if (!_bReady) {
      return;
    }

    // Order is required: the temporary document must be ended, flushed and closed before
    // writeFinalReportFile reads it back.
    finalizeMLearningTempFile();
    writeFinalReportFile();
  }

  private void writeFinalReportFile()
    throws IOException, XMLStreamException
  {
    FileOutputStream finalReportStream = null;
    IndentingXMLEventWriter finalReportWriter = null;

    try {
      // Opening the stream truncates any existing report file at this path.
      finalReportStream = new FileOutputStream( _reportFile );
      XMLEventWriter xmlStreamWriter = STAXUtil.getOutputFactory().createXMLEventWriter( finalReportStream, "UTF-8" ); //$NON-NLS-1$
      finalReportWriter = new IndentingXMLEventWriter( xmlStreamWriter );
      finalReportWriter.add( _eventFactory.createStartDocument() );
      finalReportWriter.add( _eventFactory.createStartElement( "", "", "MLearning" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      finalReportWriter.add( _eventFactory.createAttribute( "writerVersion", WRITER_VERSION ) ); //$NON-NLS-1$

      writeRootInfo( finalReportWriter );

      TestConfigurationXmlUtil.storeConfigurationInfo( _context, finalReportWriter, _eventFactory );
      AnalyzersXmlUtil.writeAnalyzers( finalReportWriter, _sessionData, _eventFactory );

      LocationXmlUtil.writeLocations(
          _eventFactory, finalReportWriter, _sessionData.getLocationsManager() );

      // The collected data comes after the locations, as the last content of the MLearning
      // element.
      writeMLearningsData( finalReportWriter );

      finalReportWriter.add( _eventFactory.createEndElement( "", "", "MLearning" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      finalReportWriter.add( _eventFactory.createEndDocument() );
      finalReportWriter.flush();

      // Reached only when all writing succeeded; after an exception the temporary file is left for
      // deleteOnExit to remove.
      _mlearningTempFile.delete();
    } finally {
      UIO.close( finalReportStream );
      STAXUtil.close( finalReportWriter );
    }
  }

  private void writeMLearningsData( IndentingXMLEventWriter finalReportWriter )
    throws FileNotFoundException, XMLStreamException
  {
    XMLInputFactory inputFactory = STAXUtil.getInputFactory();

    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream( _mlearningTempFile );
      XMLEventReader reader = inputFactory.createXMLEventReader( inputStream );

      while (reader.hasNext()) {
        XMLEvent nextEvent = reader.nextEvent();
        // Dropping the document start and end events lets the temporary content nest as a
        // fragment, e.g. a temporary file holding Values with two MLData children yields MLearning
        // > Values > MLData, MLData.
        if (nextEvent.getEventType() != XMLEvent.START_DOCUMENT && nextEvent.getEventType() != XMLEvent.END_DOCUMENT) {
          finalReportWriter.add( nextEvent );
        }
      }
    } finally {
      IOUtils.close( inputStream );
    }
  }

  /**
   * Ends the Values element and the document, and closes the writer and stream even if ending
   * fails. The fields are not reset afterwards, so isOpened stays true and a later openReport does
   * nothing.
   */
  private void finalizeMLearningTempFile() {
    try {
      _mlearningTempWriter.writeEndElement();
      _mlearningTempWriter.writeEndDocument();
      _mlearningTempWriter.flush();
    } catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
    } finally {
      STAXUtil.close( _mlearningTempWriter );
      UIO.close( _mlearningTempStream );
    }
  }
}
