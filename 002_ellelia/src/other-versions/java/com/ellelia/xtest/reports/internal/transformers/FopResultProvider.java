package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.IResultProvider;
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

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.fop.fonts.FontCache;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.xml.sax.SAXException;

/**
 * The FOP specific implementation to provide Result (i.e. SAXResult).
 */
public class FopResultProvider implements IResultProvider, ResourceResolver
{
  /** Project context */
  private final IParasoftServiceContext _context;
  
  /** The MIME type for which we would like to get the result. */
  private String _mimeType = null;
  
  /** Fop built-in resource resolver. */
  private final ResourceResolver _fopResolver = ResourceResolverFactory.createDefaultResourceResolver();
  
  /** Maps font file path to a temporary created file. */
  private final Map<String, File> _tempFilesMap;

  /** Resolution of output pdf */
  private static final int PDF_RESOLUTION = 116;
  
  /** Folder that contains fop_config.xml file */
  private static final String XSL_CONFIG_FILE_PATH = "/com/ellelia/xtest/reports/xsl/";
  
  /** Resource path of the Fop configuration file. It embeds Sazanami font. */
  private static final String EMBED_FONTS_XSL_CONFIG_FILE_PATH = XSL_CONFIG_FILE_PATH + "fop_config.xml";
  
  /** Resource path of the Fop configuration file. To use system fonts. */
  private static final String AUTO_XSL_CONFIG_FILE_PATH = XSL_CONFIG_FILE_PATH + "fop_config_auto.xml";
  
  /** Resource path to the sazanami-gothic.ttf font file */
  private static final String SAMPLE_EMBEDDED_FONT_PATH = "/com/ellelia/xtest/reports/fonts/sazanami-gothic.ttf";
  

  /**
   * Constructor to support the reuse of an existing temp files map.
   * @param context - project or session context
   * @param mimeType - the output MIME type.
   * @param filesMap - the previous built temp file map with pairs (fontUrl, tempFile).
   */
  public FopResultProvider( IParasoftServiceContext context, String mimeType, Map<String, File> filesMap )
  {
    _context = context;
    _mimeType = mimeType;
    _tempFilesMap = filesMap;
  }
  
  /**
   * Constructor.<br> pdf output is set by default.
   * @param context - project or session context
   */
  public FopResultProvider(IParasoftServiceContext context)
  {
    _context = context;
    _mimeType = MimeConstants.MIME_PDF;
    _tempFilesMap = new HashMap<>();
  }
  
  
  
  /**
   * Get the result object based on the MIME type.
   * @param out OutputStream The stream the result is sent to.
   * @return a SAXResult that sends the SAX events into the FOP instance,
   * or null if it could not be created.
   */
  @Override
  public Result getResult( OutputStream out )
  {
    // Returns null on any failure; the errors are logged, not thrown.
    Result result = null;
    
    try 
    {
      FopFactory factory = buildFopFactory();

      if (factory == null)
      {
        // something went wrong loading config, just return
        return result; 
      }
      

      // The font cache is turned off whenever its file is missing or cannot be written, so FOP
      // never fails trying to save it.
      File defaultCacheFile = FontCache.getDefaultCacheFile(true);
      if(defaultCacheFile==null) 
      {
        factory.getFontManager().disableFontCache();
        Logger.getLogger().debug("Turning off fop font cache, file is null");
      }
      else
      {
        if(!defaultCacheFile.exists()) 
        {
          // Creates an empty file so that the writability check that follows applies to a real
          // file.
          try
          {
            defaultCacheFile.createNewFile();
          }
          catch( IOException ioe )
          {
            Logger.getLogger().debug("Could not create fop font cache file:"+defaultCacheFile);
          }
        }
        
        if(!defaultCacheFile.canWrite()) 
        {
          factory.getFontManager().disableFontCache();
          Logger.getLogger().debug("Turning off fop font cache, file is not writable:"+defaultCacheFile);
        }
        else
        {
          Logger.getLogger().debug("Using fop default font cache file"+defaultCacheFile);
        }
      }
      
      Fop fop = factory.newFop(_mimeType, out);
      
      FOUserAgent foUserAgent = fop.getUserAgent();
      // Conserve-memory mode lets FOP release page data early, which helps with large reports.
      foUserAgent.setConserveMemoryPolicy(true);
          
      
      result = new SAXResult(fop.getDefaultHandler());
    } 
    catch (FOPException e) 
    {
      Logger.getLogger().error("Could not create SAXResult instance: "+ e.getMessage());
    }
    catch( ConfigurationException ce )
    {
      Logger.getLogger().error( ce );
    }
    catch( SAXException saxex )
    {
      Logger.getLogger().error( saxex );
    }
    catch( IOException ioex )
    {
      Logger.getLogger().error( ioex );
    }
    
    return result;
  }

