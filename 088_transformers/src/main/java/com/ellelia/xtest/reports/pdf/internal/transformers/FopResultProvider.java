package com.ellelia.xtest.reports.pdf.internal.transformers;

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
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.fonts.FontCache;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.xml.sax.SAXException;

/**
 * A Fop based result provider.
 * It also resolves resources (e.g. embedded fonts) from the classpath by extracting them to temporary files.
 *  
 */
public class FopResultProvider implements IResultProvider, ResourceResolver {

  private final IParasoftServiceContext _context;
  private String _mimeType = null;
  /**
   * Delegate for every URI this class does not resolve itself, and for all output streams.
   */
  private final ResourceResolver _fopResolver = ResourceResolverFactory.createDefaultResourceResolver();

  /*
   * Collection of temporary files connected to embedded fonts (in final report)
   */
  private final Map<String, File> _tempFilesMap;
  
  /*
   * Source resolution in dpi.
   */
  private static final int PDF_RESOLUTION = 116;
  
  /*
   * Directory containing the Fop configuration files.
   */
  private static final String FOP_CONFIG_FILE_PATH = "/com/ellelia/xtest/reports/pdf/config/"; //$NON-NLS-1$
  /**
   * Chosen only when embedded fonts are requested and the sample font is found on the classpath;
   * otherwise the auto config is used.
   */
  private static final String EMBED_FONTS_FOP_CONFIG_FILE_PATH = FOP_CONFIG_FILE_PATH + "fop_config.xml"; //$NON-NLS-1$
  private static final String AUTO_FOP_CONFIG_FILE_PATH = FOP_CONFIG_FILE_PATH + "fop_config_auto.xml"; //$NON-NLS-1$
  private static final String SAMPLE_EMBEDDED_FONT_PATH = "/com/ellelia/xtest/reports/fonts/sazanami-gothic.ttf"; //$NON-NLS-1$
  
  private static final String DEFAULT_BASE_DIR_NAME = "fop";

  /**
   * Constructs instance of class with the specified mime type.
   * @param context Parasoft service context
   * @param mimeType mime type (visit {@link org.apache.fop.apps.MimeConstants}) which is not a null.
   * @param filesMap map with temp files
   */
  public FopResultProvider( IParasoftServiceContext context, String mimeType, Map<String, File> filesMap ) {
    _context = context;
    _mimeType = mimeType;
    _tempFilesMap = filesMap;
  }

  /**
   * Constructs instance of class for the PDF report generation.
   * Note: creates its own instance of temporary files map
   * @param context Parasoft service context
   */
  public FopResultProvider( IParasoftServiceContext context ) {
    _context = context;
    _mimeType = MimeConstants.MIME_PDF;
    _tempFilesMap = new HashMap<String, File>();
  }

  /**
   * Api method for getting Result instance which will be used at the xml to pdf transformation process
   * @param out - the output stream which should be filled by the transformer which use the returned result object   
   * @return a {@link Result} instance for converting xml -> pdf with Fop transformer, or null on failure
   */
  public Result getResult( OutputStream out ) {
    // Stays null whenever the factory cannot be built or any step throws, so callers must handle a
    // null result.
    Result result = null;
    try {
      FopFactory factory = buildFopFactory();
      if( factory != null ) {
      
      // A font cache file that cannot be created or written would make FOP fail later, so the
      // cache is turned off instead of aborting the report.
      File defaultCacheFile = FontCache.getDefaultCacheFile(true);
      if (defaultCacheFile == null) {
        // no cache file available, disable the font cache
        factory.getFontManager().disableFontCache();
        Logger.getLogger().debug("Turning off fop font cache, file is null"); 
      } else {     
        if( !defaultCacheFile.exists()) {
          try {
            defaultCacheFile.createNewFile();
          } catch (IOException ioe) {
            Logger.getLogger().debug("Could not create fop font cache file:" + defaultCacheFile);
          }
        }
        if( !defaultCacheFile.canWrite()) {
          // cache file can't be written, disable the font cache
          factory.getFontManager().disableFontCache();
          Logger.getLogger().debug("Turning off fop font cache, file is not writable:" + defaultCacheFile); 
        } else {
          Logger.getLogger().debug("Using fop default font cache file" + defaultCacheFile);
        }        
      }
        
      Fop fop = factory.newFop( _mimeType, out );
      // Trades speed for lower memory use while rendering large reports.
      fop.getUserAgent().setConserveMemoryPolicy(true);
      result = new SAXResult( fop.getDefaultHandler() );
      }
    } catch( FOPException e ) {
      Logger.getLogger().error("Could not create SAXResult instance: " + e.getMessage());
    } catch (ConfigurationException ce) {
      Logger.getLogger().error(ce);
    } catch (SAXException saxex){
      Logger.getLogger().error(saxex);
    } catch (IOException ioex){
      Logger.getLogger().error(ioex);
    }

    return result;
  }

