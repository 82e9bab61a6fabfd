/*
 * Creates StAX writers that stream XML data files whose content sits inside a "mergePnt" root
 * element, which carries a merge-point id, and an inner element with a caller-chosen tag.
 * StaxFileStreamData owns one file and one lazily opened writer. It writes both opening elements
 * when the writer opens, and closeStream writes both closing elements. The writer is either used
 * directly on a given file, or kept in a PartialReportGenerationInfo under a key, so that repeated
 * requests share one writer for a file in the session data directory.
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

  private ResultsStaxUtil() {
  }

  /**
   * Opens the writer at once, so the file is created and the two opening elements are already
   * written when this returns.
   */
  public static XMLStreamWriter createStreamWriter(File file, String sMergepointId, String sTag) throws ReportException {
    try {
      StaxFileStreamData streamData = new StaxFileStreamData(file, sMergepointId, sTag);
      return streamData.getStream();
    }
    catch (IOException e) {
      // Both checked failures are logged and rethrown wrapped in ReportException, so callers
      // handle a single exception type.
      Logger.getLogger().error(e);
      throw new ReportException(e);
    }
    catch (XMLStreamException e) {
      Logger.getLogger().error(e);
      throw new ReportException(e);
    }
  }

  public static XMLStreamWriter getStreamWriter(PartialReportGenerationInfo generationInfo, String sKey,
      String sMergepointId, String sTag, boolean bAddFileToSession) throws ReportException {
    try {
      // The first request for a key creates and registers the stream data, and later requests
      // reuse the registered instance, so one file gets exactly one header.
      if (!generationInfo.containsFileStream(sKey)) {
        StaxFileStreamData streamData = new StaxFileStreamData(generationInfo.getContext(), sKey, sMergepointId, sTag);
        // When the file is not added to the session, autoclose is off and closeStream leaves the
        // writer open.
        streamData.setAutoclose(bAddFileToSession);
        generationInfo.registerFileStream(streamData);
      }
      // Opening, and any adding of the file to the session, happens inside getFileStream, which is
      // called on every request, even when the stream already exists.
      return generationInfo.getFileStream(sKey, bAddFileToSession);
    }
    catch (IOException e) {
      Logger.getLogger().error(e);
      throw new ReportException(e);
    }
    catch (XMLStreamException e) {
      Logger.getLogger().error(e);
      throw new ReportException(e);
    }
  }

  /**
   * Holds a data file and its single writer; the writer stays null until the first getStream call.
   */
  public static class StaxFileStreamData implements IFileStreamData {
    private XMLStreamWriter _writer = null;
    private final String _sMergepointId;
    private final String _sTag;
    private final File _dataFile;
    /**
     * Defaults to true, so writers made by createStreamWriter are finished and closed by
     * closeStream.
     */
    private boolean _bAutoclose = true;

    /**
     * @param xmlDataFile xml data file to write to.
     */
    public StaxFileStreamData(File xmlDataFile, String sMergepointId, String sTag) {

      _sMergepointId = sMergepointId;
      _sTag = sTag;

      _dataFile = xmlDataFile;
    }

    /**
     * @param sFileName name of the new file created in the session xml data directory.
     * @throws ReportException if the xml data directory cannot be used
     */
    public StaxFileStreamData(IParasoftServiceContext context, String sFileName, String sMergepointId, String sTag)
        throws ReportException {

      _sMergepointId = sMergepointId;
      _sTag = sTag;

      File xmlDataDir = ResultsSessionData.getSessionDataDir(context);
      // An existing directory is used as is; otherwise mkdirs must succeed, or construction fails
      // before any file is named.
      if (!xmlDataDir.isDirectory() && !xmlDataDir.mkdirs()) {
        throw new ReportException("Null or illegal xml data directory received.");
      }

      // The file name is resolved against the absolute session directory path, so the result does
      // not depend on the working directory.
      _dataFile = new File(xmlDataDir.getAbsolutePath(), sFileName);
    }

    /**
     * Sets the flag that defines whether the underlying file stream should be closed on {@link #closeStream()}.
     * @param bAutoclose <code>true</code> if the file stream should be closed on {@link #closeStream()}.
     */
    public void setAutoclose(boolean bAutoclose) {
      _bAutoclose = bAutoclose;
    }

    @Override
    public String getKey() {
      // Returns the data file's name, so for a plain file name it equals the sFileName that was
      // passed in.
      return _dataFile.getName();
    }

    private XMLStreamWriter openStream(ResultsSessionData sessionData, boolean bAddToSession) throws IOException,
        XMLStreamException {
      // Registration with the session happens before the file is opened, so a file that then fails
      // to open is already recorded.
      if (bAddToSession) {
        sessionData.addXmlDataFile(_dataFile.toString());
      }
      return openStream();
    }

    private XMLStreamWriter openStream() throws IOException, XMLStreamException {

      // The file is marked for removal when the JVM exits, so these data files are temporary.
      _dataFile.deleteOnExit();

      final OutputStream stream = new FileOutputStream(_dataFile);
      XMLOutputFactory staxFactory = STAXUtil.getOutputFactory();
      IndentingXMLStreamWriter writer;
      try {
        // Closing the writer also closes the file stream, which the StAX writer leaves open.
        writer = new IndentingXMLStreamWriter(staxFactory.createXMLStreamWriter(stream, "UTF-8")) {
          @Override
          public void close() throws XMLStreamException {
            try {
              super.close();
            } finally {
              try {
                stream.close();
              } catch (IOException e) {
                throw new XMLStreamException(e);
              }
            }
          }
        };
        // The header order is the document start, then the mergePnt element with its id, then the
        // tag element; closeStream closes these two elements in reverse.
        writer.writeStartDocument();
        writer.writeStartElement("mergePnt");
        XMLUtil.setAttribute(writer, "id", _sMergepointId);
        writer.writeStartElement(_sTag);
      } catch (XMLStreamException e) {
        // Any failure while writing the header closes the file stream before rethrowing, because
        // the writer is not returned to anyone who could close it.
        stream.close();
        throw e;
      } catch (RuntimeException e) {
        stream.close();
        throw e;
      }
      return writer;
    }

    public XMLStreamWriter getStream() throws IOException, XMLStreamException {
      // Lazy and idempotent: a second call returns the same writer without reopening, which would
      // truncate the file.
      if (_writer == null) {
        _writer = this.openStream();
      }
      return _writer;
    }

    @Override
    public XMLStreamWriter getStream(ResultsSessionData sessionData, boolean bAddToSession)
        throws ReportException, IOException, XMLStreamException {
      if (_writer == null) {
        _writer = openStream(sessionData, bAddToSession);
      }
      return _writer;
    }

    @Override
    public void closeStream() throws XMLStreamException {
      // Does nothing when autoclose is off or the stream was never opened, so calling it on an
      // unopened instance is harmless.
      if (_bAutoclose && _writer != null) {
        // Two end elements match the two start elements written in openStream; changing the header
        // requires changing this too.
        _writer.writeEndElement();
        _writer.writeEndElement();
        _writer.writeEndDocument();
        _writer.flush();
        STAXUtil.close(_writer);
      }
    }
  }
}