  /**
   * Creates Fop factory using Configuration defined in fop config file
   * @return the Fop factory, or null if the config file could not be loaded
   */
  private FopFactory buildFopFactory()
  throws ConfigurationException, SAXException, IOException
  {
    // load config file
   
    InputStream configStream = null;
    // The embedded-font config is used only when embedded fonts are enabled and the sample font
    // resource is on the classpath; otherwise the auto-detect config is used.
    if(PdfReportTransformer.useEmbeddedFonts() && verifyEmbeddedFontsAvailability())  
    { 
      //Try to use embedded fonts
      configStream = FopResultProvider.class.getResourceAsStream( EMBED_FONTS_XSL_CONFIG_FILE_PATH );
    }
    else   
    {
      //Try to use fonts auto-detecting
      configStream = FopResultProvider.class.getResourceAsStream( AUTO_XSL_CONFIG_FILE_PATH );
      
    }
    
    // A null stream means the chosen config resource is missing from the classpath.
    if(configStream==null)
    {
      Logger.getLogger().error( "Unable to load fop config resource from: " + XSL_CONFIG_FILE_PATH );
      return null;
    }
      
    DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
    Configuration cfg = cfgBuilder.build(configStream);
    
    // Step 2: Set up URI resolver
    URI baseUri = new File(".").toURI();
    // This object is the resource resolver, so font URIs from the config reach getResource;
    // relative URIs resolve against the working directory.
    FopFactoryBuilder builder = new FopFactoryBuilder(baseUri, this).setConfiguration(cfg);
    // Step 3: Configure the resolution 
    builder.setSourceResolution(PDF_RESOLUTION);

    FopFactory factory = builder.build();
    
    return factory;
  }

  private static boolean verifyEmbeddedFontsAvailability()
  {
    URL resourceFontUrl = FopResultProvider.class.getResource( SAMPLE_EMBEDDED_FONT_PATH );
    if(resourceFontUrl!=null) 
    {
      return true;
    }
    return false;
  }

  @Override
  public OutputStream getOutputStream( URI uri )
  throws IOException
  {
    return _fopResolver.getOutputStream( uri );
  }
  

  /**
   * Custom resolver of fonts packaged as class resources.
   * It copies the resource to a temporary .ttf file and reuses that file on later requests.
   */
  @Override
  public Resource getResource( URI resourceUri )
  throws IOException
  {
    // get resource uri from from system resource input stream
    URL resourceURL = FopResultProvider.class.getResource(resourceUri.getPath());
    
    // Only URIs whose path names a class resource are copied; all others go to FOP's default
    // resolver.
    if(resourceURL!=null)   
    {
  
      String sUrl = resourceURL.toExternalForm();
      
      //check if temp file has been already created
      File tempFile = _tempFilesMap.get( sUrl);
      // Each resource is copied once per map, and later requests reuse the same temporary file.
      if(tempFile==null)  
      {
        // save embedded resource create FileInputStream
       
        InputStream stream = null;
        FileOutputStream outStream = null;
        
        try
        {
          stream = resourceURL.openStream();
          // The temporary file is deleted on JVM exit, so it only lasts for the current process.
          tempFile = FileUtil.createTempFile( _context, "temp", ".ttf");
          tempFile.deleteOnExit();
          outStream = new FileOutputStream(tempFile);
          IOUtils.copy( stream, outStream );
          // The file is only recorded after a full copy, so a failed copy is not reused and the
          // exception propagates.
          _tempFilesMap.put( sUrl, tempFile );
        }
        finally
        {
          IOUtils.close( stream );
          IOUtils.close( outStream );
        }
      }
      
      if(tempFile!=null)  
      {
        return new Resource(new FileInputStream(tempFile));
      }
    }
    
    return _fopResolver.getResource( resourceUri );
  }

}
