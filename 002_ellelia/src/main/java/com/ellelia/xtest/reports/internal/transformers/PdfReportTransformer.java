/*
 * Renders an XML results file to PDF through a chain of XSLT passes and returns the generated
 * report files. The transform method first applies the report stylesheet to produce an HTML file
 * in a temporary directory. createSinglePDFFile then turns that HTML into XSL-FO, and fixFOFile
 * rewrites the FO as a StAX event stream into a second temporary file. An identity transform with
 * a FOP result provider writes the PDF. When developer reports are enabled, authors are read from
 * the XML with a SAX handler, and each per-author HTML file found in the same temporary directory
 * goes through the same PDF chain.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.xml.IResultProvider;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.FontsUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.ReportInfo;
import com.ellelia.xtest.reports.internal.ReportsService;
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
import javax.xml.parsers.SAXParserFactory;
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
 * Generates PDF report from xml file.
 */
public final class PdfReportTransformer extends AbstractXsltReportTransformer implements EscapingWriterFactory {

  /**
   * Size of 1 MB.
   */
  private static final long MBYTE = 1024 * 1024;
  /**
   * Intuitive value for PDF breaking when memory is set to more than 1GB
   */
  private static final String BREAKING_OVER_MBYTE = "3000";
  /**
   * Intuitive value for PDF breaking when memory is set to less than 1GB
   */
  private static final String BREAKING_UNDER_MBYTE = "5000";

  /**
   * Map used to store tempFiles to delete
   */
  private final Map<String, File> _tempFilesMap = new HashMap<String, File>();

  /**
   * Shared by every author lookup. Each call to getDevelNames creates a new parser from it, so no
   * parser state is carried between parses.
   */
  private static final SAXParserFactory SAX_PARSER_FACTORY = createSaxParserFactory();
  /**
   * Service context used to create the temporary files and the FOP result provider.
   */
  private final IParasoftServiceContext _context;

  /**
   * The id of transformer.
   */
  public static final String TRANSFORMER_ID = "pdf"; //$NON-NLS-1$

  //Path to default report XSL stylesheet
  private static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_xml"; //$NON-NLS-1$
  /**
   * Compatibility variants like this one, and the html2fo and identity paths below, are chosen
   * instead of the defaults whenever the "report_format_9x" parameter parses as true.
   */
  private static final String DEFAULT_9x_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/internal/compatibility/xsl/main_xml"; //$NON-NLS-1$

  /** Path to xsl file that transofrms html to xsl-fo */
  public static final String HTML2FO_FILE_PATH = "/com/ellelia/xtest/reports/xsl/html2fo.xsl"; //$NON-NLS-1$
  public static final String HTML2FO_9x_FILE_PATH = "/com/ellelia/xtest/reports/internal/compatibility/xsl/html2fo.xsl"; //$NON-NLS-1$
  /** Path to identity xsl file. */
  public static final String IDENTITY_FILE_PATH = "/com/ellelia/xtest/reports/xsl/identity.xsl"; //$NON-NLS-1$
  public static final String IDENTITY_9x_FILE_PATH = "/com/ellelia/xtest/reports/internal/compatibility/xsl/identity.xsl"; //$NON-NLS-1$

  /**
   * Pdf file extension.
   */
  private static final String PDF_FILE_EXTENSION = "pdf"; //$NON-NLS-1$

  /**
   * To enforce a specific font use the 'pdf.font.name' system property.
   */
  private static final String PDF_FONT_NAME = "pdf.font.name"; //$NON-NLS-1$

  /**
   * Tags and attributes used by fixFOFile() method.
   */
  private static final String FO_TAG_PREFIX = "fo"; //$NON-NLS-1$
  /**
   * The "fo" prefix is baked into the local name of these two tags, so QNames built from them
   * carry no separate prefix and are written literally as "fo:block" and "fo:list-item-label".
   */
  private static final String FO_BLOCK_TAG = FO_TAG_PREFIX + ":block"; //$NON-NLS-1$
  private static final String FO_LIST_ITEM_LABEL_TAG = FO_TAG_PREFIX + ":list-item-label"; //$NON-NLS-1$
  private static final String END_INDENT_ATTR_VALUE = "label-end()"; //$NON-NLS-1$
  private static final String END_INDENT_ATTR = "end-indent"; //$NON-NLS-1$
  private static final String LIST_ITEM_BODY_TAG = "list-item-body"; //$NON-NLS-1$
  private static final String LIST_BLOCK_TAG = "list-block"; //$NON-NLS-1$
  private static final String LIST_ITEM_TAG = "list-item"; //$NON-NLS-1$
  private static final String TABLE_TAG = "table"; //$NON-NLS-1$
  private static final String TABLE_ROW_TAG = "table-row"; //$NON-NLS-1$
  private static final String PAGE_SEQUENCE_TAG = "page-sequence"; //$NON-NLS-1$
  private static final String STATIC_CONTENT_TAG = "static-content"; //$NON-NLS-1$
  private static final String EXTERNAL_GRAPHIC_TAG = "external-graphic"; //$NON-NLS-1$
  private static final String SRC_ATTR = "src"; //$NON-NLS-1$
  /**
   * Marker element in the generated FO, not an FO element itself. fixFOFile drops both its start
   * and end tags and splits the enclosing structure at its position.
   */
  private static final String BREAK_TABLE_TAG = "BREAK-TABLE"; //$NON-NLS-1$
  private static final String KEEP_WITH_PREVIOUS_WITHIN_PAGE_ATTR = "keep-with-previous.within-page"; //$NON-NLS-1$
  private static final String KEEP_WITHIN_PAGE_ATTR = "keep-together.within-page"; //$NON-NLS-1$

