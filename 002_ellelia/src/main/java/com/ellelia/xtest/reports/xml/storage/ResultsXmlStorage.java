/*
 * Builds XML descriptions of a results session from a set of result factories. The constructor
 * indexes the factories by id and pairs each of four known factory ids with a session storage that
 * wraps that factory's result storages. storeSessionFragments, storeSessionDataFragments and
 * storeSessionData hand each phase to those storages. storeSession builds a standalone
 * ResultsSession document. storeReportSettingsDependentData writes report_generation_data.xml into
 * the reports data directory and returns its path. isEnabledResultFactory decides which storages
 * take part: the setup problems and scope factories always do, and the others only when their
 * analysis type is enabled.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.xml.TestConfigurationXmlUtil;
import com.ellelia.xtest.common.xml.TestParametersXmlUtil;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.internal.history.ShareReportsHistoryFactory;
import com.ellelia.xtest.reports.xml.AnalyzersXmlUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ReportsGenerator;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.factory.AbstractCodingStandardsResultFactory;
import com.ellelia.xtest.results.factory.AbstractExecutionResultFactory;
import com.ellelia.xtest.results.factory.AbstractScopeResultFactory;
import com.ellelia.xtest.results.factory.AbstractSetupProblemsResultFactory;
import com.ellelia.xtest.results.factory.IResultFactory;
import com.ellelia.xtest.results.xapi.IAuthorInfoProvider;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.ResultVersionsManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Stores results as xml data. */
public class ResultsXmlStorage {

  /**
   * Factory ids that isEnabledResultFactory accepts whatever analysis types are enabled; the
   * static block fills it with the setup problems and scope ids.
   */
  private static final Set<String> BUILTIN_FACTORIES_MAP;

  /* Mapping analyser type id to results factory id */
  private static final Map<String, String> ANALYSER_TYPES_FACTORIES_MAP;

  /**
   * Context passed to the session property and parameter writers, to each history factory and to
   * every storage's storeCoreSession.
   */
  private final IParasoftServiceContext _context;
  /**
   * Factory id to factory, kept in the constructor array's order; this order sets the order of
   * handler elements in storeSession, apart from scope, which is moved to the front.
   */
  private final Map<String, IResultFactory> _resultFactoriesMap;
  /**
   * Holds only the ids for which initSessionStorages made a storage, in the factory array's order.
   */
  private final Map<String, IResultsSessionXmlStorage> _sessionStoragesMap;
  private final ILicenseService _licenseService;

  public ResultsXmlStorage(
      IResultFactory[] aResultFactories,
      ILicenseService licenseService) {
    // Uses a new RawServiceContext in place of a caller-supplied one.
    this(aResultFactories, new RawServiceContext(), licenseService);
  }

  public ResultsXmlStorage(
      IResultFactory[] aResultFactories,
      IParasoftServiceContext context,
      ILicenseService licenseService) {
    _context = context;
    _licenseService = licenseService;
    _resultFactoriesMap = new LinkedHashMap<>();
    _sessionStoragesMap = new LinkedHashMap<>();
    // The factory map must be filled before initSessionStorages runs, since it looks factories up
    // there; a later factory with the same id replaces an earlier one.
    for (IResultFactory resultFactory : aResultFactories) {
      final String sFactoryId = resultFactory.getId();
      _resultFactoriesMap.put(sFactoryId, resultFactory);
    }
    final Map<String, IResultsSessionXmlStorage> unsortedStorages = initSessionStorages();
    // The storages come back in a HashMap with no set order, so this second pass copies them in
    // factory array order.
    for (IResultFactory resultFactory : aResultFactories) {
      final String sFactoryId = resultFactory.getId();
      final IResultsSessionXmlStorage storage = unsortedStorages.get(sFactoryId);
      if (storage != null) {
        _sessionStoragesMap.put(sFactoryId, storage);
      }
    }
  }

