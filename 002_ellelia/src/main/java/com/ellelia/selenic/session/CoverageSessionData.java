/*
 * Immutable holder for the directory, file name and coverage agent session id of one coverage
 * transfer. The completion callback of ISession.logCoverageData takes one of these.
 */
package com.ellelia.selenic.session;

public class CoverageSessionData {
    private final String coverageSessionDir;
    private final String coverageFileName;
    private final String coverageAgentSessionId;

    public CoverageSessionData(final String coverageSessionDir, final String coverageFileName, final String coverageAgentSessionId) {
        this.coverageSessionDir = coverageSessionDir;
        this.coverageFileName = coverageFileName;
        this.coverageAgentSessionId = coverageAgentSessionId;
    }

    public String getDirectory() {
        return coverageSessionDir;
    }

    public String getFileName() {
        return coverageFileName;
    }

    public String getCoverageAgentSessionId() {
        return coverageAgentSessionId;
    }
}
