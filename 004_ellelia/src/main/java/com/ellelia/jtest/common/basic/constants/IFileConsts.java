/*
 * Names default file extensions for coverage and instrumentation data. The enum maps each constant
 * to its extension text and a regex string, and matchExtension tests a name by its suffix only.
 */
package com.ellelia.jtest.common.basic.constants;

public interface IFileConsts {

    /** Filename extension for runtime coverage data */
    EFileExtension DEFAULT_RUNTIME_COVERAGE_EXTENSION_DATA = EFileExtension.DATA;
    EFileExtension DEFAULT_RUNTIME_COVERAGE_EXTENSION_ZIP = EFileExtension.ZIP;
    EFileExtension DEFAULT_RUNTIME_INSTRUMENTATION_EXTENSION_PJSON = EFileExtension.PJSON;
    String DEFAULT_INSTRUMENTAION_FILE_PREFIX = "instrumentation";

    enum EFileExtension {

        DATA(".data", ".*\\.data"),
        ZIP(".zip", ".*\\.zip"),
        PJSON(".pjson", ".*\\.pjson");

        private final String _sExtension;
        private final String _sRegexMatch;


        EFileExtension(String sExtension, String regexMatch) {
            _sExtension = sExtension;
            _sRegexMatch = regexMatch;
        }

        public String getExtension() {
            return _sExtension;
        }

        /**
         * A case-sensitive suffix test: "run.data" matches DATA but "RUN.DATA" does not, and a
         * null name throws NullPointerException.
         */
        public boolean matchExtension(String sFileName) {
            return sFileName.endsWith(_sExtension);
        }
    }

}
