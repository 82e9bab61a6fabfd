/*
 * Shared strings: the rule-id pattern and output file name used to route per-source analyzer
 * reports, plus a data property key.
 */
package com.ellelia.xtest.cpp.analyzer.global;

public interface IGlobalAnalysisConstants {

   public static final String ALL_GLOBAL_ANALYSIS_RULES_PATTERN = "INTERNAL-GLOBAL-*"; //$NON-NLS-1$
   public static final String GLOBAL_ANALYSIS_DATA_PROPERTY = "rules.provider_cpptest_cs_global.data"; //$NON-NLS-1$
   public static final String CWC_OUTPUT_FILE_NAME = "output.cwc"; //$NON-NLS-1$
}
