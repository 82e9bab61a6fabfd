/*
 * Builds the set of XSLT parameters that a report stylesheet receives, as a Properties map. It
 * starts from a copy of every context preference, adds values derived from the report name, and
 * then chooses between a legacy "9.x" parameter set and the current one based on the session's
 * controller name, id and version. Runtime values such as report name, output directory, formatted
 * start time, session data and report type are written last. Because setProperty replaces an
 * existing key, anything written later wins over a preference or earlier parameter with the same
 * name. Both parameter sets begin with localized resource strings taken reflectively from a
 * messages class.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.TestParametersHelper;
import com.ellelia.xtest.common.ParasoftConstants;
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
import com.ellelia.xtest.reports.transformers.TransformerXslUtil;
import com.ellelia.xtest.results.rules.RulesDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Report transformer that allows defining transformation parameters.
 */
public abstract class AbstractParameterizableReportTransformer extends AbstractXsltReportTransformer {

  /**
   * Service context shared by every step: it supplies the preferences copied into the parameters
   * and is passed to report settings, authors preferences, test parameters and the rules data
   * provider.
   */
  private final IParasoftServiceContext _context;

  /*
   * CONSTRUCTORS
   */

  protected AbstractParameterizableReportTransformer( IParasoftServiceContext context, String sDefaultReportXslFilePath ) {
    super( sDefaultReportXslFilePath );
    _context = context;
  }

  /*
   * METHODS
   */

  protected IParasoftServiceContext getContext() {
    return _context;
  }

