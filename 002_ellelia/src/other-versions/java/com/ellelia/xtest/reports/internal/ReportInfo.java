package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.api.IReportInfo;

import java.io.File;

/**
 * Immutable holder for a generated report and any additional files that belong to it.
 */
public class ReportInfo implements IReportInfo {
    private File _mainReportFile = null;
    private File[] _aAdditionalFiles = null;

    public ReportInfo(File report) {
        // No additional files are given, so getAdditionalFiles returns null rather than an empty
        // array.
        this(report, null);
    }

    public ReportInfo(File report, File[] aAdditionalFiles) {
        _mainReportFile = report;
        _aAdditionalFiles = aAdditionalFiles;
    }

    /**
     * @see com.ellelia.xtest.reports.api.IReportInfo#getReportFile()
     */
    public File getReportFile() {
        return _mainReportFile;
    }

    /**
     * @see com.ellelia.xtest.reports.api.IReportInfo#getAdditionalFiles()
     */
    public File[] getAdditionalFiles() {
        // The array is returned as given, so callers share it with this object.
        return _aAdditionalFiles;
    }
}
