package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.IResultProvider;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.fonts.FontCache;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.xml.sax.SAXException;

/**
 * Implementation for FOP library to generate PDF report from xml input.
 *
 */
public class FopResultProvider implements IResultProvider, ResourceResolver {

  private final IParasoftServiceContext _context;

  //the mime type, defaults to PDF but can be overriden in constructor to use an alternate type
  private String _mimeType = null;

  //a fop resolver wrapper, all methods delegated to this one but one
  private final ResourceResolver _fopResolver = ResourceResolverFactory.createDefaultResourceResolver();

  //keep track of temp files where fop fonts are copied, so they can be cleared during cleanup
  private final Map<String, File> _tempFilesMap;

  //the pdf source resolution used by fop
  private static final int PDF_RESOLUTION = 116;

  //where fop config xml is located
  private static final String XSL_CONFIG_FILE_PATH = "/com/ellelia/xtest/reports/xsl/";

  //where fop config xml is located with embedded fonts settings
  private static final String EMBED_FONTS_XSL_CONFIG_FILE_PATH = XSL_CONFIG_FILE_PATH + "fop_config.xml";

  //where automatic fop config xml is located (no specific fonts required, use fop detection)
  private static final String AUTO_XSL_CONFIG_FILE_PATH = XSL_CONFIG_FILE_PATH + "fop_config_auto.xml";

  //sample embedded font, used to verify fop embedded fonts availability
  private static final String SAMPLE_EMBEDDED_FONT_PATH = "/com/ellelia/xtest/reports/fonts/sazanami-gothic.ttf";

  //name of the fop base directory inside the reports storage dir
  private static final String DEFAULT_BASE_DIR_NAME = "fop";

  /**
   * Default result provider constructor that uses application/pdf as
   * output type.
   * Creates instances for mime type and temp files list.
   *
   * @param context services context
   */
  public FopResultProvider( IParasoftServiceContext context ) {
    _context = context;
    _mimeType = "application/pdf";
    _tempFilesMap = new HashMap<String, File>();
  }

  /**
   * Result provider constructor that uses a caller defined mime type. Use this
   * in situations where an alternate PDF type is required (e.g. PS) rather than
   * the default PDF output.
   *
   * @param context     services context
   * @param mimeType    used in configuring the Fop transformation with the output
   *                    type
   * @param filesMap    a map which keeps track of temp files generated when resolver
   *                    is resolving fonts. This map can be retrieved to delete these
   *                    temporary files after generation
   */
  public FopResultProvider( IParasoftServiceContext context, String mimeType, Map<String, File> filesMap ) {
    _context = context;
    _mimeType = mimeType;
    _tempFilesMap = filesMap;
  }

  /**
   * Gets a Result that describes XSLT Transformer output to the given stream.
   *
   * @param out the output stream to send the generated PDF to
   * @return the configured Result from the fop transformer
   */
  @Override
  public Result getResult( OutputStream out ) {

    Result result = null;
    try {

      // A null factory means no config resource was found, and the caller then gets a null Result.
      FopFactory factory = buildFopFactory();
      if ( factory == null ) {
        return null;
      }

      //disable fop font cache if the default cache file is not writable
      File defaultCacheFile = FontCache.getDefaultCacheFile( true );
      if ( defaultCacheFile == null ) {
        factory.getFontManager().disableFontCache();
        Logger.getLogger().debug( "Turning off fop font cache, file is null" );
      }
      else {
        // The file is created first so that canWrite reflects the real file; if it cannot be
        // written, caching is turned off instead of failing.
        try {
          defaultCacheFile.createNewFile();
        }
        catch ( IOException ioe ) {
          Logger.getLogger().debug( "Could not create fop font cache file:" + defaultCacheFile );
        }
        if ( !defaultCacheFile.canWrite() ) {
          factory.getFontManager().disableFontCache();
          Logger.getLogger().debug( "Turning off fop font cache, file is not writable:" + defaultCacheFile );
        }
        else {
          Logger.getLogger().debug( "Using fop default font cache file" + defaultCacheFile );
        }
      }

      Fop fop = factory.newFop( _mimeType, out );
      //reduce memory use during the transformation
      fop.getUserAgent().setConserveMemoryPolicy( true );
      result = new SAXResult( fop.getDefaultHandler() );
    }
    catch ( FOPException e ) {
      Logger.getLogger().error( "Could not create SAXResult instance: " + e.getMessage() );
    }
    catch ( ConfigurationException ce ) {
      Logger.getLogger().error( ce );
    }
    catch ( SAXException saxex ) {
      Logger.getLogger().error( saxex );
    }
    catch ( IOException ioex ) {
      Logger.getLogger().error( ioex );
    }

    return result;
  }

