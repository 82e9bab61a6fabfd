package com.ellelia.xtest.flowanalysis.configuration.preferences;

/**
 * Adds property key names to the preferences view; these keys use the "flowanalysis." prefix
 * without the category id.
 */
public interface IFAProperties extends IFAPreferences
{
  String FA_STORAGE_ENABLED                    = "flowanalysis.storage.enabled";
  String FA_STORAGE_DETAILED_VIOL_INFO_FILE    = "flowanalysis.detailed.violations.info.file";
  boolean FA_STORAGE_ENABLED_DEFAULT           = false;
  String FA_STORAGE_ADDITIONAL_LOCATIONS       = "flowanalysis.storage.additional.locations";
  String FA_STORAGE_CUSTOM_LOCATION            = "flowanalysis.storage.custom.location";
  String FA_STORAGE_PATH_MAPPINGS              = "flowanalysis.storage.path.mappings";
  String FA_STORAGE_READ_ADDITIONAL_DATA       = "flowanalysis.storage.read.additional.data";
  // FA UpToDate check learning folder
  String FA_STORAGE_UPTODATE_CHECK_DIRS        = "flowanalysis.storage.uptodate.check.dirs";
  /**
   * Default is the current directory.
   */
  String FA_STORAGE_UPTODATE_CHECK_DIRS_DEFAULT = ".";
  // FA Storage UpToDate check for files that do not exist (default false)
  String FA_STORAGE_UPTODATE_CHECK_NONEXISTING_FILES = "flowanalysis.storage.uptodate.check.nonexisting.files";
  /**
   * Default for the check on nonexistent files is off.
   */
  boolean FA_STORAGE_UPTODATE_CHECK_NONEXISTING_FILES_DEFAULT = false;
  String FA_STORAGE_PRESCAN_ADDITIONAL_CFGS    = "flowanalysis.storage.prescan.additional.cfgs";
  // FA repository location
  String FA_STORAGE_JCS                        = "flowanalysis.storage.jcs";
  // In case of JCSException occurs remove jcs repository
  String FA_CLEAR_STORAGE_JCS_WHEN_JCSEXCEPTION_OCCURS = "flowanalysis.remove.jcs.repository.when.jcsexception.occurs";
  // FA Zip format enabled
  String FA_STORAGE_USE_ZIP                    = "flowanalysis.storage.zip";

  // Compact data preanalysis
  String FA_COMPACT_DATA_PREANALYSIS           = "flowanalysis.compact.data.preanalysis";
  // FA can enable or disable preanalysis
  String FA_PREANALYSIS_DISABLED               = "flowanalysis.preanalysis.disabled";

  // Ignoring repository version option
  String FA_IGNORE_REPOSITORY_VERSION          = "flowanalysis.ignore.repository.version";

  // Report static analysis timeouts as setup problems
  String FA_TIMEOUTS_SETUP                     = "flowanalysis.report.timeouts.setup.problems";

  // Support of legacy messages for violation
  String FA_LEGACY_MESSAGES_FOR_PREFIX         = "flowanalysis.legacy.messages.for.";

  //sort the inputs by number of method graphs
  String FA_SORT_INPUTS_BY_CFG_COUNT           = "flowanalysis.sort.inputs.by.cfg.count";

  //Support for generation of timing debug information
  String FA_OUTPUT_PERFORMANCE_INFO            = "flowanalysis.output.performance.info";

  //Support for the suspicious point elements search optimization
  String FA_SUSPICIOUS_POINT_SEARCH_LIMIT_FILE   = "flowanalysis.sp.search.limit.file";
  /**
   * Pairs with the file-level limit above for suspicious point searching.
   */
  String FA_SUSPICIOUS_POINT_SEARCH_LIMIT_METHOD = "flowanalysis.sp.search.limit.method";

  //How much information about violations should be shown in logs
  String FA_LOG_VIOLATIONS_LENGTH                = "flowanalysis.log.violations.length";

  /**
   * Level, location, files and methods keys together control graph dumping.
   */
  String FA_DUMP_GRAPHS_LEVEL                    = "flowanalysis.dump.graphs.level";
  String FA_DUMP_GRAPHS_LOCATION                 = "flowanalysis.dump.graphs.location";

  //show path elements of violation locations
  String FA_DUMP_VIOLATION_PATHELEMENTS          = "flowanalysis.dump.violation.location";

  String FA_DUMP_GRAPHS_FILES                    = "flowanalysis.dump.graphs.files";
  String FA_DUMP_GRAPHS_METHODS                  = "flowanalysis.dump.graphs.methods";

  /**
   * Uses a "dottest." prefix unlike the other keys here.
   */
  String ADDITIONAL_ASSEMBLIES_DIRS              = "dottest.reference.assemblies.dirs";

  String FA_SKIP_DEPRECATED_VIOLATION_DATA       = "flowanalysis.skip.deprecated.violation.data";

  // Additional Java options for the multiprocess command
  String FA_MULTIPROCESS_COMMAND_ADDITIONAL_JAVA_OPTS = "flowanalysis.mp.additional.java.opts";

  // Enable project by project analysis.
  String FA_ANALYZE_PROJECT_BY_PROJECT                = "flowanalysis.analyze.project.by.project";

  // Enable parallelization of the analysis by graphs, not by inputs
  String FA_PARALLELIZE_BY_GRAPHS                     = "flowanalysis.parallelize.by.graphs";

  /**
   * Page size is given as a bit count, so a value n means pages of 2 to the power n.
   */
  String FA_IL_DATA_READER_PAGE_BIT_SIZE              = "flowanalysis.ildata.reader.page.bit.size";
  /**
   * Caps how many pages the reader keeps.
   */
  String FA_IL_DATA_READER_MAX_PAGE_COUNT             = "flowanalysis.ildata.reader.max.page.count";

  // Report violations for generated code
  String FA_REPORT_VIOLATIONS_FOR_GENERATED_CODE      = "flowanalysis.report.violations.for.generated.code";
}