  /**
   * The cast under each id assumes the registered factory has the matching abstract type; an id
   * that is absent simply gets no storage.
   */
  private Map<String, IResultsSessionXmlStorage> initSessionStorages() {
    final Map<String, IResultsSessionXmlStorage> unsortedMap = new HashMap<>();
    /* Handler result storages */
    final AbstractCodingStandardsResultFactory csFactory =
        (AbstractCodingStandardsResultFactory)
            _resultFactoriesMap.get("com.ellelia.xtest.checkers.api.standards.factory"); //$NON-NLS-1$
    if (csFactory != null) {
      unsortedMap.put(
          "com.ellelia.xtest.checkers.api.standards.factory", //$NON-NLS-1$
          new StaticXmlStorage(csFactory.getViolationStorages()));
    }
    final AbstractExecutionResultFactory execFactory =
        (AbstractExecutionResultFactory) _resultFactoriesMap.get("com.ellelia.xtest.checkers.api.execution.factory"); //$NON-NLS-1$
    if (execFactory != null) {
      unsortedMap.put(
          "com.ellelia.xtest.checkers.api.execution.factory", //$NON-NLS-1$
          new ExecutionXmlStorage(execFactory.getViolationStorages()));
    }
    /* Scope violations */
    final AbstractScopeResultFactory scopeFactory =
        (AbstractScopeResultFactory) _resultFactoriesMap.get("com.ellelia.xtest.checkers.api.scope.factory"); //$NON-NLS-1$
    if (scopeFactory != null) {
      final IResultXmlStorage[] aResultStorages = scopeFactory.getResultStorages();
      IResultXmlStorage resultStorage = null;
      // If the scope factory offers no result storages, ScopeXmlStorage is given null.
      if (aResultStorages != null && aResultStorages.length > 0) {
        resultStorage = aResultStorages[0];
      }
      unsortedMap.put("com.ellelia.xtest.checkers.api.scope.factory", new ScopeXmlStorage(resultStorage)); //$NON-NLS-1$
    }
    // Setup problems
    final AbstractSetupProblemsResultFactory setupProblemsFactory =
        (AbstractSetupProblemsResultFactory)
            _resultFactoriesMap.get("com.ellelia.xtest.checkers.api.problems.factory"); //$NON-NLS-1$
    // Only the first result storage is used, so this factory must return at least one.
    if (setupProblemsFactory != null) {
      unsortedMap.put(
          "com.ellelia.xtest.checkers.api.problems.factory", //$NON-NLS-1$
          new SetupProblemsXmlStorage(setupProblemsFactory.getResultStorages()[0]));
    }
    return unsortedMap;
  }

  /**
   * This method writes to xml file statistics and goals data as needed for report generation. This
   * data depends on report generation settings.
   */
  public String storeReportSettingsDependentData(
      IParasoftServiceContext context,
      ReportSettings reportSettings,
      ReportsGeneratorSettings reportGeneratorSettings,
      boolean bPublish,
      PartialReportGenerationInfo generationInfo)
      throws ReportException {
    // Goals statistics may be null here, unlike in storeSessionData, and are checked below.
    final ResultsSessionData sessionData = generationInfo.getSessionData();
    final GoalsStatistics goalsStatistics = generationInfo.getGoalsStatistics();
    final File xmlDir = ReportsGenerator.getReportsDataDir(context);
    final File xmlFile = new File(xmlDir, "report_generation_data.xml"); //$NON-NLS-1$
    Document document = null;
    try {
      document = XMLUtil.getCleanXmlDocument();
    } catch (XMLException xmle) {
      throw new ReportException(xmle);
    }
    Element root = createRootElement(document);
    // History providers are keyed by the session's controller id.
    final IReportsHistoryProvidersFactory historyFactory =
        createHistoryProvidersFactory(sessionData.getControllerId());
    final String sSessionTag =
        ReportsUtil.getSessionTag(sessionData.getSessionTag(), reportSettings);
    if (goalsStatistics != null) {
      final IGoalsInfo goalsInfo = goalsStatistics.getGoalsInfo();
      if (goalsInfo != null) {
        final GoalsXmlStorage storage = new GoalsXmlStorage(goalsStatistics);
        storage.storeReportSettingsDependentData(
            sSessionTag,
            document,
            root,
            sessionData.getDocument(),
            historyFactory,
            reportSettings,
            reportGeneratorSettings,
            bPublish);
      }
    }
    // A storage writes only if its factory is enabled for this generation and the session data
    // records that handler as enabled.
    for (Entry<String, IResultsSessionXmlStorage> entry : _sessionStoragesMap.entrySet()) {
      if (!isEnabledResultFactory(entry.getKey(), generationInfo)) {
        continue;
      }
      final IResultsSessionXmlStorage storage = entry.getValue();
      final String sFactoryId = entry.getKey();
      if (sessionData.wasHandlerEnabled(sFactoryId)) {
        storage.storeReportSettingsDependentData(
            sSessionTag,
            document,
            root,
            sessionData.getDocument(),
            historyFactory,
            reportSettings,
            reportGeneratorSettings,
            bPublish);
      }
    }
    // Statistics are always written, after goals and handler data.
    StatisticsXmlStorage.storeReportSettingsDependentData(
        sSessionTag, document, root, sessionData.getDocument(), historyFactory, reportSettings,
        reportGeneratorSettings, bPublish);
    // The document is saved under the same name that xmlFile points to, so the returned path names
    // the file just written.
    ReportsGenerator.storeXml(document, xmlDir.getAbsolutePath(), "report_generation_data.xml", true); //$NON-NLS-1$
    return xmlFile.getAbsolutePath();
  }