  /**
   * Builds a Fop Factory instance based on the current configuration and then
   * returns it.
   * <p>When using embedded fonts ({@link PdfReportTransformer#useEmbeddedFonts()} returns true
   * and the fonts are available), the config file {@link FopResultProvider#EMBED_FONTS_XSL_CONFIG_FILE_PATH FopEmbeddedFont config file}
   * is loaded, otherwise the auto {@link FopResultProvider#AUTO_XSL_CONFIG_FILE_PATH FopAuto config file}
   * is loaded (fop searches and decides on a font to use for the generated document).
   * </p>
   * @return a fully configured FopFactory instance, null returned if
   *         the fop config resource can not be loaded
   */
  private FopFactory buildFopFactory() throws ConfigurationException, SAXException, IOException {

    InputStream configStream = null;

    // Embedded font config is used only when it is requested and the sample font is on the class
    // path; otherwise FOP detects fonts itself.
    if ( PdfReportTransformer.useEmbeddedFonts() && verifyEmbeddedFontsAvailability() ) {
      configStream = FopResultProvider.class.getResourceAsStream( EMBED_FONTS_XSL_CONFIG_FILE_PATH ); //include fonts configuration
    }
    else {
      configStream = FopResultProvider.class.getResourceAsStream( AUTO_XSL_CONFIG_FILE_PATH ); //do not include fonts configuration
    }

    if ( configStream == null ) {
      Logger.getLogger().error( "Unable to load fop config resource from: " + XSL_CONFIG_FILE_PATH );
      return null;
    }

    // This provider is passed as the resolver, so fonts named in the config go through
    // getResource.
    FopConfParser confParser = new FopConfParser( configStream, getDefaultBaseURI(), this );
    FopFactoryBuilder builder = confParser.getFopFactoryBuilder();
    builder.setSourceResolution( PDF_RESOLUTION );
    return builder.build();
  }

  /**
   * Gets the default base URI, used by the fop factory to construct the default
   * working directory.
   *
   * @return the default base directory
   */
  private URI getDefaultBaseURI() {

    File reportsDir = ReportsUtil.getReportsStorageDir( _context );
    File baseDir = new File( reportsDir, DEFAULT_BASE_DIR_NAME );
    // The base directory is created on demand under the reports storage directory; mkdirs failure
    // is ignored.
    if ( !baseDir.exists() ) {
      baseDir.mkdirs();
    }
    return baseDir.toURI();
  }

  /**
   * Verifies embedded fonts availability.
   *
   * @return true if embedded fonts are available
   * @see #SAMPLE_EMBEDDED_FONT_PATH
   */
  private static boolean verifyEmbeddedFontsAvailability() {

    if ( FopResultProvider.class.getResource( SAMPLE_EMBEDDED_FONT_PATH ) != null ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The OutputStream to be used by the image handlers to write image resources.
   *
   * @param arg URI a URI identifying the output file to be written
   * @return an OutputStream to write to
   * @throws java.io.IOException if an I/O error occurs
   */
  @Override
  public OutputStream getOutputStream( URI arg ) throws IOException {
    return _fopResolver.getOutputStream( arg );
  }

  /**
  * Reads the entire resource given a URI referencing it.
  *
  * @param arg  the URI to access.
  * @return a Resource holding the entire stream to read from
  * @throws IOException if an I/O error occurs
  */
  @Override
  public Resource getResource( URI arg ) throws IOException {

    // Only the URI path is looked up on the class path; the scheme and host are ignored.
    URL resourceURL = FopResultProvider.class.getResource( arg.getPath() );
    if ( resourceURL != null ) {

      String sUrl = resourceURL.toExternalForm();
      //used the cached temp file if available
      File tempFile = _tempFilesMap.get( sUrl );
      if ( tempFile == null ) {
        InputStream stream = null;
        FileOutputStream outStream = null;
        try {

          //copy font into a temp file and store in map, temp file is deleted on exit
          stream = resourceURL.openStream();
          tempFile = FileUtil.createTempFile( _context, "temp", ".ttf" );
          // Temp copies are removed when the JVM exits unless cleared earlier from the map.
          tempFile.deleteOnExit();
          outStream = new FileOutputStream( tempFile );
          // The copy is put in the map only after a complete copy; on an exception the file is
          // left out of the map.
          IOUtils.copy( stream, outStream );
          _tempFilesMap.put( sUrl, tempFile );
        }
        finally {
          IOUtils.close( stream );
          IOUtils.close( outStream );
        }
      }

      if ( tempFile != null ) {
        // A new stream is opened on each call, so every caller reads from the start of the file.
        return new Resource( new FileInputStream( tempFile ) );
      }
    }

    //not a bundled resource, use the default resolver
    return _fopResolver.getResource( arg );
  }

}
