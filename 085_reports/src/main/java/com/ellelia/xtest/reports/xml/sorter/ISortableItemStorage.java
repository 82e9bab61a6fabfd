package com.ellelia.xtest.reports.xml.sorter;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;

import java.util.List;

import javax.xml.stream.XMLStreamWriter;

/**
 * Interface allowing to store the sortable data.
 *
 * @param <T> Sortable data.
 */
public interface ISortableItemStorage<T> {

  /**
   * Store the sortable items.
   *
   * @param generationInfo Partial report generation info.
   * @param writer Destination file writer.
   * @param results List of the processed results which should be stored.
   *
   * @throws ReportException If an error occurred while storing data from sorter.
   */
  void storeItems( PartialReportGenerationInfo generationInfo,
                   XMLStreamWriter writer,
                   List<ISortableData<T>> results ) throws ReportException;
}