  /**
   * Returns the field itself rather than a copy.
   */
  public synchronized Map<String, IResultsSessionXmlStorage> getSessionStoragesMap() {
    return _sessionStoragesMap;
  }

  public synchronized Map<String, IResultFactory> getResultFactoriesMap() {
    return _resultFactoriesMap;
  }

  /**
   * Returns null when no factory or no storage is registered under the id.
   */
  private synchronized IResultsSessionXmlStorage getSessionStorage(String sFactoryId) {
    final IResultFactory resultFactory = _resultFactoriesMap.get(sFactoryId);
    if (resultFactory == null) {
      return null;
    }
    final IResultsSessionXmlStorage storage = _sessionStoragesMap.get(sFactoryId);
    return storage;
  }

  /**
   * Adds one Author element per name, with name and id attributes; an empty list gives an empty
   * Authors element.
   */
  private static Element createAuthorsElement(
      Document document, IAuthorInfoProvider authorInfoProvider) {
    final String[] asAuthors = authorInfoProvider.getAuthors();
    final Element authorsElement = XMLUtil.createElement(document, "Authors", Collections.emptyMap()); //$NON-NLS-1$
    for (String author : asAuthors) {
      final Map<String, String> authorAttrMap = new HashMap<>();
      authorAttrMap.put("name", author); //$NON-NLS-1$
      authorAttrMap.put("id", authorInfoProvider.getAuthorId(author)); //$NON-NLS-1$
      final Element authorElement = XMLUtil.createElement(document, "Author", authorAttrMap); //$NON-NLS-1$
      authorsElement.appendChild(authorElement);
    }
    return authorsElement;
  }

  private Element createVersionsElement(Document document) {
    final ResultVersionsManager versionsManager = new ResultVersionsManager();
    // Gathers version info from every storage, whether or not its factory is enabled.
    for (Entry<String, IResultsSessionXmlStorage> entry : _sessionStoragesMap.entrySet()) {
      final IResultsSessionXmlStorage storage = entry.getValue();
      final IResultXmlStorage[] aResultStorages = storage.getResultStorages();
      versionsManager.addVersionInfo(aResultStorages);
    }
    return versionsManager.store(document);
  }

  /**
   * Returns null when there is no goals info, and the caller then skips the element;
   * generationInfo must carry non-null goals statistics.
   */
  private static Element createGoalsElement(
      PartialReportGenerationInfo generationInfo, Document document) {
    final GoalsStatistics goalsStatistics = generationInfo.getGoalsStatistics();
    final IGoalsInfo goalsInfo = goalsStatistics.getGoalsInfo();
    if (goalsInfo == null) {
      return null;
    }
    final GoalsXmlStorage storage = new GoalsXmlStorage(goalsStatistics);
    return storage.storeSessionGoalsInfo(document);
  }

  private static Element createMetricsElement(
      PartialReportGenerationInfo generationInfo, Document document) {
    final MetricsStatistics metricsStatistics = generationInfo.getMetricsStatistics();
    // generationInfo must carry non-null metrics statistics.
    return metricsStatistics.storeMetricsInfo(document);
  }

  private static Element createRootElement(Document document) {
    final Element root = document.createElement("ResultsSessionDetails"); //$NON-NLS-1$
    // A DOM document takes only one root element, so this may run only on an empty document.
    document.appendChild(root);
    return root;
  }

