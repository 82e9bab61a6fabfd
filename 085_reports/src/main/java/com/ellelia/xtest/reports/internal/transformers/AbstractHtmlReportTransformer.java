/*
 * Builds the Properties that the XSLT stylesheet receives as parameters when rendering an HTML
 * report. prepareTransformationParameters starts from a copy of the context preferences, then
 * picks the 9.x or the current parameter layout from the controller recorded in the session data.
 * Both layouts add localized labels by reflecting over the static fields of a Messages class, plus
 * flags and values from ReportSettings. Report name, output directory, start time, session data
 * and report type are written last. Subclasses supply the default stylesheet path and inherit
 * _context for preferences, author settings and test parameters.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.TestParametersHelper;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.mail.MailSettings;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.ReportTransformerConfig;
import com.ellelia.xtest.reports.internal.compatibility.ImageNameCompatibilityUtil;
import com.ellelia.xtest.results.rules.RulesDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

public abstract class AbstractHtmlReportTransformer extends AbstractXsltReportTransformer {

  final protected IParasoftServiceContext _context;

  protected AbstractHtmlReportTransformer(IParasoftServiceContext context, String sDefaultReportXslFilePath) {
    super(sDefaultReportXslFilePath);
    _context = context;
  }

  @Override
  protected Properties prepareTransformationParameters(ReportTransformerConfig reportTransformerConfig) {
    // Session data comes from the config's session parameters and later decides the format branch,
    // the header image, the tool name and the start time.
    final ISessionData sessionData = SessionData.readSessionData(reportTransformerConfig.getSessionParams());

    //reports settings
    IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
    ReportSettings reportSettings = new ReportSettings(_context, resolver);
    @SuppressWarnings({"unused", "resource"})
    MailSettings mailSettings = new MailSettings(_context, resolver);

    Properties prefs = _context.getPreferences();

    Properties properties = new Properties();
    // Preferences are copied first, so any key set below replaces a preference with the same name.
    PropertiesUtil.safeCopyProperties(prefs, properties);

    // The prefix is derived from the report name with its file extension removed.
    String sDevReportsPrefix = ReportsUtil.getDevReportsPrefix(
        FileUtil.getNoExtensionName(reportTransformerConfig.getReportName()));
    properties.setProperty("dev_reports_prefix", sDevReportsPrefix); //$NON-NLS-1$

    // Controllers named SOAtest, Virtualize or C++test get the 9.x layout only when the controller
    // id is "xtest", whatever their version. Any other controller gets it when its version starts
    // with "9."; for example, version "9.6" gives true, while a null version gives false.
    boolean bReportsFormat9x = false;
    String sControllerVersion = sessionData.getControllerVersion();
    String sControllerName = sessionData.getControllerName();
    boolean isXtestController = "xtest".equals(sessionData.getControllerId()); //$NON-NLS-1$
    if ("SOAtest".equals(sControllerName) || "Virtualize".equals(sControllerName)) { //$NON-NLS-1$ //$NON-NLS-2$
      bReportsFormat9x = isXtestController;
    } else if ("C++test".equals(sControllerName)) { //$NON-NLS-1$
      bReportsFormat9x = isXtestController;
    } else if (sControllerVersion != null && sControllerVersion.startsWith("9.")) {
      bReportsFormat9x = true;
    }

    if (bReportsFormat9x) {
      applyReportSettings9x(properties, reportSettings, sessionData);
    } else {
      applyReportSettings(properties, reportSettings, sessionData);
    }

    // These keys are written after the layout-specific settings, so they override anything of the
    // same name set earlier.
    properties.setProperty("report_name", reportTransformerConfig.getReportName()); // $NON-NLS-1$
    setOutputDirParameter(properties, reportTransformerConfig.getsReportOutputDir());
    properties.setProperty("org_time", ReportsUtil.getImagesFormattedDate( // $NON-NLS-1$
            sessionData.getSessionStartTime()));
    SessionData.write(sessionData, properties);

    properties.setProperty("report_type", reportTransformerConfig.getReportType().toString()); //$NON-NLS-1$

    return properties;
  }

  /**
   * The 9.x layout takes labels from the compatibility Messages class, writes most settings as
   * "true"/"false" strings, and always enables quick fixes.
   */
  private void applyReportSettings9x(Properties reportParams, ReportSettings reportSettings, ISessionData sessionData) {
    addResourceParameters9x(reportParams);
    reportParams.setProperty("report_format_9x", Boolean.TRUE.toString());

    String sTestConfigName = sessionData.getConfigName();
    // Null is replaced by an empty string because Properties.setProperty throws
    // NullPointerException on a null value.
    reportParams.setProperty("test_config_name", (sTestConfigName != null) ? sTestConfigName : ""); //$NON-NLS-1$
    String sTestConfigOrigin = getTestConfigOrigin(sessionData.getConfigUrl());
    reportParams.setProperty("test_config_origin", (sTestConfigOrigin != null) ? sTestConfigOrigin : ""); //$NON-NLS-1$

    // test_params is always present: it holds the parameter string only when enabled and
    // non-blank, and is empty otherwise.
    if (reportSettings.isTestParams()) {
      String sTestParameters = TestParametersHelper.getTestParametersString(_context);
      if (UString.isNonEmptyTrimmed(sTestParameters)) {
        reportParams.setProperty("test_params", sTestParameters);
      } else {
        reportParams.setProperty("test_params", ""); //$NON-NLS-1$
      }
    } else {
      reportParams.setProperty("test_params", ""); //$NON-NLS-1$
    }

    String sCustomXslFile = reportSettings.getCustomXSLFileName();
    if (!UString.isEmpty(sCustomXslFile)) {
      reportParams.setProperty("report.custom.xsl.file", sCustomXslFile);
    }
    boolean bSupprMsgsEnabled = reportSettings.isSuppresedMsgsEnabled();
    reportParams.setProperty("suppr_msgs", String.valueOf(bSupprMsgsEnabled));
    boolean bAuthorsDetailsEnabled = reportSettings.isAuthorsDetailsEnabled();
    reportParams.setProperty("authors_details", String.valueOf(bAuthorsDetailsEnabled));
    boolean bContextsDetailsEnabled = reportSettings.isContextsDetailsEnabled();
    reportParams.setProperty("contexts_details", String.valueOf(bContextsDetailsEnabled));
    boolean bDevErrors = reportSettings.isDevErrorsEnabled();
    reportParams.setProperty("dev_errors", String.valueOf(bDevErrors));
    boolean bIgnoreCase = AuthorsPreferencesUtil.getAuthorsPreferences(_context).isIgnoreCase();
    reportParams.setProperty("authors_ignorecase", String.valueOf(bIgnoreCase));
    boolean bDevReports = reportSettings.isDevReportsEnabled();
    reportParams.setProperty("dev_reports", String.valueOf(bDevReports));
    boolean bShowActiveCSRules = reportSettings.isShowActiveRulesEnabled();
    reportParams.setProperty("show_active_rules", String.valueOf(bShowActiveCSRules));
    String sReportSetupProblems = reportSettings.getReportSetupProblems();
    // The value is stored lower-cased and trimmed, so " Top " becomes "top".
    reportParams.setProperty("report.setup.problems", sReportSetupProblems.toLowerCase().trim());
    boolean bTestCasesDetails = reportSettings.isTestCasesDetailsEnabled();
    reportParams.setProperty("test_cases_details", String.valueOf(bTestCasesDetails));
    boolean bAssociations = reportSettings.isAssociationsEnabled();
    reportParams.setProperty("associations", String.valueOf(bAssociations));
    boolean bTestSuitesOnly = reportSettings.isTestSuitesOnly();
    reportParams.setProperty("test_suites_only", String.valueOf(bTestSuitesOnly));
    String sSendLinksMode = reportSettings.getSendLinksOnly();
    reportParams.setProperty("send_links_only_mode", sSendLinksMode);
    String sWidth = reportSettings.getReportFixedWidth();
    if (sWidth != null) {
      try {
        // The parsed number is discarded; this only checks the format. "800" is kept, while
        // "800px" or " 800" fails to parse and leaves width unset.
        Integer.parseInt(sWidth);
        reportParams.setProperty("width", sWidth);
      } catch (NumberFormatException exception) {
        // ignore
      }
    }
    boolean bFailedTestsOnly = reportSettings.isFailedTestsOnly();
    reportParams.setProperty("failed_tests_only", String.valueOf(bFailedTestsOnly));

    String sRules = reportSettings.getRulesDocsUrl();
    if (sRules != null) {
      // The rules documentation location is passed only when settings provide one.
      reportParams.setProperty(   "rules_dir_path", //$NON-NLS-1$
                                  sRules );
    }
    reportParams.setProperty("header_img", ImageNameCompatibilityUtil.getHeaderImageName(sessionData));
    reportParams.setProperty("header_exp_img", ImageNameCompatibilityUtil.getHeaderExpImageName());
    reportParams.setProperty("header_logo_img", ImageNameCompatibilityUtil.getHeaderLogoImageName());
    boolean bGenerateGraphs = reportSettings.isGraphsEnabled();
    reportParams.setProperty("generate_graphs", String.valueOf(bGenerateGraphs));

    // Quick fixes are always processed in the 9.x layout, whereas applyReportSettings asks
    // RulesDataProvider.
    reportParams.setProperty("process_quick_fixes", Boolean.TRUE.toString());
  }

  /**
   * The current layout takes labels from the internal Messages class and adds build id, coverage
   * limit, tool name and a quick-fix flag computed from the rules data.
   */
  private void applyReportSettings(Properties reportParams, ReportSettings reportSettings, ISessionData sessionData) {
    addResourceParameters(reportParams);

    boolean bIgnoreCase = AuthorsPreferencesUtil.getAuthorsPreferences(_context).isIgnoreCase();
    reportParams.setProperty("authors_ignorecase", String.valueOf(bIgnoreCase));
    String sWidth = reportSettings.getReportFixedWidth();
    if (sWidth != null) {
      try {
        Integer.parseInt(sWidth);
        reportParams.setProperty("width", sWidth);
      } catch (NumberFormatException exception) {
        // ignore
      }
    }
    String sBuildId = sessionData.getBuildId();
    // build_id is omitted entirely when the session has none, instead of being written as an empty
    // string.
    if (sBuildId != null) {
      reportParams.setProperty("build_id", sBuildId); //$NON-NLS-1$
    }
    String sRules = reportSettings.getRulesDocsUrl();
    if (sRules != null) {
      reportParams.setProperty(   "rules_dir_path", //$NON-NLS-1$
                                  sRules );
    }
    boolean bGenerateGraphs = reportSettings.isGraphsEnabled();
    reportParams.setProperty("generate_graphs", String.valueOf(bGenerateGraphs));
    // The flag reflects whether the rules data offers quick fixes, so it can be false here.
    boolean bProcessQFixes = new RulesDataProvider(_context, null).hasQuickFixes();
    reportParams.setProperty("process_quick_fixes", String.valueOf(bProcessQFixes));
    if(reportSettings.isTestParams()) {
      String sTestParameters = TestParametersHelper.getTestParametersString(_context);
      if (UString.isNonEmptyTrimmed(sTestParameters)) {
        reportParams.setProperty("test_params", sTestParameters);
      } else {
        reportParams.setProperty("test_params", ""); //$NON-NLS-1$
      }
    } else {
      reportParams.setProperty("test_params", ""); //$NON-NLS-1$
    }
    int reportCoverageLimit = reportSettings.getReportCoverageLimit();
    // The integer limit is passed as its decimal string, for example 80 becomes "80".
    reportParams.setProperty("report.coverage.limit", String.valueOf(reportCoverageLimit));
    String sReportSetupProblems = reportSettings.getReportSetupProblems();
    reportParams.setProperty("report.setup.problems", sReportSetupProblems.toLowerCase().trim());

    // tool_name is set only when the controller id resolves to a known tool name.
    String sName = getToolName(sessionData);
    if(sName!=null) {
      reportParams.setProperty("tool_name", getToolName(sessionData));
    }
  }

  /**
   * Resolution happens in two steps: controller id to tool identifier, then identifier to display
   * name.
   */
  private static String getToolName(ISessionData sessionData){
    String sControllerId = sessionData.getControllerId();
    String sToolIdentifier = ParasoftConstants.getToolIdentifier(sControllerId);
    return ParasoftConstants.getToolName(sToolIdentifier);
  }

  /**
   * Returns null for a null URL or an empty protocol. Otherwise the protocol's first letter is
   * upper-cased, so "user" becomes "User", and the result is inserted into the origin message.
   */
  private static String getTestConfigOrigin(String sConfigUrl) {
    if (sConfigUrl == null) {
      return null;
    }
    ConfigurationUrl confUrl = new ConfigurationUrl(sConfigUrl);
    String sConfigProtocol = confUrl.getProtocol();
    if (UString.isEmpty(sConfigProtocol)) {
      return null;
    }
    sConfigProtocol = Character.toString(sConfigProtocol.charAt(0)).toUpperCase() + sConfigProtocol.substring(1);
    return NLS.getFormatted(Messages.TEST_CONFIGURATION_ORIGIN, sConfigProtocol);
  }

  /**
   * A null directory leaves output_dir unset. A value already ending in the separator is kept as
   * is; otherwise the separator is appended once.
   */
  protected static void setOutputDirParameter(Properties parameters, String sOutputDir) {
    //Set path separator at the end if only it is missing
    if ((sOutputDir != null) && (!sOutputDir.endsWith(IStringConstants.FILE_SEPARATOR))) {
      sOutputDir += IStringConstants.FILE_SEPARATOR;
    }

    if (sOutputDir != null) {
      parameters.setProperty("output_dir", sOutputDir); //$NON-NLS-1$
    }
  }

  /**
   * The labels come from the internal Messages class and are used by the current layout.
   */
  public static void addResourceParameters(Properties reportParams) {
    Field[] aFields = com.ellelia.xtest.reports.internal.Messages.class.getDeclaredFields();
    addResourceParameters(reportParams, aFields);
  }

  /**
   * The labels come from the compatibility Messages class and are used by the 9.x layout.
   */
  public static void addResourceParameters9x(Properties reportParams) {
    Field[] aFields = com.ellelia.xtest.reports.internal.compatibility.Messages.class.getDeclaredFields();
    addResourceParameters(reportParams, aFields);
  }

  /**
   * Each static, non-private field becomes a property named after the field, holding its value's
   * toString. Without setAccessible, reading a protected or package-private field from another
   * package throws IllegalAccessException; the error is logged and the loop continues with the
   * remaining fields.
   */
  private static void addResourceParameters(Properties reportParams, Field[] aFields) {
    for (Field field : aFields) {
      try {
        if(Modifier.isStatic(field.getModifiers()) && !Modifier.isPrivate(field.getModifiers())) {
          reportParams.setProperty(field.getName(), field.get(null).toString());
        }
      } catch (IllegalArgumentException e) {
        Logger.getLogger().error(e);
      } catch (IllegalAccessException e) {
        Logger.getLogger().error(e);
      }
    }
  }
}
