/*
 * Generates HTML rule documentation under a gendoc directory inside the context's temporary
 * directory. The filter-based writeDocumentation empties that directory, opens index.html and
 * walks each top-level category depth-first through makeCategory. makeCategory writes one page per
 * accepted category through the private category writer and one page per rule through the public
 * rule writer, adding a list entry for each to the index. Rule pages get a plain or improved HTML
 * creator, chosen from the first line of the rule help. When the rules.gendoc.dtp preference is
 * true, each written rule page is also copied into a doc/<analyzer>/version tree. Each rule or
 * category page write first checks that the root is not a .zip file and is writable.
 */
package com.ellelia.xtest.configuration.internal.rules.doc;

import com.ellelia.xtest.common.HTMLUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDocumentationProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleDocumentationWriterService;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.rules.doc.DocFormatProvider;
import com.ellelia.xtest.configuration.rules.doc.DocLocationUtils;
import com.ellelia.xtest.configuration.rules.doc.DocUtils;
import com.ellelia.xtest.configuration.rules.doc.HtmlFileCreator;
import com.ellelia.xtest.configuration.rules.doc.IFileCreator;
import com.ellelia.xtest.configuration.rules.doc.ImprovedHtmlFileCreator;
import com.ellelia.xtest.configuration.rules.util.RuleUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * Creates the rule documentation files on user demand. This class is responsible
 * for these tasks:
 * <ul>
 * <li>Creating the root directory for documentation generation.</li>
 * <li>Creating and writing the root index file (index.html).</li>
 * <li>Traversing the rule hierarchy and linking with the appropriate writer
 * components to create each file.</li>
 * </ul>
 * The docWriter for this class is unique because it must recursively write
 * multiple files based on a tree structure.
 *
 */
