package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.reports.ReportException;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Access to data for outputting of file messages.
 */
public interface IFileStreamData {

  /**
   * Returns a stream existing in the storage. If the one is not exists it will be created.
   * @param sessionData session information
   * @param bRemoveReport set to <code>true</code> if old content should be removed
   * @return opened writer to the storage
   * @throws ReportException when unable to open report file
   * @throws IOException when unable to create report directory
   * @throws XMLStreamException when unable to handle XML data
   */
  public XMLStreamWriter getStream( ResultsSessionData sessionData, boolean bRemoveReport )
      throws ReportException, IOException, XMLStreamException;

  /**
   * Closes the file writer stream.
   * @throws XMLStreamException when unable to write to the result file
   */
  public void closeStream() throws XMLStreamException;

  /**
   * Gets the key which identify this report.
   * @return the unique key of file stream data
   */
  public String getKey();
}
