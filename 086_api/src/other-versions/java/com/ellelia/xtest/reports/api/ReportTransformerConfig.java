/*
 * Holds, in final fields, the settings for one report transformation: output directory, report
 * name, report type, session properties and an optional list of XSLT directories. The
 * four-argument constructor delegates to the five-argument one, which only stores each argument as
 * given; the getters hand those references back unchanged.
 */
package com.ellelia.xtest.reports.api;

import java.util.List;
import java.util.Properties;

public class ReportTransformerConfig
{

    // required parameters

    private final String sReportOutputDir;

    private final String reportName;

    private final ReportType reportType;

    private final Properties sessionParams;

    // optional parameters

    private final List<String> xsltDirectories;

    public ReportTransformerConfig( String sReportOutputDir,
                                    String reportName,
                                    ReportType reportType,
                                    Properties sessionParams )
    {
        // Passes null for the XSLT directory list, so getXsltDirectories returns null rather than
        // an empty list when none were given.
        this(sReportOutputDir, reportName, reportType, sessionParams, null);
    }


    public ReportTransformerConfig( String sReportOutputDir,
                                    String reportName,
                                    ReportType reportType,
                                    Properties sessionParams,
                                    List<String> xsltDirectories )
    {
        this.sReportOutputDir = sReportOutputDir;
        this.reportName = reportName;
        this.reportType = reportType;
        this.sessionParams = sessionParams;
        this.xsltDirectories = xsltDirectories;
    }


    public String getsReportOutputDir()
    {
        return sReportOutputDir;
    }


    public String getReportName()
    {
        return reportName;
    }


    public ReportType getReportType()
    {
        return reportType;
    }


    public Properties getSessionParams()
    {
        // Returns the stored Properties object itself, so changes made through it are seen by
        // every later reader of this config.
        return sessionParams;
    }


    public List<String> getXsltDirectories()
    {
        return xsltDirectories;
    }


}
