/*
 * Writes a VersionInfos element through an event writer. For each analyzer in the session that
 * reports a result version, it adds one empty StorageInfo child carrying the result id, version
 * and data version. Analyzers without version info are skipped, so an element with no children is
 * still written when none qualify.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IVersionedAnalyzerInfo;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public final class ResultsVersionsXmlUtil {
  public final static String VERSION_INFOS_TAG = "VersionInfos";

  public final static String STORAGE_TAG = "StorageInfo";
  public final static String STORAGE_ID_ATTR = "resultId";
  public final static String STORAGE_VERSION_ATTR = "ver";
  public final static String STORAGE_DATA_VERSION_ATTR = "dataVer";

  private ResultsVersionsXmlUtil() {
    // prevent object creation
  }

  /**
   * The caller owns the writer and its document; this only adds a balanced start and end pair, and
   * does not flush.
   */
  public static void writeAnalyzers(XMLEventWriter writer, ResultsSessionData sessionData, XMLEventFactory eventFactory)
      throws XMLStreamException {
    IAnalyzerInfo[] aAnalyzers = sessionData.getAnalyzers();
    writer.add(eventFactory.createStartElement("", "", VERSION_INFOS_TAG));
    for (IAnalyzerInfo analyzer : aAnalyzers) {
      if (analyzer instanceof IVersionedAnalyzerInfo) {
        IVersionedAnalyzerInfo versionedAnalyzerInfo = (IVersionedAnalyzerInfo)analyzer;
        IVersionedAnalyzerInfo.AnalyzerResultVersion resultVersion = versionedAnalyzerInfo.getResultVersion();
        writer.add(eventFactory.createStartElement("", "", STORAGE_TAG));
        // The attribute events follow the StorageInfo start event directly, so they attach to that
        // element; moving them after the end event would break the output.
        writer.add(eventFactory.createAttribute(STORAGE_ID_ATTR, resultVersion.resultId));
        writer.add(eventFactory.createAttribute(STORAGE_VERSION_ATTR, resultVersion.version));
        writer.add(eventFactory.createAttribute(STORAGE_DATA_VERSION_ATTR, resultVersion.dataVersion));
        writer.add(eventFactory.createEndElement("", "", STORAGE_TAG));
      }
    }
    writer.add(eventFactory.createEndElement("", "", VERSION_INFOS_TAG));
  }
}
