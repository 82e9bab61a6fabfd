/*
 * Runs a user-chosen stylesheet instead of a bundled one. The stylesheet path comes from the
 * "report.custom.xsl.file" property and the output extension from "report.custom.extension". Both
 * the stylesheet stream and the system id are read from that file, so the base-class default
 * template path stays null and unused. After the transformation, the result also lists per-author
 * report files found next to the main report. It finds them by reading the session data from the
 * same properties.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.ReportInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

/**
 * Provides facilities to perform a XSL transformation to a user specified report template.
 */
public class CustomXSLReportTransformer extends AbstractXsltReportTransformer
{

  private static final String TRANSFORMER_ID = "custom"; //$NON-NLS-1$

  public static final String XML_FILE_EXTENSION = "xml";

  /**
   * Constructor.
   */
  public CustomXSLReportTransformer()
  {
    // No bundled template is passed, because getXslStream and getXsltSystemId are overridden to
    // read only the user-specified file.
    super( null );
  }
  
  @Override
  protected InputStream getXslStream( Properties params ) 
  throws ReportException 
  {
    // getXSLFile throws if the property is empty or the file does not exist, so the catch below
    // covers only a file that cannot be opened.
    File file = getXSLFile(params);
    try {
      return new FileInputStream(file);
    } 
    catch (FileNotFoundException e) {
      throw new TransformationSetupException( Messages.SPECIFIED_XSL_FILE_DOESNT_EXIST );
    }
  }
  
  @Override
  protected IReportGenerationResult createReportGenerationResult(File reportFile, Properties params) throws ReportException
  {
    // Each author listed in the session data is matched to a report in the main report's folder;
    // authors without an id are logged and skipped, and only files that exist are added.
    ISessionData sessionData = SessionData.readSessionData(params);
    File parentFile = reportFile.getParentFile();
    String sOutputDir = parentFile.getAbsolutePath();
    
    ReportGenerationResult result = new ReportGenerationResult(new ReportInfo(reportFile, null));

    String[] asDevelopers = sessionData.getAuthors();
    for (String sDeveloper : asDevelopers) 
    {
      String sAuthorId = sessionData.getAuthorId(sDeveloper);
      if (sAuthorId == null) {
        Logger.getLogger().error("No author id found for: "+sDeveloper);
        continue;
      }
      // The name is built from ReportsUtil's prefix for the main report's base name, then the
      // author id, then the main report's extension, so author files share the main report's
      // format.
      String sDevReportName = ReportsUtil.getDevReportsPrefix(FileUtil.getNoExtensionName(reportFile)) + sAuthorId + "." + FileUtil.getExtension(reportFile);
      File devReport = new File(sOutputDir, sDevReportName);
      if (!devReport.exists()) {
        continue;
      }
      ReportInfo devReportInfo = new ReportInfo(devReport, null);
      result.addDeveloperReport(sDeveloper, devReportInfo);
    }

    return result;
  }
  
  @Override
  protected String getReportExtension( Properties params )
  {
    // When the property is unset, this returns null, and getReportFile then appends no extension
    // to the report name.
    String sCustomExtension = params.getProperty("report.custom.extension");
    return sCustomExtension;
  }
    
  private static File getXSLFile( Properties params ) throws TransformationSetupException 
  {
    String sXslFileName = params.getProperty("report.custom.xsl.file");
    if(UString.isEmpty( sXslFileName )) {
      throw new TransformationSetupException( Messages.NO_CUSTOM_XSL_FILE_SPECIFIED );
    }
     
    File file = new File(sXslFileName);
    if(!file.exists()) {
      throw new TransformationSetupException( NLS.getFormatted( Messages.SPECIFIED_XSL_FILE_DOESNT_EXIST, sXslFileName ) );
    }

    return file;
  }

  @Override
  protected String getXsltSystemId( Properties params )
  throws ReportException
  {
    String sXslFileName = params.getProperty("report.custom.xsl.file");
    if(UString.isEmpty( sXslFileName )) {
      throw new TransformationSetupException( Messages.NO_CUSTOM_XSL_FILE_SPECIFIED );
    }
     
    File xslFile = new File(sXslFileName);
    // Unlike getXSLFile, this check needs a regular file, so a directory named in the property is
    // rejected here with the does-not-exist message.
    if (xslFile.isFile()) {
      try {
        return xslFile.toURL().toExternalForm();
      } catch (MalformedURLException e) {
        Logger.getLogger().warn("Can not create url for file: "+ xslFile.toString());
        return null;
      }
    }
    throw new TransformationSetupException( NLS.getFormatted( Messages.SPECIFIED_XSL_FILE_DOESNT_EXIST, sXslFileName ) );
  }

  @Override
  public String getId()
  {
    return TRANSFORMER_ID;
  }

  @Override
  public String getDisplayName()
  {
    return Messages.CUSTOM_XSL_TRANSFORMER_NAME;
  }
}
