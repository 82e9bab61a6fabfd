/*
 * Produces the metrics report of one session in two stages. Between openReport and close, each
 * report call appends a Metric element, inside a Values element, to a temporary XML file in the
 * report's folder. close ends that file and then writes the final report. The final report has a
 * Metrics root with the writer version and session attributes, then configuration, analyzers and
 * locations, followed by the temporary file's content copied event by event. The _bReady flag is
 * set only when openReport fully succeeds; otherwise report and close do nothing.
 */
package com.ellelia.xtest.reports.internal.metrics;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.LocationXmlUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.TestConfigurationXmlUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.xml.AnalyzersXmlUtil;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.IMetricsResult;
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
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * Writes report file containing metrics data of a single test session.
 */
public class MetricsReportWriter {

  /**
   * Target of the final report; its parent folder also holds the temporary file.
   */
  private final File _reportFile;
  private final ResultsSessionData _sessionData;
  /**
   * Built once per writer, so the extra attribute preference is read at construction time.
   */
  private final MetricValueAppender _valuesAppender;
  private final XMLEventFactory _eventFactory = STAXUtil.getEventFactory();
  private final IParasoftServiceContext _context;

  /**
   * xml stream writer initialization state 
   */
  private boolean _bReady = false;

  /** temporary file to store generated metrics entries */
  private File _metricsTempFile = null;

  /** stream to write temporary file stream */
  private FileOutputStream _metricsTempStream = null;
  /** temporary metrics entries xml writer */
  private IndentingXMLStreamWriter _metricsTempWriter = null;

  /**
   * Written as the writerVersion attribute of the root element.
   */
  private static final String WRITER_VERSION = "0.1.1";

  public MetricsReportWriter( File reportFile, ResultsSessionData sessionData, IParasoftServiceContext context ) {
    _reportFile = reportFile;
    _sessionData = sessionData;
    _context = context;

    _valuesAppender = new MetricValueAppender( sessionData, _context );
  }

  /**
   * Gets file to which the report is written.
   * @return report file or null if file writter is not ready
   */
  public File getReportFile() {
    // Returns null until openReport has succeeded, so callers can tell whether a report will
    // exist.
    if( !_bReady )
      return null;

    return _reportFile;
  }

  public boolean isOpened() {
    // Open means the temporary stream exists. The stream is set before the XML writer is created,
    // so a later failure leaves this true while _bReady stays false, and another openReport call
    // then returns at once.
    if( _metricsTempStream != null ) {
      return true;
    }
    return false;
  }

  /**
   * XML stream writter initialization.  
   */
  public void openReport() {
    if( isOpened() ) {
      return;
    }
    try {
      // Places the temporary file beside the report; when the report has no parent folder,
      // createTempFile falls back to the default temporary directory.
      _metricsTempFile = File.createTempFile( "metrics", ".xml", _reportFile.getParentFile() );
      // Removes the file at JVM exit if close never runs or fails before deleting it.
      _metricsTempFile.deleteOnExit();
      _metricsTempStream = new FileOutputStream( _metricsTempFile );
      final XMLStreamWriter xmlStreamWriter = STAXUtil.getOutputFactory().createXMLStreamWriter( _metricsTempStream,
        "UTF-8" );
      _metricsTempWriter = new IndentingXMLStreamWriter( xmlStreamWriter );
      _metricsTempWriter.writeStartDocument();
      // The Values element stays open for all report calls and is closed in
      // finalizeMetricsTempFile.
      _metricsTempWriter.writeStartElement( IMetricsXmlTags.METRICS_VALUES_TAG );
      _bReady = true;
    } catch( XMLStreamException e ) {
      Logger.getLogger().error( "Unable to open metrics report.", e );
    } catch( IOException e ) {
      Logger.getLogger().error( "Unable to open metrics report.", e );
    }
    if( !_bReady ) {
      Logger.getLogger().warn(
        "Metrics writer could not be initialized, metrics report will not be created." );
    }
  }

  /**
   * Writes session information as attributes of the root element.
   * @param writer must be open for writing
   * @throws XMLStreamException 
   */
  private void writeRootInfo( IndentingXMLEventWriter writer ) throws XMLStreamException {
    // Session properties are gathered first; only entries whose key and value are both strings
    // become root attributes.
    final Properties sessionInfo = new Properties();
    SessionData.writeReportProperties( _sessionData, sessionInfo, _context );

    for( Iterator<Map.Entry<Object, Object>> iter = sessionInfo.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry<Object, Object> entry = iter.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      if( key instanceof String && value instanceof String ) {
        final Attribute attr = _eventFactory.createAttribute( key.toString(), value.toString() );
        writer.add( attr );
      }
    }
    Properties preferences = _context.getPreferences();
    // The raw preference text is recorded as is, for example "owner, risk", without the trimming
    // the appender applies.
    String sAdditionalAttributes = preferences.getProperty( "report.metrics.attributes" );
    if( !UString.isEmpty( sAdditionalAttributes ) ) {
      final Attribute attr = _eventFactory.createAttribute( "additionalAttributes", sAdditionalAttributes );
      writer.add( attr );
    }
  }

