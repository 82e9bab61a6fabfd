/*
 * Produces a report file by running an XSLT stylesheet over a results XML file. generateReports
 * first resolves the output file with getReportFile, then appends the transformer id to the name
 * of XML outputs, and switches to a free name when the target exists but cannot be written.
 * transform runs the transformation through XMLUtil. It takes the factory, stylesheet stream,
 * system id and result provider from overridable hooks, times the run and closes the stream.
 * Subclasses supply the id, display name and report extension. They may replace the stylesheet
 * hooks or the result built by createReportGenerationResult.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.icl.saxon.TransformerFactoryImpl;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.IResultProvider;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.internal.ReportInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

public abstract class AbstractXsltReportTransformer implements IReportTransformerService
{

  /**
   *  Relative path to the default report xsl template.
   */
  private String _sDefaultReportXslFilePath = null;

  /**
   * Constructor.
   * @param sDefaultReportXslFilePath - relative path to the default report xsl template.
   */
  protected AbstractXsltReportTransformer( String sDefaultReportXslFilePath )
  {
    _sDefaultReportXslFilePath = sDefaultReportXslFilePath;
  }

  /**
   * Return relative path to the default report xsl template.
   * @return relative path to the default report xsl template
   */
  protected String getDefaultReportXslFilePath()
  {
    return _sDefaultReportXslFilePath;
  }

  public IReportGenerationResult generateReports( File reportXMLFile,
                                                  String sReportFilePath,
                                                  Properties params )
  throws IOException
  {
    // A ReportException from resolving or transforming is logged, then rethrown as an IOException
    // carrying only its localized message, because the public method declares only IOException.
    try {
      File reportFile = getReportFile(sReportFilePath, params);
      
      String sExtension = FileUtil.getExtension( reportFile );
      // Both the dotted and undotted forms are accepted, so the check holds whichever form
      // FileUtil.getExtension returns.
      if(".xml".equalsIgnoreCase( sExtension ) || "xml".equalsIgnoreCase( sExtension ))  {
        //xml report file gets the transformer id appended to its name
        String sNoExtReportName = FileUtil.getNoExtensionName( reportFile );
        // For example, ".../out/report.xml" produced by the transformer with id "custom" becomes
        // ".../out/report_custom.xml" in the same folder.
        reportFile = new File(reportFile.getParent(), sNoExtReportName+"_"+getId()+".xml");
      }
      
      // A switch happens only when the file already exists and FileUtil reports it as unwritable;
      // ReportsUtil.getFreeFileName supplies the replacement, and both names are logged as
      // warnings.
      if ( reportFile.exists() && !FileUtil.canWrite( reportFile ) ) {
        //the target report file cannot be overwritten, we should change it to finish reports generation
        Logger.getLogger().warn("Default report file "+reportFile+" is not writable" );
        reportFile = ReportsUtil.getFreeFileName( reportFile );
        Logger.getLogger().warn("Using report file: "+reportFile );
      }
      return transform(reportXMLFile.getAbsolutePath(), params, reportFile);
    } catch (ReportException re) {
      Logger.getLogger().error(re);
      throw new IOException(re.getLocalizedMessage());
    }
  }
  
  protected File getReportFile(String sReportFilePath, Properties params)
  {
    // The extension comes from the subclass without a leading dot and may be null; when it is
    // null, nothing is appended and the shortcut that treats the path as the report file is
    // skipped.
    String sExtension = getReportExtension(params);
    
    final String sReportName;
    String sProvidedName = params.getProperty("report_name");
    // A missing, empty or whitespace-only report_name falls back to the base name "report".
    if(UString.isEmptyTrimmed(sProvidedName)) {
      sReportName = "report";
    }
    else  {
      sReportName = sProvidedName;
    }
    
    String sRepFileName = sReportName;
    // The comparison ignores case: with extension "csv", the name "report" becomes "report.csv",
    // while "Summary.CSV" is kept as it is.
    if (sExtension != null && !sRepFileName.toLowerCase().endsWith(sExtension.toLowerCase()))
    {
      sRepFileName = sRepFileName + "." + sExtension;
    }
    
    // There are three cases: an existing directory receives the named file inside it; a path
    // ending with the extension is itself the report file; any other path is treated as a
    // directory, created with mkdirs, and receives the named file. For example, "out" with "csv"
    // gives "out/report.csv".
    File repFile = new File(sReportFilePath);
    if(repFile.isDirectory()) {
      return new File(repFile, sRepFileName);
    }
    
    if((sExtension != null) && (sReportFilePath.toLowerCase().endsWith( sExtension.toLowerCase() ))) {
      return repFile;
    }
    
    repFile.mkdirs();
    return new File(repFile, sRepFileName);
  }
  
  protected abstract String getReportExtension( Properties params );

  protected IReportGenerationResult transform( String      sXmlDocFileName,
                                               Properties  params,
                                               File        reportFile )
  throws ReportException
  {
    // The factory and display name are fetched before the try block, so failures in these hooks
    // are not wrapped into ReportException here.
    TransformerFactory factory = getTransformerFactory();
    String sName = getDisplayName();
    
    InputStream xslStream = null;
    String sReportPath = null;
    
    try  {
      ResultsXSLTVMInitializer initializer = new ResultsXSLTVMInitializer();
      
      xslStream = getXslStream( params );
      
      String sSystemId = getXsltSystemId(params);
  
      IResultProvider provider = getResultProvider();
  
      // sReportPath is assigned just before the timer starts, so the finally block stops the timer
      // only when it was actually started.
      sReportPath = reportFile.getAbsolutePath();
      Logger.getLogger().setTimer(sName+" XSLT Report Transformer: "+reportFile.getAbsolutePath());
      XMLUtil.xsltTransform(sXmlDocFileName, xslStream, sReportPath, factory, params, sSystemId, provider, initializer);
    }
    catch (TransformerException te) {
      Logger.getLogger().error( te );
      throw new ReportException( te );
    }
    catch (IOException ioe) {
      throw new ReportException( ioe );
    }
    finally {
      if(sReportPath != null) {
        Logger.getLogger().logTimer(sName+" XSLT Report Transformer: "+sReportPath);
      }
      // The stylesheet stream is closed on success and on failure alike, because it is opened
      // inside the try block and closed in finally.
      IOUtils.close(xslStream);
    }
    
    // This line is reached only after a successful transformation; subclasses override the hook to
    // attach extra report files to the result.
    return createReportGenerationResult( reportFile, params );
  }

  protected IReportGenerationResult createReportGenerationResult( File        reportFile,
                                                                  Properties  params )
  throws ReportException
  {
    return new ReportGenerationResult(new ReportInfo(reportFile, null));
  }

  protected TransformerFactory getTransformerFactory()
  {
    return new com.icl.saxon.TransformerFactoryImpl();
  }

  protected InputStream getXslStream( Properties params )
  throws ReportException
  {
    return getXslAsStream( getDefaultReportXslFilePath() );
  }

  protected String getXsltSystemId( Properties params )
  throws ReportException
  {
    return getXsltSystemID(null , getDefaultReportXslFilePath());
  }

  /**
   * Create a XSLT system id for the specified XSL file name.
   * @param xslFile        - user specified xsl file.
   * @param sDefaultXslFilePath - relative path to the default report xsl template.
   * @return system id string for the specified file name.
   */
  protected String getXsltSystemID( File    xslFile,
                                    String  sDefaultXslFilePath )
  {
    URL url = null;
    // A user file is preferred only when it is an existing regular file; if it is absent or its
    // URL cannot be built, the method falls back to the bundled template.
    if (xslFile != null && xslFile.isFile()) {
      try {
        url = xslFile.toURL();
      } catch (MalformedURLException e) {
        Logger.getLogger().warn("Can not create url for file: "+ xslFile.toString());
      }
    }
    if (null == url) {
      // The lookup goes through the runtime subclass's Class, so a path beginning with "/"
      // resolves from the classpath root.
      url = getClass().getResource(sDefaultXslFilePath);
      if (null == url) {
        Logger.getLogger().warn("Can not find resource: "+ sDefaultXslFilePath);
        return null;
      }
    }
    
    return url.toExternalForm();
  }

  /**
   * Open an XSL file as a stream from the specified path.
   * @param  sDefaultXslFilePath - relative path to the xsl file.
   * @return the XSL file as a stream, null if can't open the file.
   */
  protected InputStream getXslAsStream( String sDefaultXslFilePath )
  {
    // Class.getResourceAsStream returns null when no resource exists at the path; callers receive
    // that null unchanged.
    return getClass().getResourceAsStream( sDefaultXslFilePath );
  }

  protected IResultProvider getResultProvider()
  {
    // By default no provider is supplied; subclasses override this to hand XMLUtil their own
    // provider for the transformation result.
    return null;
  }
}