  /**
   * This method updates session data with given results and stores core session fragments of
   * each result factory.
   */
  public void storeSessionFragments(PartialReportGenerationInfo generationInfo, IResult[] aResults)
      throws ReportException {
    final ResultsSessionData sessionData = generationInfo.getSessionData();
    // The session data is updated before any storage receives generationInfo.
    sessionData.updateSessionData(aResults);
    // There is no isEnabledResultFactory check here, so every factory that has a storage stores
    // its core fragments.
    for (Entry<String, IResultFactory> entry : _resultFactoriesMap.entrySet()) {
      final IResultFactory factory = entry.getValue();
      final String sFactoryId = factory.getId();
      final IResultsSessionXmlStorage storage = getSessionStorage(sFactoryId);
      if (storage != null) {
        storage.storeCoreSessionFragments(generationInfo, aResults);
      }
    }
  }

  /**
   * This method stores session data fragments of each session storage.
   */
  public void storeSessionDataFragments(
      PartialReportGenerationInfo generationInfo,
      IResult[] aResults)
      throws ReportException {
    // Every storage runs, with no enablement check.
    for (Entry<String, IResultsSessionXmlStorage> entry : _sessionStoragesMap.entrySet()) {
      final IResultsSessionXmlStorage storage = entry.getValue();
      storage.storeSessionDataFragments(generationInfo, aResults);
    }
  }

  /** This method writes to document generated session data. */
  public void storeSessionData(
      Document document, Element parentElement, PartialReportGenerationInfo generationInfo)
      throws ReportException {
    // Output order in parentElement is goals first, then enabled storages, then statistics.
    final GoalsStatistics goalsStatistics = generationInfo.getGoalsStatistics();
    final IGoalsInfo goalsInfo = goalsStatistics.getGoalsInfo();
    if (goalsInfo != null) {
      final GoalsXmlStorage storage = new GoalsXmlStorage(goalsStatistics);
      storage.storeSessionData(document, parentElement, generationInfo);
    }
    for (Entry<String, IResultsSessionXmlStorage> entry : _sessionStoragesMap.entrySet()) {
      if (!isEnabledResultFactory(entry.getKey(), generationInfo)) {
        continue;
      }
      final IResultsSessionXmlStorage storage = entry.getValue();
      storage.storeSessionData(document, parentElement, generationInfo);
    }
    StatisticsXmlStorage.storeSessionData(document, parentElement, generationInfo);
  }

  public Document storeSession(PartialReportGenerationInfo generationInfo) throws ReportException {
    Document document = null;
    try {
      document = XMLUtil.getCleanXmlDocument();
      // Any XMLException from building the document is wrapped in a ReportException.
      document.setXmlStandalone(true);
      storeSession(generationInfo, document);
      return document;
    } catch (XMLException xmle) {
      throw new ReportException(xmle);
    }
  }

  private IReportsHistoryProvidersFactory createHistoryProvidersFactory(String sAnalyzerId) {
    return new ShareReportsHistoryFactory(_context, sAnalyzerId, _licenseService);
  }

  /**
   * Children of ResultsSession are added in this order: parameters, configuration, authors,
   * analyzers, versions, goals, metrics, handlers, statistics. Handler elements are built first
   * but appended after metrics.
   */
  private void storeSession(PartialReportGenerationInfo generationInfo, Document document)
      throws ReportException {
    final Properties attributes = new Properties();
    final ResultsSessionData sessionData = generationInfo.getSessionData();
    SessionData.writeReportProperties(sessionData, attributes, _context);
    // The root's attributes come from the Properties that writeReportProperties fills.
    final Element rootElement = XMLUtil.createElement(document, "ResultsSession", attributes); //$NON-NLS-1$
    document.appendChild(rootElement);
    TestParametersXmlUtil.storeParametresInfo(_context, document, rootElement);
    TestConfigurationXmlUtil.storeConfigurationInfo(_context, document, rootElement);
    final List<Element> handlerElements = createHandlersElements(generationInfo, document);
    final Element authorsElement = createAuthorsElement(document, sessionData);
    rootElement.appendChild(authorsElement);
    final Element analyzersElement = AnalyzersXmlUtil.createAnalyzersElement(document, sessionData);
    rootElement.appendChild(analyzersElement);
    final Element versionsElement = createVersionsElement(document);
    if (versionsElement != null) {
      rootElement.appendChild(versionsElement);
    }
    final Element goalsElement = createGoalsElement(generationInfo, document);
    if (goalsElement != null) {
      rootElement.appendChild(goalsElement);
    }
    final Element metricsElement = createMetricsElement(generationInfo, document);
    if (metricsElement != null) {
      rootElement.appendChild(metricsElement);
    }
    for (int i = 0, handlersSize = handlerElements.size(); i < handlersSize; i++) {
      rootElement.appendChild(handlerElements.get(i));
    }
    final Element statisticsElement = StatisticsXmlStorage.storeCoreSession(document);
    if (statisticsElement != null) {
      rootElement.appendChild(statisticsElement);
    }
  }

