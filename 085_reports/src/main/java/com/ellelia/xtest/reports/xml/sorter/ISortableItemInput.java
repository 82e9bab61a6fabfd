package com.ellelia.xtest.reports.xml.sorter;

import java.io.IOException;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Abstracts the physical file from the logic of processing (writing and skipping to the next
 * sortable element) the file.
 *
 * @param <T> The testrun item type.
 */
public interface ISortableItemInput<T> {

  /**
   * Move the input stream to the first sortable element and writes any other elements
   *
   * This method must save the element outside of the stream since this will be used
   * to sort elements.
   *
   * @param writer Intermediary file stream, where the sorter stores data.
   * @throws XMLStreamException if an error occurred while reading a XML input
   * @throws IOException if the file does not exist or is not readable
   */
  void moveToFirst( XMLEventWriter writer ) throws XMLStreamException, IOException;

  /**
   * Write the current sortable element and move to the next sortable element.
   *
   * This method writes the currently saved element before skipping to the next one. It must
   * also save the reference to the next element before returning. If no more sortable
   * elements are found it must return <code>false</code>.
   *
   * @param writer Intermediary file stream, where the sorter stores data.
   *
   * @return <code>true</code> if the next sortable element was found
   *
   * @throws XMLStreamException if an error occurred while reading a XML input
   */
  boolean moveToNext( XMLEventWriter writer ) throws XMLStreamException;

  /**
   * Writes any elements up to the end of the element the sorter is working on.
   *
   * @param writer Intermediary file stream, where the sorter stores data.
   *
   * @throws XMLStreamException if an error occurred while reading a XML input
   */
  void moveTillEnd( XMLEventWriter writer ) throws XMLStreamException;

  /**
   * Closes the input files.
   */
  void closeStreams();

}
