package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The settings parameters come in the order ReportsGeneratorSettings, then ReportSettings, which
 * is the reverse of IResultsSessionXmlStorage. Arguments must not be swapped between the two.
 */
public interface IExecCoverageSessionXmlStorage
{
  /**
   * Generates an XML element representing data that depend on report
   * generation settings and report parts generation cache.
   */

  void storeReportSettingsDependentData(String sSessionTag, Document document, Element root, Document sessionDataDocument, IReportsHistoryProvidersFactory historyFactory, ReportsGeneratorSettings reportGeneratorSettings, ReportSettings reportSettings, boolean bPublish) throws ReportException;

}
