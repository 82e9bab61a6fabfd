package com.ellelia.xtest.reports.internal.metrics;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.LocationXmlUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.StaxIndentingXMLEventWriter;
import com.ellelia.xtest.common.xml.StaxIndentingXMLStreamWriter;
import com.ellelia.xtest.common.xml.TestConfigurationXmlUtil;
import com.ellelia.xtest.common.xml.TestParametersXmlUtil;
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
 * This class writes metric report in XML format. Usage:
 * <code>
 * MetricsReportWriter writer = new MetricsReportWriter( f, sessionData, context );
 * writer.openReport();
 * writer.report( metric ); // for each metric
 * writer.close();
 * </code> Metric information is written as it is generated to a temporary file, to avoid collecting
 * all metrics in memory until the end of the test run. The final report is assembled on {@link #close()}.
 */

public class MetricsReportWriter {

  private final File                    _reportFile;
  private final ResultsSessionData      _sessionData;
  private final MetricValueAppender     _valuesAppender;
  private final XMLEventFactory         _eventFactory = STAXUtil.getEventFactory();
  private final IParasoftServiceContext _context;

  /**
   * Set to true only after the temporary writer has opened its "Values" element. report, close and
   * getReportFile do nothing, or return null, until it is set.
   */
  private boolean                       _bReady       = false;

  // Temporary file for metrics, when openReport(), this file is created and opened.
  private File                          _metricsTempFile     = null;
  private FileOutputStream              _metricsTempStream   = null;
  private XMLStreamWriter               _metricsTempWriter   = null;

  private static final String WRITER_VERSION = "0.1.1"; //$NON-NLS-1$

  /**
   * Creates a new metrics reports writer. Output report will have Metrics as root tag.
   *
   * @param reportFile
   *            file to store metrics report
   * @param sessionData
   *            data model of results
   * @param context
   *            Parasoft service context
   */
  public MetricsReportWriter( File reportFile, ResultsSessionData sessionData, IParasoftServiceContext context ) {
    _reportFile = reportFile;
    _sessionData = sessionData;
    _context = context;
    _valuesAppender = new MetricValueAppender( sessionData, _context );
  }

  /**
   * Returns the file instance of the metrics report file handled by this writer. When the report has
   * not been successfully opened by {@link #openReport()}, returns null.
   *
   * @return File the metrics report file handled by this writer
   */
  public File getReportFile() {
    if( !_bReady ) {
      return null;
    }
    return _reportFile;
  }

  /**
   * Indicates whether report has been opened by {@link #openReport()} method.
   *
   * @return boolean true if a report has been opened
   */
  public boolean isOpened() {
    // This returns true once the temporary stream exists, even if creating the XML writer
    // afterwards failed. In that case a second openReport call returns early and does not retry.
    if( _metricsTempStream != null ) {
      return true;
    }
    return false;
  }

  /**
   * Opens the report and writes required items to the output stream.
   */
  public void openReport() {
    if( isOpened() ) {
      return;
    }
    try {
      // The temporary file is created next to the final report. deleteOnExit removes it at JVM
      // exit when close is never called or fails before the explicit delete.
      _metricsTempFile = File.createTempFile( "metrics", ".xml", _reportFile.getParentFile() ); //$NON-NLS-1$ //$NON-NLS-2$
      _metricsTempFile.deleteOnExit();

      _metricsTempStream = new FileOutputStream( _metricsTempFile );
      XMLStreamWriter xmlStreamWriter = STAXUtil.getOutputFactory().createXMLStreamWriter( _metricsTempStream,
                                                                                           "UTF-8" ); //$NON-NLS-1$
      _metricsTempWriter = new StaxIndentingXMLStreamWriter( xmlStreamWriter );
      _metricsTempWriter.writeStartDocument();
      // The "Values" root keeps the temporary file a single well-formed document, which the reader
      // in writeMetricsData needs; the whole element is later copied into the final report.
      _metricsTempWriter.writeStartElement( "Values" );

      _bReady = true;
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().error( "Unable to open metrics report.", e );
    }
    catch( IOException e ) {
      Logger.getLogger().error( "Unable to open metrics report.", e );
    }

    if( !_bReady ) {
      Logger.getLogger().warn( "Metrics writer could not be initialized, metrics report will not be created." );
    }
  }

  /**
   * Writes the attributes of the report's root tag.
   *
   * @param writer
   *            the writer which writes to output stream
   * @throws XMLStreamException
   *             thrown when any error occurs while writing to the stream
   */
  private void writeRootInfo( XMLEventWriter writer ) throws XMLStreamException {
    Properties sessionInfo = new Properties();
    SessionData.writeReportProperties( _sessionData, sessionInfo, _context, false );
    Iterator<Map.Entry<Object, Object>> iter = sessionInfo.entrySet().iterator();
    while( iter.hasNext() ) {
      Map.Entry<Object, Object> entry = iter.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      // Only String keys and values are written; any other entry in the Properties is silently
      // dropped.
      if( key instanceof String && value instanceof String ) {
        Attribute attr = _eventFactory.createAttribute( key.toString(), value.toString() );
        writer.add( attr );
      }
    }
    Properties preferences = _context.getPreferences();
    // The preference is echoed unchanged, including spaces, so readers see the same list the
    // appender parsed.
    String sAdditionalAttributes = preferences.getProperty( "report.metrics.attributes" );
    if( !UString.isEmpty( sAdditionalAttributes ) ) {
      Attribute attr = _eventFactory.createAttribute( "additionalAttributes", sAdditionalAttributes );
      writer.add( attr );
    }
  }

  /**
   * Writes the metric information as it is created.
   *
   * @param metric
   *            IMetricsResult metric
   */
  public synchronized void report( IMetricsResult metric ) {
    if( !_bReady ) {
      return;
    }
    try {
      _valuesAppender.append( metric, _metricsTempWriter );
    }
    catch( XMLStreamException e ) {
      // A failed metric is logged and skipped; later metrics are still written.
      Logger.getLogger().error( e );
    }
  }

  /**
   * Closes the resources that are being used to write the output and writes the final report file.
   *
   * @throws IOException
   *             when the report file cannot be written
   * @throws XMLStreamException
   *             when any error occurs while writing the report
   */
  public void close() throws IOException, XMLStreamException {
    if( !_bReady ) {
      return;
    }
    // The temporary document must be ended and its stream closed before writeMetricsData reads it
    // back.
    finalizeMetricsTempFile();

    // Write metrics into file
    writeFinalReportFile();
  }

  private void writeFinalReportFile() throws IOException, XMLStreamException {
    FileOutputStream finalReportStream = null;
    XMLEventWriter finalReportWriter = null;
    try {
      finalReportStream = new FileOutputStream( _reportFile );
      XMLEventWriter xmlStreamWriter = STAXUtil.getOutputFactory().createXMLEventWriter( finalReportStream,
                                                                                         "UTF-8" ); //$NON-NLS-1$
      finalReportWriter = new StaxIndentingXMLEventWriter( xmlStreamWriter );
      finalReportWriter.add( _eventFactory.createStartDocument() );
      // Root attributes from writeRootInfo must be added right after this start element and before
      // any child element, so the order of the following calls matters.
      finalReportWriter.add( _eventFactory.createStartElement( "", "", "Metrics" ) );
      finalReportWriter.add( _eventFactory.createAttribute( "writerVersion", WRITER_VERSION ) ); //$NON-NLS-1$

      // Write session data
      writeRootInfo( finalReportWriter );

      // Write parameters and configuration
      TestParametersXmlUtil.storeParametresInfo( _context, finalReportWriter, _eventFactory );
      TestConfigurationXmlUtil.storeConfigurationInfo( _context, finalReportWriter, _eventFactory );

      // Write analyzers
      AnalyzersXmlUtil.writeAnalyzers( finalReportWriter, _sessionData, _eventFactory );

      // Write locations
      LocationXmlUtil.writeLocations( _eventFactory, finalReportWriter, _sessionData.getLocationsManager() );

      // Write metrics
      writeMetricsData( finalReportWriter );

      finalReportWriter.add( _eventFactory.createEndElement( "", "", "Metrics" ) ); //$NON-NLS-1$
      finalReportWriter.add( _eventFactory.createEndDocument() );
      finalReportWriter.flush();
      // Reached only when the whole report was written. On an exception the temporary file stays
      // until JVM exit.
      _metricsTempFile.delete();
    }
    finally {
      UIO.close( finalReportStream );
      STAXUtil.close( finalReportWriter );
    }
  }

  private void writeMetricsData( XMLEventWriter finalReportWriter ) throws FileNotFoundException,
                                                                   XMLStreamException {
    XMLEventReader reader;
    XMLEvent nextEvent;
    XMLInputFactory inputFactory = STAXUtil.getInputFactory();

    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream( _metricsTempFile );
      reader = inputFactory.createXMLEventReader( inputStream );
      while( reader.hasNext() ) {
        nextEvent = reader.nextEvent();
        // The temporary file's own document start and end are dropped because the final report
        // already has its own, so only the "Values" element and its content are nested inside
        // "Metrics".
        if( nextEvent.getEventType() != XMLStreamConstants.START_DOCUMENT
           && nextEvent.getEventType() != XMLStreamConstants.END_DOCUMENT ) {
          finalReportWriter.add( nextEvent );
        }
      }
    }
    finally {
      IOUtils.close( inputStream );
    }
  }

  /**
   * Errors while ending the document are only logged. The stream and writer are closed in every
   * case, so the following read sees whatever was flushed.
   */
  private void finalizeMetricsTempFile() {
    try {
      _metricsTempWriter.writeEndElement();
      _metricsTempWriter.writeEndDocument();
    }
    catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
    }
    finally {
      UIO.close( _metricsTempStream );
      STAXUtil.close( _metricsTempWriter );
    }
  }

}
