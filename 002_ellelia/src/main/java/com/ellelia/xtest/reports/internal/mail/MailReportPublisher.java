/*
 * Mails generated email-type reports: it checks that mail is enabled, licensed and configured,
 * then sends the main report to the configured CC recipients and a separate report to each
 * developer, whose address comes from the authors preferences. publishReports drives the run, and
 * addReport turns each report file into a mail body plus attachment lists. It rewrites custom HTML
 * so its images become inline content ids, inlines or attaches standard HTML, and wraps other
 * formats in a template body read from a classpath resource. The manager and developer paths share
 * recipient filtering, address resolution and one per-message send routine that reports to the
 * console. Progress counts one unit for the manager step plus one per developer.
 */
package com.ellelia.xtest.reports.internal.mail;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.mail.MailException;
import com.ellelia.xtest.common.mail.MailSettings;
import com.ellelia.xtest.common.mail.Mailer;
import com.ellelia.xtest.common.mail.MailerSettings;
import com.ellelia.xtest.common.math.NumberUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.reports.api.ReportPublishInfo;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.reports.internal.transformers.HtmlReportTransformer;
import com.ellelia.xtest.reports.xml.XMLReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Report publisher for mail delivery.
 *
 */
public class MailReportPublisher implements IReportPublisherService,
                                            IParasoftLicensedService,
                                            IDiagnosableService {
  /** 
   * Prefix of inline image content ids.
   */
  private static final String CID_PREFIX = "cid:"; //$NON-NLS-1$
  
  /*
   * A transformer id for custom reports
   */
  private static final String CUSTOM_TRANSFORMER= "custom"; //$NON-NLS-1$
  
  /**
   * String to be replaced with the body message
   */
  private static final String PDF_MESSAGE_LOCATION = "$BODY_MESSAGE"; //$NON-NLS-1$

  /**
   * String to be replaced with the report header
   */
  private static final String PDF_REPORT_HEADER = "$REPORT_HEADER"; //$NON-NLS-1$

  /**
   * String to be replaced with the controller name
   */
  private static final String PDF_CONTROLLER_NAME = "$CONTROLLER_NAME"; //$NON-NLS-1$

  /**
   * String to be replaced with the controller version
   */
  private static final String PDF_CONTROLLER_VERSION = "$CONTROLLER_VERSION"; //$NON-NLS-1$

  /**
   * Key for a per-context boolean in ServiceContextLocalData; both "publishing disabled" notices
   * share it, so once either is printed, neither is printed again for that context.
   */
  private static final String SHOWN_INFO_ON_CONSOLE_KEY = "MAIL_PUBLISHER_SHOWN_INFO_KEY"; //$NON-NLS-1$ 

  /**
   * Classpath resource holding the HTML template for the generic body used when the report itself
   * is attached rather than inlined; getCustomMailBody fills its dollar-prefixed placeholders.
   */
  public static final String PDF_MAIL_BODY_PATH = "/com/ellelia/xtest/reports/internal/mail/PDF_mail_body.xml";//$NON-NLS-1$

  /* package */static final String MANAGERS_EMAIL_REPORT_NAME = "managers_email";

  //----------------------------------------------------------------------------
  // PUBLIC
  //----------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public ReportType getExpectedReportType() {
    // Ties this publisher to email reports, so it is only offered reports of that type.
    return ReportType.EMAIL_REPORT;
  }

  /**
   * Service context captured at construction and used by the context-free overloads of
   * isPublishEnabled and publishReports.
   */
  private final IParasoftServiceContext _context;

  public MailReportPublisher( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isPublishEnabled() {
    // Delegates to the context-taking variant with the context given at construction.
    return isPublishEnabled( _context );
  }

  /**
   * {@inheritDoc}
   */
  public void publishReports( IReportInfo report, ReportPublishConfig config, IProgressMonitor monitor ) throws IOException {
    // Adapts the generic publish call into a ReportPublishInfo built from the config's reporter
    // id, transformer id and session parameters, and runs it with the stored context.
    publishReports( new ReportPublishInfo( config.getReporterId(), config.getTransformerId(), report, config.getSessionParameters() ),
                    _context, monitor );
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLicenseEnabled( IParasoftServiceContext cs ) {
    // A missing license service counts as unlicensed, so this returns false unless the service
    // exists and enables the "Email-Reports" feature.
    ILicenseService licenseService= ServiceUtil.getLicenseService( cs );
    if( licenseService != null && licenseService.isEnabled( "Email-Reports" ) ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isPublishEnabled( final IParasoftServiceContext cs ) {
    // Collects diagnostics before any check, so they are gathered even when publishing turns out
    // to be disabled.
    final IConsole console= ConsoleServiceUtil.getConsoleSafe( cs );
    ServiceDiagnosticCollector.collect( this, cs );
    // fail fast when mail are not enabled

    MailSettings mailSettings= new MailSettings( cs );
    // The checks run in a fixed order: mail enabled, then license, then required settings. Each
    // failure returns false at once, so a later problem is only reported after the earlier ones
    // are resolved.
    if( !mailSettings.isMailEnabled() ) {

      // for mail, if it isn't running from IDE, show info that mail aren't sent
      // for IDEs, this info is not needed
      boolean bRunInIDE= IdeRuntimeUtil.isIdeControlled( cs );
      // The "sending disabled" notice is printed only when the run is not controlled by an IDE.
      if( !bRunInIDE ) {
        writeInfoOnce( console, cs, Messages.SENDING_REPORTS_DISABLED, MessageSeverity.NORMAL );
      }
      return false;
    }
    if( !isLicenseEnabled( cs ) ) {
      // A missing license is a misconfiguration the user must see, so it is written at HIGH
      // severity, unlike the NORMAL notice for mail being switched off.
      writeInfoOnce( console, cs, Messages.SENDING_REPORTS_DISABLED_NO_LICENSE, MessageSeverity.HIGH );
      return false;
    }
    // validateMailSettings prints every missing required setting before returning false, so the
    // user sees all of them in one run.
    if( !validateMailSettings( mailSettings, cs ) ) {
      return false;
    }
    return true;

  }

  /**
   * Prints a message only the first time it is called for a given service context. The flag is
   * stored before writing, so later calls in the same context return early whichever message they
   * carry.
   */
  private static void writeInfoOnce( IConsole console, final IParasoftServiceContext cs, String sMessage, MessageSeverity severity ) {
    boolean bShown= ServiceContextLocalData.getBooleanContextData( cs, SHOWN_INFO_ON_CONSOLE_KEY );
    if( bShown ) {
      return;
    }
    ServiceContextLocalData.addContextData( cs, SHOWN_INFO_ON_CONSOLE_KEY, Boolean.TRUE );

    console.writeln( sMessage, severity );
  }

  /**
   * Sends the manager report and then each developer report. It returns without mailing when the
   * publish info is null, when the report is not a full generation result, when no report formats
   * are configured, or when this call's transformer is not the first configured format.
   */
  public void publishReports( ReportPublishInfo publishInfo, final IParasoftServiceContext cs, IProgressMonitor progressMonitor ) throws IOException, NoClassDefFoundError {
    if( publishInfo == null ) {
      Logger.getLogger().warn( "No publish info!" ); //$NON-NLS-1$
      return;
    }
    final IReportInfo reportInfo= publishInfo.getReportInfo();
    // Developer reports and the developer list come only from IReportGenerationResult, so a plain
    // report info cannot be mailed.
    if( !(reportInfo instanceof IReportGenerationResult) ) {
      Logger.getLogger().warn( "Invalid report to publish, full generation result is needed." ); //$NON-NLS-1$
      return;
    }

    // If there is no main report format, cancel the operation.
    final IReportGenerationResult reports= (IReportGenerationResult) reportInfo;
    List<String> reportFormats= XMLReporterService.getReportFormats( cs );
    if( reportFormats.isEmpty() ) {
      return;
    }

    // If the main report transformer is not the same as current, cancel the operation.
    final String sTransformerId= publishInfo.getTransformerId();
    // Publishing is invoked once per report format, and only the call whose transformer id matches
    // the first configured format (ignoring case) sends mail; for formats ["html","pdf"] the "pdf"
    // call returns here, which avoids duplicate mails.
    if( !sTransformerId.equalsIgnoreCase( reportFormats.get( 0 ) ) ) {
      return;
    }

    // email reports need to show progress during execution
    progressMonitor= ProgressMonitorUtil.nonNull( progressMonitor );
    // Progress is forced non-null so the steps below can tick without null checks.
    progressMonitor.setDisplayHints( ProgressDisplayHints.doNotShowWhenTaskEnds() );

    IConsole console= ConsoleServiceUtil.getConsoleSafe( cs );

    // Both settings objects are built with the global variables resolver, so values such as the
    // subject or recipients may contain resolvable variables.
    ReportSettings reportSettings= new ReportSettings( cs, VariablesResolverUtil.getGlobalVariablesResolver() );
    MailSettings mailSettings= new MailSettings( cs, VariablesResolverUtil.getGlobalVariablesResolver() );

    Mailer mailer= null;
    try{
      // The Mailer depends on the javax.mail classes, which may be absent at runtime. The error is
      // caught here, before startTask, so the early return needs no endTask.
      mailer= new Mailer( new MailerSettings( mailSettings ) );
    }
    catch( NoClassDefFoundError e ) {
      Logger.getLogger().warn( new StringBuilder( "The reports cannot be sent via email because of missing dependency javax.mail: " ).append( e.getMessage() ).toString() ); //$NON-NLS-1$
      console.writeln( Messages.ERROR_SENDING_MAIL_MISSING_LIBS, MessageSeverity.HIGH );
      return;
    }

    String[] asDevelopers= reports.getDevelopers();
    int developersCount= asDevelopers == null ? 0 : asDevelopers.length;
    boolean bContinue= true;
    // The total is one unit for the manager step plus one per developer; with 3 developers the
    // task has 4 units.
    progressMonitor.startTask( Messages.SENDING_REPORT_EMAILS, developersCount + 1 );

    try{
      // Session data is read once and shared by the violation check and the generic template body
      // for every report.
      ISessionData sessionData= SessionData.readSessionData( publishInfo.getSessionParameters() );
      String sSubject= mailSettings.getMailSubject();

      /* MANAGER REPORTS */

      boolean bMailManagers= true;
      // With "mail on error only" set, managers are mailed only if the session has a violation.
      // Developer mails below do not depend on this flag.
      if( mailSettings.isMailOnErrorOnly() ) {
        if( !sessionData.containsAnyViolation() ) {
          bMailManagers= false;
        }
      }

      // Sending manager reports
      if( bMailManagers ) {
        File managerReport= reportInfo.getReportFile();
        if( managerReport != null && managerReport.isFile() ) {
          // Returns false only when a send asks to stop, and then the whole run ends; endTask
          // still runs in the finally block.
          bContinue= mailToAuthor( cs, progressMonitor, mailSettings, sessionData, sSubject, reportInfo, managerReport, mailer, console, sTransformerId );
          if( !bContinue ) {
            return;
          }
        }
        else {
          Logger.getLogger().warn( "Manager report file not generated - not sending manager reports." ); //$NON-NLS-1$
        }
      }
      // Ticks the manager unit even when managers were skipped or their report file was missing,
      // so the progress count stays consistent.
      progressMonitor.tick();
      if( developersCount == 0 ) {
        return;
      }

      /* DEVELOPER REPORTS */

      // If mail don't go to developers, cancel the operation.
      if( mailSettings.getMailExcludeAll() || !reportSettings.isDevReportsEnabled() ) {
        return;
      }

      // Send developer reports.
      for( String sDeveloper : asDevelopers ) {
        if( sDeveloper == null ) {
          Logger.getLogger().warn( "Null user received while mailing." ); //$NON-NLS-1$
          continue;
        }

        IReportInfo developerReportInfo= reports.getDeveloperReport( sDeveloper );
        File developerReport= (developerReportInfo == null) ? null : developerReportInfo.getReportFile();
        // A developer with no report info or no regular report file is skipped without a tick, so
        // progress can end short of its total.
        if( developerReport == null || !developerReport.isFile() ) {
          Logger.getLogger().warn( new StringBuilder( "Report file not generated. Not sending report for developer " ).append( sDeveloper ).toString() ); //$NON-NLS-1$
          continue;
        }

        // Developer mails reuse the common subject with the developer name appended; subject
        // "Report" and developer "dev1" give "Report (dev1)".
        StringBuffer sbSubject= new StringBuffer( sSubject );
        sbSubject.append( " (" ); //$NON-NLS-1$
        sbSubject.append( sDeveloper );
        sbSubject.append( ')' );
        List<File> attachments= new ArrayList<File>();
        List<File> imgAttachments= new ArrayList<File>();
        // Separate lists are filled for files attached as-is and for inline images; a null result
        // means the report could not be read, and that developer is skipped without a tick.
        String sContent= addReport( developerReport, attachments, sessionData, mailSettings, sTransformerId, imgAttachments );
        if( sContent != null ) {
          // additional files of the report
          File[] additionalFiles= developerReportInfo.getAdditionalFiles();
          if( additionalFiles != null ) {
            // The report's additional files go with the inline images, so they can be referenced
            // from the HTML body.
            imgAttachments.addAll( Arrays.asList( additionalFiles ) );
          }
          // An empty attachment list is passed as null.
          File[] aAttachments= attachments.size() == 0 ? null : attachments.toArray( new File[attachments.size()] );

          // Send email only to developers which are not on an "exclude" list
          // nor, if a "include" list is defined, only to developers in it
          if( shouldInclude( sDeveloper, mailSettings, cs ) ) {
            adjustProgressTaskName( cs, progressMonitor, mailSettings, sDeveloper, Messages.SENDING_REPORT_TO );
            bContinue= mailToAuthor( cs, mailer, mailSettings, sbSubject.toString(), sContent, aAttachments, imgAttachments.toArray( new File[imgAttachments.size()] ), sDeveloper, console );
          }
          else {
            String sMessage= NLS.getFormatted( Messages.EXLUDED_DEVELOPER, sDeveloper );
            progressMonitor.currentDetail( sMessage );
          }
          progressMonitor.tick();
          if( !bContinue ) {
            return;
          }
        }
      }// :for()
    }
    finally {
      // Runs on every exit after startTask, including the early returns inside the try block.
      progressMonitor.endTask();
    }
  }// :publishReports()

  /**
   * If the report contains the &lt;img src="..."&gt; tag and the user
   * configured Custom report, all images will be attached for mail sending
   */
  private static String searchForImages( File reportFile, List<File> imageFiles ) throws UnsupportedEncodingException, IOException {
    String sEncoding= EncodingUtil.getEncodingForReports();
    String sSource= new String( getFileContents( reportFile ), sEncoding );
    String sBaseDirectory= reportFile.getParent();

    // Matches a src attribute in any case, preceded by whitespace and quoted with single or double
    // quotes. It matches the attribute on any tag, not only img; group 1 is the unquoted value.
    String sImgFindRe= "\\s[sS][rR][cC]\\s*=\\s*[\"']([^\"']+)[\"']"; //$NON-NLS-1$

    Pattern pattern= Pattern.compile( sImgFindRe );
    Matcher matcher= pattern.matcher( sSource );

    String sSRC= null;
    while( matcher.find() ) {
      // <img a=b c=d src='...'>
      // matcher.group(1) is "..."
      // Index 0 is a full match, see Matcher.group()
      sSRC= matcher.group( 1 );
      if( sSRC == null ) {
        continue;
      }

      // A plain path becomes cid plus its file name without extension. For "images/logo.png" the
      // last "." is at 11 and the last "/" at 6, so the first occurrence of the path in the text
      // becomes "cid:logo". For "logo" both indexes are -1, so the whole name is kept.
      if( !sSRC.startsWith( CID_PREFIX ) ) {
        int extensionIndex= sSRC.lastIndexOf( "." ); //$NON-NLS-1$
        int lastSeparatorIndex= Math.max( sSRC.lastIndexOf( File.separator ), sSRC.lastIndexOf( '/' ) );
        if( extensionIndex > lastSeparatorIndex ) {
          sSource= sSource.replaceFirst( Pattern.quote( sSRC ), new StringBuilder( CID_PREFIX ).append( sSRC.substring( lastSeparatorIndex + 1, extensionIndex ) ).toString() );
        }
        else {
          sSource= sSource.replaceFirst( Pattern.quote( sSRC ), new StringBuilder( CID_PREFIX ).append( sSRC.substring( lastSeparatorIndex + 1 ) ).toString() );
        }

      }
      else {
        // A value already in content-id form keeps its text, and only the prefix is stripped to
        // find the file; "cid:logo.png" looks for "logo.png".
        sSRC= sSRC.substring( CID_PREFIX.length() );
      }

      // The image is looked up first relative to the report's directory and then as given
      // (absolute or relative to the working directory). A missing image is only logged, and its
      // reference stays rewritten.
      if( tryAttachImage( new File( sBaseDirectory, sSRC ), imageFiles ) ) {
        continue;
      }

      if( tryAttachImage( new File( sSRC ), imageFiles ) ) {
        continue;
      }

      Logger.getLogger().warn( new StringBuilder( "Custom report image doesn't exist:" ).append( sSRC ).toString() ); //$NON-NLS-1$ 
    }
    return sSource;
  }

  /**
   * Adds the file to the image list only if it exists, and reports whether it did so the caller
   * can stop trying other locations.
   */
  private static boolean tryAttachImage( File imageFile, List<File> imageFiles ) {
    if( imageFile.exists() ) {
      imageFiles.add( imageFile );
      Logger.getLogger().debug( new StringBuilder( "Attaching custom report image:" ).append( imageFile ).toString() ); //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * Builds the manager mail content once and sends it separately to every address in the mail CC
   * setting. It returns false only when a send asks to stop; unreadable content or an empty CC
   * list just returns true.
   */
  private static boolean mailToAuthor( IParasoftServiceContext ctx, IProgressMonitor progressMonitor, MailSettings mailSettings, ISessionData sessionData, String sSubject, IReportInfo managerReportInfo, File managerReport, Mailer mailer, IConsole console, String sTransformerId ) {
    // Attach the report, or html body content to email
    // Attach additional files, such as report images.
    List<File> attachments= new ArrayList<File>();
    List<File> imgAttachments= new ArrayList<File>();
    String sContent= addReport( managerReport, attachments, sessionData, mailSettings, sTransformerId, imgAttachments );
    if( sContent != null ) {
      // additional files of the report
      File[] additionalFiles= managerReportInfo.getAdditionalFiles();
      if( additionalFiles != null ) {
        imgAttachments.addAll( Arrays.asList( additionalFiles ) );
      }
      File[] aAttachments= attachments.size() == 0 ? null : attachments.toArray( new File[attachments.size()] );

      // Send email to all managers.
      String[] asManagers= mailSettings.getMailCC();
      if( asManagers != null && asManagers.length > 0 ) {
        for( String asManager : asManagers ) {
          // Each manager address is resolved like an author name, so a plain user name gets the
          // configured domain and a full address passes through.
          adjustProgressTaskName( ctx, progressMonitor, mailSettings, asManager, Messages.SENDING_MANAGERS_REPORT_TO );
          boolean bContinue= mailToAuthor( ctx, mailer, mailSettings, sSubject, sContent, aAttachments, imgAttachments.toArray( new File[imgAttachments.size()] ), asManager, console );
          if( !bContinue ) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Shows the recipient address as the current progress detail. Command-line mode formats it into
   * the given message pattern; the GUI gets just a leading space and the address. When no address
   * resolves, the detail is left unchanged.
   */
  private static void adjustProgressTaskName( IParasoftServiceContext ctx, IProgressMonitor progressMonitor, MailSettings mailSettings, String sAuthor, String sPattern ) {
    String sEmailAddressForUser= getEmailAddressForUser( sAuthor, mailSettings, ctx );
    if( sEmailAddressForUser != null ) {
      String sTask;
      if( UApplication.isCommandLineMode() ) {
        sTask= NLS.getFormatted( sPattern, sEmailAddressForUser );
      }
      else {
        // show only the address in GUI
        sTask= new StringBuilder( " " ).append( sEmailAddressForUser ).toString(); //$NON-NLS-1$
      }
      progressMonitor.currentDetail( sTask, true );
    }
  }

  /**
   * {@inheritDoc}
   */
  public Properties getServiceSettings( IParasoftServiceContext cs ) {
    return MailPublisherDiagnostics.getServiceSettings( cs );
  }

  /**
   * {@inheritDoc}
   */
  public String getDiagnosticInfo( IParasoftServiceContext cs, VerbosityLevel level ) {
    return null;
  }

  //----------------------------------------------------------------------------
  // PRIVATE
  //----------------------------------------------------------------------------

  /*
   * Without an include list, returns true if none of the excluded patterns match the user; otherwise returns true if one of the include patterns matches.
   */
  private static boolean shouldInclude( String sDeveloper, MailSettings mailSettings, IParasoftServiceContext cs ) {
    // A non-empty include list takes priority and the exclude list is then ignored; with an empty
    // include list, everyone not excluded is mailed.
    if( mailSettings.getMailInclude().length <= 0 ) {
      return !isExcluded( sDeveloper, mailSettings, cs );
    }
    else {
      return isIncluded( sDeveloper, mailSettings, cs );
    }
  }

  /*
   * Checks whether any of the known user representations match any of the include patterns.
   */
  private static boolean isIncluded( String sDeveloper, MailSettings mailSettings, IParasoftServiceContext cs ) {
    // Matching is delegated to UArrays.containsAny with the raw name and the resolved address,
    // which may be null.
    String sAuthorEmail= getEmailAddressForUser( sDeveloper, mailSettings, cs );
    String[] asIncluded= mailSettings.getMailInclude();
    return UArrays.containsAny( asIncluded, sDeveloper, sAuthorEmail );
  }

  /*
   * Checks whether any of the known user representations match any of the excluded patterns.
   */
  private static boolean isExcluded( String sDeveloper, MailSettings mailSettings, IParasoftServiceContext cs ) {
    String sAuthorEmail= getEmailAddressForUser( sDeveloper, mailSettings, cs );
    String[] asExcluded= mailSettings.getMailExclude();
    return UArrays.containsAny( asExcluded, sDeveloper, sAuthorEmail );
  }

  /**
   * Resolves the recipient address, sends one message and reports the outcome on the console. It
   * returns true even after an invalid address, a mail failure or an unresolved name, so the
   * remaining recipients are still tried.
   */
  private static boolean mailToAuthor( IParasoftServiceContext ctx, Mailer mailer, MailSettings mailSettings, String sSubject, String sContent, File[] aAttachments, File[] aImages, String sAuthor, IConsole console ) {
    boolean bSendingFailed= false;
    String sAuthorEmail= getEmailAddressForUser( sAuthor, mailSettings, ctx );
    if( sAuthorEmail != null ) {
      // A syntactically invalid address is reported and skipped without attempting a send.
      if( !Mailer.isValidAddress( sAuthorEmail ) ) {
        console.write( NLS.getFormatted( Messages.MAIL_ADDRESS_INVALID, sAuthorEmail ), MessageSeverity.HIGH );
        return true;
      }
      try{
        // optional delay between consecutive mails
        long delay= mailSettings.getMailTimeDelay();
        // A positive configured delay pauses the thread before each message; zero or negative
        // sends at once.
        if( delay > 0 ) {
          try{
            Thread.sleep( delay );
          }
          catch( InterruptedException e ) {
          }
        }

        // The sender setting goes through the same resolution as recipients, so a bare user name
        // gets the mail domain.
        String sFromEmail= getEmailAddressForUser( mailSettings.getMailFrom(), mailSettings, ctx );

        String sContentType= "text/html"; //$NON-NLS-1$
        // Format value 0 selects plain text; any other value sends HTML.
        if( mailSettings.getMailFormat() == 0 ) {
          // text-only mode
          sContentType= "text/plain"; //$NON-NLS-1$
        }

        // The simpler send is used only when there are neither file attachments nor inline images.
        if( aAttachments == null && aImages == null ) {
          mailer.sendEmail( sFromEmail, sAuthorEmail, sSubject, sContent, sContentType );
        }
        else {
          mailer.sendEmailWithAttach( sFromEmail, sAuthorEmail, sSubject, sContent, sContentType, aAttachments, aImages );
        }

        String sMessage= NLS.getFormatted( Messages.REPORT_SENT, sAuthorEmail );
        console.writeln( sMessage, MessageSeverity.LOW );

        return true;
      }
      catch( MailException me ) {
        bSendingFailed= true;
        console.write( NLS.getFormatted( Messages.ERROR_SENDING_MAIL_SETTINGS_PROBLEM, me.getLocalizedMessage() ), MessageSeverity.HIGH );
        console.write( NLS.getFormatted( Messages.CURRENT_LOGIN, sAuthor ), MessageSeverity.HIGH );
        console.write( NLS.getFormatted( Messages.CURRENT_SMTP, mailSettings.getMailServer() ), MessageSeverity.HIGH );
        Logger.getLogger().debug( me );
        return true;
      }
      catch( Throwable exc ) {
        String sFailMessage= NLS.getFormatted( Messages.FAILED_TO_SEND_EMAIL, sAuthorEmail );
        console.writeln( sFailMessage, MessageSeverity.HIGH );
        Logger.getLogger().error( exc );
        bSendingFailed= true;
      }
    }
    else {
      Logger.getLogger().warn( new StringBuilder( "Can not get email address for author: " ).append( sAuthor ).toString() ); //$NON-NLS-1$ 
      bSendingFailed= true;
    }

    if( bSendingFailed ) {
      // Names the address when one was resolved and otherwise the raw author name.
      String sFailedMessage= NLS.getFormatted( Messages.FAILED_TO_SEND_EMAIL, sAuthorEmail != null ? sAuthorEmail : sAuthor );
      console.writeln( sFailedMessage, MessageSeverity.HIGH );
    }
    return true;
  }

  /**
   * Maps an author name to an address. Empty names give null; the unknown-author name gives the
   * configured unknown-author address when it is non-blank; every other case goes to
   * AuthorsPreferencesUtil with the configured mail domain.
   */
  public static String getEmailAddressForUser( String sName, MailSettings mailSettings, IParasoftServiceContext cs ) {
    if( UString.isEmpty( sName ) ) {
      return null;
    }
    if( AuthorsPreferencesUtil.getUnknownAuthorName().equals( sName ) ) {
      String sMailForUnknown= mailSettings.getMailUnknown();
      if( sMailForUnknown != null && sMailForUnknown.trim().length() > 0 ) {
        return sMailForUnknown;
      }
    }
    return AuthorsPreferencesUtil.getEmailForAuthor( sName, mailSettings.getMailDomain(), cs );
  }

  /**
   * Checks the four settings that must be non-empty before mailing: server, domain, sender and
   * subject.
   */
  private static boolean validateMailSettings( MailSettings mailSettings, final IParasoftServiceContext cs ) {
    List<String> errors= new ArrayList<String>();

    if( UString.isEmpty( mailSettings.getMailServer() ) ) {
      errors.add( Messages.MAIL_SERVER_NOT_SPECIFIED_MESSAGE );
    }
    if( UString.isEmpty( mailSettings.getMailDomain() ) ) {
      errors.add( Messages.MAIL_DOMAIN_NOT_SPECIFIED_MESSAGE );
    }
    if( UString.isEmpty( mailSettings.getMailFrom() ) ) {
      errors.add( Messages.MAIL_ADDRESS_NOT_SPECIFIED_MESSAGE );
    }
    if( UString.isEmpty( mailSettings.getMailSubject() ) ) {
      errors.add( Messages.MAIL_SUBJECT_NOT_SPECIFIED_MESSAGE );
    }
    if( errors.size() > 0 ) {
      String[] asErrors= new String[errors.size()];
      errors.toArray( asErrors );
      IConsole console= ConsoleServiceUtil.getConsoleSafe( cs );
      for( String asError : asErrors ) {
        console.writeln( asError, MessageSeverity.HIGH );
      }
      return false;
    }
    return true;
  }

  /**
   * Turns a report file into mail body text and fills the attachment lists. Custom HTML is
   * rewritten for inline images, other HTML is inlined or attached, and any other format is
   * attached under the generic template body. It returns null when the file is null or reading
   * fails.
   */
  private static String addReport( File reportFile, List<File> attachments, ISessionData sessionData, MailSettings mailSettings, String sTransformerId, List<File> imagesToAttach ) {
    String sReportContent= null;
    if( reportFile == null ) {
      return null;
    }

    // The custom transformer with an HTML file is tested before the plain HTML case, so custom
    // HTML always gets image rewriting and never the attachment option.
    if( CUSTOM_TRANSFORMER.equalsIgnoreCase( sTransformerId ) && isHTMLExtension( FileUtil.getExtension( reportFile ) ) ) {
      try{
        sReportContent= searchForImages( reportFile, imagesToAttach );
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
    else if( isHTMLExtension( FileUtil.getExtension( reportFile ) ) ) {
      try{
        sReportContent= attachHTMLReport( reportFile, attachments, mailSettings );
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
    // Non-HTML reports are attached with a generic mail body.
    else {
      sReportContent= getCustomMailBody( Messages.CUSTOM_MAIL_MESSAGE, sessionData );
      attachments.add( reportFile );
    }
    return sReportContent;
  }

  /**
   * Load the mail body (HTML) from the file and insert information in the right
   * places.
   * 
   * @param sMessage
   *          -- the message inserted into the mail body
   * @return the mail body (HTML)
   */
  static String getCustomMailBody( String sMessage, ISessionData sessionData ) {
    // The session's controller display name and version go straight into the template, while the
    // tool name is derived from the controller id through ParasoftConstants.
    String sControllerDisplayName= sessionData.getControllerDisplayName();
    String sControllerVersion= sessionData.getControllerVersion();
    String sControllerId= sessionData.getControllerId();
    String sToolIdentifier= ParasoftConstants.getToolIdentifier( sControllerId );
    String sToolName= ParasoftConstants.getToolName( sToolIdentifier );

    // The template is read using the platform default charset.
    InputStream stream= MailReportPublisher.class.getResourceAsStream( PDF_MAIL_BODY_PATH );
    InputStreamReader reader= new InputStreamReader( stream );
    BufferedReader bufReader= new BufferedReader( reader );
    StringBuffer file= new StringBuffer();
    try{
      String sLine= bufReader.readLine();
      while( sLine != null ) {
        // Lines are joined without their line breaks, which is harmless for HTML markup but merges
        // text lines.
        file.append( sLine );
        sLine= bufReader.readLine();
      }
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      // A read failure yields an empty body rather than null, so the caller still attaches the
      // report and sends.
      return "";
    } finally {
      IOUtils.close( reader );
    }

    // The message is substituted first, so any placeholder text it contains is also replaced by
    // the later steps. Null controller values and tool names become empty strings.
    file= StringUtil.replace( file, PDF_MESSAGE_LOCATION, sMessage );
    file= StringUtil.replace( file, PDF_CONTROLLER_VERSION, sControllerVersion != null ? sControllerVersion : "" ); //$NON-NLS-1$ 
    file= StringUtil.replace( file, PDF_CONTROLLER_NAME, sControllerDisplayName != null ? sControllerDisplayName : "" ); //$NON-NLS-1$ 
    file= StringUtil.replace( file, PDF_REPORT_HEADER, NLS.getFormatted( Messages.DTP_ENGINE_REPORT, sToolName != null ? sToolName : "" ) ); //$NON-NLS-1$

    return file.toString();
  }

  /**
   * With attachments enabled, the file is attached and the body is only its path; otherwise the
   * whole file, decoded in the report encoding, becomes the body.
   */
  private static String attachHTMLReport( File reportFile, List<File> attachments, MailSettings mailSettings ) throws IOException {
    String sReportContent= null;
    if( mailSettings.areAttachmentsEnabled() ) {
      sReportContent= reportFile.getPath();
      attachments.add( reportFile );
    }
    else {
      String sEncoding= EncodingUtil.getEncodingForReports();
      sReportContent= new String( getFileContents( reportFile ), sEncoding );
    }
    return sReportContent;
  }

  /**
   * Reads the whole file with one read call into a buffer sized from the file length. Files over
   * Integer.MAX_VALUE bytes are rejected, and a read returning fewer bytes is only logged, so the
   * rest of the buffer stays zero.
   */
  private static byte[] getFileContents( File file ) throws IOException {
    if( !file.exists() ) {
      throw new FileNotFoundException( file.toString() );
    }

    FileInputStream fis= null;
    byte[] aBuffer= null;
    try{
      fis= new FileInputStream( file );
      long size= file.length();
      if( size > Integer.MAX_VALUE ) {
        throw new IOException( "File too big" ); //$NON-NLS-1$
      }
      int numberOfBytes= NumberUtil.trunc( size );
      aBuffer= new byte[numberOfBytes];
      if( fis.read( aBuffer, 0, numberOfBytes ) != numberOfBytes ) {
        Logger.getLogger().errorTrace( new StringBuilder( "Invalid number of bytes read from file - " ).append( file ).toString() ); //$NON-NLS-1$
      }
    }
    finally {
      IOUtils.close( fis );
    }
    return aBuffer;
  }

  private static boolean isHTMLExtension( String sExtension ) {
    if( sExtension == null ) {
      return false;
    }
    // The extension is lowercased before lookup, so "HTM" and "htm" are treated alike.
    return UArrays.contains( HtmlReportTransformer.HTML_REPORT_EXTENSIONS, sExtension.toLowerCase() );
  }
}
