package com.ellelia.xtest.reports.transformers;

import com.icl.saxon.TransformerFactoryImpl;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.xml.IXSLTVMInitializer;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.internal.ReportsService;
import com.ellelia.xtest.reports.internal.transformers.ResultsXSLTVMInitializer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;

/**
 * Utility methods for XSL Transformations in {@link IReportTransformer} implementations.
 * 
 */
public final class TransformerXslUtil {

  private TransformerXslUtil() {/**/}

  /**
   * Gets {@link TransformerFactory} used by XSL Transformations 
   * @return transformer factory
   */
  public static TransformerFactory getTransformerFactory() {
    // force the use of TransformerFactoryImpl
    return new TransformerFactoryImpl();
  }

  /**
   * Creates {@link IXSLTVMInitializer} used by XSL Transformations
   * @return VM initializer for XML
   */
  public static IXSLTVMInitializer createVMInitializer() {
    return new ResultsXSLTVMInitializer();
  }

  /**
   * Sets the output directory parameter <em>output_dir</em> to the given parameters. If
   * <code>sOutputDir</code> is not <code>null</code> and it does not end with file separator then
   * this file separator is added to the parameter.
   * 
   * @param paramsToUpd parameters to update; cannot be <code>null</code>
   * @param sOutputDir path to the output directory or <code>null</code>
   * @noreference
   */
  public static void setOutputDirParameter( Properties paramsToUpd, String sOutputDir ) {
    // A null directory clears the parameter; the separator is added only once, so "out"
    // becomes "out" plus the separator.
    if (sOutputDir != null && !sOutputDir.endsWith( IStringConstants.FILE_SEPARATOR )) {
      sOutputDir += IStringConstants.FILE_SEPARATOR;
    }
    // Properties cannot hold a null value, so a null sOutputDir removes the parameter instead.
    if (sOutputDir == null) {
      paramsToUpd.remove( "output_dir" ); //$NON-NLS-1$
    }
    else {
      paramsToUpd.setProperty( "output_dir", sOutputDir ); //$NON-NLS-1$
    }
  }

  /**
   * Gets the XSL document as an input stream that is obtained from resource (path within the
   * classpath).
   * 
   * @param sXslFilePath the XSL file path
   * @return input stream with XSL document; <code>null</code> if resource was not found
   */
  public static InputStream getXslAsStream( String sXslFilePath ) {
    // Resolved relative to this class's package unless the path starts with a slash.
    InputStream is = TransformerXslUtil.class.getResourceAsStream( sXslFilePath );
    return is;
  }

  /**
   * Return the system ID to be passed as XSLT stylesheet parameter: either the external form of URL
   * identifying given file (if the file exists) or the external form of URL identifying given
   * resource path (if the file doesn't exist).
   * 
   * @param xslFilePath path to the XSL file
   * @return system id
   * @see #getXslAsStream(String)
   * @noreference
   */
  public static String getXsltSystemID( String xslFilePath ) {
    URL url = null;
    File xslFile = new File( xslFilePath );
    // A real file on disk wins over a classpath resource with the same path.
    if (xslFile.isFile()) {
      try {
        url = xslFile.toURL();
      }
      catch (MalformedURLException e) {
        // just log this
        Logger.getLogger().warn( "Cannot create the URL for the file: " + xslFilePath ); //$NON-NLS-1$
      }
    }
    // Reached both when no such file exists and when building its URL failed.
    if (url == null) {
      url = TransformerXslUtil.class.getResource( xslFilePath );
      if (url == null) {
        // just log this
        Logger.getLogger().warn( "Cannot find the resource: " + xslFilePath ); //$NON-NLS-1$
        // Callers must handle a null system id when neither a file nor a resource is found.
        return null;
      }
    }
    return url.toExternalForm();
  }

  /**
   * Return an XSL file name depending on the IDE ID.
   * @param sXslNameBase the base part of the XSL file name 
   * @param sIdeXslSuffix the {@link ReportsService#getIdeXslSuffix() IDE ID}
   * @return the XSL file name 
   */
  public static String getIdeDependentXslName( String sXslNameBase,
                                               String sIdeXslSuffix ) {
    // For example base "main" and suffix "vs" give "main_vs.xsl".
    return sXslNameBase + "_" + sIdeXslSuffix + ".xsl"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Return an XSL file name depending on the IDE in which we are currently running.
   * @param sXslNameBase the base part of the XSL file name 
   * @return the XSL file name 
   * @noreference
   */
  public static String getIdeDependentXslName( String sXslNameBase ) {
    // Order matters: a separate VM is checked first and always uses the "ecl" stylesheets,
    // whatever the testing mode.
    if (XMLUtil.RUN_IN_SEPARATE_VM) {
      return getIdeDependentXslName( sXslNameBase, "ecl" );//$NON-NLS-1$
    }
    else if (UTesting.isVSTestingMode()) {
      return getIdeDependentXslName( sXslNameBase, "vs" );//$NON-NLS-1$
    }
    else if (UTesting.get()) {
      return getIdeDependentXslName( sXslNameBase, "ecl" );//$NON-NLS-1$
    }
    return getIdeDependentXslName( sXslNameBase, ReportsService.getIdeXslSuffix() );
  }

  /**
   * Resolves the location of the XSL file basing on the <em>report.format</em> preference.
   * @param sXslNameBase the base part of the XSL file name
   * @param context service context
   * @return the XSL file name
   */
  public static String resolveXslVersionPath( String sXslNameBase, IParasoftServiceContext context ) {
    // The preference may list several formats; only a substring match is done.
    final String reportFormats = context.getPreferences().getProperty( "report.format" ); //$NON-NLS-1$
    if (reportFormats != null && reportFormats.contains( "sast-gitlab-v14" )) { //$NON-NLS-1$
      // For example "main" becomes "main_v14", and then, say, "main_v14_ecl.xsl".
      sXslNameBase += "_" + "v14"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    return getIdeDependentXslName( sXslNameBase );
  }

  /**
   * Return an XSL file name depending on the IDE after the starting the testing VM (possibly a new one).
   * If new VM was started, the "main IDE" could have changed, but the same VM the XSL files are the same
   * assuming that they are located in the jar/bundle that was used at the VM startup time.
   * If you START a testing driver VM then use {@link #getIdeDependentXslName(String)} instead
   * @param sXslNameBase the base part of the XSL file name 
   * @return the XSL file name 
   * @noreference
   */
  public static String getIdeDependentXslNameSameVM( String sXslNameBase ) {
    // Same as getIdeDependentXslName but without the separate-VM check, because the running VM
    // already uses its own stylesheets.
    if (UTesting.isVSTestingMode()) {
      return getIdeDependentXslName( sXslNameBase, "vs" );//$NON-NLS-1$
    }
    else if (UTesting.get()) {
      return getIdeDependentXslName( sXslNameBase, "ecl" );//$NON-NLS-1$
    }
    return getIdeDependentXslName( sXslNameBase, ReportsService.getIdeXslSuffix() );
  }
}
