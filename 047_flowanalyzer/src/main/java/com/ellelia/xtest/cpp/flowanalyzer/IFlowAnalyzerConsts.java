package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.options.CppOption;

/**
 * Options the flow analyzer gives the C/C++ engine: where to write the IL data of a source file,
 * which files to write IL data for, and which third party functions to include.
 */
@SuppressWarnings( "javadoc" )
public interface IFlowAnalyzerConsts extends IStaticAnalyzerConsts {

  /**
   * The file the IL data of the source file is written to.
   */
  CppOption OPT_FA_IL_DATA_OUTPUT_FILE = new CppOption( "--fa-il-data-output-file={0}", "fa.ilDataOutputFile {0}" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * "+pattern" leaves out the IL data of the matching files, "-file" takes the file in again; the
   * entries apply in their order.
   */
  CppOption OPT_FA_IGNORE_IL_DATA_FROM_FILE = new CppOption( "--fa-ignore-il-data-from-file={0}", "fa.ignoreILDataFromFile {0}" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Extra information written into the IL data: an id and a value (id 1: a file of the analyzed
   * workspace).
   */
  CppOption OPT_FA_IL_DATA_EXTRA_INFO = new CppOption( "--fa-il-data-extra-info={0}:{1}", "fa.ilDataExtraInfo {0} {1}" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Whether the IL data of all files, not only the ones taken in, is written (on/off, true/false).
   */
  CppOption OPT_FA_GENERATE_FULL_SCOPE_IL_DATA = new CppOption( "--fa-generate-full-scope-il-data={0}", "fa.generateFullScopeILData {0}" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Whether the IL data of third party (library) code is written.
   */
  CppOption OPT_FA_GENERATE_THIRD_PARTY_IL_DATA = new CppOption( "--fa-generate-third-party-il-data={0}", "fa.generateThirdPartyILData {0}" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * A third party function whose code is analyzed (its engine representation).
   */
  CppOption OPT_FA_THIRD_PARTY_TO_ANALYZE = new CppOption( "--fa-third-party-to-analyze={0}", "fa.thirdPartyToAnalyze {0}" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * A third party function whose declaration is kept in the IL data (its engine representation).
   */
  CppOption OPT_FA_THIRD_PARTY_TO_INCLUDE = new CppOption( "--fa-third-party-to-include={0}", "fa.thirdPartyToInclude {0}" ); //$NON-NLS-1$ //$NON-NLS-2$
}
