/*
 * Converts an XML report into one PDF through a chain of XSLT passes: the report XML becomes HTML
 * through the main stylesheet, the HTML becomes XSL-FO through html2fo, a StAX pass rewrites that
 * FO, and an identity transform with a FOP-backed result provider renders the PDF. transform runs
 * the first pass, then hands each HTML file to createSinglePDFFile for the remaining passes: once
 * for the main report, and again for each developer report when those are enabled. Developer
 * report file names come from author ids that AuthorReader reads from the report XML. Every
 * stylesheet is chosen by the report_format_9x parameter. Under a Japanese locale the class itself
 * serves Woodstox as escaping writer factory, handing out EscapingWriter wrappers.
 */
package com.ellelia.xtest.reports.pdf.internal.transformers;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.xml.IResultProvider;
import com.ellelia.xtest.common.xml.IXSLTVMInitializer;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportInfo;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.transformers.AbstractHtmlBasedReportTransformer;
import com.ellelia.xtest.reports.transformers.ReportGenerationResult;
import com.ellelia.xtest.reports.transformers.TransformerXslUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.codehaus.stax2.io.EscapingWriterFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Transforms an XML report document to a single PDF file.
 */
public final class PdfReportTransformer extends AbstractHtmlBasedReportTransformer implements EscapingWriterFactory {

  /** 1 MB */
  private static final long MBYTE = 1024 * 1024;

  /**
   * Passed to the stylesheets as both breakingThreshold and breakingSize; a maximum heap below
   * 1000 MB selects BREAKING_UNDER_MBYTE and any larger heap selects BREAKING_OVER_MBYTE.
   */
  private static final String BREAKING_OVER_MBYTE = "3000";
  private static final String BREAKING_UNDER_MBYTE = "5000";

  /**
   * Handed to every FopResultProvider that getResultProvider creates, so all renderings done by
   * one transformer instance share this same map.
   */
  private final Map<String, File> _tempFilesMap = new HashMap<String, File>();
  public static final String TRANSFORMER_ID = "pdf";

  /**
   * Each default stylesheet path has a counterpart under internal/compatibility; the getters below
   * return that counterpart whenever report_format_9x parses as true.
   */
  private static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_xml"; //$NON-NLS-1$
  private static final String DEFAULT_9x_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/internal/compatibility/xsl/main_xml"; //$NON-NLS-1$
  public static final String HTML2FO_FILE_PATH = "/com/ellelia/xtest/reports/xsl/html2fo.xsl"; //$NON-NLS-1$
  public static final String HTML2FO_9x_FILE_PATH = "/com/ellelia/xtest/reports/internal/compatibility/xsl/html2fo.xsl"; //$NON-NLS-1$
  public static final String IDENTITY_FILE_PATH = "/com/ellelia/xtest/reports/xsl/identity.xsl"; //$NON-NLS-1$
  public static final String IDENTITY_9x_FILE_PATH = "/com/ellelia/xtest/reports/internal/compatibility/xsl/identity.xsl"; //$NON-NLS-1$
  private static final String PDF_FILE_EXTENSION = "pdf"; //$NON-NLS-1$
  private static final String PDF_FONT_NAME = "pdf.font.name";
  /**
   * Prefix given to the start elements that fixFOFile rebuilds, so rewritten elements are written
   * as fo:name with no namespace URI.
   */
  private static final String FO_TAG_PREFIX = "fo";
  private static final String FO_BLOCK_TAG = "fo:block";
  private static final String FO_LIST_ITEM_LABEL_TAG = "fo:list-item-label";
  private static final String END_INDENT_ATTR_VALUE = "label-end()";
  private static final String END_INDENT_ATTR = "end-indent";
  private static final String LIST_ITEM_BODY_TAG = "list-item-body";
  private static final String LIST_BLOCK_TAG = "list-block";
  private static final String LIST_ITEM_TAG = "list-item";
  private static final String TABLE_TAG = "table";
  private static final String TABLE_ROW_TAG = "table-row";
  private static final String PAGE_SEQUENCE_TAG = "page-sequence";
  private static final String STATIC_CONTENT_TAG = "static-content";
  private static final String EXTERNAL_GRAPHIC_TAG = "external-graphic";
  private static final String SRC_ATTR = "src";

  /**
   * Marker element in the FO output; fixFOFile never copies it, and instead closes and reopens
   * every open element around it, up to and including the enclosing page-sequence.
   */
  private static final String BREAK_TABLE_TAG = "BREAK-TABLE";
  /**
   * Added by fixFOFile: the keep-with-previous attribute goes on every list-item, the
   * keep-together attribute only on tables and table rows nested in a list-block.
   */
  private static final String KEEP_WITH_PREVIOUS_WITHIN_PAGE_ATTR = "keep-with-previous.within-page";
  private static final String KEEP_WITHIN_PAGE_ATTR = "keep-together.within-page";

