/*
 * Declares what a session XML storage supplies to report generation: per-result XML storages, a
 * SAX violations reader, and methods that write core session, session data and settings-dependent
 * data into DOM documents. Fragment variants take result arrays instead of a document.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationsSAXReader;
import com.ellelia.xtest.results.xapi.xml.ResultVersionsManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface IResultsSessionXmlStorage
{

  /** Used for each different result. For example BTA, Flow analysis etc. */
  IResultXmlStorage[] getResultStorages();

  /**
   * Generates an XML element representing data that depend on report
   * generation settings and report parts generation cache.
   */
  void storeReportSettingsDependentData(String sSessionTag, Document document, Element root, Document sessionDataDocument, IReportsHistoryProvidersFactory historyFactory, ReportSettings reportSettings, ReportsGeneratorSettings reportGeneratorSettings, boolean bPublish) throws ReportException;

  IViolationsSAXReader getViolationsReader( ResultVersionsManager versionsManager,
                                            IImportPreferences importPreferences,
                                            IParasoftServiceContext serviceContext );

  boolean acceptMainTag(String tagName);

  /**
   * Returns an element built for the given document, and failures surface as ReportException.
   */
  Element storeCoreSession(Document document, PartialReportGenerationInfo generationInfo,
      IParasoftServiceContext serviceContext) throws ReportException;

  /**
   * Takes the results directly as an array, without a target document, unlike storeCoreSession.
   */
  void storeCoreSessionFragments(PartialReportGenerationInfo generationInfo, IResult[] results)
      throws ReportException;

  /**
   * Receives the element to write under as mainElement, alongside the generation info.
   */
  void storeSessionData(Document document, Element mainElement,
                        PartialReportGenerationInfo generationInfo) throws ReportException;

  /**
   * Same pairing as storeCoreSessionFragments, for session data rather than the core session.
   */
  void storeSessionDataFragments(PartialReportGenerationInfo generationInfo, IResult[] results)
      throws ReportException;

}