  /**
   * Constructs a pdf report transformer.
   */
  public PdfReportTransformer( IParasoftServiceContext context ) {
    // Hands the IDE-dependent default report stylesheet name to the superclass; getXslStream below
    // may still pick the compatibility stylesheet per call.
    super( TransformerUtil.getIdeDependentXslName( DEFAULT_REPORT_XSL_FILE_PATH_PART ) );
    _context = context;
  }

  /**
   * Creates the SAX parser factory with external entities disabled.
   */
  private static SAXParserFactory createSaxParserFactory() {
    // If disabling either entity feature fails, the problem is only logged and the factory is
    // still returned with whatever features it accepted.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
    } catch( ParserConfigurationException e ) {
      Logger.getLogger().warn( e );
    } catch( SAXException e ) {
      Logger.getLogger().warn( e );
    }
    return factory;
  }

  /**
   * The caller's Properties are never modified. All parameters set here, and those set later by
   * createSinglePDFFile and the developer-report step, go into the local copy.
   */
  @Override
  public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile )
  throws ReportException {
    Properties params = new Properties();
    PropertiesUtil.safeCopyProperties( originalParameters, params );
    TransformerFactory factory = getTransformerFactory();
    InputStream xslStream = getXslStream( params );
    String sSystemId = getXsltSystemId( params );
    String sTemporaryPath = null;
    String sTempDirPath = null;
    params.setProperty( "report_format_mode", PDF_FILE_EXTENSION );
    //nb of bytes to allocate
    long maxMemory = Runtime.getRuntime().maxMemory();
    // Both values come from the JVM's maximum heap. For example, a 512 MB heap yields "5000" for
    // each, and a 2 GB heap yields "3000".
    params.setProperty( "breakingThreshold", getBreakingThreashold( maxMemory ) );
    params.setProperty( "breakingSize", getBreakingSize( maxMemory ) );
    try {
      ResultsXSLTVMInitializer initializer = new ResultsXSLTVMInitializer();
      /*
       * Creates a temporary results file deleted on Java exit.
       */
      File tempHTMLFile = FileUtil.createTempFileDeletedOnExit( _context, "report", ".html" );
      //save these for creating developer reports
      sTemporaryPath = tempHTMLFile.getAbsolutePath();
      // The parent directory is kept because the first transform writes its images and any
      // per-author HTML files there, and generateDeveloperReports later looks them up in the same
      // directory.
      sTempDirPath = tempHTMLFile.getParent();

      //make xml-fo.xml and all related pictures in the same work directory
      TransformerXslUtil.setOutputDirParameter( params, sTempDirPath );
      // First pass: report stylesheet to HTML. Any transform, parse or I/O failure aborts the
      // whole report as a ReportException before any PDF is written.
      XMLUtil.xsltTransform( sXmlDocFileName, xslStream, sTemporaryPath, factory, params, sSystemId, null, initializer );
    } catch( TransformerException | SAXException | ParserConfigurationException te ) {
      throw new ReportException( te );
    } catch( IOException ioe ) {
      throw new ReportException( ioe );
    } finally {
      IOUtils.close( xslStream );
    }

    // Create the pdf file
    createSinglePDFFile( sTemporaryPath, reportFile, params, sSystemId, factory );
    // No image files are reported for PDF, so the same empty array is shared by the main report
    // and every developer report.
    File[] aImgFiles = new File[0];
    ReportGenerationResult result = new ReportGenerationResult( new ReportInfo( reportFile, aImgFiles ) );
    // The developer-report flag is read from the copied parameters, so it reflects the value the
    // caller passed in.
    String sDevReports = params.getProperty( "report.developer_reports" );
    if( ReportSettings.isDevReportsEnabled( sDevReports ) ) {
      generateDeveloperReports( sXmlDocFileName, params, reportFile, factory, sSystemId, sTempDirPath, aImgFiles, result );
    }
    return result;
  }

  /**
   * Expects the first transform to have written one HTML file per author into sTempDirPath. Each
   * one found is converted to a PDF beside reportFile and added to result under the author's name.
   */
  private void generateDeveloperReports( String sXmlDocFileName, Properties params, File reportFile, TransformerFactory factory, String sSystemId, String sTempDirPath, File[] aImgFiles, ReportGenerationResult result ) throws ReportException {
    String sDevPrefix = ReportsUtil.getDevReportsPrefix( FileUtil.getNoExtensionName( reportFile ) );
    // An explicit "dev_reports_prefix" parameter replaces the prefix derived from the report file
    // name.
    if( params.containsKey( "dev_reports_prefix" ) ) {
      sDevPrefix = params.getProperty( "dev_reports_prefix" );
    }
    // A null prefix means file names consist of the author id alone.
    boolean bIsDevPrefix = (sDevPrefix != null);
    // Get authors names and their ids.
    AuthorsInfo authorsInfo = getDevelNames( new File( sXmlDocFileName ) );
    // Both arrays come from parallel lists filled together in AuthorReader, so index i pairs an id
    // with its name.
    String[] asAuthorIds = authorsInfo.getAuthorsIds();
    String[] asAuthors = authorsInfo.getAuthors();
    String[] asTempHtmlDevelopersReports = new String[asAuthorIds.length];
    String[] asFinalDevelopersReports = new String[asAuthorIds.length];
    if( sTempDirPath != null ) {
      for( int i = 0; i < asAuthorIds.length; i++ ) {
        // Example: prefix "rep_" and id "a1" give "rep_a1.html" in the temporary directory and
        // "rep_a1.pdf" in the report file's directory.
        String sHtmlReportFileName = (bIsDevPrefix ? sDevPrefix : "") + asAuthorIds[i] + ".html";
        String sPdfReportFileName = (bIsDevPrefix ? sDevPrefix : "") + asAuthorIds[i] + "." + PDF_FILE_EXTENSION;
        asTempHtmlDevelopersReports[i] = sTempDirPath + File.separator + sHtmlReportFileName;
        asFinalDevelopersReports[i] = reportFile.getParent() + File.separator + sPdfReportFileName;
      }

      for( int i = 0; i < asTempHtmlDevelopersReports.length; i++ ) {
        File tempHtmlDeveloperReport = new File( asTempHtmlDevelopersReports[i] );
        if( tempHtmlDeveloperReport.exists() ) {
          //create a standard java File here

          File outputPDFFile = new File( asFinalDevelopersReports[i] );
          // An existing read-only PDF is not overwritten. A free name derived from it is used
          // instead, and that name is the one recorded in the result.
          if( outputPDFFile.exists() && !FileUtil.canWrite( outputPDFFile ) ) {
            Logger.getLogger().debug( "Default developer report file " +
                                      outputPDFFile +
                                      " is not writable" );
            outputPDFFile = ReportsUtil.getFreeFileName( outputPDFFile );
            Logger.getLogger().debug( "Using developer report file: " +
                                      outputPDFFile );
          }
          createSinglePDFFile( asTempHtmlDevelopersReports[i], outputPDFFile, params, sSystemId, factory );
          result.addDeveloperReport( asAuthors[i],
                                     new ReportInfo( outputPDFFile, aImgFiles ) );
          // The per-author HTML is removed once its PDF is produced; the main HTML file is left
          // for deletion on exit.
          tempHtmlDeveloperReport.delete();
        } else {
          Logger.getLogger().debug( "Developer report not found:" +
                                    asTempHtmlDevelopersReports[i] );
        }
      }
    }
  }

  /**
   * Any parse failure is only logged, and the authors collected up to that point are returned;
   * with none, no developer reports are produced.
   */
  private AuthorsInfo getDevelNames( File xmlDocFile ) {
    AuthorReader authorReader = new AuthorReader();
    try {
      SAXParser parser = SAX_PARSER_FACTORY.newSAXParser();
      // AuthorReader throws SAXInterruptException as soon as the Authors element closes, so
      // parsing stops early and the rest of the file is never read.
      parser.parse( xmlDocFile, authorReader );
    } catch( SAXInterruptException e ) {
      // SAXInterruptException when author list was found, don't log
    } catch( SAXException e ) {
      Logger.getLogger().error( e );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    } catch( ParserConfigurationException e ) {
      Logger.getLogger().error( e );
    }
    String[] asAuthorIds = authorReader.getAuthorIds();
    String[] asAuthors = authorReader.getAuthorNames();
    return new AuthorsInfo( asAuthorIds, asAuthors );
  }

  /**
   * Generate complete pdf file
   * @param sXMLFileToTransformPath
   * @param outputPDFFile
   * @param params
   * @param sSystemId
   * @param factory
   * @throws ReportException
   */
  private void createSinglePDFFile( String sXMLFileToTransformPath, File outputPDFFile, Properties params,
                                    String sSystemId, TransformerFactory factory )
  throws ReportException {

    // Create an xml-fo file
    InputStream xslStream = getHTML2FOXslStream( params );
    // Second pass: HTML to XSL-FO, written to a temporary file that a later step rewrites.
    String sTemporaryFoPath = null;
    try {
      File tempFOFile = FileUtil.createTempFileDeletedOnExit( _context, "xml-fo", ".xml" );
      sTemporaryFoPath = tempFOFile.getAbsolutePath();
      // "Arial" is the fallback that stays in place when no override is set, the display language
      // is not Japanese, Chinese or Korean, and the configured default font is null.
      params.setProperty( "fontfamily", "Arial" );
      String sOverriddenFontName = System.getProperty( PDF_FONT_NAME );
      // A property made of only whitespace counts as unset. A non-blank value is used as given,
      // untrimmed, and takes priority over every language-based choice.
      boolean bOverriddenFont = sOverriddenFontName != null && sOverriddenFontName.trim().length() > 0;
      if( !bOverriddenFont ) {
        if( ULocale.checkDisplayLanguage( Locale.JAPANESE.getLanguage() ) ) {
          params.setProperty( "fontfamily", "sazanami" ); //$NON-NLS-1$ //$NON-NLS-2$
        } else if( ULocale.checkDisplayLanguage( Locale.CHINESE.getLanguage() ) ) {
          params.setProperty( "fontfamily", "fireflysung" ); //$NON-NLS-1$ //$NON-NLS-2$
        } else if( ULocale.checkDisplayLanguage( Locale.KOREAN.getLanguage() ) ) {
          params.setProperty( "fontfamily", "batang" ); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
          //reading font name from configuration file
          String sFontFamily = FontsUtil.getDefaultFontFamily();
          if( sFontFamily != null ) {
            params.setProperty( "fontfamily", sFontFamily );
          }
        }
      } else {
        params.setProperty( "fontfamily", sOverriddenFontName );
        Logger.getLogger().debug( "Using overridden font name for PDF: " + sOverriddenFontName );
      }

      // The temporary FO path is set before this call, so it is non-null whenever the code below
      // runs; any failure here throws instead.
      XMLUtil.xsltTransform( sXMLFileToTransformPath, xslStream, sTemporaryFoPath, factory, params, sSystemId, null,
                             new ResultsXSLTVMInitializer() );
    } catch( TransformerException | SAXException | ParserConfigurationException te ) {
      throw new ReportException( te );
    } catch( IOException ioe ) {
      throw new ReportException( ioe );
    } finally {
      IOUtils.close( xslStream );
    }

    // The output stream is reopened on the identity stylesheet for the final pass, which reads the
    // rewritten FO file.
    String sOutputPDFReportPath = outputPDFFile.getAbsolutePath();

    // Transform fixed xsl:fo file to a pdf file
    xslStream = getXslIdentityStreamData( params );
    IResultProvider provider = getResultProvider();
    try {
      File tempFOFileFixed = FileUtil.createTempFileDeletedOnExit( _context, "xml-fo-fixed", ".xml" );
      String sTemporaryFoFixedPath = tempFOFileFixed.getAbsolutePath();
      // fixFOFile only logs XML stream and I/O errors, so the identity transform then reads
      // whatever was written to the rewritten FO file up to that point.
      fixFOFile( sTemporaryFoPath, sTemporaryFoFixedPath );
      // The FOP result provider makes the identity transform render the FO into PDF at the output
      // path, not plain XML.
      XMLUtil.xsltTransform( sTemporaryFoFixedPath, xslStream, sOutputPDFReportPath, factory, params, sSystemId, provider,
                             new ResultsXSLTVMInitializer() );

    } catch( TransformerException te ) {
      throw new ReportException( te );
    } catch( IOException ioe ) {
      throw new ReportException( ioe );
    } catch( Throwable thr ) {
      // Catching Throwable also wraps runtime errors raised while rewriting the FO file, such as
      // an empty-stack error from an unmatched break marker.
      throw new ReportException( thr );
    } finally {
      IOUtils.close( xslStream );
    }
  }

  /**
   * Checks the same three display languages that createSinglePDFFile uses to pick a built-in font
   * family.
   */
  public static boolean useEmbeddedFonts() {
    return ULocale.checkDisplayLanguage( Locale.JAPANESE.getLanguage() ) || ULocale.checkDisplayLanguage( Locale.CHINESE.getLanguage() )
           || ULocale.checkDisplayLanguage( Locale.KOREAN.getLanguage() );
  }

  /**
   * The cut-off is 1000 × 1,048,576 = 1,048,576,000 bytes: heaps below it get
   * BREAKING_UNDER_MBYTE, and anything at or above it gets BREAKING_OVER_MBYTE.
   */
  private static String getBreakingSize( long maxMemory ) {
    if( maxMemory < 1000 * MBYTE ) {
      return BREAKING_UNDER_MBYTE;
    }
    return BREAKING_OVER_MBYTE;
  }

  /**
   * Same rule and cut-off as getBreakingSize, so both parameters always receive the same value.
   */
  private static String getBreakingThreashold( long maxMemory ) {
    if( maxMemory < 1000 * MBYTE ) {
      return BREAKING_UNDER_MBYTE;
    }
    return BREAKING_OVER_MBYTE;
  }

  /**
   * Rewrites the xml-fo file: normalizes image paths, adds keep priorities,
   * splits tables at break markers and repeats page static content.
   * @param temporaryFoPath Path to xml-fo file.
   * @param temporaryFoFixedPath Path to fixed xml file.
   */
  private void fixFOFile( String temporaryFoPath, String temporaryFoFixedPath ) {
    XMLEventWriter eventWriter = null;
    XMLEventReader eventReader = null;
    boolean bCollectingPageStaticContent = false;
    InputStreamReader mainStreamReader = null;
    OutputStreamWriter osw = null;
    XMLInputFactory factory = STAXUtil.getInputFactory();
    XMLOutputFactory outputFactory = STAXUtil.getOutputFactory();
    // For a Japanese UI language this transformer becomes the text and attribute escaper, which
    // requires the output factory to be a WstxOutputFactory.
    if( ULocale.getLanguage().equals( Locale.JAPANESE.getLanguage() ) ) {
      ((WstxOutputFactory)outputFactory).setProperty( "org.codehaus.stax2.attrValueEscaper", this ); //$NON-NLS-1$
      ((WstxOutputFactory)outputFactory).setProperty( "org.codehaus.stax2.textEscaper", this ); //$NON-NLS-1$
    }
    XMLEventFactory eventFactory = STAXUtil.getEventFactory();

    try {
      osw = UIO.newOutputStreamWriter( new File( temporaryFoFixedPath ), EncodingUtil.getEncodingForReports(), true );
      eventWriter = outputFactory.createXMLEventWriter( osw );
      mainStreamReader = UIO.newInputStreamReader( new File( temporaryFoPath ), EncodingUtil.getEncodingForReports(),
                                                   true );
      eventReader = factory.createXMLEventReader( mainStreamReader );
      // Mirrors the open-element path of the output. It holds every written start tag not yet
      // closed, so a break marker can close and reopen them in order; break markers themselves are
      // never pushed.
      Stack<StartElement> stack = new Stack<StartElement>();
      List<XMLEvent> staticContentList = new ArrayList<XMLEvent>();
      // Depth of nested list-block elements; tables and rows get a keep priority only while it is
      // positive.
      int isInsideListTree = 0;
      // Decremented on each keep attribute added and incremented on the matching end tag, so
      // deeper nesting gets lower priority. Example: a list-item gets 100, a table inside a list
      // gets 99, and its row gets 98. Written values never go below 1.
      int keepWithinPagePriority = 100;
      while( eventReader.hasNext() ) {
        XMLEvent event = eventReader.nextEvent();
        if( event == null ) {
          break;
        }
        if( event.getEventType() == XMLStreamConstants.START_ELEMENT ) {
          //Do special processing for some tags here
          StartElement startElement = event.asStartElement();
          QName startElementName = startElement.getName();
          String startElementLocalPart = startElementName.getLocalPart();
          // The image start element is rebuilt with a normalized src, keeping its other
          // attributes.
          if( EXTERNAL_GRAPHIC_TAG.equals( startElementLocalPart ) ) {
            Set<Attribute> attrSet = new HashSet<Attribute>();
            Iterator<?> iter = startElement.getAttributes();
            while( iter.hasNext() ) {
              Attribute attr = (Attribute)iter.next();
              if( SRC_ATTR.equals( attr.getName().getLocalPart() ) ) {
                String value = attr.getValue();
                // Normalize 'file:/' URIs to the 'file:///' form.
                String uri = new File( value ).toURI().toString();
                if( uri.startsWith( "file:/" ) && !uri.startsWith( "file:///" ) ) {
                  uri = "file:///" + uri.substring( 6 );
                }
                attr = eventFactory.createAttribute( SRC_ATTR, uri );
              }
              attrSet.add( attr );
            }
            // The rebuilt element passes no namespace declarations, and the rebuilt start tag is
            // what gets pushed on the stack.
            event = eventFactory.createStartElement( new QName( null, EXTERNAL_GRAPHIC_TAG, FO_TAG_PREFIX ), attrSet.iterator(),
                                                     null );
          } else if( LIST_BLOCK_TAG.equals( startElementLocalPart ) ) {
            isInsideListTree++;
          } else if( TABLE_ROW_TAG.equals( startElementLocalPart ) ) {
            if( isInsideListTree > 0 ) {
              // Tables and rows outside any list-block are passed through unchanged and do not
              // touch the priority counter.
              String priority = keepWithinPagePriority > 1 ? Integer.toString( keepWithinPagePriority )
                                                          : Integer.toString( 1 );
              Set<Attribute> attrs = addAttribute( startElement.getAttributes(), KEEP_WITHIN_PAGE_ATTR, priority,
                                                   eventFactory );
              event = eventFactory.createStartElement( new QName( null, TABLE_ROW_TAG, FO_TAG_PREFIX ), attrs.iterator(),
                                                       null );
              keepWithinPagePriority--;
            }
          } else if( TABLE_TAG.equals( startElementLocalPart ) ) {
            if( isInsideListTree > 0 ) {
              String priority = keepWithinPagePriority > 1 ? Integer.toString( keepWithinPagePriority )
                                                          : Integer.toString( 1 );
              Set<Attribute> attrs = addAttribute( startElement.getAttributes(), KEEP_WITHIN_PAGE_ATTR, priority,
                                                   eventFactory );
              event = eventFactory.createStartElement( new QName( null, TABLE_TAG, FO_TAG_PREFIX ), attrs.iterator(), null );
              keepWithinPagePriority--;
            }
          } else if( LIST_ITEM_TAG.equals( startElementLocalPart ) ) {
            // Every list-item gets a keep-with-previous priority, inside or outside a list-block,
            // and its end tag always restores the counter.
            String priority = keepWithinPagePriority > 1 ? Integer.toString( keepWithinPagePriority )
                                                        : Integer.toString( 1 );
            Set<Attribute> attrs = addAttribute( startElement.getAttributes(), KEEP_WITH_PREVIOUS_WITHIN_PAGE_ATTR, priority,
                                                 eventFactory );
            event = eventFactory.createStartElement( new QName( null, LIST_ITEM_TAG, FO_TAG_PREFIX ), attrs.iterator(), null );
            keepWithinPagePriority--;
          } else if( BREAK_TABLE_TAG.equals( startElementLocalPart ) ) {
            // A break marker must appear inside a page-sequence, because elements are popped until
            // one is found; an empty stack before that throws EmptyStackException.
            StartElement elementToClose = stack.pop();
            // close all parent nodes (which can be nested tables)
            Stack<StartElement> tempStack = new Stack<StartElement>();
            // Each closed element is recorded so it can be reopened with its original attributes
            // in the same order.
            while( elementToClose != null ) {
              tempStack.push( elementToClose );
              eventWriter.add( eventFactory.createEndElement( elementToClose.getName(), null ) );
              if( PAGE_SEQUENCE_TAG.equals( elementToClose.getName().getLocalPart() ) ) {
                break;
              }
              elementToClose = stack.pop();
            }

            // reopen nested tables

            while( !tempStack.isEmpty() ) {
              // Popping tempStack reverses the closing order, so elements reopen outermost first,
              // starting with the page-sequence, and are pushed back onto the main stack.
              StartElement elementToOpen = tempStack.pop();
              stack.push( elementToOpen );
              // A reopened list-item-body needs a sibling label in the new list-item, so an empty
              // label with end-indent label-end() is written first.
              if( LIST_ITEM_BODY_TAG.equals( elementToOpen.getName().getLocalPart() ) ) {
                // A reopened list-item-body is preceded by an empty list-item-label
                Attribute attr = eventFactory.createAttribute( END_INDENT_ATTR, END_INDENT_ATTR_VALUE );
                Set<Attribute> attrSet = new HashSet<Attribute>();
                attrSet.add( attr );
                eventWriter.add( eventFactory.createStartElement( new QName( null, FO_LIST_ITEM_LABEL_TAG ), attrSet.iterator(),
                                                                  null ) );
                eventWriter.add( eventFactory.createStartElement( new QName( null, FO_BLOCK_TAG ), null, null ) );
                eventWriter.add( eventFactory.createEndElement( new QName( null, FO_BLOCK_TAG ), null ) );
                eventWriter.add( eventFactory.createEndElement( new QName( null, FO_LIST_ITEM_LABEL_TAG ), null ) );
              } else if( PAGE_SEQUENCE_TAG.equals( elementToOpen.getName().getLocalPart() ) ) {
                // The page-sequence is written before its recorded static content, and the
                // continue keeps it from being written twice.
                eventWriter.add( elementToOpen );
                writePageStaticContent( eventWriter, staticContentList );
                continue;
              }
              eventWriter.add( elementToOpen );
            }
            // The marker's own start tag is neither written nor pushed.
            continue;
          } else if( PAGE_SEQUENCE_TAG.equals( startElementLocalPart ) ) {
            // Static content recorded for an earlier page-sequence must not be replayed in a later
            // one.
            staticContentList.clear();
          } else if( STATIC_CONTENT_TAG.equals( startElementLocalPart ) ) {
            bCollectingPageStaticContent = true;
          }
          // Everything from a static-content start up to its end, inclusive, is recorded so it can
          // be written again after each page-sequence reopened by a break; the list is cleared at
          // each page-sequence start, so only the current sequence's blocks are replayed.
          if( bCollectingPageStaticContent ) {
            staticContentList.add( event );
          }
          // Every written start element is pushed, including rebuilt ones, so the end-element
          // branch can pop one entry per end tag.
          stack.push( event.asStartElement() );
          eventWriter.add( event );
        } else if( event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
          EndElement endElement = event.asEndElement();
          QName endElementName = endElement.getName();
          String endElementLocalPart = endElementName.getLocalPart();

          // Skipped before the pop, since the marker's start tag was never pushed.
          if( BREAK_TABLE_TAG.equals( endElementLocalPart ) ) {
            continue;
          } else if( LIST_BLOCK_TAG.equals( endElementLocalPart ) ) {
            isInsideListTree--;
          } else if( TABLE_TAG.equals( endElementLocalPart ) ||
                     TABLE_ROW_TAG.equals( endElementLocalPart ) ) {
            if( isInsideListTree > 0 ) {
              // The depth check mirrors the start-tag branch, so a priority is restored only when
              // it was consumed.
              keepWithinPagePriority++;
            }
          } else if( LIST_ITEM_TAG.equals( endElementLocalPart ) ) {
            // Restores the priority taken by the matching list-item start.
            keepWithinPagePriority++;
          }
          if( bCollectingPageStaticContent ) {
            staticContentList.add( event );
          }
          if( STATIC_CONTENT_TAG.equals( endElementLocalPart ) ) {
            bCollectingPageStaticContent = false;
          }
          // Assumes well-formed input in which every end tag matches a pushed start.
          stack.pop();
          eventWriter.add( event );
        } else {
          if( bCollectingPageStaticContent ) {
            staticContentList.add( event );
          }
          eventWriter.add( event );
        }
      }
    } catch( XMLStreamException e ) {
      // Stream errors are logged, not rethrown; the finally block still closes writer, reader and
      // their streams.
      Logger.getLogger().warn( e );
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    } finally {
      // The event writer is closed before its underlying stream, and the reader before its stream.
      try {
        if( eventWriter != null ) {
          eventWriter.close();
        }
        IOUtils.close( osw );
        if( eventReader != null ) {
          eventReader.close();
        }
        IOUtils.close( mainStreamReader );
      } catch( XMLStreamException e1 ) {
        Logger.getLogger().warn( e1 );
      }
    }
  }

  /**
   * Copies the existing attributes and adds the given attribute.
   * @param existingAttributes Source attributes.
   * @param attributeName Name of the attribute to add.
   * @param value Value of the attribute to add.
   * @param eventFactory Factory used to create the attribute.
   * @return Newly created {@link Attribute}s. 
   */
  private static Set<Attribute> addAttribute( Iterator<?> existingAttributes, String attributeName, String value,
                                              XMLEventFactory eventFactory ) {
    // The added attribute is placed in a HashSet along with the existing ones, so output attribute
    // order is not preserved.
    Set<Attribute> attrs = new HashSet<Attribute>();
    // preserve existing attributes

    while( existingAttributes.hasNext() ) {
      Attribute attr = (Attribute)existingAttributes.next();
      attrs.add( attr );
    }

    // add new attribute
    Attribute createAttribute = eventFactory.createAttribute( attributeName, value );
    attrs.add( createAttribute );
    return attrs;
  }

  /**
   * Repeat page static content for every page sequence.
   * @param eventWriter Writer to write page static content.
   * @param staticContentList Stores page static content elements.
   * @throws XMLStreamException Exception occurred when writing static content for every page.
   */
  private static void writePageStaticContent( XMLEventWriter eventWriter, List<XMLEvent> staticContentList )
  throws XMLStreamException {
    // Replays the recorded events in their original order, start and end tags of each
    // static-content block included.
    Iterator<XMLEvent> staticContentListIterator = staticContentList.iterator();
    while( staticContentListIterator.hasNext() ) {
      XMLEvent event = staticContentListIterator.next();
      eventWriter.add( event );
    }
  }

  @Override
  protected InputStream getXslStream( Properties params ) {
    // Boolean.parseBoolean treats only "true" in any letter case as true; a missing or other value
    // selects the default stylesheet.
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return getXslAsStream( TransformerUtil
        .getIdeDependentXslName( DEFAULT_9x_REPORT_XSL_FILE_PATH_PART ) );
    } else {
      return getXslAsStream( getDefaultReportXslFilePath() );
    }
  }

  @Override
  protected String getXsltSystemId( Properties params ) {
    // Must make the same choice as getXslStream so relative includes resolve against the
    // stylesheet actually loaded.
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return getXsltSystemID( null,
                              TransformerUtil.getIdeDependentXslName( DEFAULT_9x_REPORT_XSL_FILE_PATH_PART ) );
    }
    return getXsltSystemID( null, getDefaultReportXslFilePath() );
  }

  /**
   * Gets the identity xsl stream.
   * @return the identity xsl stream.
   */
  private InputStream getXslIdentityStreamData( Properties params ) {
    // Uses the same compatibility switch, so the final pass matches the stylesheets chosen for the
    // earlier passes.
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return getXslAsStream( IDENTITY_9x_FILE_PATH );
    } else {
      return getXslAsStream( IDENTITY_FILE_PATH );
    }
  }

  /**
   * Gets the html2fo xsl stream.
   * @return the html2fo xsl stream.
   */
  private InputStream getHTML2FOXslStream( Properties params ) {
    // Uses the same compatibility switch as getXslStream.
    String sReportFormat9x = params.getProperty( "report_format_9x" );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bReportFormat9x ) {
      return getXslAsStream( HTML2FO_9x_FILE_PATH );
    } else {
      return getXslAsStream( HTML2FO_FILE_PATH );
    }
  }

  @Override
  public String getId() {
    return TRANSFORMER_ID;
  }

  @Override
  public String getDisplayName() {
    return Messages.PDF_TRANSFORMER_NAME;
  }

  @Override
  public IResultProvider getResultProvider() {
    // A new provider is created per call, but all of them share _tempFilesMap.
    FopResultProvider provider = new FopResultProvider( _context, "application/pdf", _tempFilesMap ); //$NON-NLS-1$
    return provider;
  }

  /**
   * SAX Handler for collecting authors.
   */
  public final class AuthorReader extends DefaultHandler {

    /**
     * True only between the start and end of an Authors element, so Author elements elsewhere are
     * ignored.
     */
    private boolean _bCollectingAuthors = false;
    private final List<String> _authorsIds = new ArrayList<String>();
    private final List<String> _authors = new ArrayList<String>();

    @Override
    public void startElement( String uri, String localName, String name, Attributes attributes )
      throws SAXException {
      // Compares the qualified name, so a prefixed Authors or Author tag would not match.
      if( "Authors".equals( name ) ) {
        _bCollectingAuthors = true;
      } else if( "Author".equals( name ) && _bCollectingAuthors ) {
        // Id and name are added together, which keeps the two lists the same length.
        _authorsIds.add( attributes.getValue( "id" ) );
        _authors.add( attributes.getValue( "name" ) );
      }
      super.startElement( uri, localName, name, attributes );
    }

    /**
     * Gets report authors ids.
     * @return Array of authors ids.
     */
    public String[] getAuthorIds() {
      String[] asResult = new String[_authorsIds.size()];
      _authorsIds.toArray( asResult );
      return asResult;
    }

    /**
     * Gets report authors.
     * @return Array of authors.
     */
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
        // Stops parsing on purpose once the list is complete; getDevelNames catches this without
        // logging.
        throw new SAXInterruptException( "Parse done" );
      }
    }

  }

  /**
   * Creates the escaping writer set on the {@link XMLOutputFactory} as text and attribute escaper.
   * @return stream escaping writer to support Japanese in pdf files.
   */
  @Override
  public Writer createEscapingWriterFor( Writer writer, String sEncoding )
    throws UnsupportedEncodingException {
    // Every chunk of text or attribute value passed through the wrapped writer is escaped by
    // EscapingWriter.
    return new EscapingWriter( writer );
  }

  @Override
  public Writer createEscapingWriterFor( OutputStream stream, String sEncoding )
    throws UnsupportedEncodingException {
    // Output-stream targets are not escaped: a plain writer is returned, and Charset.forName
    // throws on an unknown encoding name.
    Logger.getLogger().error( "Unsupported escaping for output stream" );
    return new OutputStreamWriter( stream, Charset.forName( sEncoding ) );
  }

  /**
   * Escaping writer to support Japanese in pdf files.
   * @see #createEscapingWriterFor(Writer, String)
   */
  private static final class EscapingWriter extends Writer {
    /**
     * Receives the escaped output; close and flush are forwarded to it only when it is non-null.
     */
    private final Writer _writer;

    public EscapingWriter( Writer writer ) {
      _writer = writer;
    }

    @Override
    public void close() throws IOException {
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
    public void write( char aCharBuffer[], int offset, int length )
      throws IOException {
      // length is turned into an end index so the scan can compare index against it directly.
      int index = offset;
      length += offset;
      do {
        int start = index;
        char character = '\0';
        for( ; index < length; index++ ) {
          character = aCharBuffer[index];
          // Only these five characters are replaced; everything else, including '>' and other
          // non-ASCII characters, is written unchanged.
          if( character == '<' || character == '&' || character == '"' || character == '\u00A0' || character == '\u00A9' ) {
            break;
          }
        }

        int outLen = index - start;
        if( outLen > 0 ) {
          _writer.write( aCharBuffer, start, outLen );
        }
        // The continue jumps to the loop condition, where ++index moves past the replaced
        // character. Example: "a&b" writes "a", then "&amp;", then "b". An empty range writes
        // nothing and exits after one pass.
        if( index >= length ) {
          continue;
        }
        if( character == '&' ) {
          _writer.write( "&amp;" );
          continue;
        }
        if( character == '"' ) {
          _writer.write( "&quot;" );
          continue;
        }
        if( character == '<' ) {
          _writer.write( "&lt;" );
          continue;
        }
        if( character == '\u00A0' ) {
          _writer.write( "&#xA0;" );
          continue;
        }
        if( character == '\u00A9' ) {
          _writer.write( "&#xA9;" );
        }
      } while( ++index < length );
    }
  }

  /**
   * Holder for report authors names and ids.
   */
  private static final class AuthorsInfo {

    /**
     * Parallel arrays: _sIds[i] and _sNames[i] describe the same author.
     */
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

  @Override
  public String getReportFileExt() {
    // The same extension is used for the main report and every developer report file name.
    return PDF_FILE_EXTENSION;
  }
}