  /**
   * Constructor.
   */
  public PdfReportTransformer( IParasoftServiceContext context ) {
    // The base class receives the IDE-dependent name of the default main stylesheet; getXslStream
    // and getXsltSystemId below can still switch to the compatibility stylesheet per call.
    super( context,
           TransformerXslUtil.getIdeDependentXslName( DEFAULT_REPORT_XSL_FILE_PATH_PART ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile )
    throws ReportException {
    // All settings made below go into this local object rather than into originalParameters, so
    // the caller's properties are not changed by the format, memory or font values.
    Properties params = new Properties();
    PropertiesUtil.safeCopyProperties( originalParameters, params );

    final TransformerFactory factory = TransformerXslUtil.getTransformerFactory();
    // The stream and the system id are picked by the same report_format_9x test, so relative
    // includes in the stylesheet resolve against the stylesheet that is actually used.
    InputStream xslStream = getXslStream( params );
    String sSystemId = getXsltSystemId( params );
    String sTemporaryPath = null;
    String sTempDirPath = null;

    // Tells the shared report stylesheets that the HTML they produce is an intermediate for PDF.
    params.setProperty( "report_format_mode", PDF_FILE_EXTENSION );

    // Example: with a 512 MB heap both parameters become "5000"; with a 2 GB heap, or when no
    // limit is set and maxMemory is Long.MAX_VALUE, both become "3000".
    final long maxMemory = Runtime.getRuntime().maxMemory();
    params.setProperty( "breakingThreshold", getBreakingThreashold( maxMemory ) );
    params.setProperty( "breakingSize", getBreakingSize( maxMemory ) );

    try {
      IXSLTVMInitializer initializer = TransformerXslUtil.createVMInitializer();

      //file with html to fo format
      File tempHTMLFile = FileUtil.createTempFileDeletedOnExit( getContext(), "report", ".html" );
      // The directory of this temp file becomes the stylesheet's output directory, and
      // generateDeveloperReports later looks for per-author HTML files in that same directory.
      sTemporaryPath = tempHTMLFile.getAbsolutePath();
      sTempDirPath = tempHTMLFile.getParent();
      TransformerXslUtil.setOutputDirParameter( params, sTempDirPath );
      // Any failure in this pass is rethrown as ReportException, so the PDF stage below runs only
      // after the HTML file has been written.
      XMLUtil.xsltTransform( sXmlDocFileName, xslStream, sTemporaryPath, factory, params, sSystemId, null, initializer );
    }
    catch( TransformerException | SAXException | ParserConfigurationException e ) {
      throw new ReportException( e );
    }
    catch( IOException ioe ) {
      throw new ReportException( ioe );
    }
    finally {
      // The stylesheet stream is closed whether the transform succeeded or threw.
      IOUtils.close( xslStream );
    }

//create single pdf file
    createSinglePDFFile( sTemporaryPath, reportFile, params, sSystemId, factory );
    // PDF reports list no image files, so one empty array is recorded for the main report and
    // reused for every developer report.
    File[] aImgFiles = new File[0];
    ReportGenerationResult result = new ReportGenerationResult( new ReportInfo( reportFile, aImgFiles ) );

    String sDevReports = params.getProperty( "report.developer_reports" );

    // Developer PDFs are built only when the report.developer_reports setting enables them;
    // otherwise the result holds just the main report.
    if( ReportSettings.isDevReportsEnabled( sDevReports ) ) {
      generateDeveloperReports( sXmlDocFileName, params, reportFile, factory, sSystemId, sTempDirPath, aImgFiles, result );
    }
    return result;
  }

  private void generateDeveloperReports( String sXmlDocFileName, Properties params, File reportFile,
      final TransformerFactory factory, String sSystemId, String sTempDirPath, File[] aImgFiles, ReportGenerationResult result )
      throws ReportException {
    // The default prefix is derived from the report file name without extension; an explicit
    // dev_reports_prefix parameter replaces it, even when its value is empty.
    String sDevPrefix = ReportsUtil.getDevReportsPrefix( FileUtil.getNoExtensionName( reportFile ) );
    if( params.containsKey( "dev_reports_prefix" ) ) {
      sDevPrefix = params.getProperty( "dev_reports_prefix" );
    }
    // A null prefix means file names consist of the author id alone.
    boolean bIsDevPrefix = (sDevPrefix != null);
    AuthorsInfo authorsInfo = getDevelNames( new File( sXmlDocFileName ) );
    String[] asAuthorIds = authorsInfo.getAuthorsIds();
    String[] asAuthors = authorsInfo.getAuthors();

    // Both arrays are indexed like the author id array, so entry i of each refers to the same
    // author.
    String[] asTempHtmlDevelopersReports = new String[asAuthorIds.length];
    String[] asFinalDevelopersReports = new String[asAuthorIds.length];
    // Without a known temp directory there is nowhere to look for the per-author HTML, and no
    // developer reports are added.
    if( sTempDirPath != null ) {
      for( int i = 0; i < asAuthorIds.length; i++ ) {
        // Example: prefix "dev_" and id "a1" give dev_a1.html in the temp directory and dev_a1.pdf
        // next to the main report file.
        String sHtmlReportFileName = ((bIsDevPrefix ? sDevPrefix : "") + asAuthorIds[i])
            + ".html";
        String sPdfReportFileName = ((bIsDevPrefix ? sDevPrefix : "") + asAuthorIds[i])
            + "."
            + PDF_FILE_EXTENSION;
        asTempHtmlDevelopersReports[i] = sTempDirPath + File.separator + sHtmlReportFileName;
        asFinalDevelopersReports[i] = reportFile.getParent() + File.separator + sPdfReportFileName;
      }

      for( int i = 0; i < asTempHtmlDevelopersReports.length; i++ ) {
        File tempHtmlDeveloperReport = new File( asTempHtmlDevelopersReports[i] );
        // An author with no HTML output is logged at debug level and skipped; the remaining
        // authors are still processed.
        if( !tempHtmlDeveloperReport.exists() ) {
          Logger.getLogger()
              .debug( "Developer report not found:" + asTempHtmlDevelopersReports[i] );
          continue;
        }
        File outputPDFFile = new File( asFinalDevelopersReports[i] );
        // An existing output file that cannot be written is not overwritten; a free file name is
        // taken from ReportsUtil and the PDF goes there instead.
        if( outputPDFFile.exists() && !FileUtil.canWrite( outputPDFFile ) ) {
          Logger.getLogger()
              .debug( "Default developer report file " + outputPDFFile + " is not writable" );
          outputPDFFile = ReportsUtil.getFreeFileName( outputPDFFile );
          Logger.getLogger().debug( "Using developer report file: " + outputPDFFile );
        }
        createSinglePDFFile( asTempHtmlDevelopersReports[i], outputPDFFile, params, sSystemId, factory );
        result.addDeveloperReport( asAuthors[i], new ReportInfo( outputPDFFile, aImgFiles ) );
        // The intermediate HTML is deleted only after its PDF has been produced; if
        // createSinglePDFFile throws, the loop ends and the file stays.
        tempHtmlDeveloperReport.delete();
      }
    }
  }

  private AuthorsInfo getDevelNames( File xmlDocFile ) {
    // Reads author ids and names from the report XML. The reader stops the parse by throwing
    // SAXInterruptException once the Authors element closes, and that exception is ignored on
    // purpose; other parse errors are logged, and whatever authors were collected up to that point
    // are still returned.
    AuthorReader authorReader = new AuthorReader();

    try {
      SAXParser parser = XMLUtil.createSAXParser();
      parser.parse( xmlDocFile, authorReader );

    }
    catch( SAXInterruptException e ) {
      //ignore
    }
    catch( SAXException e ) {
      Logger.getLogger().error( e );
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    catch( ParserConfigurationException e ) {
      Logger.getLogger().error( e );
    }
    // Ids and names are appended together for each Author element, so both arrays have the same
    // length and matching order.
    String[] asAuthorIds = authorReader.getAuthorIds();
    String[] asAuthors = authorReader.getAuthorNames();
    return new AuthorsInfo( asAuthorIds, asAuthors );
  }

  private void createSinglePDFFile( String sXMLFileToTransformPath, File outputPDFFile, Properties params, String sSystemId,
      final TransformerFactory factory ) throws ReportException {
    // Runs the last three passes for one HTML file: HTML to FO into a temp file, fixFOFile into a
    // second temp file, then an identity transform whose result provider writes the PDF to
    // outputPDFFile. The fontfamily value set here stays in the shared params for later calls.
    InputStream xslStream = getHTML2FOXslStream( params );
    String sTemporaryFoPath = null;
    try {

      File tempFOFile = FileUtil.createTempFileDeletedOnExit( getContext(), "xml-fo", ".xml" );
      sTemporaryFoPath = tempFOFile.getAbsolutePath();
      params.setProperty(
          "fontfamily",
          "Arial" );
      // A non-blank pdf.font.name system property takes priority over every locale-based font
      // choice.
      String sOverriddenFontName = System.getProperty( PDF_FONT_NAME );
      boolean bOverriddenFont = (sOverriddenFontName != null) && (sOverriddenFontName.trim().length() > 0);
      if( !bOverriddenFont ) {
        // Japanese, Chinese and Korean display languages are tested in that order, and the first
        // match selects a matching font family.
        if( ULocale.checkDisplayLanguage( Locale.JAPANESE.getLanguage() ) ) {
          params.setProperty(
              "fontfamily",
              "sazanami" );
        }
        else if( ULocale.checkDisplayLanguage( Locale.CHINESE.getLanguage() ) ) {
          params.setProperty(
              "fontfamily",
              "fireflysung" );
        }
        else if( ULocale.checkDisplayLanguage( Locale.KOREAN.getLanguage() ) ) {
          params.setProperty(
              "fontfamily",
              "batang" );
        }
        else {
          // For any other language the family comes from PdfFontsUtil, with "dejavu" used when
          // that returns null.
          String sFontFamily = PdfFontsUtil.getDefaultFontFamily();

          if( sFontFamily != null ) {
            params.setProperty(
                "fontfamily",
                sFontFamily );
          }
          else {
            params.setProperty(
                "fontfamily",
                "dejavu" );
          }
        }
      }
      else {
        params.setProperty(
            "fontfamily",
            sOverriddenFontName );
        Logger.getLogger()
            .debug( "Using overridden font name for PDF: " + sOverriddenFontName );
      }
      // Produces the raw FO document from the HTML; failures become ReportException and stop the
      // method before any PDF is written.
      XMLUtil.xsltTransform( sXMLFileToTransformPath,
        xslStream,
        sTemporaryFoPath,
        factory,
        params,
        sSystemId,
        null,
        TransformerXslUtil.createVMInitializer() );
    }
    catch( TransformerException | SAXException | ParserConfigurationException e ) {
      throw new ReportException( e );
    }
    catch( IOException ioe ) {
      throw new ReportException( ioe );
    }
    finally {
      IOUtils.close( xslStream );
    }

    String sOutputPDFReportPath = outputPDFFile.getAbsolutePath();
    // The first stylesheet stream has been closed by now, so the variable is reused for the
    // identity stylesheet of the rendering pass.
    xslStream = getXslIdentityStreamData( params );
    IResultProvider provider = getResultProvider();
    try {

      // A separate temp file keeps the raw FO unchanged while the fixed copy is written.
      File tempFOFileFixed = FileUtil.createTempFileDeletedOnExit( getContext(), "xml-fo-fixed", ".xml" );
      String sTemporaryFoFixedPath = tempFOFileFixed.getAbsolutePath();

      // fixFOFile logs its own StAX and I/O errors instead of throwing, so the rendering below
      // runs on whatever fixed output was written.
      fixFOFile( sTemporaryFoPath, sTemporaryFoFixedPath );

      // The identity transform passes the fixed FO through unchanged; the result provider turns
      // its output into PDF at sOutputPDFReportPath.
      XMLUtil.xsltTransform( sTemporaryFoFixedPath,
          xslStream,
          sOutputPDFReportPath,
          factory,
          params,
          sSystemId,
          provider,
          TransformerXslUtil.createVMInitializer() );
    }
    catch( TransformerException te ) {
      throw new ReportException( te );
    }
    catch( IOException ioe ) {
      throw new ReportException( ioe );
    }
    catch( Throwable thr ) {
      // Any other failure during rendering, including errors, is also wrapped in ReportException.
      throw new ReportException( thr );
    }

    finally {
      IOUtils.close( xslStream );
    }
  }

  /**
   * Checks whether embedded fonts should be used, i.e. whether the display language is Japanese, Chinese or Korean.
   */
  public static boolean useEmbeddedFonts() {
    // Tests the same three languages as the font selection in createSinglePDFFile.
    if( ULocale.checkDisplayLanguage( Locale.JAPANESE.getLanguage() )
        || ULocale.checkDisplayLanguage( Locale.CHINESE.getLanguage() )
        || ULocale.checkDisplayLanguage( Locale.KOREAN.getLanguage() ) ) {

      return true; //for japanese/chinese/korean displayed only
    }
    else {
      return false;
    }
  }

  /**
   * Applies the same 1000 MB boundary and the same two constants as getBreakingThreashold, so both
   * stylesheet parameters always receive the same value.
   */
  private static String getBreakingSize( final long maxMemory ) {
    String result;
    if( maxMemory < (MBYTE * 1000) ) {
      result = BREAKING_UNDER_MBYTE;
    }
    else {
      result = BREAKING_OVER_MBYTE;
    }
    return result;
  }

  private static String getBreakingThreashold( final long maxMemory ) {
    String result;
    if( maxMemory < (MBYTE * 1000) ) {
      result = BREAKING_UNDER_MBYTE;
    }
    else {
      result = BREAKING_OVER_MBYTE;
    }
    return result;
  }

  /**
   * Streams the FO file through StAX, copying events to the fixed file and changing them on the
   * way. External-graphic src values become file URIs. List items, and tables or rows inside a
   * list-block, get keep attributes. Each BREAK-TABLE marker closes and reopens the open elements.
   * A stack of open start elements and a recorded copy of the current page's static-content blocks
   * make this reopening possible.
   */
  private void fixFOFile( String temporaryFoPath, String temporaryFoFixedPath ) {

    boolean bCollectingPageStaticContent = false;

    XMLInputFactory factory = STAXUtil.getInputFactory();
    XMLOutputFactory outputFactory = STAXUtil.getOutputFactory();
    // Only under a Japanese locale does Woodstox route attribute values and text through
    // EscapingWriter instances created by this object.
    if( ULocale.getLanguage().equals( Locale.JAPANESE.getLanguage() ) ) {
      ((WstxOutputFactory)outputFactory).setProperty( "org.codehaus.stax2.attrValueEscaper", this );
      ((WstxOutputFactory)outputFactory).setProperty( "org.codehaus.stax2.textEscaper", this );
    }
    XMLEventFactory eventFactory = STAXUtil.getEventFactory();
    XMLEventWriter eventWriter = null;
    InputStreamReader mainStreamReader = null;
    OutputStreamWriter osw = null;
    XMLEventReader eventReader = null;
    try {
      // Both files use the report encoding, so the fixed FO is read by the rendering pass in the
      // same encoding it was written in.
      osw = UIO.newOutputStreamWriter( new File( temporaryFoFixedPath ),
        EncodingUtil.getEncodingForReports(),
        true );
      eventWriter = outputFactory.createXMLEventWriter( osw );
      mainStreamReader = UIO.newInputStreamReader( new File( temporaryFoPath ),
        EncodingUtil.getEncodingForReports(),
        true );
      eventReader = factory.createXMLEventReader( mainStreamReader );

      // Holds the start elements that are currently open, in document order; BREAK-TABLE handling
      // unwinds and rebuilds it.
      Stack<StartElement> stack = new Stack<StartElement>();
      List<XMLEvent> staticContentList = new ArrayList<XMLEvent>();
      int isInsideListTree = 0; // nesting depth of list-block elements
      // Decremented at each start that receives a keep attribute and incremented at the matching
      // end, so deeper nesting gets a lower priority. Example: an outer list-item gets 100, a
      // list-item inside it gets 99, and a table nested in that gets 98.
      int keepWithinPagePriority = 100;

      while( eventReader.hasNext() ) {
        XMLEvent event = eventReader.nextEvent();
        if( event == null ) {
          break;
        }
        if( event.getEventType() == XMLStreamConstants.START_ELEMENT ) {
          StartElement startElement = event.asStartElement();
          QName startElementName = startElement.getName();
          String startElementLocalPart = startElementName.getLocalPart();
          // The element is rebuilt from all of its attributes, with only src replaced.
          if( EXTERNAL_GRAPHIC_TAG.equals( startElementLocalPart ) ) {
            Set<Attribute> attrSet = new HashSet<Attribute>();
            Iterator<?> iter = startElement.getAttributes();
            for( ;; ) {
              if( !iter.hasNext() ) {
                event = eventFactory.createStartElement( new QName( null, EXTERNAL_GRAPHIC_TAG, FO_TAG_PREFIX ),
                  attrSet.iterator(),
                  null );
                break;
              }
              Attribute attr = (Attribute)iter.next();
              if( SRC_ATTR.equals( attr.getName().getLocalPart() ) ) {
                final String value = attr.getValue();
                String uri = new File( value ).toURI().toString();
                if( uri.startsWith( "file:/" ) && !uri.startsWith( "file:///" ) ) {
                  uri = "file:///" + uri.substring( 6 );
                }
                attr = eventFactory.createAttribute( SRC_ATTR, uri );
              }
              attrSet.add( attr );
            }
          }
          else if( LIST_BLOCK_TAG.equals( startElementLocalPart ) ) {
            // Counts how deeply list-blocks are nested; tables and rows get keep attributes only
            // while this is above zero.
            isInsideListTree++;
          }
          else if( TABLE_ROW_TAG.equals( startElementLocalPart ) ) {
            if( isInsideListTree > 0 ) {
              // The written priority never drops below 1, even when the counter itself goes to
              // zero or below in deep nesting.
              String priority = (keepWithinPagePriority > 1)
                  ? Integer.toString( keepWithinPagePriority )
                  : Integer.toString( 1 );
              Set<Attribute> attrs = addAttribute( startElement.getAttributes(),
                KEEP_WITHIN_PAGE_ATTR,
                priority,
                eventFactory );
              event = eventFactory.createStartElement( new QName( null, TABLE_ROW_TAG, FO_TAG_PREFIX ),
                attrs.iterator(),
                null );
              keepWithinPagePriority--;
            }
          }
          else if( TABLE_TAG.equals( startElementLocalPart ) ) {
            if( isInsideListTree > 0 ) {
              String priority = (keepWithinPagePriority > 1)
                  ? Integer.toString( keepWithinPagePriority )
                  : Integer.toString( 1 );
              Set<Attribute> attrs = addAttribute( startElement.getAttributes(),
                KEEP_WITHIN_PAGE_ATTR,
                priority,
                eventFactory );
              event = eventFactory.createStartElement( new QName( null, TABLE_TAG, FO_TAG_PREFIX ), attrs.iterator(), null );
              keepWithinPagePriority--;
            }
          }
          else if( LIST_ITEM_TAG.equals( startElementLocalPart ) ) {
            // Every list-item gets the keep-with-previous attribute, whether or not it sits inside
            // a list-block.
            String priority = (keepWithinPagePriority > 1)
                ? Integer.toString( keepWithinPagePriority )
                : Integer.toString( 1 );
            Set<Attribute> attrs = addAttribute( startElement.getAttributes(),
              KEEP_WITH_PREVIOUS_WITHIN_PAGE_ATTR,
              priority,
              eventFactory );
            event = eventFactory.createStartElement( new QName( null, LIST_ITEM_TAG, FO_TAG_PREFIX ), attrs.iterator(), null );
            // The counter still moves when the priority value was clamped, so the increment at the
            // matching end restores it exactly.
            keepWithinPagePriority--;
          }
          else if( BREAK_TABLE_TAG.equals( startElementLocalPart ) ) {
            //for each started element add end event until comes to pagesequence
            //add empty "list-label-element"
            //add started elements back from other stack
            StartElement elementToClose = stack.pop();
            // Collects the elements as they are closed, innermost first, so popping it later
            // reopens them outermost first.
            Stack<StartElement> tempStack = new Stack<StartElement>();
            while( true ) {
              if( elementToClose != null ) {
                tempStack.push( elementToClose );
                eventWriter.add( eventFactory.createEndElement( elementToClose.getName(), null ) );
                // Unwinding stops after the page-sequence has been closed; every element from the
                // marker's parent out to that page-sequence receives an end tag.
                if( !PAGE_SEQUENCE_TAG.equals( elementToClose.getName().getLocalPart() ) ) {
                  elementToClose = stack.pop();
                  continue;
                }
              }
              // Each reopened element goes back on the main stack, so the matching end tags later
              // in the input still pop the correct entries.
              while( !tempStack.isEmpty() ) {
                StartElement elementToOpen = tempStack.pop();
                stack.push( elementToOpen );
                // Before a list-item-body is reopened, an empty fo:list-item-label with end-indent
                // label-end() is written, so the reopened list item again has a label before its
                // body.
                if( LIST_ITEM_BODY_TAG.equals( elementToOpen.getName().getLocalPart() ) ) {
                  Attribute attr = eventFactory.createAttribute( END_INDENT_ATTR, END_INDENT_ATTR_VALUE );
                  Set<Attribute> attrSet = new HashSet<Attribute>();
                  attrSet.add( attr );
                  eventWriter.add( eventFactory.createStartElement( new QName( null, FO_LIST_ITEM_LABEL_TAG ),
                    attrSet.iterator(),
                    null ) );
                  eventWriter.add( eventFactory.createStartElement( new QName( null, FO_BLOCK_TAG ), null, null ) );
                  eventWriter.add( eventFactory.createEndElement( new QName( null, FO_BLOCK_TAG ), null ) );
                  eventWriter.add( eventFactory.createEndElement( new QName( null, FO_LIST_ITEM_LABEL_TAG ), null ) );
                  eventWriter.add( elementToOpen );
                }
                else if( PAGE_SEQUENCE_TAG.equals( elementToOpen.getName().getLocalPart() ) ) {
                  //add all elements from list
                  eventWriter.add( elementToOpen );
                  // The new page-sequence gets the static-content blocks recorded for the current
                  // sequence, so headers and footers continue after the break.
                  writePageStaticContent( eventWriter, staticContentList );
                }
                else {
                  eventWriter.add( elementToOpen );
                }
              }
              break;
            }
            // The marker start element is neither pushed nor written; the matching end tag is
            // dropped as well, so the stack stays balanced.
            continue;
          }
          else if( PAGE_SEQUENCE_TAG.equals( startElementLocalPart ) ) {
            // A new page-sequence starts with no recorded static content.
            staticContentList.clear();
          }
          else if( STATIC_CONTENT_TAG.equals( startElementLocalPart ) ) {
            bCollectingPageStaticContent = true;
          }

          // Events are recorded from the static-content start tag through its end tag, including
          // the end tag, so writePageStaticContent can replay a complete element. The list is
          // cleared at each page-sequence start, so only the current sequence's blocks are replayed.
          if( bCollectingPageStaticContent ) {
            staticContentList.add( event );
          }
          // The pushed event may be the rebuilt one, so elements reopened after a break keep their
          // added attributes.
          stack.push( event.asStartElement() );
          eventWriter.add( event );
        }
        else if( event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
          EndElement endElement = event.asEndElement();
          QName endElementName = endElement.getName();
          String endElementLocalPart = endElementName.getLocalPart();
          if( BREAK_TABLE_TAG.equals( endElementLocalPart ) ) {
            // Skipped before stack.pop, because the marker's start was never pushed.
            continue;
          }
          else if( LIST_BLOCK_TAG.equals( endElementLocalPart ) ) {
            isInsideListTree--;
          }
          else if( TABLE_TAG.equals( endElementLocalPart ) || TABLE_ROW_TAG.equals( endElementLocalPart ) ) {
            if( isInsideListTree > 0 ) {
              // Matches the decrement made at the start tag, since a table inside a list-block
              // closes before that list-block ends.
              keepWithinPagePriority++;
            }
          }
          else if( LIST_ITEM_TAG.equals( endElementLocalPart ) ) {
            keepWithinPagePriority++;
          }

          if( bCollectingPageStaticContent ) {
            staticContentList.add( event );
          }
          if( STATIC_CONTENT_TAG.equals( endElementLocalPart ) ) {
            bCollectingPageStaticContent = false;
          }
          // Every end element except the marker removes exactly one entry, mirroring the push at
          // its start tag.
          stack.pop();
          eventWriter.add( event );
        }
        else {

          if( bCollectingPageStaticContent ) {
            staticContentList.add( event );
          }
          eventWriter.add( event );
        }
      }

    }
    catch( XMLStreamException e ) {
      // Stream and I/O errors end the copy and are logged as warnings, leaving a fixed file that
      // may be incomplete.
      Logger.getLogger().warn( e );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    finally {
      // The writer is closed before its underlying stream so that buffered events reach the file.
      try {
        if( eventWriter != null ) {
          eventWriter.close();
        }
        IOUtils.close( osw );
        if( eventReader != null ) {
          eventReader.close();
        }
        IOUtils.close( mainStreamReader );
      }
      catch( XMLStreamException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  /**
   * Returns all existing attributes plus one new attribute; a HashSet gives no particular order,
   * which does not matter for XML attributes.
   */
  private static Set<Attribute> addAttribute( Iterator<?> existingAttributes, String attributeName, String value,
      XMLEventFactory eventFactory ) {
    Set<Attribute> attrs = new HashSet<Attribute>();

    while( existingAttributes.hasNext() ) {
      Attribute attr = (Attribute)existingAttributes.next();
      attrs.add( attr );
    }
    Attribute createAttribute = eventFactory.createAttribute( attributeName, value );
    attrs.add( createAttribute );
    return attrs;
  }

  /**
   * Writes the recorded events in their recorded order, from the static-content start tag to its
   * end tag, in each recorded block.
   */
  private static void writePageStaticContent( XMLEventWriter eventWriter, List<XMLEvent> staticContentList )
      throws XMLStreamException {
    for( Iterator<XMLEvent> staticContentListIterator = staticContentList.iterator(); staticContentListIterator.hasNext(); ) {
      XMLEvent event = staticContentListIterator.next();
      eventWriter.add( event );
    }
  }

  /** {@inheritDoc} */
  @Override
  protected InputStream getXslStream( Properties params ) {
    // Boolean.parseBoolean gives true only for "true" in any case; a missing or other value
    // selects the default stylesheet.
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return TransformerXslUtil.getXslAsStream( TransformerXslUtil.getIdeDependentXslName( DEFAULT_9x_REPORT_XSL_FILE_PATH_PART ) );
    }
    return TransformerXslUtil.getXslAsStream( getDefaultReportXslFilePath() );
  }

  /** {@inheritDoc} */
  @Override
  protected String getXsltSystemId( Properties params ) {
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return TransformerXslUtil.getXsltSystemID(
        TransformerXslUtil.getIdeDependentXslName( DEFAULT_9x_REPORT_XSL_FILE_PATH_PART ) );
    }
    return TransformerXslUtil.getXsltSystemID( getDefaultReportXslFilePath() );
  }

  /**
   * Selects the identity stylesheet for the rendering pass by the same report_format_9x test.
   */
  private static InputStream getXslIdentityStreamData( Properties params ) {
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return TransformerXslUtil.getXslAsStream( IDENTITY_9x_FILE_PATH );
    }

    return TransformerXslUtil.getXslAsStream( IDENTITY_FILE_PATH );
  }

  /**
   * Selects the HTML-to-FO stylesheet by the same report_format_9x test.
   */
  private static InputStream getHTML2FOXslStream( Properties params ) {
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return TransformerXslUtil.getXslAsStream( HTML2FO_9x_FILE_PATH );
    }
    return TransformerXslUtil.getXslAsStream( HTML2FO_FILE_PATH );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return TRANSFORMER_ID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return Messages.PDF_TRANSFORMER_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IResultProvider getResultProvider() {
    // A new provider is created on each call, but each one receives the shared _tempFilesMap and
    // produces application/pdf output.
    FopResultProvider provider = new FopResultProvider( getContext(), "application/pdf", _tempFilesMap );
    return provider;
  }

  /**
   * SAX handler that collects id and name pairs from Author elements only while inside Authors,
   * matching on qualified names, and aborts the parse when Authors ends.
   */
  public final class AuthorReader extends DefaultHandler {

    private boolean _bCollectingAuthors = false;

    private final List<String> _authorsIds = new ArrayList<String>();
    private final List<String> _authors = new ArrayList<String>();

    @Override
    public void startElement( String uri, String localName, String name, Attributes attributes )
        throws SAXException {
      // Author elements outside an Authors element are ignored.
      if( "Authors".equals( name ) ) {
        _bCollectingAuthors = true;
      }
      else if( "Author".equals( name ) ) {
        if( _bCollectingAuthors ) {
          _authorsIds.add( attributes.getValue( "id" ) );
          _authors.add( attributes.getValue( "name" ) );
        }
      }
      super.startElement( uri, localName, name, attributes );
    }

    /**
     * Both getters copy into a new array, so later parsing does not change arrays already
     * returned.
     */
    public String[] getAuthorIds() {
      String[] asResult = new String[_authorsIds.size()];
      _authorsIds.toArray( asResult );
      return asResult;
    }

    public String[] getAuthorNames() {
      String[] asResult = new String[_authors.size()];
      _authors.toArray( asResult );
      return asResult;
    }

    @Override
    public void endElement( String uri, String localName, String name )
        throws SAXException {
      super.endElement( uri, localName, name );
      if( "Authors".equals( name ) ) {
        _bCollectingAuthors = false;
        // Ends the parse early; getDevelNames catches this exception and uses the authors
        // collected so far.
        throw new SAXInterruptException( "Parse done" );
      }
    }
  }

  /**
   * Creates a proxy writer that escapes text output for the PDF conversion.
   */
  @Override
  public Writer createEscapingWriterFor( Writer writer, String sEncoding )
      throws UnsupportedEncodingException {
    // Each writer Woodstox asks for wraps the given writer in an EscapingWriter; the encoding is
    // not used here.
    return new EscapingWriter( writer );
  }

  @Override
  public String getReportFileExt() {
    return PDF_FILE_EXTENSION;
  }

  /**
   * See {@link #createEscapingWriterFor(Writer, String)}.
   */
  @Override
  public Writer createEscapingWriterFor( OutputStream stream, String sEncoding ) throws UnsupportedEncodingException {
    // Streams are not escaped: the error is logged and a plain writer in the requested encoding is
    // returned.
    Logger.getLogger().error( "Unsupported escaping for output stream" );
    return new OutputStreamWriter( stream, Charset.forName( sEncoding ) );
  }

  /**
   * Escaping writer used by Woodstox for text and attribute values; it copies plain runs directly
   * and writes entities for the characters it checks.
   */
  private static final class EscapingWriter extends Writer {

    private final Writer _writer;

    public EscapingWriter( Writer writer ) {
      _writer = writer;
    }

    @Override
    public void close() throws IOException {
      // Closing or flushing with a null target does nothing.
      if( _writer != null ) {
        _writer.close();
      }
    }

    @Override
    public void flush() throws IOException {
      if( _writer != null ) {
        _writer.flush();
      }
    }

    @Override
    public void write( char[] aCharBuffer, int offset, int length ) throws IOException {
      // Works in runs: copy characters up to the next special character, write that character's
      // entity, skip past it and repeat. Example: "a<b" writes "a", then "&lt;", then "b".
      int i = offset;
      // length becomes the exclusive end index within aCharBuffer.
      length += offset;
      do {
        int start = i;
        char c = 0;
        for( ; i < length; i++ ) {

          c = aCharBuffer[i];
          if( c == '<' || c == '&' || c == '"' || c == '\u00A0' || c == '\u00A9' ) {
            break;
          }
        }

        final int outLen = i - start;
        if( outLen > 0 ) {
          _writer.write( aCharBuffer, start, outLen );
        }

        // When i reached the end, the scan found no special character and nothing more is written;
        // for a zero length the loop body runs once and writes nothing.
        if( i < length ) {
          if( c == '&' ) {
            _writer.write( "&amp;" );
          }
          else if( c == '"' ) {
            _writer.write( "&quot;" );
          }
          else if( c == '<' ) {
            _writer.write( "&lt;" );
          }
          else if( c == '\u00A0' ) { //non-breaking space
            _writer.write( "&#xA0;" );
          }
          else if( c == '\u00A9' ) {
            _writer.write( "&#xA0;" );
          }
        }
      }
      while( ++i < length );
    }
  }

  private static final class AuthorsInfo {
    private final String[] _sIds;
    private final String[] _sNames;

    private AuthorsInfo( String[] sIds, String[] sNames ) {
      _sIds = sIds;
      _sNames = sNames;
    }

    private String[] getAuthorsIds() {
      return _sIds;
    }

    private String[] getAuthors() {
      return _sNames;
    }
  }
}
