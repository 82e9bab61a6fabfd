package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.IReportResult;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Pairs a generated report with the XML report it was built from, and exposes both as URLs.
 */
public class ReportResult implements IReportResult {

    private File _report = null;
    private File _reportXMLFile = null;

    public ReportResult(File resultFile, File reportXMLFile) {
        _report = resultFile;
        _reportXMLFile = reportXMLFile;
    }

    /*
     * (non-Javadoc)
     * @see com.ellelia.xtest.reports.IReportResult#getGeneratedReport()
     */
    public URL getGeneratedReport() {
        // Throws NullPointerException if the report file was null. A malformed URL is logged and
        // null is returned.
        try {
            return _report.toURI().toURL();
        } catch (MalformedURLException e) {
            Logger.getLogger().error(e);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.ellelia.xtest.reports.IReportResult#getGeneratedXMLReport()
     */
    public URL getGeneratedXMLReport() {
        // Behaves like getGeneratedReport, but for the XML source file.
        try {
            return _reportXMLFile.toURI().toURL();
        } catch (MalformedURLException e) {
            Logger.getLogger().error(e);
        }
        return null;
    }
}