  private List<Element> createHandlersElements(
      PartialReportGenerationInfo generationInfo, Document document) throws ReportException {
    final List<Element> handlerElements = new ArrayList<>();
    for (Entry<String, IResultFactory> entry : _resultFactoriesMap.entrySet()) {
      final IResultFactory factory = entry.getValue();
      final String sFactoryId = factory.getId();
      // The scope factory is skipped here and inserted later at index 0.
      if ("com.ellelia.xtest.checkers.api.scope.factory".equals(sFactoryId) //$NON-NLS-1$
          || !isEnabledResultFactory(sFactoryId, generationInfo)) {
        continue;
      }
      final IResultsSessionXmlStorage storage = getSessionStorage(sFactoryId);
      if (storage != null) {
        final Element handlerElement = storage.storeCoreSession(document, generationInfo, _context);
        if (handlerElement != null) {
          handlerElements.add(handlerElement);
        }
      }
    }
    /*
     * Scope violations added as first handler in handlers list
     */
    final IResultFactory scopeFactory = _resultFactoriesMap.get("com.ellelia.xtest.checkers.api.scope.factory"); //$NON-NLS-1$
    final IResultsSessionXmlStorage scopeStorage =
        scopeFactory != null ? getSessionStorage(scopeFactory.getId()) : null;
    if (scopeStorage != null) {
      final Element handlerElement = scopeStorage.storeCoreSession(document, generationInfo, _context);
      if (handlerElement != null) {
        // For example, factories [static, scope, problems] with static enabled give [scope,
        // static, problems].
        handlerElements.add(0, handlerElement);
      }
    }
    return handlerElements;
  }

  public static boolean isEnabledResultFactory(
      String sFactoryId,
      PartialReportGenerationInfo generationInfo) {
    if (BUILTIN_FACTORIES_MAP.contains(sFactoryId)) {
      return true;
    }
    final Set<String> enabledAnalysisTypes = generationInfo.getEnabledAnalysisTypes();
    for (String sEnabledAnalysis : enabledAnalysisTypes) {
      // For example, with enabled types {"static"}, only the standards factory id matches;
      // analysis types not in the map give null, which never matches.
      if (sFactoryId.equals(ANALYSER_TYPES_FACTORIES_MAP.get(sEnabledAnalysis))) {
        return true;
      }
    }
    return false;
  }

  static {
    // Maps the "execution" and "static" analysis type names to their factory ids.
    ANALYSER_TYPES_FACTORIES_MAP = new HashMap<>();
    ANALYSER_TYPES_FACTORIES_MAP.put(
        "execution", "com.ellelia.xtest.checkers.api.execution.factory"); //$NON-NLS-1$ //$NON-NLS-2$
    ANALYSER_TYPES_FACTORIES_MAP.put(
        "static", "com.ellelia.xtest.checkers.api.standards.factory"); //$NON-NLS-1$ //$NON-NLS-2$
    /* Setup problems factory is always enabled */
    BUILTIN_FACTORIES_MAP = new HashSet<>();
    BUILTIN_FACTORIES_MAP.add("com.ellelia.xtest.checkers.api.problems.factory"); //$NON-NLS-1$
    /* Scope violations factory is always enabled */
    BUILTIN_FACTORIES_MAP.add("com.ellelia.xtest.checkers.api.scope.factory"); //$NON-NLS-1$
  }
}