  /**
   * Reports metrics value.
   * @param metric metrics result to report, not <code>null</code>
   */
  public synchronized void report( IMetricsResult metric ) {
    // Metrics reported before a successful openReport are dropped without a log entry.
    if( !_bReady ) {
      return;
    }

    try {
      _valuesAppender.append( metric, _metricsTempWriter );
    } catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
    }
  }

  /**
   * Closes metrics report file creation, generates and closes the final report
   */
  public void close() throws IOException, XMLStreamException {
    if( !_bReady ) {
      return;
    }

    // The temporary file must be completed and its stream closed before writeMetricsData reads it
    // back.
    finalizeMetricsTempFile();
    writeFinalReportFile();
  }

  /**
   * Generates and writes a full content of the final report file
   * @throws XMLStreamException 
   * @throws IOException 
   */
  private void writeFinalReportFile() throws IOException, XMLStreamException {
    FileOutputStream finalReportStream = null;
    IndentingXMLEventWriter finalReportWriter = null;

    try {
      // Any existing report file is overwritten.
      finalReportStream = new FileOutputStream( _reportFile );
      final XMLEventWriter xmlStreamWriter = STAXUtil.getOutputFactory().createXMLEventWriter( finalReportStream,
        "UTF-8" );
      finalReportWriter = new IndentingXMLEventWriter( xmlStreamWriter );
      finalReportWriter.add( _eventFactory.createStartDocument() );

      finalReportWriter.add( _eventFactory.createStartElement( "", "", IMetricsXmlTags.SESSION_ROOT_TAG ) );
      // Root attributes, including those from writeRootInfo, must be added right after the start
      // element and before any child content, so this order cannot change.
      finalReportWriter.add( _eventFactory.createAttribute( IMetricsXmlTags.WRITER_VERSION_ATTR, WRITER_VERSION ) );
      writeRootInfo( finalReportWriter );
      TestConfigurationXmlUtil.storeConfigurationInfo( _context, finalReportWriter, _eventFactory );
      AnalyzersXmlUtil.writeAnalyzers( finalReportWriter, _sessionData, _eventFactory );
      LocationXmlUtil.writeLocations( _eventFactory, finalReportWriter, _sessionData.getLocationsManager() );
      // Metric values go last inside the root, after the locations they refer to through locRef.
      writeMetricsData( finalReportWriter );
      finalReportWriter.add( _eventFactory.createEndElement( "", "", IMetricsXmlTags.SESSION_ROOT_TAG ) );

      finalReportWriter.add( _eventFactory.createEndDocument() );
      finalReportWriter.flush();

      // Deleted only after a full write; on an exception the temporary file remains until JVM
      // exit.
      _metricsTempFile.delete();
    } finally {
      UIO.close( finalReportStream );
      STAXUtil.close( finalReportWriter );
    }
  }

  /**
   * Writes metrics entries from temporary metrics entries XML file to the final report writer  
   * @param finalReportWriter must be open for writing
   * @throws FileNotFoundException 
   * @throws XMLStreamException 
   */
  private void writeMetricsData( IndentingXMLEventWriter finalReportWriter )
    throws FileNotFoundException,
      XMLStreamException {
    final XMLInputFactory inputFactory = STAXUtil.getInputFactory();
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream( _metricsTempFile );
      final XMLEventReader reader = inputFactory.createXMLEventReader( inputStream );
      while( reader.hasNext() ) {
        final XMLEvent nextEvent = reader.nextEvent();
        // The copied file's own document start and end are dropped, so its Values element nests
        // inside the open Metrics root instead of adding a second declaration.
        if( nextEvent.getEventType() != XMLStreamConstants.START_DOCUMENT
            && nextEvent.getEventType() != XMLStreamConstants.END_DOCUMENT ) {
          finalReportWriter.add( nextEvent );
        }
      }
    } finally {
      IOUtils.close( inputStream );
    }
  }

  /**
   * Writes closing elements for metrics entries xml and
   * closes the temporary metrics entries file stream and xml writter  
   */
  private void finalizeMetricsTempFile() {
    try {
      // Closes the Values element opened in openReport, then ends the document.
      _metricsTempWriter.writeEndElement();
      _metricsTempWriter.writeEndDocument();
    } catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
    } finally {
      // Stream and writer are closed even when ending the document failed, so the file can be read
      // and deleted afterwards.
      UIO.close( _metricsTempStream );
      STAXUtil.close( _metricsTempWriter );
    }
  }

}