public class RuleDocumentationWriterService implements IRuleDocumentationWriterService,
                                                       IDiagnosableService
{
  /** Initial encoding for the rule help documentation. */
  private static final String ENCODING = "UTF-8";
  /** Name of root directory. */
  private static final String ROOT_DIR_NAME = "gendoc";
  /** Name of root index file. */
  private static final String INDEX_FILE_NAME = "index.html";

  /** Rule documentation DTP properties. */
  private static final String RULES_GENDOC_DTP = "rules.gendoc.dtp";
  /**
   * Subdirectory of the doc root that createDTPDocStructure copies rule pages into; the next
   * constant is the fixed version level below each analyzer id, giving
   * gendoc/doc/<analyzerId>/version.
   */
  private static final String RULES_GENDOC_DTP_DOCROOT = "doc";
  private static final String RULES_GENDOC_DTP_VERSION_DEFAULT = "version";

  /***********************************************************************************
   * RuleWriterService implementation
   ***********************************************************************************/
  /**
   * Write the rule documentation.
   * @param context Service context.
   * @param rule The {@link IRuleDescription} for which documentation will be written.
   * @return The file in which the documentation was written.
   */
  @Override
  public File writeDocumentation( IParasoftServiceContext context, IRuleDescription rule ) throws IOException
  {
    // A null help string means the rule has no documentation, so no page is written and null is
    // returned; writeRule then lists the rule in the index without a link.
    String sHelp = DocUtils.getRuleHelp( rule, context );
    if( sHelp == null ) {
      return null;
    }

    // The root is validated on every page write, so an unusable location is reported on the
    // console once for each rule or category attempted.
    File fileDocRootDir = getDocRootDir( context );
    if( !isValidDocLocation( fileDocRootDir, context ) ) {
      return null;
    }

    File fileRuleLoc = DocLocationUtils.resolveRuleLocation( fileDocRootDir, rule );

    // The help text goes to getFileCreator so its first line can decide the page format; closeFile
    // is called only after DocUtils has written the page content.
    IFileCreator ruleFileCreator = getFileCreator( fileDocRootDir, fileRuleLoc.getAbsolutePath(), ENCODING, sHelp );
    DocUtils.createRuleFile( rule, ruleFileCreator, true, context );
    ruleFileCreator.closeFile();

    return fileRuleLoc;
  }

  /**
   * Write the category documentation.
   * @param context Service context.
   * @param category The {@link ICategoryDescription} for which documentation will
   *                 be written.
   * @return The file in which the documentation was written.
   */
  @Override
  public File writeDocumentation( IParasoftServiceContext context, ICategoryDescription category ) throws IOException
  {
    // A null filter is passed on to DocUtils.createCategoryFile, which decides how to treat it.
    return writeDocumentation( context, category, null );
  }

  private static File writeDocumentation( IParasoftServiceContext context, ICategoryDescription category, final IRuleFilter filter )
    throws IOException
  {
    File fileDocRootDir = getDocRootDir( context );
    if( !isValidDocLocation( fileDocRootDir, context ) ) {
      return null;
    }

    File fileCategoryLoc = DocLocationUtils.resolveCategoryLocation( fileDocRootDir, category );

    // Category pages always use the plain HtmlFileCreator with no format provider, unlike rule
    // pages, whose creator depends on the help text.
    IFileCreator categoryFileCreator = new HtmlFileCreator( fileCategoryLoc.getAbsolutePath(), ENCODING );
    DocUtils.createCategoryFile( category, filter, categoryFileCreator, context );
    categoryFileCreator.closeFile();

    return fileCategoryLoc;
  }

  private static boolean isValidDocLocation( File fileDocRootDir, IParasoftServiceContext context )
  {
    // An existing regular file whose path ends in .zip cannot hold generated pages; the console
    // gets the localized message while the log records the path.
    if( fileDocRootDir.isFile() && fileDocRootDir.getAbsolutePath().endsWith( ".zip" ) ) {
      ConsoleServiceUtil.getConsoleSafe( context ).writeln( Messages.INVALID_DOCUMENTATION_LOCATION, MessageSeverity.HIGH );
      Logger.getLogger().warn( "Cannot create documentation in archive directory: " + fileDocRootDir );
      return false;
    }
    try {
      // Only an existing directory that is not writable is rejected, so a missing path passes;
      // Files.isWritable can throw SecurityException under a security manager, and that is treated
      // as a failed check.
      if( Files.isDirectory( fileDocRootDir.toPath() ) && !Files.isWritable( fileDocRootDir.toPath() ) ) {
        ConsoleServiceUtil.getConsoleSafe( context ).
            writeln( Messages.INVALID_DOC_LOCATION_PERMISSIONS, MessageSeverity.HIGH );
        Logger.getLogger().warn( "Cannot create documentation " +
            "in directory with no write and read permissions: " + fileDocRootDir );
        return false;
      }
    }
    catch( SecurityException se ) {
      ConsoleServiceUtil.getConsoleSafe( context ).
          writeln( Messages.CANNOT_CHECK_DOC_LOC_PERMISSIONS, MessageSeverity.HIGH );
      Logger.getLogger().warn( "Cannot check permissions for target location " + fileDocRootDir, se );
      return false;
    }

    return true;
  }

  /**
   * Write all the rules. This method recursively creates each category
   * directory. It then iterates through each rule in this category,
   * and invokes the file-specific documentation writer for the job.
   * @param context Service context.
   * @param filter Rule filter.
   * @return The index file in which the documentation was written.
   */
  @Override
  public File writeDocumentation( IParasoftServiceContext context, IRuleFilter filter ) throws IOException
  {
    // Clearing first removes pages from earlier runs; dtue.css lives in the parent directory and
    // so survives the clear.
    File fileDocRootDir = getDocRootDir( context );
    clearRootDir( fileDocRootDir );
    File fileIndex = getIndexFile( fileDocRootDir );
    PrintWriter indexWriter = null;
    try {
      // Any exception from here on, including from the rules service or the page writers, is
      // logged and swallowed, and the index file is still returned, possibly incomplete.
      indexWriter = new PrintWriter( UIO.newOutputStreamWriter( fileIndex, ENCODING, true ) );
      startIndex( indexWriter, Messages.RULES_DOCUMENTATION_TITLE );
      IRulesService ruleService = ServiceUtil.getService( IRulesService.class, context );
      List<ICategoryDescription> categoryList = ruleService.getCategories();
      // Only categories without a parent start a walk; makeCategory reaches nested ones through
      // RuleUtil.getChildCategories, so they are written under their parents rather than at the
      // top level.
      for( ICategoryDescription cat : categoryList ) {
        if( cat.getParentId() == null ) {
          makeCategory( context, cat, indexWriter, filter );
        }
      }
      endIndex( indexWriter );
    }
    catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
    finally {
      // The writer is closed whether or not the walk finished.
      IOUtils.close( indexWriter );
    }
    return fileIndex;
  }

  /***********************************************************************************
   * IDiagnosableService implementation
   ***********************************************************************************/

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context )
  {
    // No service settings are reported; callers get null rather than an empty Properties.
    return null;
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel verbosityLevel )
  {
    // Each provider adds text such as "Rule doc provider: a.b.Provider:", and entries are appended
    // directly one after another; with no providers the result is an empty string.
    StringBuilder sb = new StringBuilder();
    List<IRuleDocumentationProvider> providers = ServiceUtil.getServices( IRuleDocumentationProvider.class, context );
    for( IRuleDocumentationProvider provider : providers ) {
      String sText = MessageFormat.format( "Rule doc provider: {0}:", provider.getClass().getName() );
      sb.append( sText );
    }
    return sb.toString();
  }

  /***********************************************************************************
   * Private methods
   ***********************************************************************************/

  /**
   * Get the file that represents the root directory for writing all the
   * files associated with rule documentation. The directory is located
   * in the temporary directory of the given context.
   */
  private static File getDocRootDir( IParasoftServiceContext context ) throws IOException
  {
    // The root is <temp dir>/gendoc, created along with any missing parents when it is not already
    // a directory.
    File fileDestPrefix = FileUtil.getTempDir( context );
    File fileRoot = new File( fileDestPrefix, ROOT_DIR_NAME );
    if( !fileRoot.isDirectory() ) {
      fileRoot.mkdirs();
    }
    return fileRoot;
  }

  private static void clearRootDir( File fileRoot )
  {
    if( fileRoot.isDirectory() ) {
      // A recursive delete followed by mkdirs leaves an empty root; if the root was not a
      // directory, it is only created.
      FileUtil.recursiveDelete( fileRoot );
    }
    fileRoot.mkdirs();
  }

  private static File getIndexFile( File fileRoot )
  {
    return new File( fileRoot, INDEX_FILE_NAME );
  }

  private static void startIndex( PrintWriter writer, String sTitle )
  {
    // Opens the page and a top-level UL that endIndex closes; the category and rule entries
    // written between these calls become its list items, and the title appears in both TITLE and
    // H1.
    writer.println( "<HTML><HEAD>" );
    writer.println( "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">" );
    writer.println( "<TITLE>" + sTitle + "</TITLE></HEAD>" );
    writer.println( "<BODY BGCOLOR=white><FONT FACE=\"Arial, Helvetica\"><H1>" + sTitle + "</H1>" );
    writer.println( "<UL>" );
  }

  private static void endIndex( PrintWriter writer )
  {
    writer.println( "</UL>" );
    writer.println( "</BODY></HTML>" );
  }

  private void makeCategory( IParasoftServiceContext context, ICategoryDescription category, PrintWriter indexWriter,
                             IRuleFilter filter )
    throws Exception
  {
    IRulesService ruleService = ServiceUtil.getService( IRulesService.class, context );
    // A category with no accepted rules anywhere in its subtree is skipped entirely, so no page,
    // index entry or nested list is written for it.
    if( !isCategoryAccepted( ruleService, category, filter ) ) {
      return;
    }

    // startCategory opens a nested UL after the category entry. Child categories are written
    // before this category's own rules, and endCategory closes the list, which keeps the index
    // nesting balanced.
    startCategory( context, category, indexWriter, filter );

    List<ICategoryDescription> children = RuleUtil.getChildCategories( ruleService, category );
    for( ICategoryDescription cat : children ) {
      makeCategory( context, cat, indexWriter, filter );
    }

    List<IRuleDescription> rules = RuleUtil.getChildRules( ruleService, category );
    // isCategoryAccepted uses the same DocUtils filter, so an accepted category has at least one
    // listed rule somewhere below it.
    rules = DocUtils.filterRules( rules, filter );
    for( IRuleDescription rule : rules ) {
      writeRule( context, rule, indexWriter );
    }

    endCategory( indexWriter );
  }

  private void writeRule( IParasoftServiceContext context, IRuleDescription rule, PrintWriter indexWriter )
    throws IOException
  {
    // This call resolves to the public rule overload, so location validation and the choice of
    // format happen for each rule.
    File fileSrcRule = writeDocumentation( context, rule );
    if( fileSrcRule != null ) {
      // The HREF holds only the file name, so the browser resolves it relative to the directory of
      // index.html; the label is the escaped rule description.
      indexWriter.println( "<LI><A HREF=\"" + fileSrcRule.getName() + "\">" + getRuleDescription( rule ) + "</A>" );
      // The DTP copy is made only for rules whose page was actually written.
      createDTPDocStructure( fileSrcRule, rule, context );
    }
    else { // no doc file to create
      indexWriter.println( "<LI>" + getRuleDescription( rule ) );
    }
  }

  private static void startCategory( IParasoftServiceContext context, ICategoryDescription category, PrintWriter indexWriter,
                                     IRuleFilter filter )
    throws IOException
  {
    // The filter is passed to the category page writer as well as being used for the index
    // entries.
    File fileCategory = writeDocumentation( context, category, filter );
    indexWriter.println( "<LI><B><A HREF=\"" + fileCategory.getName() + "\">" +
                         getCategoryDescription( category ) + "</A></B>" );
    indexWriter.println( "<UL>" );
  }

  private static void endCategory( PrintWriter writer )
  {
    writer.println( "</UL>" );
  }

  private static String getCategoryDescription( ICategoryDescription category )
  {
    // Produces "description [id]"; for example, description Naming with id NAMING gives "Naming
    // [NAMING]". Unlike the rule label, this text is not HTML-escaped.
    StringBuffer sbResult = new StringBuffer();
    sbResult.append( category.getDescription() )
              .append( " [" )
              .append( category.getCategoryId() )
              .append( ']' );
    return( sbResult.toString() );
  }

  private static String getRuleDescription( IRuleDescription rule )
  {
    // Produces "header [id-severity]" and escapes it for HTML; for example, header "Avoid a < b",
    // id AB1 and severity 2 give "Avoid a < b [AB1-2]" before escaping.
    StringBuffer sbResult = new StringBuffer();
    sbResult.append( rule.getHeader() )
              .append( " [" )
              .append( rule.getRuleId() )
              .append( '-' )
              .append( rule.getSeverity() )
              .append( ']' );
    return( HTMLUtil.escapeHTMLCharacters( sbResult.toString() ) );
  }

  private static IFileCreator getFileCreator( File fileDocRootDir, String sRuleFile, String sEncoding, String sHelp )
    throws IOException
  {
    DocFormatProvider formatProvider = new DocFormatProvider();
    // Only the first line of the help decides the format. If DocFormatProvider recognizes it as
    // the main marker, the custom format is enabled, the stylesheet is copied and
    // ImprovedHtmlFileCreator is used; otherwise HtmlFileCreator gets the provider with the custom
    // format left off.
    String sFirstLine = UString.split( sHelp )[0];
    if( formatProvider.isMainMarker( sFirstLine ) ) {
      formatProvider.useCustomFormat( true );
      try {
        // A failed stylesheet copy is logged but does not stop the rule page from being written.
        copyCSSFile( fileDocRootDir );
      }
      catch( IOException ex ) {
        Logger.getLogger().error( ex );
      }
      return new ImprovedHtmlFileCreator( sRuleFile, sEncoding, formatProvider );
    }
    else {
      return new HtmlFileCreator( sRuleFile, sEncoding, formatProvider );
    }
  }

  private static void copyCSSFile( File fileDocRootDir ) throws IOException
  {
    // The stylesheet goes into the parent of the doc root, the temp directory beside gendoc, so
    // clearRootDir does not delete it and an existing copy is reused.
    File fileCssFile = new File( fileDocRootDir.getParentFile(), "dtue.css" );
    if( fileCssFile.exists() ) {
      return;
    }

    InputStream inputStream = null;
    OutputStream destinationFile = null;

    try {
      destinationFile = new FileOutputStream( fileCssFile );
      // The resource is looked up relative to the package of DocUtils, not of this class.
      inputStream = DocUtils.class.getResourceAsStream( "res/dtue.css" );

      byte[] buf = new byte[1024];
      // Copies in 1024-byte chunks until read returns -1 at end of stream; for example, a
      // 2500-byte stylesheet takes reads of 1024, 1024 and 452 bytes.
      for( int len = inputStream.read( buf ); len > 0; len = inputStream.read( buf ) ) {
        destinationFile.write( buf, 0, len );
      }
    }
    finally {
      // Both streams are closed whatever happened, the output stream first.
      UIO.close( destinationFile );
      UIO.close( inputStream );
    }
  }

  /**
   * Check if category should be accepted into documentation. Category is accepted if
   * it matches rule filter criteria.
   * @return <code>true</code> if category is accepted.
   */
  private static boolean isCategoryAccepted( IRulesService ruleService, ICategoryDescription category,
                                             final IRuleFilter filter )
  {
    // Accepts as soon as this category has a rule that passes the filter; otherwise it recurses
    // depth-first into the children and stops at the first accepted descendant. For example, an
    // empty parent whose grandchild has one matching rule is accepted, while a branch holding only
    // filtered-out rules is not.
    List<IRuleDescription> rules = RuleUtil.getChildRules( ruleService, category );
    List<IRuleDescription> acceptedRules = DocUtils.filterRules( rules, filter );
    if( !acceptedRules.isEmpty() ) {
      return true;
    }
    List<ICategoryDescription> children = RuleUtil.getChildCategories( ruleService, category );
    for( ICategoryDescription cat : children ) {
      if( isCategoryAccepted( ruleService, cat, filter ) ) {
        return true;
      }
    }
    return false;
  }

  private static void createDTPDocStructure( File fileSrcRule, IRuleDescription rule, IParasoftServiceContext context )
    throws IOException
  {
    // Boolean.parseBoolean is true only for "true" in any letter case, so an unset preference
    // (null) or any other value disables the DTP copy.
    if( !Boolean.parseBoolean( context.getPreferences().getProperty( RULES_GENDOC_DTP ) ) ) {
      return;
    }

    if( fileSrcRule == null ) {
      return;
    }

    String sAnalyserId = rule.getAnalyzerId();

    // fixed version directory name
    String sAnalyserVersion = RULES_GENDOC_DTP_VERSION_DEFAULT;

    File fileDocRootDir = getDocRootDir( context );
    // The target is <gendoc>/doc/<analyzerId>/version, and the copy keeps the rule page's file
    // name.
    File fileTargetDir = new File( fileDocRootDir, RULES_GENDOC_DTP_DOCROOT + File.separator + sAnalyserId + File.separator + sAnalyserVersion );
    if( !fileTargetDir.isDirectory() ) {
      fileTargetDir.mkdirs();
    }
    File fileTarget = new File( fileTargetDir, fileSrcRule.getName() );
    FileUtil.copyFile( fileSrcRule, fileTarget );
  }
}