  @Override
  protected Properties prepareTransformationParameters( ReportTransformerConfig reportTransformerConfig ) {
    // Session data read from the session parameters supplies controller id, name and version,
    // configuration name and URL, build id and start time to the rest of this method.
    ISessionData sessionData = SessionData.readSessionData( reportTransformerConfig.getSessionParams() );

    IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
    ReportSettings reportSettings = new ReportSettings( _context, resolver );
    new MailSettings( _context, resolver );
    Properties prefs = _context.getPreferences();

    Properties properties = new Properties();
    // include all properties
    PropertiesUtil.safeCopyProperties( prefs, properties );

    String sReportName = reportTransformerConfig.getReportName();
    // A null, empty or whitespace-only name falls back to the default name, so every later step
    // has a non-blank value.
    if( UString.isEmptyTrimmed( sReportName ) ) {
      sReportName = "report"; //$NON-NLS-1$
    }

    String sReportWithoutExtension = FileUtil.getNoExtensionName( sReportName );

    // The prefix is computed from the name without its extension, not from the full report name.
    String sDevReportsPrefix = ReportsUtil.getDevReportsPrefix( sReportWithoutExtension );
    properties.setProperty( "dev_reports_prefix", sDevReportsPrefix ); //$NON-NLS-1$

    // The 9.x format is off unless a branch below enables it. The controller-name checks come
    // first and take precedence over the version check. For a name matched by the first two
    // branches, 9.x is used only when the controller id is "xtest", even if the version starts
    // with "9.". Otherwise version "9.6" gives true, while "10.1" or a null version gives false.
    boolean bReportsFormat9x = false;
    String sControllerVersion = sessionData.getControllerVersion();
    String sControllerName = sessionData.getControllerName();
    boolean isXtestController = "xtest".equals( sessionData.getControllerId() ); //$NON-NLS-1$
    if( "SOAtest".equals( sControllerName ) || "Virtualize".equals( sControllerName ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      bReportsFormat9x = isXtestController;
    }
    else if( "C++test".equals( sControllerName ) ) { //$NON-NLS-1$
      bReportsFormat9x = isXtestController;
    }
    else if( sControllerVersion != null && sControllerVersion.startsWith( "9." ) ) { //$NON-NLS-1$
      bReportsFormat9x = true;
    }

    // Exactly one of the two parameter sets is applied. The runtime values set after this call can
    // override keys written by either method.
    if( bReportsFormat9x ) {
      applyReportSettings9x( properties, reportSettings, sessionData );
    }
    else {
      applyReportSettings( properties, reportSettings, sessionData );
    }

    // put runtime dependent values
    properties.setProperty( "report_name", sReportName ); //$NON-NLS-1$

    TransformerXslUtil.setOutputDirParameter( properties, reportTransformerConfig.getsReportOutputDir() );

    // The session start time is turned into a formatted date string and exposed to the stylesheet
    // as "org_time".
    String sDate = ReportsUtil.getImagesFormattedDate( sessionData.getSessionStartTime() );
    properties.setProperty( "org_time", sDate ); //$NON-NLS-1$

    // Session data is written into the map after the other values, so its keys replace any
    // preference or setting with the same name. Only report_type is written after it.
    SessionData.write( sessionData, properties );

    properties.setProperty( "report_type", reportTransformerConfig.getReportType().toString() ); //$NON-NLS-1$

    return properties;
  }

  /**
   * This should only have the parameters needed to run the 9.x report.
   * All other parameters are for the most recent version.
   */
  private void applyReportSettings9x( Properties reportParams, ReportSettings reportSettings, ISessionData sessionData ) {
    // Resource strings come from the compatibility messages class and are added first, so any
    // setting below with the same key replaces them.
    addResourceParameters9x( reportParams );
    reportParams.setProperty( "report_format_9x", Boolean.TRUE.toString() ); //$NON-NLS-1$

    String sTestConfigName = sessionData.getConfigName();
    // A null configuration name becomes an empty string, so the stylesheet always receives this
    // parameter.
    reportParams.setProperty( "test_config_name", sTestConfigName != null ? sTestConfigName : "" ); //$NON-NLS-1$ //$NON-NLS-2$

    String sTestConfigOrigin = getTestConfigOrigin( sessionData.getConfigUrl() );
    // The origin is null when the configuration URL is null or has no protocol, and is then passed
    // as an empty string.
    reportParams.setProperty( "test_config_origin", sTestConfigOrigin != null ? sTestConfigOrigin : "" ); //$NON-NLS-1$ //$NON-NLS-2$

    String sTestParameters = TestParametersHelper.getTestParametersString( _context );
    // Unlike the current format, 9.x passes the parameters text itself. It is empty unless the
    // setting is on and the text is not blank.
    reportParams.setProperty( "test_params", reportSettings.isTestParams() && UString.isNonEmptyTrimmed( sTestParameters ) ? sTestParameters : "" ); //$NON-NLS-1$ //$NON-NLS-2$

    String sCustomXslFile = reportSettings.getCustomXSLFileName();
    // The custom stylesheet parameter is added only when a file name is configured; otherwise the
    // key keeps whatever value the copied preferences gave it.
    if( !UString.isEmpty( sCustomXslFile ) ) {
      reportParams.setProperty( "report.custom.xsl.file", sCustomXslFile ); //$NON-NLS-1$
    }

    // suppressed messages feature
    boolean bSupprMsgsEnabled = reportSettings.isSuppresedMsgsEnabled();
    reportParams.setProperty( "suppr_msgs", String.valueOf( bSupprMsgsEnabled ) ); //$NON-NLS-1$

    // authors details
    boolean bAuthorsDetailsEnabled = reportSettings.isAuthorsDetailsEnabled();
    reportParams.setProperty( "authors_details", String.valueOf( bAuthorsDetailsEnabled ) ); //$NON-NLS-1$

    // contexts details
    boolean bContextsDetailsEnabled = reportSettings.isContextsDetailsEnabled();
    reportParams.setProperty( "contexts_details", String.valueOf( bContextsDetailsEnabled ) ); //$NON-NLS-1$

    // dev errors
    boolean bDevErrors = reportSettings.isDevErrorsEnabled();
    reportParams.setProperty( "dev_errors", String.valueOf( bDevErrors ) ); //$NON-NLS-1$

    // ignore case for authors
    boolean bIgnoreCase = AuthorsPreferencesUtil.getAuthorsPreferences( _context ).isIgnoreCase();
    reportParams.setProperty( "authors_ignorecase", String.valueOf( bIgnoreCase ) ); //$NON-NLS-1$

    // dev reports
    boolean bDevReports = reportSettings.isDevReportsEnabled();
    reportParams.setProperty( "dev_reports", String.valueOf( bDevReports ) ); //$NON-NLS-1$

    // show active rules in CodeScan report
    boolean bShowActiveCSRules = reportSettings.isShowActiveRulesEnabled();
    reportParams.setProperty( "show_active_rules", String.valueOf( bShowActiveCSRules ) ); //$NON-NLS-1$

    // setup problems reporting mode
    String sReportSetupProblems = reportSettings.getReportSetupProblems();
    // The mode is normalized before it is stored, e.g. " Report " becomes "report". The setting
    // must not be null, because toLowerCase is called on it directly.
    reportParams.setProperty( "report.setup.problems", sReportSetupProblems.toLowerCase().trim() ); //$NON-NLS-1$

    // input test cases details
    boolean bTestCasesDetails = reportSettings.isTestCasesDetailsEnabled();
    reportParams.setProperty( "test_cases_details", String.valueOf( bTestCasesDetails ) ); //$NON-NLS-1$

    boolean bAssociations = reportSettings.isAssociationsEnabled();
    reportParams.setProperty( "associations", String.valueOf( bAssociations ) ); //$NON-NLS-1$

    // test suites only
    boolean bTestSuitesOnly = reportSettings.isTestSuitesOnly();
    reportParams.setProperty( "test_suites_only", String.valueOf( bTestSuitesOnly ) ); //$NON-NLS-1$

    // send links only
    String sSendLinksMode = reportSettings.getSendLinksOnly();
    reportParams.setProperty( "send_links_only_mode", sSendLinksMode ); //$NON-NLS-1$

    // report width setting
    String sWidth = reportSettings.getReportFixedWidth();
    // parseInt is used only as a check; the original string is stored. For example, "800" is
    // stored, while "80px" or " 800" fail to parse and leave no width parameter set by this step.
    if( sWidth != null ) {
      try {
        Integer.parseInt( sWidth );
        reportParams.setProperty( "width", sWidth ); //$NON-NLS-1$
      }
      catch( NumberFormatException e ) {
        // ignore
      }
    }

    // failed tests only
    boolean bFailedTestsOnly = reportSettings.isFailedTestsOnly();
    reportParams.setProperty( "failed_tests_only", String.valueOf( bFailedTestsOnly ) ); //$NON-NLS-1$

    // rule doc URL
    String sRules = reportSettings.getRulesDocsUrl();
    // In 9.x any non-null URL is stored, including an empty one. The current format also requires
    // it to be non-empty.
    if( sRules != null ) {
      reportParams.setProperty( "rules_dir_path", sRules ); //$NON-NLS-1$
    }

    // header image names
    reportParams.setProperty( "header_img", ImageNameCompatibilityUtil.getHeaderImageName( sessionData ) ); //$NON-NLS-1$
    reportParams.setProperty( "header_exp_img", ImageNameCompatibilityUtil.getHeaderExpImageName() ); //$NON-NLS-1$
    reportParams.setProperty( "header_logo_img", ImageNameCompatibilityUtil.getHeaderLogoImageName() ); //$NON-NLS-1$

    boolean bGenerateGraphs = reportSettings.isGraphsEnabled();
    reportParams.setProperty( "generate_graphs", String.valueOf( bGenerateGraphs ) ); //$NON-NLS-1$

    // 9.x always requests quick-fix processing, whereas the current format asks the rules data
    // provider.
    reportParams.setProperty( "process_quick_fixes", Boolean.TRUE.toString() ); //$NON-NLS-1$
  }

  /**
   * Current-format parameters. Each braced block keeps its locals scoped to one setting, and keys
   * that are not set here fall back to copied preferences or resource strings.
   */
  private void applyReportSettings( Properties reportParams, ReportSettings reportSettings, ISessionData sessionData ) {
    // Resource strings here come from the current messages class, not the compatibility one used
    // by the 9.x path.
    addResourceParameters( reportParams );

    {
      // ignore case for authors
      boolean bIgnoreCase = AuthorsPreferencesUtil.getAuthorsPreferences( _context ).isIgnoreCase();
      reportParams.setProperty( "authors_ignorecase", String.valueOf( bIgnoreCase ) ); //$NON-NLS-1$
    }
    // report width setting
    {
      String sWidth = reportSettings.getReportFixedWidth();
      if( sWidth != null ) {
        try {
          // Same check as in the 9.x path: the width is stored unchanged only when it parses as an
          // int.
          Integer.parseInt( sWidth );
          reportParams.setProperty( "width", sWidth ); //$NON-NLS-1$
        }
        catch( NumberFormatException e ) {
          // ignore
        }
      }
    }
    {
      String sBuildId = sessionData.getBuildId();
      // The build id is added only when the session recorded one.
      if( sBuildId != null ) {
        reportParams.setProperty( "build_id", sBuildId ); //$NON-NLS-1$
      }
    }
    {
      // rule doc URL
      String sRules = reportSettings.getRulesDocsUrl();
      if( sRules != null && !sRules.isEmpty() ) {
        reportParams.setProperty( "rules_dir_path", sRules ); //$NON-NLS-1$
      }
    }
    {
      boolean bGenerateGraphs = reportSettings.isGraphsEnabled();
      reportParams.setProperty( "generate_graphs", String.valueOf( bGenerateGraphs ) ); //$NON-NLS-1$
    }
    {
      // Whether quick fixes are processed depends on the rules data provider built for this
      // context, not on a report setting.
      RulesDataProvider rulesDataProvider = new RulesDataProvider( _context, null );
      boolean bProcessQFixes = rulesDataProvider.hasQuickFixes();
      reportParams.setProperty( "process_quick_fixes", String.valueOf( bProcessQFixes ) ); //$NON-NLS-1$
    }

    String sTestParameters = TestParametersHelper.getTestParametersString( _context );
    // The current format passes a "true"/"false" flag instead of the parameters text. The flag is
    // true only when the setting is on and the text is not blank.
    reportParams.setProperty( "test_params_include", //$NON-NLS-1$
        reportSettings.isTestParams() && UString.isNonEmptyTrimmed( sTestParameters ) ? "true" : "false" ); //$NON-NLS-1$ //$NON-NLS-2$

    int reportCoverageLimit = reportSettings.getReportCoverageLimit();
    // The coverage limit int is passed as its decimal string, e.g. 50 becomes "50".
    reportParams.setProperty( "report.coverage.limit", String.valueOf( reportCoverageLimit ) ); //$NON-NLS-1$

    String sReportSetupProblems = reportSettings.getReportSetupProblems();
    reportParams.setProperty( "report.setup.problems", sReportSetupProblems.toLowerCase().trim() ); //$NON-NLS-1$

    String sName = getToolName( sessionData );
    // The tool name parameter is set only when a name could be resolved for the controller id.
    if( sName != null ) {
      reportParams.setProperty( "tool_name", getToolName( sessionData ) ); //$NON-NLS-1$
    }
  }

  /**
   * Maps the session's controller id to a tool identifier and that identifier to a display name.
   * The result can be null, and callers check for that.
   */
  private static String getToolName( ISessionData sessionData ) {
    String sControllerId = sessionData.getControllerId();
    String sToolIdentifier = ParasoftConstants.getToolIdentifier( sControllerId );
    return ParasoftConstants.getToolName( sToolIdentifier );
  }

  /**
   * Builds a localized origin label from the configuration URL's protocol, or returns null when
   * the URL is null or its protocol is empty.
   */
  private static String getTestConfigOrigin( String sConfigUrl ) {
    if( sConfigUrl == null ) {
      return null;
    }
    ConfigurationUrl confUrl = new ConfigurationUrl( sConfigUrl );
    String sConfigProtocol = confUrl.getProtocol();
    if( UString.isEmpty( sConfigProtocol ) ) {
      return null;
    }
    else {
      // Only the first character is upper-cased and the rest is kept as is, e.g. "file" becomes
      // "File" before it is placed into the message.
      sConfigProtocol = Character.toString( sConfigProtocol.charAt( 0 ) ).toUpperCase() + sConfigProtocol.substring( 1 );
      return NLS.getFormatted( Messages.TEST_CONFIGURATION_ORIGIN, new Object[] { sConfigProtocol } );
    }
  }

  /**
   * Public and static so other code can add the same localized strings to its own parameter map
   * without a transformer instance.
   */
  public static void addResourceParameters( Properties reportParams ) {
    Field[] aFields = com.ellelia.xtest.reports.internal.Messages.class.getDeclaredFields();
    addResourceParameters( reportParams, aFields );
  }

  public static void addResourceParameters9x( Properties reportParams ) {
    Field[] aFields = com.ellelia.xtest.reports.internal.compatibility.Messages.class.getDeclaredFields();
    addResourceParameters( reportParams, aFields );
  }

  /**
   * Each static, non-private field becomes one parameter, with the field name as key and its
   * value's toString as value. Private or instance fields are skipped. Reflection errors are
   * logged, that field is left out, and the loop goes on with the remaining fields.
   */
  private static void addResourceParameters( Properties reportParams, Field[] aFields ) {
    for( Field field : aFields ) {
      try {
        if( Modifier.isStatic( field.getModifiers() ) && !Modifier.isPrivate( field.getModifiers() ) ) {
          reportParams.setProperty( field.getName(), field.get( null ).toString() );
        }
      }
      catch( IllegalArgumentException e ) {
        Logger.getLogger().error( e );
      }
      catch( IllegalAccessException e ) {
        Logger.getLogger().error( e );
      }
    }
  }

}