  /**
   * Returns null when the chosen config resource is missing from the classpath; the caller then
   * produces no result.
   */
  private FopFactory buildFopFactory() throws ConfigurationException, SAXException, IOException {
    FopFactoryBuilder builder;
    InputStream configStream = null;
    if( PdfReportTransformer.useEmbeddedFonts() && verifyEmbeddedFontsAvailability() ) {
      configStream = FopResultProvider.class.getResourceAsStream( EMBED_FONTS_FOP_CONFIG_FILE_PATH );
    } else {
      configStream = FopResultProvider.class.getResourceAsStream( AUTO_FOP_CONFIG_FILE_PATH );
    }
    
    if( configStream == null ) {
      Logger.getLogger().error("Unable to load fop config resource from: " + FOP_CONFIG_FILE_PATH);
      return null;
    }
    
    // Passing this object as the resolver routes font and resource lookups from the config through
    // getResource below.
    FopConfParser confParser = new FopConfParser( configStream, getDefaultBaseURI(), this );
    
    builder = confParser.getFopFactoryBuilder();

    // The source resolution affects how pixel sizes in the input map to physical size in the
    // output.
    builder.setSourceResolution( PDF_RESOLUTION );
    return builder.build();
  }

  
  /**
   * Relative paths in the FOP config resolve against the fop folder under the reports storage
   * directory, created on demand.
   */
  private URI getDefaultBaseURI() {
    URI baseURI = null;
    File reportsDir = ReportsUtil.getReportsStorageDir( _context ); 

    File baseDir = new File(reportsDir, DEFAULT_BASE_DIR_NAME);
    if (!baseDir.exists()){
      baseDir.mkdirs();
    }
    baseURI = baseDir.toURI();
    return baseURI;

  }

  /**
   * Uses one bundled font as evidence that the embedded font set is packaged; only its presence is
   * checked.
   */
  private static boolean verifyEmbeddedFontsAvailability() {
    if( FopResultProvider.class.getResource( SAMPLE_EMBEDDED_FONT_PATH ) != null ) {
      return true;
    }
    return false;
  }
  
  
  // *********************************** implementation of ResourceResolver interface ***********************************
  /**
   * Just defaults to Fop's default resolver
   * @see org.apache.xmlgraphics.io.ResourceResolver#getOutputStream(java.net.URI)
   */
  @Override
  public OutputStream getOutputStream( URI uri ) throws IOException {
    return _fopResolver.getOutputStream(uri);
  }

  /**
   * Resolves classpath resources by copying them to temporary files (cached per URL),
   * otherwise defaults to Fop's default resolver.
   * @see org.apache.xmlgraphics.io.ResourceResolver#getResource(java.net.URI)
   */
  @Override
  public Resource getResource( URI resourceUri ) throws IOException {
    // The URI path is tried as a classpath resource first; a path not found on the classpath falls
    // through to the default resolver.
    URL resourceURL = FopResultProvider.class.getResource( resourceUri.getPath() );
    if( resourceURL != null ) {
      // reuse the temporary file already extracted for this resource
      String sUrl = resourceURL.toExternalForm();
      // Keyed by the resource URL's external form, so each font is copied at most once per map; a
      // shared map passed to the constructor shares that cache.
      File tempFile = _tempFilesMap.get( sUrl );
      if( tempFile == null ) {
        InputStream stream = null;
        FileOutputStream outStream = null;
        try {
          stream = resourceURL.openStream();
          // Every extracted resource gets a .ttf suffix regardless of its real type.
          tempFile = FileUtil.createTempFile( _context, "temp", ".ttf" ); //$NON-NLS-1$ //$NON-NLS-2$
          tempFile.deleteOnExit();
          outStream = new FileOutputStream( tempFile );
          IOUtils.copy( stream, outStream );
          // Stored only after a full copy; if the copy throws, nothing is cached and the next call
          // retries.
          _tempFilesMap.put( sUrl, tempFile );
        } finally {
          IOUtils.close( stream );
          IOUtils.close( outStream );
        }
      }
      if( tempFile != null ) {
        // Each call opens a new stream on the cached file; closing it is up to the caller.
        return new Resource( new FileInputStream( tempFile ) );
      }
    }
    return _fopResolver.getResource(resourceUri);    
  }

}
